/*
 * Ties the rear-camera preview of the dual layout to the life of one TextureView surface. When the
 * surface appears, a low-resolution SingleCameraView is built, stored in the service's
 * dualBackCameraView field, opened on the rear camera id and then told its surface is ready. When
 * the surface is destroyed, that camera is closed and the field cleared. A size change queues work
 * on the view instead of acting at once. The service field is the only state shared across
 * callbacks, and each method reads it again, so queued work sees a field cleared by teardown.
 */
package com.syberel.free.camera;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;

import androidx.annotation.NonNull;

class DualBackSurfaceListener implements TextureView.SurfaceTextureListener {
    /**
     * Preview target handed to the camera view; also the view whose message queue receives
     * size-change work.
     */
    final TextureView textureBack;
    final FloatingCameraService service;

    public DualBackSurfaceListener(FloatingCameraService service, TextureView textureBack) {
        this.textureBack = textureBack;
        this.service = service;
    }

    /**
     * 后摄像头：重新应用变换
     */
    private void applyRotationOnSizeChanged() {
        // onSurfaceTextureDestroyed may have cleared the field before this posted task runs
        if (service.dualBackCameraView != null) {
            service.dualBackCameraView.applyRotationIfNeeded();
        }

    }

    /**
     * Static entry point so another class in the package can run the private method below.
     */
    static void runSizeChangedRotation(DualBackSurfaceListener listener) {
        listener.applyRotationOnSizeChanged();
    }

    @Override
    public void onSurfaceTextureAvailable(
            @NonNull SurfaceTexture surface,
            int width,
            int height
    ) {
        // Without a floating window there is nowhere to show the preview, so no camera is opened
        // and dualBackCameraView keeps its current value.
        if (service.floatingView == null) {
            return;
        }
        // 后摄像机 (ID 3)
        service.dualBackCameraView = new SingleCameraView(
                service,
                textureBack
        );
        service.dualBackCameraView.setLowResolutionMode(true);
        service.dualBackCameraView.openCameraDeferred(CameraPopupManager.CAMERA_ID_REAR, "back");
        // Called only after the mode and camera id are set, so the view already knows what to open
        // when it learns the surface exists.
        service.dualBackCameraView.onSurfaceReady();
        Log.d("FloatingCameraService", "后摄像头已打开（双闪）");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(
            @NonNull SurfaceTexture surface
    ) {
        // 清理后摄像机 (ID 3)
        if (service.dualBackCameraView != null) {
            service.dualBackCameraView.closeCamera();
            service.dualBackCameraView = null;
        }
        // Returning true tells the TextureView to release the SurfaceTexture itself; nothing may
        // render into it after this.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(
            @NonNull SurfaceTexture surface,
            int width,
            int height
    ) {
        if (service.dualBackCameraView != null) {
            // 重新应用缩放以适应新尺寸
            textureBack.post(new SurfaceListenerRunnable(this, 2));
            Log.d("FloatingCameraService", "🔄 后摄像头尺寸改变，重新应用缩放: " + width + "x" + height);
        }
    }

    /**
     * Called for each new preview frame; frames need no handling here.
     */
    @Override
    public void onSurfaceTextureUpdated(
            @NonNull SurfaceTexture surface
    ) {
    }
}
