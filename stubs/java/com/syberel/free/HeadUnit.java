package com.syberel.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.util.Size;
import android.view.Display;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * 替身（stubs/）：Robolectric 上的车机，只做系统那一份：摄像头 "0"~"3"、一块副屏，
 * 启动应用请求的服务和 Activity，并替渲染器给屏幕上的预览提供 SurfaceTexture。
 * 启动器（HeadUnitLauncher）和测试共用。
 */
public final class HeadUnit {
    public final Application app;
    public final int secondaryDisplayId;
    /** 应用打开的系统页面（例如悬浮窗权限设置页），由用户一方处理 */
    public final List<Intent> systemPages = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId = 0;

    public HeadUnit() {
        app = RuntimeEnvironment.getApplication();
        CameraManager cameraManager = app.getSystemService(CameraManager.class);
        for (String id : new String[]{"0", "1", "2", "3"}) {
            StreamConfigurationMap map = StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(ImageFormat.PRIVATE, new Size(1280, 720))
                    .addOutputSize(ImageFormat.PRIVATE, new Size(800, 600))
                    .addOutputSize(ImageFormat.PRIVATE, new Size(640, 480))
                    .build();
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
            shadowOf(cameraManager).addCamera(id, characteristics);
        }
        secondaryDisplayId = ShadowDisplayManager.addDisplay("w800dp-h480dp");
    }

    /**
     * 跑主线程直到空闲，期间请求的服务和 Activity 像系统一样启动，新出现的预览得到 Surface
     */
    public void pump() {
        ShadowApplication shadowApp = shadowOf(app);
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowApp.getNextStoppedService()) != null) {
                destroy(intent.getComponent().getClassName());
                busy = true;
            }
            while ((intent = shadowApp.getNextStartedService()) != null) {
                startService(intent);
                busy = true;
            }
            while ((intent = shadowApp.getNextStartedActivity()) != null) {
                launch(intent);
                busy = true;
            }
            for (String name : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                    destroy(name);
                    busy = true;
                }
            }
            busy |= renderPreviews();
        }
    }

    /**
     * pump，时间前进，再 pump
     */
    public void advance(Duration duration) {
        pump();
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        pump();
    }

    /**
     * 等后台线程（摄像头、logcat）的结果，最多约 5 秒
     */
    public boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return controller == null ? null : (T) controller.get();
    }

    /**
     * 系统杀掉服务（onDestroy）
     */
    public void destroy(String serviceClassName) {
        ServiceController<? extends Service> controller = services.remove(serviceClassName);
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * 关机：销毁所有服务
     */
    public void shutdown() {
        for (String name : new ArrayList<>(services.keySet())) {
            destroy(name);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public WindowManager windowManager(int displayId) {
        Display display = app.getSystemService(DisplayManager.class).getDisplay(displayId);
        return (WindowManager) app.createDisplayContext(display).getSystemService(WindowManager.class);
    }

    /**
     * 该屏幕上的窗口
     */
    public List<View> windows(int displayId) {
        ShadowWindowManagerImpl shadow = Shadow.extract(windowManager(displayId));
        return shadow.getViews();
    }

    /**
     * 每块屏幕上的窗口及其中的预览数量
     */
    public String describeWindows() {
        StringBuilder sb = new StringBuilder();
        for (int displayId : new int[]{Display.DEFAULT_DISPLAY, secondaryDisplayId}) {
            sb.append(displayId == Display.DEFAULT_DISPLAY ? "主屏" : "副屏").append(" 窗口:");
            for (View view : windows(displayId)) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
                sb.append(" [").append(view.getClass().getSimpleName())
                        .append(" ").append(params.x).append(",").append(params.y)
                        .append(" ").append(params.width).append("x").append(params.height)
                        .append(" 预览=").append(textureViews(view).size()).append("]");
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    public static List<TextureView> textureViews(View view) {
        List<TextureView> result = new ArrayList<>();
        if (view instanceof TextureView) {
            result.add((TextureView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                result.addAll(textureViews(group.getChildAt(i)));
            }
        }
        return result;
    }

    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(name);
                controller = Robolectric.buildService(serviceClass, intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        // startId is a single counter shared by every service here, whereas Android numbers the
        // starts of each service separately.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void launch(Intent intent) {
        // An intent with no component, or one for another package, is only recorded in
        // systemPages; Android would resolve it and open that activity.
        if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
            systemPages.add(intent);
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> activityClass =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildActivity(activityClass, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 渲染器的一份：屏幕上还没有 SurfaceTexture 的预览得到一个，并回调其监听器
     */
    private boolean renderPreviews() {
        boolean rendered = false;
        for (int displayId : new int[]{Display.DEFAULT_DISPLAY, secondaryDisplayId}) {
            for (View window : windows(displayId)) {
                for (TextureView textureView : textureViews(window)) {
                    // Android gives a TextureView its SurfaceTexture when it is first drawn in a
                    // hardware-accelerated window. Here, any preview in a window that lacks one
                    // receives it during pump, with no drawing, and with whatever width and height
                    // the view reports at that moment.
                    if (textureView.isAvailable()) {
                        continue;
                    }
                    SurfaceTexture surfaceTexture = new SurfaceTexture(0);
                    textureView.setSurfaceTexture(surfaceTexture);
                    TextureView.SurfaceTextureListener listener = textureView.getSurfaceTextureListener();
                    if (listener != null) {
                        listener.onSurfaceTextureAvailable(surfaceTexture, textureView.getWidth(), textureView.getHeight());
                    }
                    rendered = true;
                }
            }
        }
        return rendered;
    }
}
