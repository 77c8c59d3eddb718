package com.syberel.free.camera;

import android.view.TextureView;

/**
 * Runs one of five surface callbacks, chosen by the case index given at construction.
 */
public final class SurfaceListenerRunnable implements Runnable {
    public final int switching;
    public final TextureView.SurfaceTextureListener listener;

    public SurfaceListenerRunnable(TextureView.SurfaceTextureListener surfaceTextureListener, int caseIndex) {
        this.switching = caseIndex;
        this.listener = surfaceTextureListener;
    }

    @Override
    public final void run() {
        int caseIndex = this.switching;
        TextureView.SurfaceTextureListener target = this.listener;
        // The listener must be the class that matches its index, or the cast throws
        // ClassCastException. Any index other than 0–3 goes to FloatingCameraService$8.
        switch (caseIndex) {
            case 0:
                CameraAdjustService$1.runOnSurfaceReady((CameraAdjustService$1) target);
                return;
            case 1:
                FloatingCameraService$3.runOnSurfaceReady((FloatingCameraService$3) target);
                return;
            case 2:
                FloatingCameraService$4.runOnSurfaceReady((FloatingCameraService$4) target);
                return;
            case 3:
                FloatingCameraService$7.runSurfaceTextureListener((FloatingCameraService$7) target);
                return;
            default:
                FloatingCameraService$8.runSurfaceTextureClip((FloatingCameraService$8) target);
                return;
        }
    }
}
