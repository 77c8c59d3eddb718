/*
 * Ties the front-camera preview of the four-view layout to its TextureView's surface. When the
 * surface appears, a low-resolution SingleCameraView is stored in the service's
 * quadFrontCameraView, opened on the front camera id and marked ready. When it goes, that camera
 * is closed and the field nulled. Resizes are queued through SurfaceListenerRunnable, whose work
 * re-reads the field because teardown can happen before it runs.
 */
package com.syberel.free.camera;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;

class QuadFrontSurfaceListener implements TextureView.SurfaceTextureListener {
    /**
     * Surface handed to the camera view and used to queue resize work.
     */
    final TextureView textureFront;
    final FloatingCameraService service;

    public QuadFrontSurfaceListener(FloatingCameraService service, TextureView textureFront) {
        this.textureFront = textureFront;
        this.service = service;
    }

    /**
     * 前摄像头：重新应用变换
     */
    private void applyRotationOnSizeChanged() {
        // onSurfaceTextureDestroyed may have cleared the field before this posted task runs
        if (service.quadFrontCameraView != null) {
            service.quadFrontCameraView.applyRotationIfNeeded();
        }

    }

    /**
     * Static forwarder that gives package code access to the private method above.
     */
    static void runSizeChangedRotation(QuadFrontSurfaceListener listener) {
        listener.applyRotationOnSizeChanged();
    }

    @Override
    public void onSurfaceTextureAvailable(
            SurfaceTexture surface,
            int width,
            int height
    ) {
        // Skips all set-up when the floating window no longer exists.
        if (service.floatingView == null) {
            return;
        }
        // 前摄像机 (ID 2)
        service.quadFrontCameraView = new SingleCameraView(
                service,
                textureFront
        );
        service.quadFrontCameraView.setLowResolutionMode(true);
        service.quadFrontCameraView.openCameraDeferred(CameraPopupManager.CAMERA_ID_FRONT, "front");
        // Comes after the deferred open so the view has its camera id before handling the ready
        // surface.
        service.quadFrontCameraView.onSurfaceReady();
        Log.d("FloatingCameraService", "前摄像头已打开");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(
            SurfaceTexture surface
    ) {
        // 清理前摄像机 (ID 2)
        if (service.quadFrontCameraView != null) {
            service.quadFrontCameraView.closeCamera();
            service.quadFrontCameraView = null;
        }
        // True hands release of the SurfaceTexture to the TextureView.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(
            SurfaceTexture surface,
            int width,
            int height
    ) {
        if (service.quadFrontCameraView != null) {
            // 重新应用缩放以适应新尺寸
            textureFront.post(new SurfaceListenerRunnable(this, 3));
            Log.d("FloatingCameraService", "🔄 前摄像头尺寸改变，重新应用缩放: " + width + "x" + height);
        }
    }

    /**
     * Frame callback, intentionally empty.
     */
    @Override
    public void onSurfaceTextureUpdated(
            SurfaceTexture surface
    ) {
    }
}
