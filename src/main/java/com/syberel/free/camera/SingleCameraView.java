/*
 * Manages one camera2 device that previews into a TextureView and can share the same stream with a
 * second Surface. openCamera picks a preview size and opens the device on a background
 * HandlerThread. onOpened then sizes the view and, unless creation is deferred, builds a capture
 * session whose repeating request starts in onConfigured. Rebuilding a session closes the old one
 * first and waits for onClosed, or a timeout, before creating the new one; the volatile flags
 * coordinate these steps between the main and background threads. Disconnects, device errors and
 * some open failures schedule up to three reconnects on the main looper, and closeCamera cancels
 * them and stops the background thread.
 */
package com.syberel.free.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 单个摄像头预览管理类
 */
public class SingleCameraView {
    private static final String TAG = "SingleCameraView";

    private final Context context;
    private final TextureView textureView;
    private CameraManager cameraManager;
    private String cameraId;
    private String cameraType;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private Size previewSize;
    /**
     * Wraps the TextureView's SurfaceTexture; createPreviewSession replaces it and releases the
     * previous one each time it gets past its null-texture check.
     */
    private Surface mainSurface;
    private Surface secondarySurface;  // 副屏Surface
    private CameraLogger logger;
    private boolean useLowResolution = false;  // 是否使用低分辨率模式
    private boolean disableAutoAspectRatio = false;  // 是否禁用自动宽高比

    /** 为 true 时 onOpened 在 Surface 未就绪时不创建 Session，需在 Surface 就绪后调用 onSurfaceReady() */
    private volatile boolean deferSessionCreation = false;
    /** 防止 openCamera 重入，open 成功后置 false */
    private volatile boolean isOpening = false;

    // 自动重连
    private static final int MAX_RECONNECT_ATTEMPTS = 3;
    /**
     * With the inner delay added, the first reconnect calls openCamera about 650 ms after the
     * failure, and each later one about 2150 ms after its failure.
     */
    private static final long RECONNECT_FIRST_DELAY_MS = 500;
    private static final long RECONNECT_INNER_DELAY_MS = 150;
    private static final long RECONNECT_SUBSEQUENT_DELAY_MS = 2000;
    /**
     * Reset to 0 by onOpened and raised to MAX_RECONNECT_ATTEMPTS by closeCamera, so reconnects
     * stop after three failed attempts in a row or after an explicit close.
     */
    private int reconnectAttempts = 0;
    /**
     * Holds only the outer pending reconnect, which is the only thing cancelReconnect can remove.
     */
    private Runnable reconnectRunnable;
    /**
     * Reconnects run on the main looper, while camera and session callbacks run on
     * backgroundHandler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** onClosed 后重建 Session 的延迟毫秒数 */
    private static final int SESSION_RECREATE_DELAY_MS = 50;

    /** 创建会话时若发现旧会话仍在关闭中，延迟重试的毫秒数 */
    private static final int SESSION_CLOSING_RETRY_MS = 200;

    /** Session close 超时兜底的延迟毫秒数 */
    private static final int SESSION_CLOSE_FALLBACK_MS = 300;

    /** 标记旧 Session 正在关闭，期间的新建请求延迟执行 */
    private volatile boolean isSessionClosing = false;

    /** closeCamera 已执行后（到下次 openCamera 前），onConfigured 回调的 Session 直接关闭 */
    private volatile boolean isCameraClosed = false;

    /** 等待 onConfigured 后启动预览的 request builder */
    private CaptureRequest.Builder pendingPreviewRequestBuilder;

    /** 延迟后重建 Session 的 Runnable（post 到 backgroundHandler，在后台线程执行） */
    private final Runnable recreateSessionRunnable = () -> createPreviewSession();

    /** Session close 超时兜底：若仍未重建 Session 则重建 */
    private final Runnable sessionCloseFallbackRunnable = () -> createPreviewSessionIfMissing();

