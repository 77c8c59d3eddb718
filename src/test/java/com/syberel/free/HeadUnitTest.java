/*
 * Shared base for the Robolectric tests. Each test gets a fresh HeadUnit whose app may draw
 * overlays and holds the camera permission, with the car sensor available and both turn lamps off.
 * The head unit is shut down after the test. The helpers start TurningBlindSpotService the way the
 * app does, read what was logged through ShadowLog, and find camera popups as windows that hold a
 * TextureView.
 */
package com.syberel.free;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.ecarx.xui.adaptapi.car.sensor.CarSensor;
import com.syberel.free.camera.CameraLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * 测试的共同部分：一台车机（相机和悬浮窗权限已授予），测试后关机
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HeadUnitTest {
    protected HeadUnit car;
    protected Application app;

    @Before
    public void startHeadUnit() throws Exception {
        CarSensor.setAvailable(true);
        CarSensor.setTurnLamps(0, 0);
        // CameraLogger 是进程内单例，每个测试用自己的应用
        Field instance = CameraLogger.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target object is null. Clearing it makes the next use of
        // CameraLogger build a new instance for this test's app.
        instance.set(null, null);
        car = new HeadUnit();
        app = car.app;
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stopHeadUnit() {
        car.shutdown();
    }

    /**
     * 像 MainActivity 一样启动主服务，等悬浮图标和转向灯监控就绪
     */
    protected TurningBlindSpotService startBlindSpotService() throws Exception {
        app.startForegroundService(new Intent(app, TurningBlindSpotService.class));
        // Either log line counts, so the start succeeds whether the car API monitor or the logcat
        // fallback came up.
        assertTrue(car.waitFor(() -> logged("TurningBlindSpotService", "转向灯监控已启动")
                || logged("TurningBlindSpotService", "Logcat备用监听已启动")));
        // The extra 400 ms of simulated time lets delayed start-up work run before callers look
        // for the floating icon.
        car.advance(Duration.ofMillis(400));
        return car.service(TurningBlindSpotService.class);
    }

    protected static boolean logged(String tag, String text) {
        // Matching is by substring over every log of the tag since the last ShadowLog.clear, so an
        // older line can satisfy a later check.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    /**
     * 主屏或副屏上带预览的窗口（摄像头弹窗）
     */
    protected List<View> cameraWindows(int displayId) {
        List<View> result = new ArrayList<>();
        for (View window : car.windows(displayId)) {
            // A window counts only if it holds at least one TextureView, so windows without a
            // preview are skipped.
            if (!HeadUnit.textureViews(window).isEmpty()) {
                result.add(window);
            }
        }
        return result;
    }

    protected boolean cameraOpened(String cameraId) {
        // True once such a line has been logged, even if that camera has closed since.
        return logged("SingleCameraView", "Camera " + cameraId + " opened");
    }
}
