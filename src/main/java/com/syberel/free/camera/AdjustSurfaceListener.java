package com.syberel.free.camera;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;

/**
 * Opens the adjust window's camera once the preview surface exists and closes it when the surface
 * goes.
 */
class AdjustSurfaceListener implements TextureView.SurfaceTextureListener {
    final CameraAdjustService service;

    public AdjustSurfaceListener(CameraAdjustService service) {
        this.service = service;
    }

    /**
     * Apply the rotation once the layout pass has run
     */
    static void runOnSurfaceReady(AdjustSurfaceListener listener) {
        CameraAdjustService service = listener.service;
        if (service.cameraView != null) {
            if (service.currentRotation != 0) {
                service.applyCustomRotation();
                Log.d("CameraAdjustService", "\u2705 \u5e94\u7528\u81ea\u5b9a\u4e49\u65cb\u8f6c: " + service.currentRotation + "\u00b0");
            } else {
                service.cameraView.applyRotationIfNeeded();
                Log.d("CameraAdjustService", "\u2705 \u5e94\u7528\u9ed8\u8ba4\u65cb\u8f6c: 270\u00b0");
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.d("CameraAdjustService", "\u2705 SurfaceTexture \u51c6\u5907\u5b8c\u6210\uff0c\u5f00\u59cb\u6253\u5f00\u6444\u50cf\u5934");
        service.cameraView = new SingleCameraView(service, service.textureView);
        // The camera opens only once the surface exists. Until then cameraView is
        // null, so the rotate and resize paths skip their transforms.
        service.cameraView.openCamera(service.cameraId, service.cameraType);

        service.textureView.post(new SurfaceListenerRunnable(this, 0));
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (service.cameraView != null) service.cameraView.closeCamera();
        // Returning true lets the TextureView release the SurfaceTexture after the
        // camera is closed.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
