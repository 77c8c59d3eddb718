package com.syberel.free.camera;

/**
 * Runs one of two rotation updates on FloatingCameraService$11.
 */
public final class FloatingCameraService11Task implements Runnable {
    public final FloatingCameraService$11 singleTaskThreadScope;
    public final int switching;

    public FloatingCameraService11Task(FloatingCameraService$11 task, int caseIndex) {
        this.switching = caseIndex;
        this.singleTaskThreadScope = task;
    }

    @Override
    public final void run() {
        int caseIndex = this.switching;
        FloatingCameraService$11 target = this.singleTaskThreadScope;
        // Index 0 runs the available update. Any other value, not only 1, runs the size-changed
        // update.
        switch (caseIndex) {
            case 0:
                FloatingCameraService$11.runAvailableRotation(target);
                return;
            default:
                FloatingCameraService$11.runSizeChangedRotation(target);
                return;
        }
    }
}
