package com.syberel.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * 心跳接收器：主服务未运行时通过 RestartReceiver 拉起
 */
public class HeartbeatReceiver extends BroadcastReceiver {
    private static final String TAG = "HeartbeatReceiver";
    /** 已注册接收器的应用 Context，每个应用只注册一次 */
    private static Context registeredContext;

    public static synchronized void initialize(Context context) {
        Context appContext = context.getApplicationContext();
        if (registeredContext == appContext) {
            return;
        }
        appContext.registerReceiver(new HeartbeatReceiver(), new IntentFilter(HeartbeatService.ACTION_HEARTBEAT));
        registeredContext = appContext;
        Log.d(TAG, "心跳接收器已注册");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!TurningBlindSpotService.isRunning()) {
            Log.w(TAG, "心跳检查：服务未运行，重新拉起");
            RestartReceiver.ensureServiceRunning(context);
        }
    }
}
