/*
 * Handles the life of the left camera preview in a TextureView for the floating service. When the
 * surface appears, it creates a low-resolution camera view for it, stored in the service, and
 * opens the "left" camera. It then posts a task that re-applies rotation once the view is laid
 * out. Size changes post the same kind of task, and destroying the surface closes the camera and
 * clears the service's reference. The static helpers let a posted task re-apply rotation; they
 * first check that the view still exists.
 */
package com.syberel.free.camera;

import android.util.Log;
import android.view.TextureView;

/**
 * TextureView 回调，处理左侧摄像头的打开/销毁。
 */
class QuadLeftSurfaceListener implements TextureView.SurfaceTextureListener {
    final FloatingCameraService service;
    final TextureView textureLeft;
    final String cameraIdLeft;

    public QuadLeftSurfaceListener(FloatingCameraService service, TextureView textureLeft,
            String cameraIdLeft) {
        this.service = service;
        this.textureLeft = textureLeft;
        this.cameraIdLeft = cameraIdLeft;
    }

    /**
     * Forwards to the private instance method, so code outside this listener can trigger the
     * rotation re-apply.
     */
    static void applyRotationOnAvailable(QuadLeftSurfaceListener listener) {
        listener.applyRotationOnAvailable();
    }

    static void applyRotationOnSizeChanged(QuadLeftSurfaceListener listener) {
        // onSurfaceTextureDestroyed may have cleared the view before this posted task runs
        if (FloatingCameraService.getQuadLeftCameraView(listener.service) != null) {
            FloatingCameraService.getQuadLeftCameraView(listener.service).applyRotationIfNeeded();
        }
    }

    /**
     * Steps run in order: the camera view must be stored in the service before it is configured
     * and opened, and rotation is posted last so that it runs after layout.
     */
    @Override
    public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surface, int w, int h) {
        // 确保悬浮视图仍存在
        if (FloatingCameraService.getFloatingView(service) == null) {
            return;
        }

        // 创建新的 SingleCameraView 管理此 TextureView
        FloatingCameraService.setQuadLeftCameraView(service, new SingleCameraView(service, textureLeft));
        FloatingCameraService.getQuadLeftCameraView(service).setLowResolutionMode(true);
        // 延迟打开
        FloatingCameraService.getQuadLeftCameraView(service).openCameraDeferred(cameraIdLeft, "left");

        // 在左视角 Surface 就绪后立即调用
        FloatingCameraService.getQuadLeftCameraView(service).onSurfaceReady();

        // 在TextureView布局完成后重新应用LEFT摄像头的旋转
        textureLeft.post(new QuadLeftRotationTask(this, 0));

        Log.d("FloatingCameraService", "左摄像头已打开");
    }

    private void applyRotationOnAvailable() {
        if (FloatingCameraService.getQuadLeftCameraView(service) != null) {
            FloatingCameraService.getQuadLeftCameraView(service).applyRotationIfNeeded();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surface) {
        if (FloatingCameraService.getQuadLeftCameraView(service) != null) {
            FloatingCameraService.getQuadLeftCameraView(service).closeCamera();
            FloatingCameraService.setQuadLeftCameraView(service, null);
        }
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surface, int w, int h) {
        // Surface 尺寸变化时重新应用旋转
        if (FloatingCameraService.getQuadLeftCameraView(service) != null) {
            // 使用 post 确保在主线程执行
            textureLeft.post(new QuadLeftRotationTask(this, 1));
            // Logs only when a camera view exists, because the rotation task is posted only in
            // that case.
            Log.d("FloatingCameraService", "🔄 左摄像头尺寸改变，重新应用旋转: " + w + "x" + h);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surface) {
    }
}
