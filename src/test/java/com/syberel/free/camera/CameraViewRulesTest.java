/*
 * Checks SingleCameraView and AutoFitTextureView outside any popup: how a preview size is chosen
 * from a camera's output sizes, and automatic reconnection after a disconnect. It also covers
 * restarting the preview after a close and reopen, and measuring to an aspect ratio. The nested
 * shadow lets a session built from output configurations be created under Robolectric. Only the
 * case that names it in its Config uses it.
 */
package com.syberel.free.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Handler;
import android.util.Size;
import android.view.TextureView;
import android.view.View;

import com.syberel.free.HeadUnitTest;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class CameraViewRulesTest extends HeadUnitTest {

    /**
     * Opens and at once closes the camera, then returns the preview size the view settled on. Null
     * means no size was chosen, as for an unknown camera ID.
     */
    private Size open(String cameraId, boolean lowResolution) {
        SingleCameraView view = new SingleCameraView(app, new TextureView(app));
        view.setLowResolutionMode(lowResolution);
        view.openCamera(cameraId, "front");
        view.closeCamera();
        return view.getPreviewSize();
    }

    @Test
    public void previewSizeIsTheTargetOrTheNearestAndNoneForAMissingCamera() {
        // Camera 5 offers only 1280x720 and 640x480, without the 800x600 that the head unit's
        // cameras 0 to 3 also offer.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                        .addOutputSize(ImageFormat.PRIVATE, new Size(1280, 720))
                        .addOutputSize(ImageFormat.PRIVATE, new Size(640, 480)).build());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("5", characteristics);

        // Camera 0 gives 800x600 normally and 640x480 in low resolution mode. Camera 5 gives
        // 640x480 because that size is closer to 800x600 than 1280x720 is, by width, by height or
        // by area (307200 and 921600 against 480000).
        assertEquals(new Size(800, 600), open("0", false));
        assertEquals(new Size(640, 480), open("0", true));
        assertEquals(new Size(640, 480), open("5", false));
        // Camera 9 was never added, so no size is chosen and the requested ID is logged.
        assertNull(open("9", false));
        assertTrue(logged("CameraLogger", "摄像头ID不存在: 请求=9"));
    }

    @Test
    public void disconnectReconnectsUntilClosed() throws Exception {
        SingleCameraView view = new SingleCameraView(app, new TextureView(app));
        view.openCamera("0", "front");
        assertTrue(car.waitFor(() -> cameraOpened("0")));

        // Clearing the log first means the later checks see only messages from after this point.
        ShadowLog.clear();
        shadowOf(app.getSystemService(CameraManager.class)).triggerDisconnect();
        assertTrue(car.waitFor(() -> logged("SingleCameraView", "disconnected")));
        // The first of three reconnect attempts is expected once 700 ms of main-looper time has
        // passed, and it must reopen camera 0.
        car.advance(Duration.ofMillis(700));
        assertTrue(logged("SingleCameraView", "自动重连 1/3"));
        assertTrue(car.waitFor(() -> cameraOpened("0")));

        view.closeCamera();
        ShadowLog.clear();
        shadowOf(app.getSystemService(CameraManager.class)).triggerDisconnect();
        // The sleep lets the disconnect arrive from the camera thread before the clock moves 3 s.
        // A view closed on purpose must not try to reconnect at all.
        Thread.sleep(200);
        car.advance(Duration.ofSeconds(3));
        assertFalse(logged("SingleCameraView", "自动重连"));
    }

    /**
     * 车机的相机服务也接受共用 Surface 的会话（Robolectric 只实现了 Surface 列表的那种）
     */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class ShadowSharingCameraDevice extends ShadowCameraDeviceImpl {
        @Implementation
        protected void createCaptureSessionByOutputConfigurations(List<OutputConfiguration> outputs,
                CameraCaptureSession.StateCallback callback, Handler handler) throws Exception {
            // The output configurations are discarded, and the list-based session call gets an
            // empty surface list.
            createCaptureSession(new ArrayList<>(), callback, handler);
        }
    }

    @Test
    @Config(shadows = ShadowSharingCameraDevice.class)
    public void previewStartsAgainWhenReopenedAfterClose() throws Exception {
        TextureView textureView = new TextureView(app);
        // This TextureView is in no window, so the head unit never supplies it a surface; one is
        // set here so the preview can start.
        textureView.setSurfaceTexture(new SurfaceTexture(0));
        SingleCameraView view = new SingleCameraView(app, textureView);
        view.openCamera("0", "front");
        assertTrue(car.waitFor(() -> logged("SingleCameraView", "Camera 0 预览已启动")));

        view.closeCamera();
        ShadowLog.clear();
        view.openCamera("0", "front");
        assertTrue(car.waitFor(() -> logged("SingleCameraView", "Camera 0 预览已启动")));
    }

    @Test
    public void autoFitKeepsTheRatioInsideTheGivenSpace() {
        AutoFitTextureView view = new AutoFitTextureView(app);
        // 4:3 in 1000x600 is limited by the height: 600 * 4 / 3 = 800 wide. In 800x900 the width
        // limits it instead: 800 * 3 / 4 = 600 high.
        view.setAspectRatio(4, 3);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        assertEquals(800, view.getMeasuredWidth());
        assertEquals(600, view.getMeasuredHeight());
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        assertEquals(600, view.getMeasuredHeight());

        // Fill-screen mode takes the whole 1000 px width instead of the 800 the ratio gives. A
        // negative ratio is rejected with IllegalArgumentException.
        view.setFillScreen(true);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        assertEquals(1000, view.getMeasuredWidth());
        assertThrows(IllegalArgumentException.class, () -> view.setAspectRatio(-1, 3));
    }
}
