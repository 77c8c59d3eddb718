package com.syberel.free;

import android.content.BroadcastReceiver;

/**
 * TurningBlindSpotService 的开机广播接收器（BlindSpotTask kind 0 的接收者）
 */
public abstract class BootCompletedReceiver extends BroadcastReceiver {
    public final TurningBlindSpotService service;

    public BootCompletedReceiver(TurningBlindSpotService service) {
        this.service = service;
    }
}
