package com.syberel.free;

import android.content.BroadcastReceiver;

/**
 * TurningBlindSpotService 的解锁/亮屏广播接收器（BlindSpotTask kind 1 的接收者）
 */
public abstract class RunnableTask extends BroadcastReceiver {
    public final TurningBlindSpotService service;

    public RunnableTask(TurningBlindSpotService service) {
        this.service = service;
    }
}
