/*
 * Drives the camera adjust pages on the Robolectric head unit. A page is opened either from the
 * blind spot service's floating control panel or through SecondaryAdjustService.startAdjust. Its
 * handles are dragged with synthetic touch sequences, and the window or frame layout params are
 * checked after each drag. Saving is verified twice: once through the stored preferences, and once
 * through the geometry a CameraPopupManager popup shown afterwards receives. Windows, services and
 * cameras are looked at only after car.pump, car.advance or car.waitFor has run the main looper.
 */
package com.syberel.free.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.syberel.free.HeadUnit;
import com.syberel.free.HeadUnitTest;
import com.syberel.free.R;
import com.syberel.free.TurningBlindSpotService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class AdjustServicesTest extends HeadUnitTest {

    /**
     * Sends a down at (200, 200), then a move and an up at (200 + dx, 200 + dy), all with the same
     * timestamp, so the view sees one drag of exactly (dx, dy). Each event is recycled after
     * dispatch.
     */
    private static void drag(View view, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        float[][] points = {{0, 0}, {dx, dy}, {dx, dy}};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            MotionEvent event = MotionEvent.obtain(now, now, actions[i], 200 + points[i][0], 200 + points[i][1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * Tells windows apart by a view they contain, such as the rotate button of the adjust page.
     * Gives null when no window on that display holds viewId, which lets a closed page be asserted
     * with assertEquals(null, ...).
     */
    private View window(int displayId, int viewId) {
        for (View window : car.windows(displayId)) {
            if (window.findViewById(viewId) != null) {
                return window;
            }
        }
        return null;
    }

    /**
     * Starts the blind spot service and returns its floating control view, whose buttons open the
     * adjust pages.
     */
    private View panel() throws Exception {
        return TurningBlindSpotService.getFloatingControlView(startBlindSpotService());
    }

    @Test
    public void leftAdjustSavesGeometryAndRotationThatThePopupUses() throws Exception {
        View panel = panel();
        panel.findViewById(R.id.btn_adjust_left_camera).performClick();
        car.pump();
        // The left button opens camera 0, which is why the wait below checks that ID.
        View adjust = window(Display.DEFAULT_DISPLAY, R.id.btn_rotate);
        assertTrue(car.waitFor(() -> cameraOpened("0")));

        // 只能同时打开一个调整页面
        panel.findViewById(R.id.btn_adjust_right_camera).performClick();
        car.pump();
        assertEquals("请先关闭左侧调整页面", ShadowToast.getTextOfLatestToast());

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) adjust.getLayoutParams();
        // Dragging the bottom-right handle 81 px to the right is expected to leave the window 225
        // wide and 400 high, at y 70.
        drag(adjust.findViewById(R.id.handle_bottom_right), 81, 0);
        assertEquals(225, params.width);
        assertEquals(400, params.height);
        assertEquals(70, params.y);
        // Moving the page by its title with (-20, -30) takes y from 70 to the saved 40; x ends at
        // the saved 30.
        drag(adjust.findViewById(R.id.tv_title), -20, -30);
        adjust.findViewById(R.id.btn_rotate).performClick();
        adjust.findViewById(R.id.btn_save).performClick();
        car.pump();
        // After the 90 degree rotation, the saved width is 400, the height the window had. The
        // popup below is 400 by 225, the two sides swapped relative to the adjust window.
        SharedPreferences prefs = app.getSharedPreferences("camera_adjust_prefs", 0);
        assertEquals(90, prefs.getInt("left_rotation", 0));
        assertEquals(400, prefs.getInt("left_width", 0));
        assertEquals(30, prefs.getInt("left_x", 0));
        assertEquals(40, prefs.getInt("left_y", 0));

        // A fresh CameraPopupManager shares no state with the adjust page. Matching position, size
        // and TextureView rotation therefore show that the popup follows what was saved.
        new CameraPopupManager(app).showLeftCamera();
        car.pump();
        View popup = cameraWindows(Display.DEFAULT_DISPLAY).get(0);
        WindowManager.LayoutParams popupParams = (WindowManager.LayoutParams) popup.getLayoutParams();
        assertEquals(30, popupParams.x);
        assertEquals(40, popupParams.y);
        assertEquals(400, popupParams.width);
        assertEquals(225, popupParams.height);
        assertEquals(90f, HeadUnit.textureViews(popup).get(0).getRotation(), 0f);

        // 关闭广播释放了左侧页面，右侧可以打开
        panel.findViewById(R.id.btn_adjust_right_camera).performClick();
        car.pump();
        assertTrue(car.waitFor(() -> cameraOpened("1")));
    }

    @Test
    public void cornerResizeKeepsMinimumSizeAndWindowStaysOnScreen() throws Exception {
        panel().findViewById(R.id.btn_adjust_right_camera).performClick();
        car.pump();
        View adjust = window(Display.DEFAULT_DISPLAY, R.id.btn_rotate);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) adjust.getLayoutParams();
        // The expected x keeps the right edge at 126 + 144 = 270, so with the width held at 200
        // the window starts at x 70.
        drag(adjust.findViewById(R.id.handle_top_left), 100, 0);
        assertEquals(200, params.width);
        assertEquals(355, params.height);
        assertEquals(126 + 144 - 200, params.x);

        // A drag far past the lower-left corner is pulled back onto the screen: x clamps to 0, and
        // y to 470 minus the height, so the bottom edge rests at 470.
        drag(adjust.findViewById(R.id.camera_view), -500, 900);
        assertEquals(0, params.x);
        assertEquals(470 - params.height, params.y);
    }

    @Test
    public void secondaryAdjustSavesWhatTheSecondaryWindowThenUses() throws Exception {
        panel().findViewById(R.id.btn_adjust_secondary).performClick();
        car.advance(Duration.ofMillis(400));
        View adjust = window(car.secondaryDisplayId, R.id.adjustable_secondary_frame);
        assertTrue(logged("SecondaryAdjustService", "副屏调整摄像头已打开"));

        // On the 800x480 secondary display, moving the top-left handle by (100, 40) gives a frame
        // at (100, 40) sized 800 - 100 = 700 by 480 - 40 = 440. These are exactly the values the
        // door popup must use after saving.
        drag(adjust.findViewById(R.id.handle_top_left), 100, 40);
        adjust.findViewById(R.id.btn_save_secondary).performClick();
        car.pump();
        // Saving also closes the page, so no window holding the frame is left on the secondary
        // display.
        assertEquals(null, window(car.secondaryDisplayId, R.id.adjustable_secondary_frame));

        new CameraPopupManager(app).showSecondaryOnlyForDoor("left");
        car.pump();
        WindowManager.LayoutParams params =
                (WindowManager.LayoutParams) cameraWindows(car.secondaryDisplayId).get(0).getLayoutParams();
        assertEquals(100, params.x);
        assertEquals(40, params.y);
        assertEquals(700, params.width);
        assertEquals(440, params.height);
    }

    @Test
    public void secondaryFrameIsClampedToTheDisplayAndResetRestoresDefaults() throws Exception {
        panel().findViewById(R.id.btn_adjust_secondary).performClick();
        car.advance(Duration.ofMillis(400));
        View adjust = window(car.secondaryDisplayId, R.id.adjustable_secondary_frame);
        FrameLayout frame = adjust.findViewById(R.id.adjustable_secondary_frame);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) frame.getLayoutParams();

        // From the 800x480 frame, a (-600, 300) drag stops the width at 400 rather than 800 - 600
        // = 200. The height stays 480 because the frame does not grow past the display.
        drag(adjust.findViewById(R.id.handle_bottom_right), -600, 300);
        assertEquals(400, params.width);
        assertEquals(480, params.height);
        // Moving the top edge down by 100 sets the top margin to 100 and takes the same amount off
        // the height: 480 - 100 = 380.
        drag(adjust.findViewById(R.id.handle_top_right), 0, 100);
        assertEquals(100, params.topMargin);
        assertEquals(380, params.height);
        // A (-300, -300) drag would push the frame off the display, so both margins stop at 0.
        drag(adjust.findViewById(R.id.handle_top_left), -300, -300);
        assertEquals(0, params.leftMargin);
        assertEquals(0, params.topMargin);

        adjust.findViewById(R.id.btn_reset_secondary).performClick();
        assertEquals(800, params.width);
        assertEquals(480, params.height);
    }

    @Test
    public void aRepeatedSecondaryStartReplacesTheWindowAndClosesTheOldCamera() throws Exception {
        // The second start, for camera 1, must replace the first page: one frame window remains,
        // camera 0 is closed and camera 1 opens.
        SecondaryAdjustService.startAdjust(app, "0", "left");
        car.advance(Duration.ofMillis(400));
        assertTrue(car.waitFor(() -> cameraOpened("0")));

        SecondaryAdjustService.startAdjust(app, "1", "right");
        car.advance(Duration.ofMillis(400));
        assertEquals(1, car.windows(car.secondaryDisplayId).stream()
                .filter(w -> w.findViewById(R.id.adjustable_secondary_frame) != null).count());
        assertTrue(logged("SingleCameraView", "Camera 0 closed"));
        assertTrue(car.waitFor(() -> cameraOpened("1")));
    }
}
