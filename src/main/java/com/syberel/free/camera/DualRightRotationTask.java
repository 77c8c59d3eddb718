package com.syberel.free.camera;

/**
 * Runs one of two rotation updates on DualRightSurfaceListener.
 */
public final class DualRightRotationTask implements Runnable {
    public final DualRightSurfaceListener listener;
    public final int caseIndex;

    public DualRightRotationTask(DualRightSurfaceListener listener, int caseIndex) {
        this.caseIndex = caseIndex;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Index 0 runs the size-changed update. Any other value, not only 1, runs the available
        // update.
        switch (caseIndex) {
            case 0:
                DualRightSurfaceListener.runSizeChangedRotation(listener);
                return;
            default:
                DualRightSurfaceListener.runAvailableRotation(listener);
                return;
        }
    }
}
