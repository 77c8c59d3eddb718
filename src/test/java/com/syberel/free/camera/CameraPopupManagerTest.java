/*
 * Checks the trigger rules of CameraPopupManager: which request wins among door triggers, turn
 * signals, hazard lights and the quad icon, and how many previews each puts on the main and
 * secondary displays. It also checks when a repeat, a turn-off or a broadcast changes the current
 * camera type and trigger source. The last case checks that these events reach the exported log
 * file.
 */
package com.syberel.free.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Display;

import com.syberel.free.HeadUnit;
import com.syberel.free.HeadUnitTest;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

public class CameraPopupManagerTest extends HeadUnitTest {

    /**
     * Sums the TextureViews of every camera window on the display, so a window holding two
     * side-by-side previews counts as two.
     */
    private int previews(int displayId) {
        return cameraWindows(displayId).stream().mapToInt(w -> HeadUnit.textureViews(w).size()).sum();
    }

    @Test
    public void doorTriggerShowsThatSideWithSecondaryAndRefusesRepeats() throws Exception {
        CameraPopupManager manager = new CameraPopupManager(app);
        // The first left-door trigger is accepted, and the identical one right after it is
        // refused, both before any pump.
        assertTrue(manager.handleDoorTrigger("left", "左前门", true));
        assertFalse(manager.handleDoorTrigger("left", "左前门", true));
        car.pump();
        assertEquals(1, previews(Display.DEFAULT_DISPLAY));
        assertEquals(1, previews(car.secondaryDisplayId));
        assertTrue(car.waitFor(() -> cameraOpened("0")));

        car.advance(Duration.ofMillis(60));
        assertTrue(manager.hasDoorTriggeredCamera("left"));
        assertFalse(manager.hasDoorTriggeredCamera("right"));
        assertTrue(manager.hasAnyDoorTriggeredCamera());
        car.advance(Duration.ofMillis(400));
        // Still refused 460 ms after the first trigger.
        assertFalse(manager.handleDoorTrigger("left", "左前门", true));

        // 车门已显示左侧，另一侧请求变为左右双侧
        manager.showRightCamera();
        car.pump();
        assertEquals(2, previews(Display.DEFAULT_DISPLAY));
        assertEquals(0, previews(car.secondaryDisplayId));

        manager.showSecondaryOnlyForDoor("right");
        car.pump();
        assertEquals(2, previews(Display.DEFAULT_DISPLAY));
        assertEquals(1, previews(car.secondaryDisplayId));
    }

    @Test
    public void turnSignalsOutrankDoorAndOffCancelsAPendingDismiss() throws Exception {
        CameraPopupManager manager = new CameraPopupManager(app);
        // Signal 1 shows the left camera, and while it is on a door trigger is refused.
        manager.handleTurnSignal(1);
        car.pump();
        assertFalse(manager.handleDoorTrigger("left", "左前门"));

        // Off followed by on again within 300 ms still leaves the left popup a second later, so
        // the off did not dismiss it. A plain off, below, clears it within 600 ms.
        manager.handleTurnSignal(0);
        car.advance(Duration.ofMillis(300));
        manager.handleTurnSignal(1);
        car.advance(Duration.ofSeconds(1));
        assertEquals(1, previews(Display.DEFAULT_DISPLAY));
        assertEquals("left", manager.getCurrentCameraType());

        manager.handleTurnSignal(0);
        car.advance(Duration.ofMillis(600));
        assertEquals(0, previews(Display.DEFAULT_DISPLAY));
        assertNull(manager.getCurrentCameraType());

        // 双闪四路时车门联动不干扰
        manager.handleTurnSignal(3);
        car.pump();
        assertFalse(manager.handleDoorTrigger("right", "右前门"));
        car.advance(Duration.ofMillis(400));
        assertEquals(4, previews(Display.DEFAULT_DISPLAY));
        assertEquals("hazard", manager.getCurrentTriggerSource());
    }

    @Test
    public void iconQuadStateSurvivesDismissedUntilQuadClosed() throws Exception {
        CameraPopupManager manager = new CameraPopupManager(app);
        manager.showQuadCameraFromIcon();
        car.pump();
        assertEquals("quad", manager.getCurrentCameraType());
        assertEquals(4, previews(Display.DEFAULT_DISPLAY));

        // The dismissed broadcast alone keeps the icon-opened quad state; only the quad-closed
        // broadcast clears the camera type.
        app.sendBroadcast(new Intent(FloatingCameraService.ACTION_CAMERA_DISMISSED));
        car.pump();
        assertEquals("icon", manager.getCurrentTriggerSource());

        app.sendBroadcast(new Intent(FloatingCameraService.ACTION_CAMERA_QUAD_CLOSED));
        car.pump();
        assertNull(manager.getCurrentCameraType());
    }

    @Test
    public void exportLogWritesTheLoggedEvents() throws Exception {
        CameraPopupManager manager = new CameraPopupManager(app);
        // Signal 2 is the right turn, so the log should record the change from off to right, the
        // right camera popup, and the preview size of camera ID 1.
        manager.handleTurnSignal(2);
        car.pump();
        manager.exportLog();
        File dir = app.getExternalFilesDir(null);
        // The file appears asynchronously, so the code polls until exactly one non-empty file with
        // the log prefix exists.
        assertTrue(car.waitFor(() -> {
            File[] files = dir.listFiles((d, name) -> name.startsWith("Camera_Log_"));
            return files != null && files.length == 1 && files[0].length() > 0;
        }));
        String text = new String(Files.readAllBytes(dir.listFiles()[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("转向灯状态变化: 关闭 → 右转"));
        assertTrue(text.contains("显示悬浮窗: 类型=右侧摄像头"));
        assertTrue(text.contains("预览尺寸: ID=1"));
    }
}
