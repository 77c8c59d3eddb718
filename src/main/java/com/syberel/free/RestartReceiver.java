/*
 * Brings the service back by launching BootStartActivity rather than starting the service itself.
 * Any broadcast carrying a non-null action triggers this. sendKeepAliveBroadcast emits
 * ACTION_ENSURE_SERVICE_RUNNING limited to this app's package, which MainActivity fires two
 * seconds after starting a service that was not yet running.
 */
package com.syberel.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 服务自启动接收器
 * 收到广播后通过 BootStartActivity 启动 Service
 */
public class RestartReceiver extends BroadcastReceiver {
    private static final String TAG = "RestartReceiver";

    public static final String ACTION_ENSURE_SERVICE_RUNNING = "com.syberel.free.ENSURE_SERVICE_RUNNING";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Intents without an action are ignored, and the action itself is not checked any further.
        if (action == null) {
            return;
        }

        Log.d(TAG, "收到广播: " + action);

        // 处理所有相关广播类型
        ensureServiceRunning(context);
    }

    /**
     * 启动服务 - 通过 Activity 启动
     * @param context 上下文
     */
    public static void ensureServiceRunning(Context context) {
        Log.d(TAG, "正在启动服务...");

        try {
            // 启动BootStartActivity，让它启动Service
            Intent intent = new Intent(context, BootStartActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-Activity context
            // such as a receiver's.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            Log.d(TAG, "服务启动请求已发送（通过BootStartActivity）");
        } catch (Exception e) {
            Log.e(TAG, "启动服务失败", e);
        }
    }

    /**
     * 发送保活广播
     * @param context 上下文
     */
    public static void sendKeepAliveBroadcast(Context context) {
        try {
            Intent broadcast = new Intent(ACTION_ENSURE_SERVICE_RUNNING);
            // setPackage makes this an explicit in-app broadcast, so only this package's receivers
            // get it.
            broadcast.setPackage(context.getPackageName());
            context.sendBroadcast(broadcast);
        } catch (Exception e) {
            Log.e(TAG, "发送保活广播失败", e);
        }
    }
}
