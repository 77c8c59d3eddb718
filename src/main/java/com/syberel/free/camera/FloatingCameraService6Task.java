package com.syberel.free.camera;

/**
 * Runs one of two rotation updates on FloatingCameraService$6.
 */
public final class FloatingCameraService6Task implements Runnable {
    public final FloatingCameraService$6 singleTaskThreadScope;
    public final int switching;

    public FloatingCameraService6Task(FloatingCameraService$6 task, int caseIndex) {
        this.switching = caseIndex;
        this.singleTaskThreadScope = task;
    }

    @Override
    public final void run() {
        int caseIndex = this.switching;
        FloatingCameraService$6 target = this.singleTaskThreadScope;
        // Index 0 runs the size-changed update. Any other value, not only 1, runs the available
        // update.
        switch (caseIndex) {
            case 0:
                FloatingCameraService$6.runSizeChangedRotation(target);
                return;
            default:
                FloatingCameraService$6.runAvailableRotation(target);
                return;
        }
    }
}
