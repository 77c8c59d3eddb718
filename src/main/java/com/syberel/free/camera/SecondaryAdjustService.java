/*
 * Runs a foreground service that puts a full-screen overlay on a secondary display, where the user
 * drags and resizes a camera preview frame. A start intent reads the display id and the last saved
 * frame bounds from preferences and inflates the overlay on that display. It wires up the
 * frame-drag and corner-resize touch handlers and opens the camera after a short delay. Drag and
 * resize share the last-touch fields, and an active resize blocks dragging. Saving writes the
 * frame's margins and size back to preferences. Every stop path closes the camera, removes the
 * overlay, broadcasts that the adjustment has closed, and stops the service.
 */
package com.syberel.free.camera;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.syberel.free.R;

/**
 * 副屏调整服务 - 在副屏上显示摄像头预览供用户拖拽调整位置大小
 */
public class SecondaryAdjustService extends Service {
    private static final String TAG = "SecondaryAdjustService";
    private static final String CHANNEL_ID = "secondary_adjust_channel";
    private static final int NOTIFICATION_ID = 9529;
    private static final String PREFS_NAME = "secondary_camera_prefs";
    
    // Intent Action 和 Extra Key
    public static final String ACTION_START_ADJUST = "action_start_secondary_adjust";
    public static final String ACTION_STOP_ADJUST = "action_stop_secondary_adjust";
    public static final String EXTRA_CAMERA_ID = "camera_id";
    public static final String EXTRA_CAMERA_TYPE = "camera_type";
    
    private DisplayManager displayManager;
    private WindowManager windowManager;
    private SingleCameraView cameraView;
    private SharedPreferences prefs;
    
    private View adjustView;
    private FrameLayout adjustableFrame;
    /**
     * Minimum frame size in raw pixels, not dp. Corner resizing never shrinks the frame below it.
     */
    private static final int MIN_WIDTH = 400;
    private static final int MIN_HEIGHT = 240;
    /**
     * Real pixel size of the secondary display, set in startAdjustMode. These values bound both
     * dragging and resizing, and they are zero until a start succeeds.
     */
    private int maxWidth;
    private int maxHeight;
    
    private AutoFitTextureView textureView;
    
    // 触摸处理相关变量
    private float lastTouchX = 0;
    private float lastTouchY = 0;
    private boolean isDragging = false;
    private boolean isResizing = false;
    private int resizeCorner = -1;
    
    @Override
    public void onCreate() {
        super.onCreate();
        // 前台服务通知
        startForeground(NOTIFICATION_ID, createNotification());
        
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        Log.d(TAG, "SecondaryAdjustService 已创建");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so nothing is done. START_NOT_STICKY below means the
        // system will not restart the service with one.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        
        String action = intent.getAction();
        if (ACTION_START_ADJUST.equals(action)) {
            String cameraId = intent.getStringExtra(EXTRA_CAMERA_ID);
            String cameraType = intent.getStringExtra(EXTRA_CAMERA_TYPE);
            startAdjustMode(cameraId, cameraType);
        } else if (ACTION_STOP_ADJUST.equals(action)) {
            stopAdjustMode();
        }

        return START_NOT_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onDestroy() {
        // stopAdjustMode also calls stopSelf and sends the closed broadcast, so destroying the
        // service always announces the close, even if adjust mode was never started.
        stopAdjustMode();
        super.onDestroy();
    }
    
    /**
     * 创建前台服务通知
     */
    private Notification createNotification() {
        // Creating a channel with an id that already exists leaves it unchanged, so calling this
        // on every onCreate is harmless.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "副屏调整服务",
                NotificationManager.IMPORTANCE_LOW
        );
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
        
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("副屏摄像头调整")
                .setContentText("正在调整副屏位置...")
                .setSmallIcon(android.R.drawable.ic_menu_camera);
        
        return builder.build();
    }
    
