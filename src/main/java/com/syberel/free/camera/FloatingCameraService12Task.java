package com.syberel.free.camera;

/**
 * Runs one of two rotation updates on FloatingCameraService$12.
 */
public final class FloatingCameraService12Task implements Runnable {
    public final FloatingCameraService$12 singleTaskThreadScope;
    public final int switching;

    public FloatingCameraService12Task(FloatingCameraService$12 task, int caseIndex) {
        this.switching = caseIndex;
        this.singleTaskThreadScope = task;
    }

    @Override
    public final void run() {
        int caseIndex = this.switching;
        FloatingCameraService$12 target = this.singleTaskThreadScope;
        // Index 0 runs the available update. Any other value, not only 1, runs the size-changed
        // update.
        switch (caseIndex) {
            case 0:
                FloatingCameraService$12.runAvailableRotation(target);
                return;
            default:
                FloatingCameraService$12.runSizeChangedRotation(target);
                return;
        }
    }
}
