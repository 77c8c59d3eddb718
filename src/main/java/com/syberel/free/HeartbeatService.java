package com.syberel.free;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * 心跳服务：运行期间定时发送本应用内的心跳广播，由 HeartbeatReceiver 检查主服务
 */
public class HeartbeatService extends Service {
    private static final String TAG = "HeartbeatService";
    public static final String ACTION_HEARTBEAT = "com.syberel.free.HEARTBEAT";
    private static final long HEARTBEAT_INTERVAL_MS = 30000L;

    private Handler handler;

    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            Intent heartbeat = new Intent(ACTION_HEARTBEAT);
            heartbeat.setPackage(getPackageName());
            sendBroadcast(heartbeat);
            handler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
        }
    };

    public static void start(Context context) {
        try {
            context.startService(new Intent(context, HeartbeatService.class));
        } catch (Exception e) {
            Log.e(TAG, "启动心跳服务失败", e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL_MS);
        Log.d(TAG, "心跳服务已启动");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(heartbeatRunnable);
        Log.d(TAG, "心跳服务已停止");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
