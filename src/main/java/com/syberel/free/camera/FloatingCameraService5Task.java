package com.syberel.free.camera;

/**
 * Runs one of two rotation updates on FloatingCameraService$5.
 */
public final class FloatingCameraService5Task implements Runnable {
    public final FloatingCameraService$5 singleTaskThreadScope;
    public final int switching;

    public FloatingCameraService5Task(FloatingCameraService$5 task, int caseIndex) {
        this.switching = caseIndex;
        this.singleTaskThreadScope = task;
    }

    @Override
    public final void run() {
        int caseIndex = this.switching;
        FloatingCameraService$5 target = this.singleTaskThreadScope;
        // Index 0 runs the available update. Any other value, not only 1, runs the size-changed
        // update.
        switch (caseIndex) {
            case 0:
                FloatingCameraService$5.runAvailableRotation(target);
                return;
            default:
                FloatingCameraService$5.runSizeChangedRotation(target);
                return;
        }
    }
}
