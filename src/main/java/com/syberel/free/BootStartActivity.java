package com.syberel.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * 无界面的启动 Activity：拉起 TurningBlindSpotService 并通知已运行的服务显示悬浮窗
 */
public class BootStartActivity extends Activity {
    private static final String TAG = "BootStartActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent().getAction();
        Log.d(TAG, "通过 BootStartActivity 启动 Service, action=" + action);

        try {
            Intent serviceIntent = new Intent(this, TurningBlindSpotService.class);
            // 启用服务的开机重试逻辑
            serviceIntent.putExtra("from_boot", true);
            startForegroundService(serviceIntent);
        } catch (Exception e) {
            Log.e(TAG, "启动服务失败", e);
        }

        // 已运行的服务收到后显示悬浮窗
        Intent bootIntent = new Intent("com.syberel.free.ACTION_BOOT_COMPLETED");
        bootIntent.setPackage(getPackageName());
        bootIntent.putExtra("boot_action", action);
        sendBroadcast(bootIntent);

        finish();
    }
}
