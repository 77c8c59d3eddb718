package com.syberel.free.camera;

/**
 * Runs one of two rotation updates on FloatingCameraService$9.
 */
public final class FloatingCameraService9Task implements Runnable {
    public final FloatingCameraService$9 singleTaskThreadScope;
    public final int switching;

    public FloatingCameraService9Task(FloatingCameraService$9 task, int caseIndex) {
        this.switching = caseIndex;
        this.singleTaskThreadScope = task;
    }

    @Override
    public final void run() {
        int caseIndex = this.switching;
        FloatingCameraService$9 target = this.singleTaskThreadScope;
        // Index 0 applies the rotation for the available case. Any other value, not only 1,
        // applies it for the size-changed case.
        switch (caseIndex) {
            case 0:
                FloatingCameraService$9.applyRotationOnAvailable(target);
                return;
            default:
                FloatingCameraService$9.applyRotationOnSizeChanged(target);
                return;
        }
    }
}
