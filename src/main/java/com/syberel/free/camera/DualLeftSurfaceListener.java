/*
 * Drives the left preview of the dual layout from the surface events of its TextureView, using a
 * camera id chosen by the caller. On surface creation it builds a low-resolution SingleCameraView
 * in the service's dualLeftCameraView, opens the given id and signals readiness. It then posts a
 * rotation task so the transform is applied again once the view has been laid out. Size changes
 * post the same task type with a different integer, and destruction closes the camera and clears
 * the field. Both posted paths read the field at run time, so a view torn down first is skipped.
 */
package com.syberel.free.camera;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;

import androidx.annotation.NonNull;

class DualLeftSurfaceListener implements TextureView.SurfaceTextureListener {
    final TextureView textureLeft;
    /**
     * Camera id supplied at construction; unlike the front and back listeners this one does not
     * use a fixed constant.
     */
    final String cameraIdLeft;
    final FloatingCameraService service;

    public DualLeftSurfaceListener(
            FloatingCameraService service,
            TextureView textureLeft,
            String cameraIdLeft
    ) {
        this.textureLeft = textureLeft;
        this.cameraIdLeft = cameraIdLeft;
        this.service = service;
    }

    /**
     * Reads the field when the task runs, not when it was posted, so a view closed in the meantime
     * is skipped.
     */
    private void applyRotationOnAvailable() {
        if (service.dualLeftCameraView != null) {
            service.dualLeftCameraView.applyRotationIfNeeded();
        }
    }

    /**
     * 左摄像头：重新应用旋转
     */
    private void applyRotationOnSizeChanged() {
        // onSurfaceTextureDestroyed may have cleared the field before this posted task runs
        if (service.dualLeftCameraView != null) {
            service.dualLeftCameraView.applyRotationIfNeeded();
        }
    }

    /**
     * Static bridges to the two private methods, callable from other classes in the package.
     */
    static void runAvailableRotation(DualLeftSurfaceListener listener) {
        listener.applyRotationOnAvailable();
    }

    static void runSizeChangedRotation(DualLeftSurfaceListener listener) {
        listener.applyRotationOnSizeChanged();
    }

    @Override
    public void onSurfaceTextureAvailable(
            @NonNull SurfaceTexture surface,
            int width,
            int height
    ) {
        // Returns early without opening anything when the floating window is absent.
        if (service.floatingView == null) {
            return;
        }
        // 左摄像机
        service.dualLeftCameraView = new SingleCameraView(
                service,
                textureLeft
        );
        service.dualLeftCameraView.setLowResolutionMode(true);
        // The "left" label is passed along with the id; what SingleCameraView does with it is up
        // to that class.
        service.dualLeftCameraView.openCameraDeferred(cameraIdLeft, "left");
        service.dualLeftCameraView.onSurfaceReady();
        // 在 TextureView 布局完成后再次应用变换
        textureLeft.post(new DualLeftRotationTask(this, 0));
        Log.d("FloatingCameraService", "左摄像头已打开（双闪）");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(
            @NonNull SurfaceTexture surface
    ) {
        // 清理左摄像机
        if (service.dualLeftCameraView != null) {
            service.dualLeftCameraView.closeCamera();
            service.dualLeftCameraView = null;
        }
        // True lets the TextureView release the SurfaceTexture after this callback.
        return true;
    }


    @Override
    public void onSurfaceTextureSizeChanged(
            @NonNull SurfaceTexture surface,
            int width,
            int height
    ) {
        // Only queues work while a camera view exists; before creation or after teardown a resize
        // is just ignored.
        if (service.dualLeftCameraView != null) {
            // 重新应用旋转以适应新尺寸
            textureLeft.post(new DualLeftRotationTask(this, 1));
            Log.d("FloatingCameraService", "🔄 左摄像头尺寸改变，重新应用旋转: " + width + "x" + height);
        }
    }

    /**
     * Invoked on every frame; no per-frame work is needed.
     */
    @Override
    public void onSurfaceTextureUpdated(
            @NonNull SurfaceTexture surface
    ) {
    }
}
