/*
 * Checks the windows FloatingCameraService shows for CameraPopupManager, starting with the
 * left-right pair window, its titles and its secondary copy. It then covers refreshing a camera's
 * rotation, dismissing every popup, keeping one main popup at a time, and sharing an open camera
 * with the secondary display. The dual-front action and a surface destroyed before a posted
 * rotation runs are covered last. Windows are read per display through cameraWindows after each
 * pump, and opened cameras are awaited with waitFor.
 */
package com.syberel.free.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.Display;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.syberel.free.HeadUnit;
import com.syberel.free.HeadUnitTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

public class FloatingCameraServiceTest extends HeadUnitTest {

    /**
     * Counts every broadcast sent with the action since the run began, so callers compare against
     * a count taken beforehand.
     */
    private long broadcasts(String action) {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    /**
     * Counts the view itself and every descendant that is an instance of type, recursing into
     * child groups.
     */
    private static int count(View view, Class<?> type) {
        int n = type.isInstance(view) ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                n += count(((ViewGroup) view).getChildAt(i), type);
            }
        }
        return n;
    }

    @Test
    public void leftRightPairRefreshAndDismiss() throws Exception {
        CameraPopupManager manager = new CameraPopupManager(app);
        // With true, the pair window on the main display is joined by one window on the secondary
        // display. The pair holds two previews with two flowing border titles, for cameras 0 and
        // 1.
        manager.showLeftRightCameras(true);
        car.pump();
        View pair = cameraWindows(Display.DEFAULT_DISPLAY).get(0);
        assertEquals(1, cameraWindows(car.secondaryDisplayId).size());
        assertEquals(2, HeadUnit.textureViews(pair).size());
        assertEquals(2, count(pair, FlowBorderTitleView.class));
        assertTrue(car.waitFor(() -> cameraOpened("0") && cameraOpened("1")));

        ShadowLog.clear();
        manager.refreshCameraTransform("left");
        car.advance(Duration.ofMillis(100));
        assertTrue(logged("SingleCameraView", "left 应用旋转: 270度"));

        // Taken before dismissing, so dismissAllCameras must add exactly one dismissed broadcast.
        long dismissed = broadcasts(FloatingCameraService.ACTION_CAMERA_DISMISSED);
        manager.dismissAllCameras();
        car.pump();
        assertEquals(0, cameraWindows(Display.DEFAULT_DISPLAY).size());
        assertEquals(0, cameraWindows(car.secondaryDisplayId).size());
        assertTrue(logged("SingleCameraView", "Camera 0 closed"));
        assertEquals(dismissed + 1, broadcasts(FloatingCameraService.ACTION_CAMERA_DISMISSED));
    }

    @Test
    public void onePopupAtATimeAndTheSecondarySharesAnOpenCamera() throws Exception {
        CameraPopupManager manager = new CameraPopupManager(app);
        manager.showLeftCamera();
        car.pump();
        View left = cameraWindows(Display.DEFAULT_DISPLAY).get(0);
        assertTrue(car.waitFor(() -> cameraOpened("0")));
        assertEquals(1, count(left, StreamingLightTitleView.class));

        // A repeated request for the same side keeps the existing window object rather than
        // building a new one.
        manager.showLeftCamera();
        car.pump();
        assertSame(left, cameraWindows(Display.DEFAULT_DISPLAY).get(0));

        // The secondary window for the open left side reuses camera 0 and logs a valid secondary
        // surface, while the main window stays the same object.
        manager.showSecondaryOnlyForDoor("left");
        car.pump();
        assertEquals(1, cameraWindows(car.secondaryDisplayId).size());
        assertSame(left, cameraWindows(Display.DEFAULT_DISPLAY).get(0));
        assertTrue(logged("SingleCameraView", "副屏Surface已设置: 有效"));

        // A request for the other side replaces the main window instead of adding a second one.
        manager.showRightCamera();
        car.pump();
        assertEquals(1, cameraWindows(Display.DEFAULT_DISPLAY).size());
        assertTrue(left != cameraWindows(Display.DEFAULT_DISPLAY).get(0));

        // commit writes the value synchronously, so the request right after already finds display
        // 7. That display does not exist, so nothing is shown there and the missing ID is logged.
        app.getSharedPreferences("secondary_camera_prefs", 0).edit().putInt("secondary_display_id", 7).commit();
        manager.showSecondaryOnlyForDoor("right");
        car.pump();
        assertEquals(0, cameraWindows(car.secondaryDisplayId).size());
        assertTrue(logged("FloatingCameraService", "副屏不存在: 7"));

        // The dual action, sent straight to the service, opens camera 3 in dualFrontCameraView
        // with a 640 px wide preview.
        app.startService(new Intent(app, FloatingCameraService.class).setAction(FloatingCameraService.ACTION_SHOW_DUAL));
        car.pump();
        FloatingCameraService service = car.service(FloatingCameraService.class);
        assertTrue(car.waitFor(() -> service.dualFrontCameraView != null && cameraOpened("3")));
        assertNotNull(service.dualFrontCameraView.getPreviewSize());
        assertEquals(640, service.dualFrontCameraView.getPreviewSize().getWidth());
    }

    @Test
    public void aSurfaceGoneBeforeItsPostedRotationRunsIsSkipped() throws Exception {
        CameraPopupManager manager = new CameraPopupManager(app);
        // Covers four popup kinds in turn: left, right, signal 3 and the icon quad. The pass
        // condition is that no run throws.
        Runnable[] popups = {manager::showLeftCamera, manager::showRightCamera,
                () -> manager.handleTurnSignal(3), manager::showQuadCameraFromIcon};
        for (Runnable popup : popups) {
            popup.run();
            car.pump();
            // 尺寸改变后、排队的旋转执行前 Surface 被销毁
            for (TextureView texture : HeadUnit.textureViews(cameraWindows(Display.DEFAULT_DISPLAY).get(0))) {
                SurfaceTexture surface = texture.getSurfaceTexture();
                texture.getSurfaceTextureListener().onSurfaceTextureSizeChanged(surface, 320, 240);
                texture.getSurfaceTextureListener().onSurfaceTextureDestroyed(surface);
            }
            car.pump();
        }
    }
}
