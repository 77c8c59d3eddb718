package app.camera.callbacks;

/**
 * 按 kind 分派的任务；kind 2 为转向灯 200ms 轮询
 */
public final class HeartbeatTickRunnable implements Runnable {
    private static final long POLL_INTERVAL_MS = 200L;

    public final int kind;
    public final TurnSignalMonitor monitor;

    public HeartbeatTickRunnable(int kind, TurnSignalMonitor monitor) {
        this.kind = kind;
        this.monitor = monitor;
    }

    @Override
    public void run() {
        if (kind != 2) {
            return;
        }
        monitor.onTurnSignalChanged(monitor.carSignalAccess.getTurnSignalState());
        // 监控停止后 pollRunnable 被清空，不再继续轮询
        if (monitor.pollRunnable == this) {
            monitor.handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    }
}
