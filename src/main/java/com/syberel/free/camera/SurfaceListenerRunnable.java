/*
 * Runs one static handler, chosen by an integer case, on a SurfaceTextureListener that it holds.
 * This lets a single Runnable type serve five listener classes.
 */
package com.syberel.free.camera;

import android.view.TextureView;

public final class SurfaceListenerRunnable implements Runnable {
    /**
     * Values 0 to 3 each pick one listener class; any other value, including negative numbers,
     * selects the QuadBackSurfaceListener case.
     */
    public final int caseIndex;
    public final TextureView.SurfaceTextureListener listener;

    public SurfaceListenerRunnable(TextureView.SurfaceTextureListener surfaceTextureListener, int caseIndex) {
        this.caseIndex = caseIndex;
        this.listener = surfaceTextureListener;
    }

    @Override
    public final void run() {
        // The listener must be the class that matches its index, or the cast throws
        // ClassCastException. Any index other than 0–3 goes to QuadBackSurfaceListener.
        switch (caseIndex) {
            case 0:
                // Case 0 calls the surface-ready handler; cases 1 to 4 and the default call each
                // class's size-changed rotation handler.
                AdjustSurfaceListener.runOnSurfaceReady((AdjustSurfaceListener) listener);
                return;
            case 1:
                DualFrontSurfaceListener.runSizeChangedRotation((DualFrontSurfaceListener) listener);
                return;
            case 2:
                DualBackSurfaceListener.runSizeChangedRotation((DualBackSurfaceListener) listener);
                return;
            case 3:
                QuadFrontSurfaceListener.runSizeChangedRotation((QuadFrontSurfaceListener) listener);
                return;
            default:
                QuadBackSurfaceListener.runSizeChangedRotation((QuadBackSurfaceListener) listener);
                return;
        }
    }
}
