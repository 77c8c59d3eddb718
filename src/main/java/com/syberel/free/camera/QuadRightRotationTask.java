/*
 * Holds a QuadRightSurfaceListener and a selector, so one Runnable can run either of that
 * listener's two static rotation updates.
 */
package com.syberel.free.camera;

/**
 * Runs one of two rotation updates on QuadRightSurfaceListener.
 */
public final class QuadRightRotationTask implements Runnable {
    public final QuadRightSurfaceListener listener;
    public final int caseIndex;

    public QuadRightRotationTask(QuadRightSurfaceListener listener, int caseIndex) {
        this.caseIndex = caseIndex;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Here 0 picks the size-changed update and any other value picks the available one, the
        // reverse of the other three tasks.
        switch (caseIndex) {
            case 0:
                QuadRightSurfaceListener.runSizeChangedRotation(listener);
                return;
            default:
                QuadRightSurfaceListener.runAvailableRotation(listener);
                return;
        }
    }
}
