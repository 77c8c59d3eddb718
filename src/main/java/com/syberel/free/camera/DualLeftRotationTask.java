package com.syberel.free.camera;

/**
 * Runs one of two rotation updates on DualLeftSurfaceListener.
 */
public final class DualLeftRotationTask implements Runnable {
    public final DualLeftSurfaceListener listener;
    public final int caseIndex;

    public DualLeftRotationTask(DualLeftSurfaceListener listener, int caseIndex) {
        this.caseIndex = caseIndex;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Index 0 runs the available update. Any other value, not only 1, runs the size-changed
        // update.
        switch (caseIndex) {
            case 0:
                DualLeftSurfaceListener.runAvailableRotation(listener);
                return;
            default:
                DualLeftSurfaceListener.runSizeChangedRotation(listener);
                return;
        }
    }
}
