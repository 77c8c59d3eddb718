/*
 * Holds a QuadLeftSurfaceListener and a selector, so one Runnable can run either of that
 * listener's two static rotation updates.
 */
package com.syberel.free.camera;

/**
 * Runs one of two rotation updates on QuadLeftSurfaceListener.
 */
public final class QuadLeftRotationTask implements Runnable {
    public final QuadLeftSurfaceListener listener;
    public final int caseIndex;

    public QuadLeftRotationTask(QuadLeftSurfaceListener listener, int caseIndex) {
        this.caseIndex = caseIndex;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Only 0 picks the available update; any other value, such as 1 or -1, picks the
        // size-changed one.
        switch (caseIndex) {
            case 0:
                QuadLeftSurfaceListener.applyRotationOnAvailable(listener);
                return;
            default:
                QuadLeftSurfaceListener.applyRotationOnSizeChanged(listener);
                return;
        }
    }
}
