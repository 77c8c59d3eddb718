/*
 * Drives the right preview of the dual layout from its TextureView's surface events, opening
 * whichever camera id the caller passed in. Surface creation builds a low-resolution
 * SingleCameraView in the service's dualRightCameraView, opens it, marks the surface ready and
 * posts a DualRightRotationTask so the transform is applied again once layout is done. A size
 * change posts another DualRightRotationTask, and destruction closes the camera and nulls the
 * field. Both posted paths look the field up again when they run, so a destroyed view is never
 * touched.
 */
package com.syberel.free.camera;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;

import androidx.annotation.NonNull;

class DualRightSurfaceListener implements TextureView.SurfaceTextureListener {
    final TextureView textureRight;
    /**
     * Camera to open, fixed for the life of this listener.
     */
    final String cameraIdRight;
    final FloatingCameraService service;

    public DualRightSurfaceListener(
            FloatingCameraService service,
            TextureView textureRight,
            String cameraIdRight
    ) {
        this.textureRight = textureRight;
        this.cameraIdRight = cameraIdRight;
        this.service = service;
    }

    /**
     * Null check covers a surface destroyed between posting and running the task.
     */
    private void applyRotationOnAvailable() {
        if (service.dualRightCameraView != null) {
            service.dualRightCameraView.applyRotationIfNeeded();
        }
    }

    /**
     * 右摄像头：重新应用旋转
     */
    private void applyRotationOnSizeChanged() {
        // onSurfaceTextureDestroyed may have cleared the field before this posted task runs
        if (service.dualRightCameraView != null) {
            service.dualRightCameraView.applyRotationIfNeeded();
        }
    }

    /**
     * Static forwarders so code outside this class can reach the private rotation methods.
     */
    static void runSizeChangedRotation(DualRightSurfaceListener listener) {
        listener.applyRotationOnSizeChanged();
    }

    static void runAvailableRotation(DualRightSurfaceListener listener) {
        listener.applyRotationOnAvailable();
    }

    @Override
    public void onSurfaceTextureAvailable(
            @NonNull SurfaceTexture surface,
            int width,
            int height
    ) {
        // No floating window means nothing to attach to, so the callback returns without creating
        // a view.
        if (service.floatingView == null) {
            return;
        }
        // 右摄像机
        service.dualRightCameraView = new SingleCameraView(
                service,
                textureRight
        );
        service.dualRightCameraView.setLowResolutionMode(true);
        service.dualRightCameraView.openCameraDeferred(cameraIdRight, "right");
        // Set-up order is creation, low-resolution mode, deferred open, then surface-ready, the
        // same as the other dual listeners.
        service.dualRightCameraView.onSurfaceReady();
        // 在 TextureView 布局完成后再次应用变换
        textureRight.post(new DualRightRotationTask(this, 1));
        Log.d("FloatingCameraService", "右摄像头已打开（双闪）");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(
            @NonNull SurfaceTexture surface
    ) {
        // 清理右摄像机
        if (service.dualRightCameraView != null) {
            service.dualRightCameraView.closeCamera();
            service.dualRightCameraView = null;
        }
        // Returning true makes the TextureView own the release of the SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(
            @NonNull SurfaceTexture surface,
            int width,
            int height
    ) {
        // Skipped when no camera view exists, so a resize before creation or after teardown queues
        // nothing.
        if (service.dualRightCameraView != null) {
            // 重新应用旋转以适应新尺寸
            textureRight.post(new DualRightRotationTask(this, 0));
            Log.d("FloatingCameraService", "🔄 右摄像头尺寸改变，重新应用旋转: " + width + "x" + height);
        }
    }

    /**
     * Frame-by-frame callback with no work to do.
     */
    @Override
    public void onSurfaceTextureUpdated(
            @NonNull SurfaceTexture surface
    ) {
    }
}
