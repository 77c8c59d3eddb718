package app.camera.callbacks;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.syberel.free.camera.CameraPopupManager;

/**
 * 转向灯监控：去重、熄灭保持，然后交给 CameraPopupManager
 */
public class TurnSignalMonitor {
    private static final String TAG = "TurnSignalMonitor";

    public final Handler handler;
    /** 200ms 轮询任务，未启动时为 null */
    public HeartbeatTickRunnable pollRunnable;

    final CarSignalAccess carSignalAccess;
    private final CameraPopupManager cameraPopupManager;
    private final DelayProvider delayProvider;
    /** 最近一次交给 CameraPopupManager 的状态 */
    private int lastState = 0;
    private Runnable pendingOffRunnable;

    public TurnSignalMonitor(Context context, Handler handler, CarSignalAccess carSignalAccess,
            CameraPopupManager cameraPopupManager, DelayProvider delayProvider) {
        this.handler = handler;
        this.carSignalAccess = carSignalAccess;
        this.cameraPopupManager = cameraPopupManager;
        this.delayProvider = delayProvider;
    }

    public void onTurnSignalChanged(int state) {
        if (state < 0) {
            return;
        }
        if (state == 0) {
            // 熄灭先保持一段时间，期间再亮则视为闪烁
            if (lastState != 0 && pendingOffRunnable == null) {
                pendingOffRunnable = () -> {
                    pendingOffRunnable = null;
                    dispatch(0);
                };
                handler.postDelayed(pendingOffRunnable, delayProvider.getHoldMillis());
            }
            return;
        }
        if (pendingOffRunnable != null) {
            handler.removeCallbacks(pendingOffRunnable);
            pendingOffRunnable = null;
        }
        if (state != lastState) {
            dispatch(state);
        }
    }

    private void dispatch(int state) {
        Log.d(TAG, "转向灯状态: " + lastState + " -> " + state);
        lastState = state;
        cameraPopupManager.handleTurnSignal(state);
    }
}
