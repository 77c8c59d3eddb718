/*
 * Launcher screen that gates startup behind a one-time safety agreement kept in SharedPreferences,
 * then obtains camera and overlay permission, starts TurningBlindSpotService in the foreground and
 * finishes. The flow runs onCreate to the agreement dialog or proceedAfterAgreement, then to
 * showPermissionRequestActivity, which asks for one missing permission per pass; the two result
 * callbacks re-enter this chain. Camera permission is mandatory, while a missing overlay
 * permission or settings screen still lets the service start. The activity also sends
 * CREATE_FLOATING_WINDOW intents so a running service shows its floating window.
 */
package com.syberel.free;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 明界盲区助手精简版主Activity
 * 仅负责权限申请和服务启动，无复杂逻辑
 */
public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";
    /**
     * Request codes let onRequestPermissionsResult and onActivityResult tell the camera prompt and
     * the overlay settings screen apart.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1001;
    private static final int REQUEST_OVERLAY_PERMISSION = 1002;

    // SharedPreferences
    private static final String PREFS_NAME = "turning_blind_spot_prefs";
    /**
     * Written true only by the confirm button, so once stored every later launch skips the dialog.
     */
    private static final String KEY_AGREEMENT_ACCEPTED = "agreement_accepted";
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "===== MainActivity onCreate (明界盲区助手精简版) =====");

        // 初始化SharedPreferences
        prefs = getSharedPreferences(
                com.syberel.free.MainActivity.PREFS_NAME,
                MODE_PRIVATE);

        // 检查是否已经同意过安全协议
        boolean agreementAccepted = prefs.getBoolean(
                com.syberel.free.MainActivity.KEY_AGREEMENT_ACCEPTED,
                false);

        // The false default means a fresh install or cleared app data shows the agreement again.
        if (!agreementAccepted) {
            // 第一次启动，显示安全协议对话框
            Log.i(TAG, "首次启动，显示安全协议");
            showSafetyAgreementDialog();
        } else {
            // 已经同意过，直接检查权限
            proceedAfterAgreement();
        }
    }

    /**
     * 同意协议后的处理流程
     */
    private void proceedAfterAgreement() {
        // With both permissions already granted the activity closes at once and shows no screen.
        if (hasAllPermissions()) {
            startTurningBlindSpotService();
            finish();
        } else {
            showPermissionRequestActivity();
        }
    }

    /**
     * 检查是否已有所有必需权限
     */
    private boolean hasAllPermissions() {
        return checkCameraPermission() && checkOverlayPermission();
    }

    /**
     * 检查相机权限
     */
    private boolean checkCameraPermission() {
        return checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 检查悬浮窗权限
     */
    private boolean checkOverlayPermission() {
        return Settings.canDrawOverlays(this);
    }

    /**
     * 设置对话框标题、内容和确认按钮的文字颜色
     */
    private void fixDialogTextColor(AlertDialog dialog) {
        try {
            // getIdentifier resolves the framework's title view id at runtime and returns 0 if it
            // does not exist, in which case the title keeps its default color.
            int titleId = getResources().getIdentifier("alertTitle", "id", "android");
            if (titleId != 0) {
                TextView titleView = dialog.findViewById(titleId);
                if (titleView != null) {
                    titleView.setTextColor(0xFF333333);
                }
            }
            TextView messageView = dialog.findViewById(android.R.id.message);
            if (messageView != null) {
                messageView.setTextColor(0xFF666666);
                messageView.setTextSize(16f);
            }
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setTextColor(0xFF2196F3);
            }
        } catch (Exception e) {
            Log.w(TAG, "设置对话框颜色失败", e);
        }
    }

    /**
     * 显示权限申请界面（不显示运行服务按钮）
     */
    private void showPermissionRequestActivity() {
        // 请求必要权限
        if (!checkCameraPermission()) {
            // Camera is asked for first; the overlay check only runs on a later pass, reached from
            // onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSION);
            Toast.makeText(this, "请授予相机权限", Toast.LENGTH_LONG).show();
        } else if (!checkOverlayPermission()) {
            try {
                Intent overlayIntent = new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                // Overlay access cannot go through requestPermissions; the user toggles it on the
                // system settings screen, and control returns through onActivityResult.
                startActivityForResult(overlayIntent, REQUEST_OVERLAY_PERMISSION);
                Toast.makeText(this, "请授予悬浮窗权限", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                // 车机无悬浮窗设置页，直接启动服务
                Log.w(TAG, "车机无悬浮窗设置页，直接启动: " + e.getMessage());
                startTurningBlindSpotService();
                finish();
            }
        } else {
            // 所有权限已授予，直接启动服务（不显示运行服务按钮）
            startTurningBlindSpotService();
            finish();
        }
    }

    /**
     * 显示安全协议对话框
     * 用户需要阅读并同意协议才能继续使用应用
     */
    private void showSafetyAgreementDialog() {
        // 加载自定义布局
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_safety_agreement, null);

        // 获取控件
        CheckBox checkbox = dialogView.findViewById(R.id.checkbox_agree);
        Button btnConfirm = dialogView.findViewById(R.id.btn_confirm);
        Button btnDecline = dialogView.findViewById(R.id.btn_decline);

        // 创建对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        // Back and outside taps cannot dismiss the dialog, so only the two buttons leave it.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();

        // 阅读倒计时（30秒）
        final int[] countdown = {30};
        // One-element arrays let the lambdas below share mutable state, since lambdas may only
        // capture effectively final locals.
        final boolean[] readComplete = {false};

        // 初始状态：按钮禁用
        btnConfirm.setEnabled(false);
        btnConfirm.setAlpha(0.5f);
        btnConfirm.setText("阅读中... (" + countdown[0] + "s)");

        // 启动倒计时
        final Handler timerHandler = new Handler(Looper.getMainLooper());
        // The holder lets the runnable reschedule itself and lets both buttons remove it.
        final Runnable[] updateTimerHolder = new Runnable[1];
        updateTimerHolder[0] = () -> {
            // Ticks once a second: the first run at 1 s shows 29, the thirtieth at 30 s shows 0,
            // and the run at 31 s takes the else branch, marks reading complete and stops
            // rescheduling.
            if (countdown[0] > 0) {
                countdown[0]--;
                btnConfirm.setText("阅读中... (" + countdown[0] + "s)");
                timerHandler.postDelayed(updateTimerHolder[0], 1000);
            } else {
                readComplete[0] = true;
                btnConfirm.setText("同意并继续");
                // 检查checkbox状态
                if (checkbox.isChecked()) {
                    btnConfirm.setEnabled(true);
                    btnConfirm.setAlpha(1.0f);
                }
            }
        };
        timerHandler.postDelayed(updateTimerHolder[0], 1000);

        // checkbox监听
        checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Unchecking after the countdown disables the button again; checking earlier keeps it
            // disabled until the timer finishes.
            if (readComplete[0] && isChecked) {
                btnConfirm.setEnabled(true);
                btnConfirm.setAlpha(1.0f);
            } else {
                btnConfirm.setEnabled(false);
                btnConfirm.setAlpha(0.5f);
            }
        });

        // 同意按钮
        btnConfirm.setOnClickListener(v -> {
            // 取消倒计时
            timerHandler.removeCallbacks(updateTimerHolder[0]);
            // 保存同意状态
            prefs.edit().putBoolean(KEY_AGREEMENT_ACCEPTED, true).apply();
            Log.i(TAG, "用户已同意安全协议");
            // The dialog is closed before proceedAfterAgreement, which may finish the activity.
            dialog.dismiss();
            proceedAfterAgreement();
        });

        // 拒绝按钮
        btnDecline.setOnClickListener(v -> {
            // 取消倒计时
            timerHandler.removeCallbacks(updateTimerHolder[0]);
            dialog.dismiss();
            // 退出应用
            try {
                // finishAffinity closes every activity of this task; plain finish is the fallback
                // if it throws.
                finishAffinity();
            } catch (Exception e) {
                finish();
            }
        });

        dialog.show();

        // 调整对话框大小
        Window window = dialog.getWindow();
        if (window != null) {
            // Width is 90% of the screen, for example 1920 px gives 1728 px, while height wraps
            // the content; the size is set after show().
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
            window.setLayout(width, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * 启动转向盲区辅助服务（原生Service）
     */
    private void startTurningBlindSpotService() {
        // Only camera is enforced here; overlay may be missing and the service still starts.
        if (!checkCameraPermission()) {
            Toast.makeText(this, "请先授予相机权限", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            System.out.println("[MainActivity] 开始启动 TurningBlindSpotService...");
            Log.wtf(TAG, "🚨 即将启动 TurningBlindSpotService");

            // 检查 Service 是否已经运行
            boolean wasRunning = TurningBlindSpotService.isRunning();
            Log.d(TAG, "Service是否已运行: " + wasRunning);

            // 清除"用户主动停止"标记，允许保活机制工作
            TurningBlindSpotService.setUserRequestedStop(false);

            Intent serviceIntent = new Intent(this, TurningBlindSpotService.class);
            // A service started with startForegroundService must call startForeground shortly
            // afterwards, or the system stops it.
            startForegroundService(serviceIntent);

            // ========== 如果原本已经是运行状态，手动触发重建悬浮窗 ==========
            if (wasRunning && checkOverlayPermission()) {
                Intent createIntent = new Intent(this, TurningBlindSpotService.class);
                createIntent.setAction("com.syberel.free.CREATE_FLOATING_WINDOW");
                startService(createIntent);
            }

            // ========== 启动心跳服务 ==========
            HeartbeatService.start(this);
            // 初始化心跳接收器
            HeartbeatReceiver.initialize(this);

            // 只在 Service 原本未运行时才发送保活广播
            if (!wasRunning) {
                // 2秒后：发送保活广播
                Handler keepAliveHandler = new Handler(Looper.getMainLooper());
                // The broadcast is limited to this app's package, so it reaches the receivers here
                // that handle ACTION_ENSURE_SERVICE_RUNNING.
                keepAliveHandler.postDelayed(() -> RestartReceiver.sendKeepAliveBroadcast(this), 2000);
            }

            // 原有兜底逻辑：1.5s+3s双重保险（无论Service是否在运行都需要）
            Context appContext = this.getApplicationContext();
            long[] delays = {1500, 3000};
            // Schedules two independent main-thread callbacks, at 1500 and 3000 ms, that each
            // re-check isRunning when they fire. So up to two more window requests follow the
            // immediate one, without any overlay check.
            for (long delay : delays) {
                Handler restartHandler = new Handler(Looper.getMainLooper());
                restartHandler.postDelayed(() -> {
                    // 服务运行中时请求创建悬浮窗
                    if (TurningBlindSpotService.isRunning()) {
                        Intent createIntent = new Intent(appContext, TurningBlindSpotService.class);
                        createIntent.setAction("com.syberel.free.CREATE_FLOATING_WINDOW");
                        appContext.startService(createIntent);
                        Log.d(TAG, "已发送创建悬浮窗请求 (delay=" + delay + "ms)");
                    }
                }, delay);
            }

            Log.d(TAG, "服务启动成功");
        } catch (Exception e) {
            Log.e(TAG, "启动服务失败", e);
            Toast.makeText(this, "启动服务失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is ignored; the overlay permission is read again instead.
        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            if (checkOverlayPermission()) {
                Toast.makeText(this, "悬浮窗权限已授予", Toast.LENGTH_SHORT).show();
                // 触发悬浮窗显示（如果服务正在运行）
                if (TurningBlindSpotService.isRunning()) {
                    Intent intent = new Intent(this, TurningBlindSpotService.class);
                    intent.setAction("com.syberel.free.CREATE_FLOATING_WINDOW");
                    startService(intent);
                }
                // 检查是否所有权限都已授予，如果都授予了就直接启动服务
                if (hasAllPermissions()) {
                    startTurningBlindSpotService();
                    finish();
                }
            } else {
                // A denied overlay still starts the service, although startTurningBlindSpotService
                // still insists on camera permission.
                Log.w(TAG, "悬浮窗未授予，尝试启动服务");
                startTurningBlindSpotService();
                finish();
            }
        }
    }

    /**
     * 权限请求回调处理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty grantResults, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "相机权限已授予", Toast.LENGTH_SHORT).show();
                // 如果所有权限都已授予，直接启动服务
                if (hasAllPermissions()) {
                    startTurningBlindSpotService();
                    finish();
                } else {
                    // Camera is granted but overlay is not, so the chain continues to the overlay
                    // settings screen.
                    showPermissionRequestActivity();
                }
            } else {
                // No new prompt is made; the activity stays open until it is relaunched.
                Toast.makeText(this, "相机权限被拒绝，无法启动服务", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 仅在服务运行时尝试显示悬浮窗
        if (checkOverlayPermission() && TurningBlindSpotService.isRunning()) {
            Intent intent = new Intent(this, TurningBlindSpotService.class);
            intent.setAction("com.syberel.free.CREATE_FLOATING_WINDOW");
            startService(intent);
        }
    }
}
