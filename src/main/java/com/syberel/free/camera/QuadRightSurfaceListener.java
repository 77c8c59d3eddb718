/*
 * Ties the right preview of the four-view layout to its TextureView, opening a camera id chosen by
 * the caller. Surface creation builds a low-resolution SingleCameraView in the service's
 * quadRightCameraView, opens it, marks it ready and posts a QuadRightRotationTask to apply the
 * transform again after layout. A resize posts another QuadRightRotationTask, and destruction
 * closes the camera and nulls the field. Both queued paths re-read quadRightCameraView before
 * calling it, so a view torn down first is left alone.
 */
package com.syberel.free.camera;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;

import androidx.annotation.NonNull;

class QuadRightSurfaceListener implements TextureView.SurfaceTextureListener {
    final TextureView textureRight;
    /**
     * Camera id given at construction and reused for each open.
     */
    final String cameraIdRight;
    final FloatingCameraService service;

    public QuadRightSurfaceListener(
            FloatingCameraService service,
            TextureView textureRight,
            String cameraIdRight
    ) {
        this.textureRight = textureRight;
        this.cameraIdRight = cameraIdRight;
        this.service = service;
    }

    /**
     * The field is read when the task runs, so a view destroyed after posting is skipped.
     */
    private void applyRotationOnAvailable() {
        if (service.quadRightCameraView != null) {
            service.quadRightCameraView.applyRotationIfNeeded();
        }
    }

    /**
     * 右摄像头：重新应用旋转
     */
    private void applyRotationOnSizeChanged() {
        // onSurfaceTextureDestroyed may have cleared the field before this posted task runs
        if (service.quadRightCameraView != null) {
            service.quadRightCameraView.applyRotationIfNeeded();
        }
    }

    /**
     * Static wrappers so other package classes can invoke the two private methods.
     */
    static void runSizeChangedRotation(QuadRightSurfaceListener listener) {
        listener.applyRotationOnSizeChanged();
    }

    static void runAvailableRotation(QuadRightSurfaceListener listener) {
        listener.applyRotationOnAvailable();
    }

    @Override
    public void onSurfaceTextureAvailable(
            @NonNull SurfaceTexture surface,
            int width,
            int height
    ) {
        // Without a floating window the callback returns and no camera is opened.
        if (service.floatingView == null) {
            return;
        }
        // 右摄像头
        service.quadRightCameraView =
                new SingleCameraView(
                        service,
                        textureRight
                );
        service.quadRightCameraView.setLowResolutionMode(true);
        service.quadRightCameraView.openCameraDeferred(cameraIdRight, "right");
        // Same order as the other listeners: create, low-resolution mode, deferred open, then
        // surface-ready.
        service.quadRightCameraView.onSurfaceReady();
        // 在 TextureView 布局完成后再次应用变换
        textureRight.post(new QuadRightRotationTask(this, 1));
        Log.d("FloatingCameraService", "右摄像头已打开");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(
            @NonNull SurfaceTexture surface
    ) {
        // 清理右摄像头
        if (service.quadRightCameraView != null) {
            service.quadRightCameraView.closeCamera();
            service.quadRightCameraView = null;
        }
        // Returning true makes the TextureView release the SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(
            @NonNull SurfaceTexture surface,
            int width,
            int height
    ) {
        // A resize with no camera view is dropped without queuing anything.
        if (service.quadRightCameraView != null) {
            textureRight.post(new QuadRightRotationTask(this, 0));
            Log.d("FloatingCameraService", "🔄 右摄像头尺寸改变，重新应用旋转: " + width + "x" + height);
        }
    }

    /**
     * Per-frame callback with no work.
     */
    @Override
    public void onSurfaceTextureUpdated(
            @NonNull SurfaceTexture surface
    ) {

    }
}
