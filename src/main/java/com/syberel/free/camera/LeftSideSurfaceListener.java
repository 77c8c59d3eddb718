/*
 * Binds the left preview of the side-by-side layout to an AutoFitTextureView and a caller-supplied
 * camera id. On surface creation it stores a new SingleCameraView in the service's leftCameraView,
 * opens the camera and signals readiness, then posts a LeftSideRotationTask to apply the transform
 * again after layout. Unlike the dual and quad listeners it never enables low-resolution mode, so
 * the view keeps its default. Size changes post another LeftSideRotationTask, and destruction
 * closes and clears the view; queued tasks re-read leftCameraView before using it.
 */
package com.syberel.free.camera;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;

import androidx.annotation.NonNull;

class LeftSideSurfaceListener implements TextureView.SurfaceTextureListener {
    /**
     * Held as AutoFitTextureView, though only TextureView behaviour is used in this class.
     */
    final AutoFitTextureView leftTextureView;
    final String cameraIdLeft;
    final FloatingCameraService service;

    public LeftSideSurfaceListener(
            FloatingCameraService service,
            AutoFitTextureView leftTextureView,
            String cameraIdLeft
    ) {
        this.leftTextureView = leftTextureView;
        this.cameraIdLeft = cameraIdLeft;
        this.service = service;
    }

    /**
     * Guarded because the task calling it runs later and the surface may already be gone.
     */
    private void applyRotationOnAvailable() {
        if (service.leftCameraView != null) {
            service.leftCameraView.applyRotationIfNeeded();
        }
    }

    /**
     * 左侧摄像头：重新应用旋转
     */
    private void applyRotationOnSizeChanged() {
        // onSurfaceTextureDestroyed may have cleared the field before this posted task runs
        if (service.leftCameraView != null) {
            service.leftCameraView.applyRotationIfNeeded();
        }
    }

    /**
     * Static wrappers that expose the private rotation methods to other classes in the package.
     */
    static void runAvailableRotation(LeftSideSurfaceListener listener) {
        listener.applyRotationOnAvailable();
    }

    static void runSizeChangedRotation(LeftSideSurfaceListener listener) {
        listener.applyRotationOnSizeChanged();
    }

    @Override
    public void onSurfaceTextureAvailable(
            @NonNull SurfaceTexture surface,
            int width,
            int height
    ) {
        // If the overlay has been removed, opening a camera would have no visible target, so
        // nothing is done.
        if (service.floatingView == null) {
            return;
        }
        service.leftCameraView =
                new SingleCameraView(
                        service,
                        leftTextureView
                );
        // No setLowResolutionMode call before opening, unlike the dual and quad listeners.
        service.leftCameraView.openCameraDeferred(cameraIdLeft, "left");
        service.leftCameraView.onSurfaceReady();
        // 在 TextureView 布局完成后再次应用变换
        leftTextureView.post(new LeftSideRotationTask(this, 0));
        Log.d("FloatingCameraService", "左侧摄像头已打开");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(
            @NonNull SurfaceTexture surface
    ) {
        if (service.leftCameraView != null) {
            service.leftCameraView.closeCamera();
            service.leftCameraView = null;
        }
        // True means the TextureView releases the SurfaceTexture, so no release() call is made
        // here.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(
            @NonNull SurfaceTexture surface,
            int width,
            int height
    ) {
        // Without a live camera view there is nothing to re-rotate, so the resize is ignored.
        if (service.leftCameraView != null) {
            // 重新应用旋转以适应新尺寸
            leftTextureView.post(new LeftSideRotationTask(this, 1));
            Log.d("FloatingCameraService", "🔄 左侧摄像头尺寸改变，重新应用旋转: " + width + "x" + height);
        }
    }

    /**
     * Receives every frame; the frames need no handling.
     */
    @Override
    public void onSurfaceTextureUpdated(
            @NonNull SurfaceTexture surface
    ) {
    }
}