    /**
     * 启动调整模式 - 用户可以在副屏上拖拽调整摄像头位置
     */
    private void startAdjustMode(String cameraId, String cameraType) {

        try {
            // 1. 获取副屏
            int secondaryDisplayId = prefs.getInt("secondary_display_id", 
                    Display.DEFAULT_DISPLAY + 1);
            Display secondaryDisplay = displayManager.getDisplay(secondaryDisplayId);

            if (secondaryDisplay == null) {
                Toast.makeText(this, "❌ 副屏不存在", Toast.LENGTH_SHORT).show();
                stopSelf();
                return;
            }
            
            // 获取副屏分辨率
            DisplayMetrics metrics = new DisplayMetrics();
            // getRealMetrics includes areas used by system decorations, so the limits are the full
            // physical resolution of the display.
            secondaryDisplay.getRealMetrics(metrics);
            maxWidth = metrics.widthPixels;
            maxHeight = metrics.heightPixels;
            Log.d(TAG, "副屏分辨率: " + maxWidth + "x" + maxHeight);

            // 2. 创建副屏 Context
            Context displayContext = createDisplayContext(secondaryDisplay);

            // 再次启动时先移除上一次的调整窗口，避免残留在副屏上
            if (adjustView != null) {
                // This removal uses the WindowManager from the previous start, so it must run
                // before windowManager is replaced a few lines below.
                windowManager.removeView(adjustView);
                adjustView = null;
            }
            
            // 3. 获取副屏 WindowManager
            windowManager = (WindowManager) displayContext.getSystemService(Context.WINDOW_SERVICE);
            
            // 4. 创建 adjust layout
            LayoutInflater inflater = LayoutInflater.from(displayContext);
            adjustView = inflater.inflate(R.layout.secondary_camera_adjust, null);
            adjustableFrame = adjustView.findViewById(R.id.adjustable_secondary_frame);
            textureView = adjustView.findViewById(R.id.secondary_adjust_texture);
            
            // 5. 设置初始位置和大小
            int savedX = prefs.getInt("secondary_x", 0);
            int savedY = prefs.getInt("secondary_y", 0);
            int savedWidth = prefs.getInt("secondary_width", 800);
            int savedHeight = prefs.getInt("secondary_height", 480);
            
            // The cast requires the frame's parent in the layout to be a FrameLayout. Position is
            // expressed through its left and top margins.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adjustableFrame.getLayoutParams();
            params.width = savedWidth;
            params.height = savedHeight;
            params.leftMargin = savedX;
            params.topMargin = savedY;
            adjustableFrame.setLayoutParams(params);
            
            // 6. 设置触摸监听
            setupTouchListeners();
            
            // 7. 设置按钮点击事件
            setupButtonListeners();
            
            // 8. 添加到副屏
            WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    android.graphics.PixelFormat.TRANSLUCENT
            );
            windowParams.gravity = Gravity.START | Gravity.TOP;
            
            windowManager.addView(adjustView, windowParams);
            
            // 9. 延迟打开摄像头预览
            if (cameraId != null && cameraType != null) {
                // 给 View 一些时间完成布局
                textureView.setFillScreen(true);
                new Handler().postDelayed(() -> {
                    // If the surface is still not ready after the delay, the call returns without
                    // a camera and is not retried.
                    openCameraDeferred(cameraId, cameraType);
                }, 300);
            }
            
            Toast.makeText(this, "📺 开始调整副屏位置", Toast.LENGTH_SHORT).show();
            
        } catch (Exception e) {
            Log.e(TAG, "启动调整模式失败", e);
            Toast.makeText(this, "❌ 启动失败", Toast.LENGTH_SHORT).show();
            stopSelf();
        }
    }
    
    /**
     * 延迟打开摄像头
     */
    private void openCameraDeferred(String cameraId, String cameraType) {
        // 再次启动时先关闭上一次打开的摄像头
        if (cameraView != null) {
            cameraView.closeCamera();
            cameraView = null;
        }
        if (textureView == null || !textureView.isAvailable()) {
            return;
        }
        
        cameraView = new SingleCameraView(this, textureView);
        cameraView.openCamera(cameraId, cameraType);
        Log.d(TAG, "副屏调整摄像头已打开");
    }
    
    /**
     * 设置触摸监听器 - 支持拖拽和缩放
     */
    private void setupTouchListeners() {
        // 四角拖拽手柄
        View topLeft = adjustView.findViewById(R.id.handle_top_left);
        View topRight = adjustView.findViewById(R.id.handle_top_right);
        View bottomLeft = adjustView.findViewById(R.id.handle_bottom_left);
        View bottomRight = adjustView.findViewById(R.id.handle_bottom_right);
        
        // 四角缩放
        topLeft.setOnTouchListener((v, event) -> handleCornerTouch(event, 0));
        topRight.setOnTouchListener((v, event) -> handleCornerTouch(event, 1));
        bottomLeft.setOnTouchListener((v, event) -> handleCornerTouch(event, 2));
        bottomRight.setOnTouchListener((v, event) -> handleCornerTouch(event, 3));
        
        // 整体拖拽
        adjustableFrame.setOnTouchListener((v, event) -> {
            return handleDragTouch(event);
        });
    }
    
    /**
     * 处理拖拽触摸事件
     */
    private boolean handleDragTouch(MotionEvent event) {
        // While a corner resize is active, frame touches are declined so the two gestures cannot
        // both move the frame.
        if (isResizing) return false;
        
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 检查是否在边框区域
                float x = event.getX();
                float y = event.getY();
                int frameWidth = adjustableFrame.getWidth();
                int frameHeight = adjustableFrame.getHeight();
                
                // 如果点击在边缘 80px 内则不处理，否则走拖拽逻辑
                boolean isEdge = (x <= 80 || x >= frameWidth - 80 || y <= 80 || y >= frameHeight - 80);
                if (!isEdge) {
                    isDragging = true;
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();
                    return true;
                }
                return false;

            case MotionEvent.ACTION_MOVE:
                if (isDragging) {
                    // Raw screen coordinates are used because the frame moves under the finger,
                    // and coordinates local to the frame would shift with it.
                    float dx = event.getRawX() - lastTouchX;
                    float dy = event.getRawY() - lastTouchY;
                    
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adjustableFrame.getLayoutParams();
                    params.leftMargin += (int) dx;
                    params.topMargin += (int) dy;

                    // 边界检测
                    if (params.leftMargin < 0) params.leftMargin = 0;
                    if (params.topMargin < 0) params.topMargin = 0;
                    if (params.leftMargin + params.width > maxWidth) {
                        params.leftMargin = maxWidth - params.width;
                    }
                    if (params.topMargin + params.height > maxHeight) {
                        params.topMargin = maxHeight - params.height;
                    }

                    adjustableFrame.setLayoutParams(params);

                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();
                }
                return true;

            case MotionEvent.ACTION_UP:
                // Only ACTION_UP ends the drag here.
                isDragging = false;
                return true;
        }
        return false;
    }
    
    /**
     * 处理四角缩放触摸事件
     */
    private boolean handleCornerTouch(MotionEvent event, int corner) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Setting this on DOWN blocks frame dragging until UP or CANCEL.
                isResizing = true;
                resizeCorner = corner;
                lastTouchX = event.getRawX();
                lastTouchY = event.getRawY();
                return true;

            case MotionEvent.ACTION_MOVE:
                if (isResizing) {
                    float dx = event.getRawX() - lastTouchX;
                    float dy = event.getRawY() - lastTouchY;
                    
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adjustableFrame.getLayoutParams();
                    // The right and bottom edges are taken before the change, so that when a size
                    // is clamped the opposite edge stays anchored.
                    int right = params.leftMargin + params.width;
                    int bottom = params.topMargin + params.height;

                    // For example, dragging the top-left handle by dx = +20 moves the left edge
                    // right by 20 and shrinks the width by 20, so the right edge does not move.
                    switch (corner) {
                        case 0: // top_left
                            params.leftMargin += (int) dx;
                            params.topMargin += (int) dy;
                            params.width -= (int) dx;
                            params.height -= (int) dy;
                            break;
                        case 1: // top_right
                            params.topMargin += (int) dy;
                            params.width += (int) dx;
                            params.height -= (int) dy;
                            break;
                        case 2: // bottom_left
                            params.leftMargin += (int) dx;
                            params.width -= (int) dx;
                            params.height += (int) dy;
                            break;
                        case 3: // bottom_right
                            params.width += (int) dx;
                            params.height += (int) dy;
                            break;
                    }

                    // 最小/最大尺寸限制
                    if (params.width < MIN_WIDTH) params.width = MIN_WIDTH;
                    if (params.height < MIN_HEIGHT) params.height = MIN_HEIGHT;
                    if (params.width > maxWidth) params.width = maxWidth;
                    if (params.height > maxHeight) params.height = maxHeight;
                    // A clamped size keeps the opposite edge where it was
                    if (corner == 0 || corner == 2) params.leftMargin = right - params.width;
                    if (corner == 0 || corner == 1) params.topMargin = bottom - params.height;

                    // 边界检测
                    if (params.leftMargin < 0) params.leftMargin = 0;
                    if (params.topMargin < 0) params.topMargin = 0;
                    if (params.leftMargin + params.width > maxWidth) {
                        params.leftMargin = maxWidth - params.width;
                    }
                    if (params.topMargin + params.height > maxHeight) {
                        params.topMargin = maxHeight - params.height;
                    }

                    adjustableFrame.setLayoutParams(params);

                    // The last position is updated even when clamping absorbed part of the motion,
                    // so finger movement past a limit is dropped rather than built up.
                    lastTouchX = event.getRawX();
                    lastTouchY = event.getRawY();
                }
                return true;

            case MotionEvent.ACTION_UP:
            // CANCEL is handled like UP so that an interrupted resize does not leave dragging
            // blocked.
            case MotionEvent.ACTION_CANCEL:
                isResizing = false;
                return true;
        }
        return false;
    }
    
    /**
     * 设置按钮监听器
     */
    private void setupButtonListeners() {
        Button btnReset = adjustView.findViewById(R.id.btn_reset_secondary);
        Button btnSave = adjustView.findViewById(R.id.btn_save_secondary);

        // Reset changes only the on-screen frame; nothing is written to preferences until Save is
        // pressed.
        btnReset.setOnClickListener(v -> {
            // 重置为默认位置和大小
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adjustableFrame.getLayoutParams();
            params.leftMargin = 0;
            params.topMargin = 0;
            params.width = 800;
            params.height = 480;
            adjustableFrame.setLayoutParams(params);
            Toast.makeText(this, "🔄 已重置为默认位置", Toast.LENGTH_SHORT).show();
        });

        btnSave.setOnClickListener(v -> {
            // 保存位置和大小
            saveCurrentPosition();
            Toast.makeText(this, "💾 副屏位置已保存", Toast.LENGTH_SHORT).show();
            // Saving ends the whole session: the camera is closed, the overlay is removed, and the
            // service stops.
            stopAdjustMode();
        });
    }
    
    /**
     * 保存当前位置
     */
    private void saveCurrentPosition() {
        // Values are stored as raw pixels in the same keys startAdjustMode reads. apply() writes
        // them asynchronously.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adjustableFrame.getLayoutParams();
        prefs.edit()
            .putInt("secondary_x", params.leftMargin)
            .putInt("secondary_y", params.topMargin)
            .putInt("secondary_width", params.width)
            .putInt("secondary_height", params.height)
            .apply();

        Log.d(TAG, "副屏位置已保存: x=" + params.leftMargin + ", y=" + params.topMargin + 
              ", w=" + params.width + ", h=" + params.height);
    }
    
    /**
     * 停止调整模式
     */
    private void stopAdjustMode() {
        // The camera is closed before the overlay is removed. The closed broadcast is sent even
        // when nothing was open, and stopSelf sits in finally so the service stops even if removal
        // throws.
        try {
            // 关闭摄像头
            if (cameraView != null) {
                cameraView.closeCamera();
                cameraView = null;
            }

            // 移除 View
            if (adjustView != null && windowManager != null) {
                windowManager.removeView(adjustView);
                adjustView = null;
            }

            // 发送广播通知副屏调整已关闭
            Intent broadcastIntent = new Intent("com.syberel.free.ADJUST_CLOSED");
            broadcastIntent.putExtra("camera_type", "secondary");
            sendBroadcast(broadcastIntent);
            Log.d(TAG, "📢 发送副屏调整关闭广播");

            Log.d(TAG, "调整模式已停止");
        } catch (Exception e) {
            Log.e(TAG, "停止调整模式失败", e);
        } finally {
            // 停止服务本身
            stopSelf();
        }
    }
    
    /**
     * 启动副屏调整模式
     */
    public static void startAdjust(Context context, String cameraId, String cameraType) {
        Intent intent = new Intent(context, SecondaryAdjustService.class);
        intent.setAction(ACTION_START_ADJUST);
        intent.putExtra(EXTRA_CAMERA_ID, cameraId);
        intent.putExtra(EXTRA_CAMERA_TYPE, cameraType);
        context.startService(intent);
    }

    /**
     * 停止副屏调整模式
     */
    public static void stopAdjust(Context context) {
        // If the service is not running, this intent creates it, runs startForeground, and is then
        // handled by stopAdjustMode, which broadcasts and stops it again.
        Intent intent = new Intent(context, SecondaryAdjustService.class);
        intent.setAction(ACTION_STOP_ADJUST);
        context.startService(intent);
    }
}
