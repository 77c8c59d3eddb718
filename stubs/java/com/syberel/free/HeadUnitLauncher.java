package com.syberel.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.CheckBox;

import com.ecarx.xui.adaptapi.car.sensor.CarSensor;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/**
 * 替身（stubs/）：启动器。在 Robolectric 上开一台车机（HeadUnit），像桌面一样启动 MainActivity，
 * 扮演用户（读完协议、勾选、同意，授予相机和悬浮窗权限），再按参数依次给出转向灯状态：
 * left right hazard off，每个间隔几秒。应用自己的日志和屏幕上的窗口打印到标准输出。
 */
@RunWith(RobolectricTestRunner.class)
public class HeadUnitLauncher {
    private static final String SIGNALS_PROPERTY = "headunit.signals";

    public static void main(String[] args) {
        System.setProperty(SIGNALS_PROPERTY, String.join(" ", args).trim());
        Result result = new JUnitCore().run(HeadUnitLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        HeadUnit car = new HeadUnit();

        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(car.app, MainActivity.class);
        Activity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        car.pump();

        // 用户读完 30 秒协议，勾选并同意
        car.advance(Duration.ofSeconds(31));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            ((CheckBox) dialog.findViewById(R.id.checkbox_agree)).setChecked(true);
            dialog.findViewById(R.id.btn_confirm).performClick();
        }
        car.pump();

        // 用户授予相机权限
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        if (request != null) {
            shadowOf(car.app).grantPermissions(request.requestedPermissions);
            main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
            car.pump();
        }

        // 用户在设置页授予悬浮窗权限
        for (Intent page : car.systemPages) {
            if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(page.getAction())) {
                ShadowSettings.setCanDrawOverlays(true);
                shadowOf(main).receiveResult(page, Activity.RESULT_OK, null);
            }
        }
        car.pump();
        car.advance(Duration.ofSeconds(3));
        System.out.println("[车机] 屏幕:\n" + car.describeWindows());

        for (String signal : System.getProperty(SIGNALS_PROPERTY, "").split("\\s+")) {
            if (signal.isEmpty()) {
                continue;
            }
            boolean left = "left".equals(signal) || "hazard".equals(signal);
            boolean right = "right".equals(signal) || "hazard".equals(signal);
            System.out.println("[车机] 转向灯: " + signal);
            CarSensor.setTurnLamps(left ? 1 : 0, right ? 1 : 0);
            for (int i = 0; i < 4; i++) {
                car.advance(Duration.ofSeconds(1));
                Thread.sleep(100);
            }
            car.pump();
            System.out.println("[车机] 屏幕:\n" + car.describeWindows());
        }
        car.shutdown();
    }
}