    /** 预览 Session 状态回调 */
    private final CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            // A session that finishes configuring after closeCamera, or after the device was lost,
            // is closed and not stored, so it does not outlive its device.
            if (isCameraClosed || cameraDevice == null) {
                Log.w(TAG, "onConfigured 在相机关闭后回调，直接关闭 session 并返回");
                try {
                    session.close();
                } catch (Exception e) {
                    // ignore
                }
                return;
            }
            // Once it is stored, setSecondarySurface, removeSecondarySurface and onSurfaceReady
            // treat the session as existing, and a later rebuild will close it first.
            captureSession = session;
            if (pendingPreviewRequestBuilder != null) {
                try {
                    // The repeating preview request has no capture listener, and its callbacks run
                    // on the background thread.
                    session.setRepeatingRequest(pendingPreviewRequestBuilder.build(), null, backgroundHandler);
                    Log.d(TAG, "✅ Camera " + cameraId + " 预览已启动");
                } catch (CameraAccessException e) {
                    Log.e(TAG, "启动预览失败", e);
                } catch (IllegalStateException e) {
                    Log.w(TAG, "会话已关闭，忽略重复启动预览请求", e);
                }
                // Cleared after use so that a later onConfigured does not restart an old request.
                pendingPreviewRequestBuilder = null;
            }
        }

        // No retry is scheduled here, and captureSession stays unset, so a later onSurfaceReady
        // call can try again.
        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Log.e(TAG, "❌ Camera " + cameraId + " 会话配置失败");
            pendingPreviewRequestBuilder = null;
        }

        @Override
        public void onClosed(CameraCaptureSession session) {
            Log.d(TAG, "Camera " + cameraId + " Session onClosed");
            boolean wasClosing = isSessionClosing;  // 必须先读，后面要清
            isSessionClosing = false;
            // Once onClosed arrives, the timeout fallback is no longer needed.
            if (backgroundHandler != null) {
                backgroundHandler.removeCallbacks(sessionCloseFallbackRunnable);
                // 先移除未执行的 recreateSessionRunnable，避免重复创建会话
                backgroundHandler.removeCallbacks(recreateSessionRunnable);
                // 仅当关闭由本类发起时才重建会话
                if (wasClosing) {
                    // Only closes started by createPreviewSessionWithSurfaceSharing lead to a
                    // rebuild. closeCamera clears isSessionClosing before it closes, so the
                    // onClosed from its own close posts nothing.
                    backgroundHandler.postDelayed(recreateSessionRunnable, SESSION_RECREATE_DELAY_MS);
                }
            }
        }
    };

    /** 相机设备状态回调 */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        // Runs on backgroundHandler, because openCamera passes that handler to
        // CameraManager.openCamera.
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            // Clearing isOpening lets a later openCamera reach its cameraDevice guard, and
            // resetting the count restores the full reconnect budget.
            isOpening = false;
            reconnectAttempts = 0;
            Log.d(TAG, "Camera " + cameraId + " opened");

            if (textureView instanceof AutoFitTextureView && previewSize != null) {
                final AutoFitTextureView autoFitTextureView = (AutoFitTextureView) textureView;
                // Left and right cameras are shown rotated by a quarter turn, so their ratio is
                // swapped. For example, an 800x600 preview gets a 600:800 aspect ratio.
                boolean shouldSwapAspectRatio = "left".equals(cameraType) || "right".equals(cameraType);

                // Aspect ratio changes touch the view, so they are posted to the UI thread instead
                // of running on this background thread.
                textureView.post(() -> {
                    if (shouldSwapAspectRatio && !disableAutoAspectRatio) {
                        autoFitTextureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
                        Log.d(TAG, "设置 " + cameraType + " 宽高比(交换): " + previewSize.getHeight() + ":" + previewSize.getWidth());
                    } else {
                        autoFitTextureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
                        String suffix = disableAutoAspectRatio ? " [禁用自动宽高比]" : "";
                        Log.d(TAG, "设置 " + cameraType + " 宽高比(原始): " + previewSize.getWidth() + ":" + previewSize.getHeight() + suffix);
                    }
                });
            }

            boolean surfaceReady = textureView.getSurfaceTexture() != null && textureView.isAvailable();
            // In deferred mode with no usable surface, the device stays open without a session
            // until onSurfaceReady is called.
            if (deferSessionCreation && !surfaceReady) {
                Log.d(TAG, "Camera " + cameraId + " 等待 Surface 就绪后再建 Session");
                return;
            }
            createPreviewSession();
            // The deferred flag is cleared only once a session has actually been requested.
            deferSessionCreation = false;
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Clearing cameraDevice lets the reconnect's openCamera call get past its
            // already-opened guard.
            camera.close();
            cameraDevice = null;
            captureSession = null;
            isOpening = false;  // open 成功后已 set false，此处防守
            Log.w(TAG, "Camera " + cameraId + " disconnected");
            scheduleReconnect();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            // The error code is only logged; every error code leads to the same close and
            // reconnect.
            camera.close();
            cameraDevice = null;
            captureSession = null;
            isOpening = false;  // open 成功后已 set false，此处防守
            Log.e(TAG, "Camera " + cameraId + " error: " + error);
            scheduleReconnect();
        }
    };

    public SingleCameraView(Context context, TextureView textureView) {
        this.context = context;
        this.textureView = textureView;
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        this.logger = CameraLogger.getInstance(context);
    }

    /**
     * 启用低分辨率模式
     * @param enabled true=低分辨率(640x480), false=标准分辨率(800x600)
     */
    public void setLowResolutionMode(boolean enabled) {
        // Only read by choosePreviewSize, so the change takes effect at the next openCamera.
        this.useLowResolution = enabled;
        Log.d(TAG, "📺 低分辨率模式: " + (enabled ? "开启" : "关闭"));
    }

    /**
     * 设置是否禁用自动宽高比
     * @param disable true=禁用自动宽高比, false=启用自动宽高比(默认)
     */
    public void setDisableAutoAspectRatio(boolean disable) {
        // Read when onOpened posts the aspect ratio, so the change applies from the next open.
        this.disableAutoAspectRatio = disable;
        Log.d(TAG, "🔑 禁用自动宽高比: " + (disable ? "是" : "否"));
    }

    /**
     * 设置副屏Surface（通过Surface Sharing与主屏共用同一路预览）
     * 如果会话已存在，会立即重新创建Session以添加新的Surface
     * @param surface 副屏Surface（传null可移除副屏）
     */
    public void setSecondarySurface(Surface surface) {
        // With a running session this goes through the two-step rebuild: the current session is
        // closed, and the new one with both outputs is built after onClosed or the fallback
        // timeout.
        this.secondarySurface = surface;
        Log.d(TAG, "📺 副屏Surface已设置: " + (surface != null ? "有效" : "null"));
        
        // 如果摄像头已打开且会话已存在，则需要重新创建 Session 以加入新的输出目标
        if (cameraDevice != null && captureSession != null) {
            Log.d(TAG, "📺 摄像头已运行，重新创建Session以添加副屏");
            createPreviewSession();
        }
    }

    /**
     * 移除副屏Surface，若会话已存在则重新创建
     */
    public void removeSecondarySurface() {
        // The rebuilt session only targets mainSurface, because secondarySurface is null by the
        // time createPreviewSession runs.
        this.secondarySurface = null;
        Log.d(TAG, "📺 副屏Surface已移除");
        
        // 如果摄像头已打开且会话已存在，则需要重新创建 Session 以移除副屏
        if (cameraDevice != null && captureSession != null) {
            Log.d(TAG, "📺 重新创建Session以移除副屏");
            createPreviewSession();
        }
    }

    /**
     * cameraId and cameraType are assigned before the guards, so even a call that is skipped
     * replaces them.
     */
    public void openCamera(String cameraId, String cameraType) {
        this.cameraId = cameraId;
        this.cameraType = cameraType;

        // 防止重复打开
        if (cameraDevice != null) {
            Log.d(TAG, "Camera " + cameraId + " already opened, skip");
            return;
        }

        // Covers the time between a call to CameraManager.openCamera and its onOpened,
        // onDisconnected or onError callback.
        if (isOpening) {
            Log.d(TAG, "Camera " + cameraId + " already opening, skip");
            return;
        }

        // Every early return and catch below resets isOpening, because a failure there gets no
        // callback that would clear it.
        isOpening = true;
        // 重新打开：此后 onConfigured 回调的 Session 正常使用
        isCameraClosed = false;
        // 在打开相机前启动后台线程（关键：确保 backgroundHandler 不为 null）
        startBackgroundThread();

        try {
            // An unknown ID is logged and returns without a reconnect, since retrying the same ID
            // would fail the same way.
            String[] cameraIds = cameraManager.getCameraIdList();
            boolean cameraExists = false;
            for (String id : cameraIds) {
                if (id.equals(cameraId)) {
                    cameraExists = true;
                    break;
                }
            }

            if (!cameraExists) {
                isOpening = false;
                Log.e(TAG, "Camera ID " + cameraId + " does not exist. Available IDs: " + Arrays.toString(cameraIds));
                logger.logCameraIdNotFound(cameraId, cameraIds);
                return;
            }

            CameraCharacteristics characteristics =
                    cameraManager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            // Without a stream map no size can be chosen; this returns with no reconnect.
            if (map == null) {
                isOpening = false;
                Log.e(TAG, "Camera " + cameraId + " StreamConfigurationMap is null!");
                return;
            }

            // 优先使用 PRIVATE 格式，没有时退回 SurfaceTexture 尺寸
            Size[] sizes = map.getOutputSizes(ImageFormat.PRIVATE);
            
            if (sizes == null || sizes.length == 0) {
                sizes = map.getOutputSizes(SurfaceTexture.class);
                Log.w(TAG, "Camera " + cameraId + " no PRIVATE sizes, using SurfaceTexture sizes");
            }

            // If neither format offers sizes the open is abandoned, which also guarantees
            // choosePreviewSize a non-empty array.
            if (sizes == null || sizes.length == 0) {
                isOpening = false;
                Log.e(TAG, "Camera " + cameraId + " has no output sizes!");
                return;
            }

            // previewSize must be set before the device opens, because onOpened and
            // createPreviewSession read it. The open itself is asynchronous, and isOpening stays
            // true until a callback arrives.
            previewSize = choosePreviewSize(sizes);
            Log.d(TAG, "Camera " + cameraId + " preview size: " + previewSize);
            logger.logPreviewSizeChosen(cameraId,
                previewSize.getWidth() + "x" + previewSize.getHeight());

            // 打开相机
            cameraManager.openCamera(cameraId, stateCallback, backgroundHandler);

        } catch (CameraAccessException e) {
            // Access failures are treated as temporary and go through the reconnect schedule.
            isOpening = false;
            Log.e(TAG, "Failed to open camera " + cameraId, e);
            logger.logCameraError(cameraId, "CameraAccessException", e.getMessage());
            scheduleReconnect();
        } catch (SecurityException e) {
            // A missing permission is logged without scheduling a reconnect.
            isOpening = false;
            Log.e(TAG, "No camera permission", e);
            logger.logCameraError(cameraId, "SecurityException", "No permission");
        } catch (Exception e) {
            isOpening = false;
            Log.e(TAG, "Unexpected error opening camera " + cameraId, e);
            logger.logCameraError(cameraId, "Exception", e.getMessage());
            scheduleReconnect();
        }
    }

    /**
     * 应用旋转（用于左右摄像头）
     */
    public void applyRotationIfNeeded() {
        // Other camera types leave the view transform unchanged. This has an effect only after
        // openCamera has set previewSize.
        if ("left".equals(cameraType)) {
            applyRotationTransform(270);  // 逆时针90度
        } else if ("right".equals(cameraType)) {
            applyRotationTransform(90);   // 顺时针90度
        }
    }

    /**
     * 打开相机但不立即创建预览会话（等待 Surface 就绪后再建）
     */
    public void openCameraDeferred(String cameraId, String cameraType) {
        // The flag must be set before openCamera, because onOpened may read it on the background
        // thread once the open starts.
        deferSessionCreation = true;
        openCamera(cameraId, cameraType);
    }

    /** 关闭相机，清理资源 */
    public void closeCamera() {
        // Set first so that a session whose onConfigured arrives during or after this teardown is
        // closed at once.
        isCameraClosed = true;  // 此后 onConfigured 回调的 Session 直接关闭
        cancelReconnect();
        // A later explicit openCamera can still reopen, but reconnects stay blocked until an
        // onOpened resets the count.
        reconnectAttempts = MAX_RECONNECT_ATTEMPTS;  // 阻止后续自动重连
        // Cleared before the session is closed, so that onClosed does not post a rebuild for a
        // camera that is closing.
        isSessionClosing = false;
        pendingPreviewRequestBuilder = null;
        // Removes any rebuild or fallback already queued, so that neither recreates a session
        // after teardown.
        if (backgroundHandler != null) {
            backgroundHandler.removeCallbacks(recreateSessionRunnable);
            backgroundHandler.removeCallbacks(sessionCloseFallbackRunnable);
        }

        if (captureSession != null) {
            try {
                captureSession.close();
            } catch (Exception e) {
                // ignore
            }
            captureSession = null;
        }

        if (cameraDevice != null) {
            try {
                cameraDevice.close();
            } catch (Exception e) {
                // ignore
            }
            cameraDevice = null;
        }

        isOpening = false;
        // quitSafely lets messages that are already due run and drops delayed ones, and the join
        // blocks the caller until the thread ends; the handler is then null.
        stopBackgroundThread();
        Log.d(TAG, "Camera " + cameraId + " closed");
        // The close reason is always logged as unknown.
        logger.logCameraClose(cameraId, "unknown");
    }

    /**
     * Expects a non-empty array, which openCamera ensures. An exact match to the target wins;
     * otherwise the size with the smallest summed width and height difference is chosen.
     */
    private Size choosePreviewSize(Size[] sizes) {
        // 根据 useLowResolution 标志选择分辨率
        int target_width, target_height;
        if (useLowResolution) {
            // 低分辨率模式：640x480
            target_width = 640;
            target_height = 480;
        } else {
            // 标准模式：800x600
            target_width = 800;
            target_height = 600;
        }

        Log.d(TAG, "📺 分辨率模式: " + (useLowResolution ? "低分辨率(640x480)" : "标准(800x600)"));

        // 优先选择目标分辨率
        for (Size size : sizes) {
            if (size.getWidth() == target_width && size.getHeight() == target_height) {
                return size;
            }
        }

        // 选择最接近目标分辨率的尺寸
        Size optimal = sizes[0];
        // For example, with target 800x600 and sizes 1280x720 and 720x480, the differences are
        // 480+120=600 and 80+120=200, so 720x480 is picked.
        int minDiff = Integer.MAX_VALUE;
        for (Size size : sizes) {
            int diff = Math.abs(target_width - size.getWidth()) +
                    Math.abs(target_height - size.getHeight());
            // The strict comparison keeps the earlier size when two differences tie.
            if (diff < minDiff) {
                minDiff = diff;
                optimal = size;
            }
        }

        return optimal;
    }

    private void createPreviewSession() {
        // While an old session is still closing, the rebuild is retried after 200 ms, and any
        // pending rebuild is replaced so that only one is queued.
        if (isSessionClosing) {
            Log.d(TAG, "Camera " + cameraId + " Session 关闭中，延迟 " + SESSION_CLOSING_RETRY_MS + "ms 再建");
            if (backgroundHandler != null) {
                backgroundHandler.removeCallbacks(recreateSessionRunnable);
                backgroundHandler.postDelayed(recreateSessionRunnable, SESSION_CLOSING_RETRY_MS);
            }
            return;
        }

        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // No retry is scheduled when the texture is missing; onSurfaceReady or a later rebuild
            // has to try again.
            if (texture == null) {
                Log.e(TAG, "SurfaceTexture not available");
                return;
            }

            // The texture buffer is sized to the chosen preview size so camera frames are not
            // rescaled by the buffer. A new Surface is made on each call, and the previous one is
            // released.
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            if (mainSurface != null) {
                mainSurface.release();
            }
            mainSurface = new Surface(texture);

            // If a session already exists, this call only closes it, and the actual build happens
            // on a later call.
            createPreviewSessionWithSurfaceSharing();
        } catch (Exception e) {
            Log.e(TAG, "创建预览会话失败", e);
        }
    }

    /**
     * Session close 超时兜底：若旧会话已不在关闭中且尚未建立新会话，则重建
     */
    private void createPreviewSessionIfMissing() {
        // Rebuilds only when no close is in progress, the device is open and no session was
        // created in the meantime.
        if (isSessionClosing || cameraDevice == null || captureSession != null) return;
        Log.d(TAG, "Camera " + cameraId + " session close fallback，重建 Session");
        createPreviewSession();
    }

    /**
     * 使用 Surface Sharing 创建会话（主屏 + 可选副屏）
     * 若旧会话存在，先关闭并等待 onClosed 后重建
     */
    private void createPreviewSessionWithSurfaceSharing() {
        try {
            CameraCaptureSession oldSession = captureSession;
            if (oldSession != null) {
                // captureSession is cleared before the close so that other callers see no session
                // while the replacement is pending.
                captureSession = null;
                isSessionClosing = true;
                try {
                    oldSession.stopRepeating();
                    oldSession.close();
                    Log.d(TAG, "Camera " + cameraId + " 已发起 Session 关闭，等待 onClosed 后重建");
                } catch (Exception e) {
                    Log.w(TAG, "关闭旧会话失败", e);
                    // If the close throws, the flag is dropped, so the fallback below can still
                    // rebuild after 300 ms.
                    isSessionClosing = false;
                }
                // 兜底：未收到 onClosed 时延迟后尝试重建
                if (backgroundHandler != null) {
                    // Posted even when the close succeeded; onClosed removes it, so it only fires
                    // if onClosed is late or missing.
                    backgroundHandler.postDelayed(sessionCloseFallbackRunnable, SESSION_CLOSE_FALLBACK_MS);
                }
                // The new session is built later by recreateSessionRunnable or the fallback. Both
                // reach createPreviewSession with captureSession null, so they take the build
                // path.
                return;
            }

            List<OutputConfiguration> outputConfigs = new ArrayList<>();
            OutputConfiguration mainConfig = new OutputConfiguration(mainSurface);
            // Surface sharing lets the secondary Surface be added to the same output
            // configuration, so both displays receive one camera stream.
            mainConfig.enableSurfaceSharing();
            // An invalid secondary Surface is skipped without error, and the session is built with
            // the main screen only.
            if (secondarySurface != null && secondarySurface.isValid()) {
                mainConfig.addSurface(secondarySurface);
                Log.d(TAG, "✅ 副屏Surface已添加到Surface Sharing配置");
            }
            outputConfigs.add(mainConfig);

            CaptureRequest.Builder previewRequestBuilder =
                cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(mainSurface);
            // The request targets must match the configured outputs, so the same validity check is
            // repeated here.
            if (secondarySurface != null && secondarySurface.isValid()) {
                previewRequestBuilder.addTarget(secondarySurface);
                Log.d(TAG, "✅ 副屏Surface已添加到预览请求");
            }
            // Stored until onConfigured, where it starts the repeating request and is then
            // cleared.
            pendingPreviewRequestBuilder = previewRequestBuilder;

            Log.d(TAG, "🔑 创建Surface Sharing会话: 主屏 + " + (secondarySurface != null ? "副屏" : ""));
            // Session creation is asynchronous; the outcome arrives in sessionStateCallback on the
            // background thread.
            cameraDevice.createCaptureSessionByOutputConfigurations(
                outputConfigs,
                sessionStateCallback,
                backgroundHandler
            );

        } catch (CameraAccessException e) {
            // The builder is dropped and no retry is scheduled, so the camera stays open without a
            // session.
            Log.e(TAG, "创建Surface Sharing会话失败", e);
            pendingPreviewRequestBuilder = null;
        }
    }

    /** 降级模式：仅用主屏单 Surface 创建预览会话 */
    private void createPreviewSessionLegacy() {
        // Builds a session with only mainSurface and ignores any secondary Surface; the result is
        // handled by the same callbacks.
        try {
            CaptureRequest.Builder previewRequestBuilder =
                cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequestBuilder.addTarget(mainSurface);
            pendingPreviewRequestBuilder = previewRequestBuilder;
            cameraDevice.createCaptureSession(
                Arrays.asList(mainSurface),
                sessionStateCallback,
                backgroundHandler
            );
        } catch (CameraAccessException e) {
            Log.e(TAG, "创建预览会话失败（降级模式）", e);
            pendingPreviewRequestBuilder = null;
        }
    }

    private void scheduleReconnect() {
        // Once three reconnects have been scheduled without an onOpened in between, further
        // failures are only logged.
        if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            return;
        }
        // Only one reconnect is pending at a time; a newer failure replaces the queued one.
        cancelReconnect();
        // The first reconnect waits 500 ms and every later one 2000 ms, selected by how many
        // attempts have already run.
        long delay = (reconnectAttempts == 0) ? RECONNECT_FIRST_DELAY_MS : RECONNECT_SUBSEQUENT_DELAY_MS;
        reconnectRunnable = () -> {
            reconnectRunnable = null;
            // The count goes up when the attempt runs, not when it is scheduled. So a failure
            // after the first attempt sees 1 and waits 2000 ms, and a failure after the third sees
            // 3 and stops.
            reconnectAttempts++;
            Log.d(TAG, "Camera " + cameraId + " 自动重连 " + reconnectAttempts + "/" + MAX_RECONNECT_ATTEMPTS);
            // Once the outer runnable has run, cancelReconnect can no longer remove this inner
            // open, so it checks that closeCamera has not run in the meantime.
            mainHandler.postDelayed(() -> {
                if (!isCameraClosed) {
                    openCamera(cameraId, cameraType);
                }
            }, RECONNECT_INNER_DELAY_MS);
        };
        mainHandler.postDelayed(reconnectRunnable, delay);
    }

    private void cancelReconnect() {
        // Only the outer runnable can be removed; an inner open that is already queued is stopped
        // by its isCameraClosed check instead.
        if (reconnectRunnable != null) {
            mainHandler.removeCallbacks(reconnectRunnable);
            reconnectRunnable = null;
        }
    }

    /**
     * Surface 已就绪，补建预览 Session（与 deferSessionCreation 配合使用）
     * 需在 onOpened 已回调且 previewSize 已设置后调用
     */
    public void onSurfaceReady() {
        // Does nothing if the device is not open yet, if a session already exists, or if no size
        // was chosen. In deferred mode onOpened will not build a session, so this call is needed.
        if (cameraDevice != null && captureSession == null && previewSize != null) {
            Log.d(TAG, "Camera " + cameraId + " Surface 就绪，创建预览 Session");
            createPreviewSession();
            deferSessionCreation = false;
        }
    }

    /**
     * 应用旋转变换到 TextureView
     * @param degrees 旋转角度（顺时针，270=逆时针90度，90=顺时针90度）
     */
    private void applyRotationTransform(int degrees) {
        // Posted to the UI thread because it reads the view size and sets its transform.
        if (textureView == null || previewSize == null) {
            return;
        }
        textureView.post(() -> doApplyRotationTransform(degrees));
    }

    private void doApplyRotationTransform(int degrees) {
        if (textureView == null || previewSize == null) {
            return;
        }

        int width = textureView.getWidth();
        int height = textureView.getHeight();

        // Before layout the view has no size, so this retries every 16 ms until both dimensions
        // are non-zero.
        if (width == 0 || height == 0) {
            Log.w(TAG, cameraType + " TextureView尺寸为0,延迟16ms再试");
            textureView.postDelayed(() -> doApplyRotationTransform(degrees), 16);
            return;
        }

        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, width, height);
        // The buffer rectangle is centred on the view so that the mapping below scales about the
        // view centre.
        RectF bufferRect = new RectF(0, 0, previewSize.getWidth(), previewSize.getHeight());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        
        bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
        matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
        
        // Width and height are crossed because the buffer is turned a quarter turn. For example, a
        // 1080x1920 view with an 800x600 preview gives max(1920/800, 1080/600) = 2.4, and taking
        // the larger factor fills the view, cropping the overflow.
        float scale = Math.max(
            (float) height / previewSize.getWidth(),
            (float) width / previewSize.getHeight()
        );
        matrix.postScale(scale, scale, centerX, centerY);
        // The rotation is applied after scaling and about the same centre, so the image stays
        // centred.
        matrix.postRotate(degrees, centerX, centerY);
        
        textureView.setTransform(matrix);
        Log.d(TAG, cameraType + " 应用旋转: " + degrees + "度 (参考EVCam)");
    }

    private void startBackgroundThread() {
        // One thread is named per camera id. stopBackgroundThread ends it and clears the handler.
        // A reopen before closeCamera (a reconnect or a failed open) keeps the running thread.
        if (backgroundThread != null) {
            return;
        }
        // The thread name uses the cameraId current at the time the thread starts.
        backgroundThread = new HandlerThread("Camera-" + cameraId);
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (backgroundThread != null) {
            // Lets queued messages that are already due run before the looper exits, so callbacks
            // in progress complete.
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
            } catch (InterruptedException e) {
                Log.e(TAG, "Interrupted while stopping background thread", e);
            }
            backgroundThread = null;
            backgroundHandler = null;
        }
    }

    /**
     * Returns null until an openCamera call has chosen a size; afterwards it holds the last chosen
     * size, even after closeCamera.
     */
    public Size getPreviewSize() {
        return previewSize;
    }
}
