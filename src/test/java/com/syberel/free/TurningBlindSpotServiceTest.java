/*
 * Drives TurningBlindSpotService on the simulated head unit and checks what the driver would see.
 * The tests cover the floating icon's saved place, tap, drag and restart, and its creation once
 * overlay access arrives late. They also cover the turn-link switch, camera popups opened and
 * closed by car lamp readings or by logcat lines, the double-tap quad view, and the keep-alive and
 * heartbeat restarts. Lamp changes go through CarSensor and simulated time moves with car.advance.
 * The logcat test also waits in real time, because its reader runs on its own thread.
 */
package com.syberel.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Switch;
import android.widget.TextView;

import app.camera.callbacks.FloatingWindowHelper;

import com.ecarx.xui.adaptapi.car.sensor.CarSensor;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.Set;
import java.util.stream.Collectors;

public class TurningBlindSpotServiceTest extends HeadUnitTest {

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now and meta state is 0. The event goes straight to
        // the view and is recycled afterwards.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void lamps(int left, int right, Duration wait) {
        CarSensor.setTurnLamps(left, right);
        car.advance(wait);
    }

    private int openPopupPreviews() {
        // Counts previews, not windows. One side's popup adds 1, while both lamps or the double
        // tap add 4.
        return cameraWindows(Display.DEFAULT_DISPLAY).stream()
                .mapToInt(window -> HeadUnit.textureViews(window).size()).sum();
    }

    @Test
    public void floatingIconAtSavedPlaceTapOpensPanelDragMovesAndSaves() throws Exception {
        FloatingWindowHelper.savePosition(app, 120, 240);
        TurningBlindSpotService service = startBlindSpotService();
        View root = TurningBlindSpotService.getFloatingControlView(service);
        WindowManager.LayoutParams params = TurningBlindSpotService.getFloatingParams(service);
        assertTrue(car.windows(Display.DEFAULT_DISPLAY).contains(root));
        assertEquals(120, params.x);
        assertEquals(240, params.y);

        View collapsed = root.findViewById(R.id.collapsed_view);
        View expanded = root.findViewById(R.id.expanded_view);
        collapsed.performClick();
        // The expanded panel is checked only after 300 ms of simulated time has passed.
        car.advance(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, expanded.getVisibility());
        assertEquals("运行中", ((TextView) root.findViewById(R.id.tv_service_status)).getText().toString());
        assertEquals("v0.5", ((TextView) root.findViewById(R.id.tv_version)).getText().toString());
        // A touch outside the panel collapses it back to the icon.
        touch(root, MotionEvent.ACTION_OUTSIDE, 0, 0);
        assertEquals(View.VISIBLE, collapsed.getVisibility());
        collapsed.performClick();
        car.advance(Duration.ofMillis(300));
        root.findViewById(R.id.btn_stop_service).performClick();
        assertEquals(View.GONE, expanded.getVisibility());

        touch(collapsed, MotionEvent.ACTION_DOWN, 10, 10);
        // The drag moves (100, 50) from the down point, so the icon goes from (120, 240) to (220,
        // 290), and that place is saved.
        touch(collapsed, MotionEvent.ACTION_MOVE, 110, 60);
        touch(collapsed, MotionEvent.ACTION_UP, 110, 60);
        assertEquals(220, params.x);
        assertEquals(290, params.y);
        assertEquals(220, FloatingWindowHelper.loadPosition(app)[0]);

        car.destroy(TurningBlindSpotService.class.getName());
        // Clearing the log keeps the first start's log line from satisfying the wait in the next
        // startBlindSpotService.
        ShadowLog.clear();
        service = startBlindSpotService();
        // The restarted service places the icon at the saved y of 290.
        assertEquals(290, TurningBlindSpotService.getFloatingParams(service).y);
    }

    @Test
    public void serviceDestroyedBeforeTheIconIsAddedLeavesNoIcon() throws Exception {
        app.startForegroundService(new Intent(app, TurningBlindSpotService.class));
        car.pump();
        // The icon view is taken right after the start. The service is then destroyed before 400
        // ms pass, and the icon must never reach the window list.
        View icon = TurningBlindSpotService.getFloatingControlView(car.service(TurningBlindSpotService.class));
        car.destroy(TurningBlindSpotService.class.getName());
        car.advance(Duration.ofMillis(400));
        assertFalse(car.windows(Display.DEFAULT_DISPLAY).contains(icon));
    }

    /**
     * 没有悬浮窗权限时启动，等开机重试用完，再授予权限
     */
    private TurningBlindSpotService startWithoutIconUntilRetriesEnd() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        TurningBlindSpotService service = startBlindSpotService();
        car.advance(Duration.ofSeconds(35));
        // While overlay stays blocked, no icon exists. The helper then allows overlay before
        // returning.
        assertNull(TurningBlindSpotService.getFloatingControlView(service));
        ShadowSettings.setCanDrawOverlays(true);
        return service;
    }

    @Test
    public void createFloatingWindowActionMakesTheMissingIcon() throws Exception {
        TurningBlindSpotService service = startWithoutIconUntilRetriesEnd();
        app.startService(new Intent(app, TurningBlindSpotService.class)
                .setAction(TurningBlindSpotService.ACTION_CREATE_FLOATING_WINDOW));
        // This action alone must add the icon within 400 ms.
        car.advance(Duration.ofMillis(400));
        View root = TurningBlindSpotService.getFloatingControlView(service);
        assertTrue(car.windows(Display.DEFAULT_DISPLAY).contains(root));
    }

    @Test
    public void bootCompletedWithNoWindowCreatesIt() throws Exception {
        TurningBlindSpotService service = startWithoutIconUntilRetriesEnd();
        // The broadcast is limited to this package, and the icon must appear within 3400 ms of it.
        app.sendBroadcast(new Intent("com.syberel.free.ACTION_BOOT_COMPLETED").setPackage(app.getPackageName()));
        car.advance(Duration.ofMillis(3400));
        View root = TurningBlindSpotService.getFloatingControlView(service);
        assertTrue(car.windows(Display.DEFAULT_DISPLAY).contains(root));
    }

    @Test
    public void turnLinkSwitchSurvivesRestartAndSendsTheTurnToTheSecondaryDisplay() throws Exception {
        TurningBlindSpotService service = startBlindSpotService();
        ((Switch) TurningBlindSpotService.getFloatingControlView(service)
                .findViewById(R.id.switch_turn_link_secondary)).performClick();
        car.destroy(TurningBlindSpotService.class.getName());
        ShadowLog.clear();
        service = startBlindSpotService();
        // The switch was turned on before the restart and must still be checked afterwards.
        assertTrue(((Switch) TurningBlindSpotService.getFloatingControlView(service)
                .findViewById(R.id.switch_turn_link_secondary)).isChecked());

        // With the link on, a left lamp opens one popup on the main display and one on the
        // secondary display.
        lamps(1, 0, Duration.ofMillis(400));
        assertEquals(1, cameraWindows(Display.DEFAULT_DISPLAY).size());
        assertEquals(1, cameraWindows(car.secondaryDisplayId).size());
    }

    @Test
    public void carSignalsOpenAndCloseTheCameraPopups() throws Exception {
        startBlindSpotService();
        lamps(1, 0, Duration.ofMillis(400));
        assertEquals(1, openPopupPreviews());
        assertTrue(car.waitFor(() -> cameraOpened("0")));

        // 闪烁：熄灭不到 2.4 秒又亮，弹窗保留且不再显示一次
        ShadowLog.clear();
        // The lamp is off for only 1 s before coming on again, so the existing popup stays.
        lamps(0, 0, Duration.ofSeconds(1));
        lamps(1, 0, Duration.ofSeconds(2));
        assertEquals(1, openPopupPreviews());
        // No new command is logged, so the popup was kept rather than shown again.
        assertFalse(logged("FloatingCameraService", "收到指令"));

        // After 4 s off, the popup closes.
        lamps(0, 0, Duration.ofSeconds(4));
        assertEquals(0, openPopupPreviews());

        lamps(0, 1, Duration.ofMillis(400));
        assertEquals(1, openPopupPreviews());
        assertTrue(car.waitFor(() -> cameraOpened("1")));

        // Both lamps give the four-preview view, and cameras 2 and 3 must open.
        lamps(1, 1, Duration.ofMillis(400));
        assertEquals(4, openPopupPreviews());
        assertTrue(car.waitFor(() -> cameraOpened("2") && cameraOpened("3")));

        lamps(0, 0, Duration.ofSeconds(4));
        assertEquals(0, openPopupPreviews());
    }

    private static void logcat(String message) throws IOException {
        // The path comes from the LOGCAT_STUB_FILE environment variable. Append mode keeps earlier
        // lines for the reader.
        try (FileWriter writer = new FileWriter(System.getenv("LOGCAT_STUB_FILE"), true)) {
            writer.write("12-17 08:00:00.000  1000  1000 I " + message + "\n");
        }
    }

    @Test
    public void logcatLinesDriveThePopupsWithoutTheCarApi() throws Exception {
        // With the car sensor unavailable, the service must fall back to reading logcat.
        CarSensor.setAvailable(false);
        startBlindSpotService();
        // A real-time pause, because the reader thread does not follow simulated time.
        Thread.sleep(300);

        logcat("VehicleHAL.AutolinkVehicleHal: ExtrLtgStsTurnIndrLe: 1");
        assertTrue(car.waitFor(() -> openPopupPreviews() == 1));
        assertTrue(car.waitFor(() -> cameraOpened("0")));
        logcat("VehicleHAL.AutolinkVehicleHal: ExtrLtgStsTurnIndrLe: 0");
        // Each poll advances 500 ms, so the off hold-off can elapse in simulated time while the
        // reader thread delivers lines.
        assertTrue(car.waitFor(() -> {
            car.advance(Duration.ofMillis(500));
            return openPopupPreviews() == 0;
        }));

        // 无法解析的值被忽略；右灯 1 映射为右转；CameraLogger 行按关键字
        logcat("VehicleHAL.AutolinkVehicleHal: ExtrLtgStsTurnIndrRi: on");
        logcat("VehicleHAL.AutolinkVehicleHal: ExtrLtgStsTurnIndrRi: 1");
        assertTrue(car.waitFor(() -> cameraOpened("1")));
        assertEquals(1, openPopupPreviews());
        logcat("CameraLogger: [08:00:00.000] 🚦 转向灯状态变化: 关闭 → 双闪");
        // A change to 双闪 must open the four previews.
        assertTrue(car.waitFor(() -> openPopupPreviews() == 4));

        // 服务销毁后 logcat 没有新输出，监听线程也随之结束
        Set<Thread> monitors = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> "LogcatMonitorThread".equals(t.getName())).collect(Collectors.toSet());
        // Threads named LogcatMonitorThread were collected before the destroy, and every one must
        // end afterwards.
        car.destroy(TurningBlindSpotService.class.getName());
        assertTrue(car.waitFor(() -> monitors.stream().noneMatch(Thread::isAlive)));
    }

    @Test
    public void doubleTapShowsTheIconQuadAndItsTapClosesAndResets() throws Exception {
        TurningBlindSpotService service = startBlindSpotService();
        View collapsed = TurningBlindSpotService.getFloatingControlView(service).findViewById(R.id.collapsed_view);
        collapsed.performClick();
        collapsed.performClick();
        car.pump();
        // Two quick taps on the icon open four previews, and cameras 0 and 3 must be among those
        // opened.
        assertEquals(4, openPopupPreviews());
        assertTrue(car.waitFor(() -> cameraOpened("0") && cameraOpened("3")));

        // Tapping any one popup window closes every preview.
        cameraWindows(Display.DEFAULT_DISPLAY).get(0).performClick();
        car.pump();
        assertEquals(0, openPopupPreviews());

        // A simulated second later, a second double tap opens the four previews again.
        car.advance(Duration.ofSeconds(1));
        collapsed.performClick();
        collapsed.performClick();
        car.pump();
        assertEquals(4, openPopupPreviews());
    }

    @Test
    public void keepAliveBringsTheServiceBackThroughBootStartActivity() throws Exception {
        app.sendBroadcast(new Intent(RestartReceiver.ACTION_ENSURE_SERVICE_RUNNING).setPackage(app.getPackageName()));
        car.pump();
        // The keep-alive broadcast must start the service, switch on its boot retry path and send
        // the boot-completed broadcast.
        assertNotNull(car.service(TurningBlindSpotService.class));
        assertTrue(logged("TurningBlindSpotService", "启用开机重试逻辑"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.syberel.free.ACTION_BOOT_COMPLETED".equals(i.getAction())));

        // 服务被系统杀死：立即保活并由闹钟 2 秒后再次确认
        car.destroy(TurningBlindSpotService.class.getName());
        // After the destroy an alarm is scheduled, and pumping posted work brings the service
        // back.
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        car.pump();
        assertTrue(TurningBlindSpotService.isRunning());
    }

    @Test
    public void heartbeatWithTheServiceStoppedRestartsIt() throws Exception {
        HeartbeatReceiver.initialize(app);
        HeartbeatService.start(app);
        car.pump();
        // Starting the heartbeat alone leaves the service stopped. The service must be running
        // again within 31 s of simulated time.
        assertFalse(TurningBlindSpotService.isRunning());
        car.advance(Duration.ofSeconds(31));
        assertTrue(TurningBlindSpotService.isRunning());
    }
}
