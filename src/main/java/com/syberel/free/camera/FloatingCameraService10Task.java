package com.syberel.free.camera;

/**
 * Runs one of two rotation updates on FloatingCameraService$10.
 */
public final class FloatingCameraService10Task implements Runnable {
    public final FloatingCameraService$10 switching;
    public final int listener;

    public FloatingCameraService10Task(FloatingCameraService$10 task, int caseIndex) {
        this.listener = caseIndex;
        this.switching = task;
    }

    @Override
    public final void run() {
        int caseIndex = this.listener;
        FloatingCameraService$10 target = this.switching;
        // Index 0 runs the size-changed update. Any other value, not only 1, runs the available
        // update.
        switch (caseIndex) {
            case 0:
                FloatingCameraService$10.runSizeChangedRotation(target);
                return;
            default:
                FloatingCameraService$10.runAvailableRotation(target);
                return;
        }
    }
}
