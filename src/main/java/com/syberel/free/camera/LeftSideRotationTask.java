/*
 * Holds a LeftSideSurfaceListener and a selector, so one Runnable can run either of that
 * listener's two static rotation updates.
 */
package com.syberel.free.camera;

/**
 * Runs one of two rotation updates on LeftSideSurfaceListener.
 */
public final class LeftSideRotationTask implements Runnable {
    public final LeftSideSurfaceListener listener;
    public final int caseIndex;

    public LeftSideRotationTask(LeftSideSurfaceListener listener, int caseIndex) {
        this.caseIndex = caseIndex;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Only 0 picks the available update; any other value, such as 1 or -1, picks the
        // size-changed one.
        switch (caseIndex) {
            case 0:
                LeftSideSurfaceListener.runAvailableRotation(listener);
                return;
            default:
                LeftSideSurfaceListener.runSizeChangedRotation(listener);
                return;
        }
    }
}
