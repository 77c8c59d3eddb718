/*
 * Runs one of two jobs on the floating control view of a TurningBlindSpotService, chosen by kind.
 * For 0 it tries to show the view after boot and falls back to the service's retry mechanism. For
 * any other value it re-applies the stored layout params to the existing view. The receiver must
 * match kind: run casts it to BootCompletedReceiver for 0 and to RunnableTask otherwise, then
 * reads its service field.
 */
package com.syberel.free;

import android.content.BroadcastReceiver;
import android.util.Log;

/**
 * 由 TurningBlindSpotService 的广播接收器投递的任务：
 * kind 为 0 时开机显示悬浮窗，否则重设悬浮窗布局
 */
public final class BlindSpotTask implements Runnable {

    /**
     * Only 0 has its own case; every other value, negative ones included, falls into the default
     * branch.
     */
    public final int kind;
    public final BroadcastReceiver receiver;

    public BlindSpotTask(BroadcastReceiver receiver, int kind) {
        this.kind = kind;
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                RunnableTask runnableTask = (RunnableTask)receiver;
                // If any of the view, the window manager or the params is null, nothing is done
                // and nothing is logged.
                if (TurningBlindSpotService.getFloatingControlView(runnableTask.service) != null && TurningBlindSpotService.getWindowManager(runnableTask.service) != null && TurningBlindSpotService.getFloatingParams(runnableTask.service) != null) {
                    try {
                        TurningBlindSpotService.getWindowManager(runnableTask.service).updateViewLayout(TurningBlindSpotService.getFloatingControlView(runnableTask.service), TurningBlindSpotService.getFloatingParams(runnableTask.service));
                        Log.d("TurningBlindSpotService", "\u2705 \u60ac\u6d6e\u7a97\u5e03\u5c40\u5df2\u91cd\u8bbe");
                    }
                    catch (Exception exception) {
                        Log.w("TurningBlindSpotService", "\u91cd\u8bbe\u60ac\u6d6e\u7a97\u5e03\u5c40\u5931\u8d25", exception);
                        return;
                    }
                }
                return;
            }
            case 0: {
                BootCompletedReceiver bootReceiver = (BootCompletedReceiver)receiver;
                Log.d("TurningBlindSpotService", "\ud83d\ude80 \u5f00\u673a\u542f\u52a8\uff1a\u5c1d\u8bd5\u663e\u793a\u60ac\u6d6f\u7a97...");
                // Creation is only requested when no view exists, so a view that is already shown
                // is not created a second time.
                if (TurningBlindSpotService.getFloatingControlView(bootReceiver.service) == null) {
                    TurningBlindSpotService.requestFloatingWindow(bootReceiver.service);
                }
                // Rechecks after the request; a view still null means creation did not finish
                // synchronously, so retrying is handed to startBootRetry.
                if (TurningBlindSpotService.getFloatingControlView(bootReceiver.service) == null) {
                    Log.w("TurningBlindSpotService", "\u26a0\ufe0f \u60ac\u6d6f\u7a97\u521b\u5efa\u5931\u8d25\uff0c\u542f\u52a8\u91cd\u8bd5\u673a\u5236");
                    TurningBlindSpotService.startBootRetry(bootReceiver.service);
                    return;
                }
                Log.d("TurningBlindSpotService", "\u2705 \u5f00\u673a\u542f\u52a8\uff1a\u60ac\u6d6f\u7a97\u663e\u793a\u6210\u529f\uff01");
                return;
            }
        }
    }
}
