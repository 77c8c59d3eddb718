package app.camera.callbacks;

/**
 * 转向灯熄灭后的保持时间（以 200ms 轮询周期计）：
 * 转向灯闪烁，两次闪亮之间的熄灭不能关闭弹窗
 */
public final class DelayProvider {
    private static final long TICK_MS = 200L;

    private final int ticks;

    public DelayProvider(int ticks) {
        this.ticks = ticks;
    }

    public long getHoldMillis() {
        return ticks * TICK_MS;
    }
}
