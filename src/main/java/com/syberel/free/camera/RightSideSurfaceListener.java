/*
 * Binds the right preview of the side-by-side layout to an AutoFitTextureView and a
 * caller-supplied camera id. When the surface appears, a SingleCameraView is stored in the
 * service's rightCameraView, opened and marked ready, and a RightSideRotationTask is posted to
 * apply the transform again after layout. Like LeftSideSurfaceListener, and unlike the dual and
 * quad listeners, it leaves low-resolution mode unset. Resizes post another RightSideRotationTask,
 * destruction closes and clears the view, and the queued work re-reads rightCameraView before
 * using it.
 */
package com.syberel.free.camera;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;

import androidx.annotation.NonNull;

class RightSideSurfaceListener implements TextureView.SurfaceTextureListener {
    /**
     * Typed as AutoFitTextureView, though only TextureView methods are called on it here.
     */
    final AutoFitTextureView rightTextureView;
    final String cameraIdRight;
    final FloatingCameraService service;

    public RightSideSurfaceListener(
            FloatingCameraService service,
            AutoFitTextureView rightTextureView,
            String cameraIdRight
    ) {
        this.rightTextureView = rightTextureView;
        this.cameraIdRight = cameraIdRight;
        this.service = service;
    }

    /**
     * Guard for a surface destroyed between posting and running the task.
     */
    private void applyRotationOnAvailable() {
        if (service.rightCameraView != null) {
            service.rightCameraView.applyRotationIfNeeded();
        }
    }

    /**
     * 右侧摄像头：重新应用旋转
     */
    private void applyRotationOnSizeChanged() {
        // onSurfaceTextureDestroyed may have cleared the field before this posted task runs
        if (service.rightCameraView != null) {
            service.rightCameraView.applyRotationIfNeeded();
        }
    }

    /**
     * Static forwarders giving other package classes access to the private rotation methods.
     */
    static void runAvailableRotation(RightSideSurfaceListener listener) {
        listener.applyRotationOnAvailable();
    }

    static void runSizeChangedRotation(RightSideSurfaceListener listener) {
        listener.applyRotationOnSizeChanged();
    }

    @Override
    public void onSurfaceTextureAvailable(
            @NonNull SurfaceTexture surface,
            int width,
            int height
    ) {
        // An absent floating window means no target for the preview, so nothing is created.
        if (service.floatingView == null) return;
        // 创建右侧摄像机视图
        service.rightCameraView =
                new SingleCameraView(
                        service,
                        rightTextureView
                );
        // Opened at the view's default resolution; no low-resolution call precedes it.
        service.rightCameraView.openCameraDeferred(cameraIdRight, "right");
        service.rightCameraView.onSurfaceReady();
        // 在 TextureView 布局完成后再次应用变换
        rightTextureView.post(new RightSideRotationTask(this, 0));
        Log.d("FloatingCameraService", "右侧摄像头已打开");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(
            @NonNull SurfaceTexture surface
    ) {
        if (service.rightCameraView != null) {
            service.rightCameraView.closeCamera();
            service.rightCameraView = null;
        }
        // True leaves release of the SurfaceTexture to the TextureView.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(
            @NonNull SurfaceTexture surface,
            int width,
            int height
    ) {
        // Only queues the rotation while a camera view is alive; otherwise the resize is ignored.
        if (service.rightCameraView != null) {
            // 重新应用旋转以适应新尺寸
            rightTextureView.post(new RightSideRotationTask(this, 1));
            Log.d("FloatingCameraService", "🔄 右侧摄像头尺寸改变，重新应用旋转: " + width + "x" + height);
        }
    }

    /**
     * Called once per frame; the frames need no handling.
     */
    @Override
    public void onSurfaceTextureUpdated(
            @NonNull SurfaceTexture surface
    ) {
    }
}
