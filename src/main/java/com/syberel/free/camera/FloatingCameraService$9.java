package com.syberel.free.camera;

import android.util.Log;
import android.view.TextureView;

/**
 * TextureView 回调，处理左侧摄像头的打开/销毁。
 */
class FloatingCameraService$9 implements TextureView.SurfaceTextureListener {
    final FloatingCameraService this$0;
    final TextureView val$textureLeft;
    final String val$cameraIdLeft;

    public FloatingCameraService$9(FloatingCameraService this$0, TextureView val$textureLeft,
            String val$cameraIdLeft) {
        this.this$0 = this$0;
        this.val$textureLeft = val$textureLeft;
        this.val$cameraIdLeft = val$cameraIdLeft;
    }

    static void applyRotationOnAvailable(FloatingCameraService$9 listener) {
        listener.applyRotationOnAvailable();
    }

    static void applyRotationOnSizeChanged(FloatingCameraService$9 listener) {
        // onSurfaceTextureDestroyed may have cleared the view before this posted task runs
        if (FloatingCameraService.getQuadLeftCameraView(listener.this$0) != null) {
            FloatingCameraService.getQuadLeftCameraView(listener.this$0).applyRotationIfNeeded();
        }
    }

    /**
     * Opens the left camera once the texture exists. If the floating view is already gone, it
     * returns without creating a camera view.
     */
    @Override
    public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surface, int w, int h) {
        // 确保悬浮视图仍存在
        if (FloatingCameraService.getFloatingView(this$0) == null) {
            return;
        }

        // 创建新的 SingleCameraView 管理此 TextureView
        FloatingCameraService.setQuadLeftCameraView(this$0, new SingleCameraView(this$0, val$textureLeft));
        FloatingCameraService.getQuadLeftCameraView(this$0).setLowResolutionMode(true);
        // 延迟打开
        FloatingCameraService.getQuadLeftCameraView(this$0).openCameraDeferred(val$cameraIdLeft, "left");

        // 在左视角 Surface 就绪后立即调用
        FloatingCameraService.getQuadLeftCameraView(this$0).onSurfaceReady();

        // 在TextureView布局完成后重新应用LEFT摄像头的旋转
        val$textureLeft.post(new FloatingCameraService9Task(this, 0));

        Log.d("FloatingCameraService", "左摄像头已打开");
    }

    /**
     * This runs after TextureView layout, via post. The null check covers the case where
     * onSurfaceTextureDestroyed cleared the view before this ran.
     */
    private void applyRotationOnAvailable() {
        if (FloatingCameraService.getQuadLeftCameraView(this$0) != null) {
            FloatingCameraService.getQuadLeftCameraView(this$0).applyRotationIfNeeded();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surface) {
        // Closes the camera before dropping the reference. Returning true lets the TextureView
        // release the SurfaceTexture itself.
        if (FloatingCameraService.getQuadLeftCameraView(this$0) != null) {
            FloatingCameraService.getQuadLeftCameraView(this$0).closeCamera();
            FloatingCameraService.setQuadLeftCameraView(this$0, null);
        }
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surface, int w, int h) {
        // Surface 尺寸变化时重新应用旋转
        if (FloatingCameraService.getQuadLeftCameraView(this$0) != null) {
            // 使用 post 确保在主线程执行
            val$textureLeft.post(new FloatingCameraService9Task(this, 1));
            Log.d("FloatingCameraService", "🔄 左摄像头尺寸改变，重新应用旋转: " + w + "x" + h);
        }
    }

    /**
     * Nothing to do per frame.
     */
    @Override
    public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surface) {
    }
}
