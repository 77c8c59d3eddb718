/*
 * Holds a RightSideSurfaceListener and a selector, so one Runnable can run either of that
 * listener's two static rotation updates.
 */
package com.syberel.free.camera;

/**
 * Runs one of two rotation updates on RightSideSurfaceListener.
 */
public final class RightSideRotationTask implements Runnable {
    public final RightSideSurfaceListener listener;
    public final int caseIndex;

    public RightSideRotationTask(RightSideSurfaceListener listener, int caseIndex) {
        this.caseIndex = caseIndex;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Only 0 picks the available update; any other value, such as 1 or -1, picks the
        // size-changed one.
        switch (caseIndex) {
            case 0:
                RightSideSurfaceListener.runAvailableRotation(listener);
                return;
            default:
                RightSideSurfaceListener.runSizeChangedRotation(listener);
                return;
        }
    }
}
