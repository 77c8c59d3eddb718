/*
 * Ties the rear-camera preview of the four-view layout to its TextureView's surface. The structure
 * matches the dual-layout back listener, but the view lives in the service's quadBackCameraView.
 * Surface creation builds a low-resolution SingleCameraView, opens the rear id and marks the
 * surface ready; destruction closes the camera and clears the field. Size changes post a
 * SurfaceListenerRunnable carrying this listener and an integer; the queued work re-checks the
 * field before touching it.
 */
package com.syberel.free.camera;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;

import androidx.annotation.NonNull;

class QuadBackSurfaceListener implements TextureView.SurfaceTextureListener {
    /**
     * Preview surface, and the view whose queue receives deferred resize work.
     */
    final TextureView textureBack;
    final FloatingCameraService service;

    public QuadBackSurfaceListener(FloatingCameraService service, TextureView textureBack) {
        this.textureBack = textureBack;
        this.service = service;
    }

    /**
     * 后摄像头：重新应用变换
     */
    private void applyRotationOnSizeChanged() {
        // onSurfaceTextureDestroyed may have cleared the field before this posted task runs
        if (service.quadBackCameraView != null) {
            service.quadBackCameraView.applyRotationIfNeeded();
        }
    }

    /**
     * Static bridge so SurfaceListenerRunnable or other package code can call the private method.
     */
    static void runSizeChangedRotation(QuadBackSurfaceListener listener) {
        listener.applyRotationOnSizeChanged();
    }

    @Override
    public void onSurfaceTextureAvailable(
            @NonNull SurfaceTexture surface,
            int width,
            int height
    ) {
        // When the floating window is gone, no camera is opened and quadBackCameraView keeps its
        // value.
        if (service.floatingView == null) {
            return;
        }
        // 后摄像机 (ID 3)
        service.quadBackCameraView = new SingleCameraView(
                service,
                textureBack
        );
        service.quadBackCameraView.setLowResolutionMode(true);
        service.quadBackCameraView.openCameraDeferred(CameraPopupManager.CAMERA_ID_REAR, "back");
        // Signalled last so the mode and camera id are already set when the view reacts to the
        // surface.
        service.quadBackCameraView.onSurfaceReady();
        Log.d("FloatingCameraService", "后摄像头已打开");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(
            @NonNull SurfaceTexture surface
    ) {
        // 清理后摄像机 (ID 3)
        if (service.quadBackCameraView != null) {
            service.quadBackCameraView.closeCamera();
            service.quadBackCameraView = null;
        }
        // Returning true leaves release of the SurfaceTexture to the TextureView.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(
            @NonNull SurfaceTexture surface,
            int width,
            int height
    ) {
        if (service.quadBackCameraView != null) {
            // 重新应用缩放以适应新尺寸
            textureBack.post(new SurfaceListenerRunnable(this, 4));
            Log.d("FloatingCameraService", "🔄 后摄像头尺寸改变，重新应用缩放: " + width + "x" + height);
        }
    }

    /**
     * Called on every frame; nothing happens per frame.
     */
    @Override
    public void onSurfaceTextureUpdated(
            @NonNull SurfaceTexture surface
    ) {
    }
}
