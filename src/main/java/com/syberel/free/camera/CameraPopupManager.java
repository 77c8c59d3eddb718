/*
 * Turns vehicle events (turn-signal codes, door openings, a floating-icon tap) into intents for
 * FloatingCameraService, and records the layout on screen in two string fields, currentCameraType
 * and currentTriggerSource. Every show path writes those fields, and later requests read them to
 * decide what to do. A hazard layout blocks door requests, door mode upgrades one side to a
 * left-right view, and a side shown for a turn signal outranks a door request for that side.
 * dismissAllCameras and the registered receiver clear the fields, while turn-off and door triggers
 * act through delayed runnables on a main-looper handler. The constructor registers a receiver, so
 * owners must call unregisterReceiver when finished.
 */
package com.syberel.free.camera;

import app.camera.callbacks.PrefsStore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class CameraPopupManager {
    
    private static final String TAG = "CameraPopupManager";
    
    // 摄像头ID定义
    public static final String CAMERA_ID_LEFT = "0";
    public static final String CAMERA_ID_RIGHT = "1";
    public static final String CAMERA_ID_FRONT = "2";
    public static final String CAMERA_ID_REAR = "3";
    
    /**
     * Application context, so the manager does not keep an Activity alive. Every intent and the
     * receiver registration go through it.
     */
    private final Context context;
    /**
     * Main-looper handler that runs the 500 ms delayed dismissal, the delayed door state update,
     * the door lock release and the logger calls posted by the show methods.
     */
    private final Handler handler;
    private CameraLogger logger;
    private BroadcastReceiver cameraStateReceiver;

    // 当前触发源标识（用于自动关闭逻辑）
    private String currentCameraType = null; // null, "left", "right", "dual", "quad"
    private String currentTriggerSource = null; // "turn_signal", "hazard", "door", "icon"
    /**
     * The single outstanding delayed dismissal, kept so that any new signal can cancel it before
     * it fires.
     */
    private Runnable pendingDismissRunnable = null;

    // 防止车门快速开关导致摄像头同时触发
    private static final long DOOR_TRIGGER_DEBOUNCE = 300; // 300ms防抖
    /**
     * Per-side locks set by handleDoorTrigger and cleared by applyDoorTriggerState about 350 ms
     * later. They reject a repeated trigger for the same side while the state update is still
     * pending.
     */
    private volatile boolean isLeftDoorTriggering = false;
    private volatile boolean isRightDoorTriggering = false;

    public CameraPopupManager(Context context) {
        this.context = context.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
        this.logger = CameraLogger.getInstance(context);
        
        // 注册摄像头关闭广播接收器，重置状态
        registerCameraStateReceiver();
    }

    public void handleTurnSignal(int turnSignal) {
        SharedPreferences prefs = PrefsStore.getPrefs(context);
        // The preference is read on every call, so changing it affects the next signal without
        // rebuilding the manager.
        boolean secondaryEnabled = prefs.getBoolean("turn_link_secondary", false);

        // 0=NONE, 1=LEFT, 2=RIGHT, 3=BOTH(双闪)
        if (turnSignal == 0) {
            // Schedule a delayed dismissal
            scheduleDismiss();
        } else if (turnSignal == 3) {
            // Hazard lights - show both cameras in quad mode
            cancelPendingDismiss();
            // The previous state passed to the logger is always 0, whatever was actually shown
            // before.
            logger.logTurnSignalChange(0, 3); // Both indicator
            currentTriggerSource = "hazard";
            showDualCameraInternal("hazard");
        } else if (turnSignal == 1) {
            cancelPendingDismiss();
            logger.logTurnSignalChange(0, 1);
            // The source must be set before showLeftCamera. It is copied into the intent, and a
            // non-door value makes showLeftCamera skip its door-mode branch.
            currentTriggerSource = "turn_signal";
            showLeftCamera();
            if (secondaryEnabled) {
                // The secondary-screen intent is a separate service request sent after the main
                // show, and it leaves the state fields untouched.
                sendSecondaryOnlyIntent(CAMERA_ID_LEFT, "left");
            }
        } else if (turnSignal == 2) {
            cancelPendingDismiss();
            logger.logTurnSignalChange(0, 2);
            currentTriggerSource = "turn_signal";
            showRightCamera();
            if (secondaryEnabled) {
                sendSecondaryOnlyIntent(CAMERA_ID_RIGHT, "right");
            }
        } else {
            Log.w(TAG, "Unknown turn signal status: " + turnSignal);
        }
    }

    /**
     * In door mode, a request for the left side while the right side is showing becomes a
     * left-right view. With the left side or "dual" already showing, nothing is sent. Otherwise,
     * for example with type null or "quad", an action_show intent for camera "0" is sent, carrying
     * whatever source is current.
     */
    public void showLeftCamera() {
        // ✅ 如果是车门触发，只允许切换到双侧模式
        if ("door".equals(currentTriggerSource)) {
            if ("right".equals(currentCameraType)) {
                Log.d(TAG, "🔄 右侧已显示，车门模式切换到双侧");
                showLeftRightCameras();
                return;
            } else if ("left".equals(currentCameraType) || "dual".equals(currentCameraType)) {
                // 已经显示左侧或双侧，不做任何操作
                return;
            }
        }

        Log.d(TAG, "👈 showLeftCamera() 被调用, currentTriggerSource=" + currentTriggerSource + ", currentCameraType=" + currentCameraType);
        Log.d(TAG, "👈 显示左侧摄像头");
        // Only the log entry is posted to the main handler. The state change and the intent happen
        // right away on the caller's thread.
        handler.post(() -> logger.logFloatingWindowShow("左侧摄像头"));
        currentCameraType = "left";
        Intent intent = new Intent(context, FloatingCameraService.class);
        intent.setAction("action_show");
        intent.putExtra("camera_id", CAMERA_ID_LEFT);
        intent.putExtra("camera_type", "left");
        intent.putExtra("trigger_source", currentTriggerSource);
        // A foreground-service start obliges the service to call startForeground promptly, which
        // is an Android rule.
        context.startForegroundService(intent);
    }

    /**
     * Mirror of showLeftCamera. In door mode, a request for the right side while the left side is
     * showing becomes a left-right view.
     */
    public void showRightCamera() {
        Log.d(TAG, "👉 showRightCamera() 被调用, currentTriggerSource=" + currentTriggerSource + ", currentCameraType=" + currentCameraType);

        Log.d(TAG, "👉 showRightCamera() 被调用, currentTriggerSource=" + currentTriggerSource + ", currentCameraType=" + currentCameraType);
        // 如果是车门触发，只允许切换到双侧模式
        if ("door".equals(currentTriggerSource)) {
            if ("left".equals(currentCameraType)) {
                Log.d(TAG, "🔄 左侧已显示，车门模式切换到双侧");
                showLeftRightCameras();
                return;
            } else if ("right".equals(currentCameraType) || "dual".equals(currentCameraType)) {
                // 已经显示右侧或双侧，不做任何操作
                return;
            }
        }

        Log.d(TAG, "👉 显示右侧摄像头");
        handler.post(() -> logger.logFloatingWindowShow("右侧摄像头"));
        currentCameraType = "right";

        Intent intent = new Intent(context, FloatingCameraService.class);
        intent.setAction("action_show");
        intent.putExtra("camera_id", CAMERA_ID_RIGHT);
        intent.putExtra("camera_type", "right");
        intent.putExtra("trigger_source", currentTriggerSource);
        context.startForegroundService(intent);
    }

    public void showDualCamera() {
        // This path and showQuadCameraForDoor both reach the four-camera action_show_dual layout
        // and differ only in the source they record.
        showDualCameraInternal("turn_signal");
    }

    public void showQuadCameraForDoor() {
        showDualCameraInternal("door");
    }

    /**
     * 从悬浮图标触发显示四摄像头（不走 handleTurnSignal 回调链）
     */
    public void showQuadCameraFromIcon() {
        Log.d(TAG, "📹 showQuadCameraFromIcon() 被调用，当前状态: type=" + currentCameraType + ", source=" + currentTriggerSource);

        // ✅ 检查是否已经是四摄像头（来自图标），防止重复点击
        if ("quad".equals(currentCameraType) && "icon".equals(currentTriggerSource)) {
            Log.d(TAG, "📹 已经在显示四摄像头（图标触发），直接返回");
            return;
        }

        Log.d(TAG, "📹 显示四摄像头（来自悬浮图标）");
        logger.logFloatingWindowShow("四摄像头（图标）");

        // ✅ 提前设置状态，防止快速重复点击时重复触发
        currentCameraType = "quad";
        currentTriggerSource = "icon";
        Log.d(TAG, "📹 已提前设置状态，防止重复触发");

        // 先关闭现有摄像头，再直接发送Intent启动四摄像头服务
        Intent dismissIntent = new Intent(context, FloatingCameraService.class);
        dismissIntent.setAction("action_dismiss");
        context.startService(dismissIntent);

        Intent intent = new Intent(context, FloatingCameraService.class);
        intent.setAction("action_show_quad_from_icon");
        intent.putExtra("camera_id", CAMERA_ID_LEFT);
        intent.putExtra("camera_id_2", CAMERA_ID_RIGHT);
        intent.putExtra("camera_type", "quad");
        Log.d(TAG, "📹 启动 FloatingCameraService，ACTION_SHOW_QUAD_FROM_ICON");
        context.startForegroundService(intent);

        Log.d(TAG, "📹 showQuadCameraFromIcon() 完成");
    }

    /**
     * 显示左右双摄像头（车门触发专用）
     * @param doorSecondaryLinkEnabled 是否启用车门联动副屏
     */
    public void showLeftRightCameras(boolean doorSecondaryLinkEnabled) {
        // 如果当前是双闪触发的四路模式，则不再处理车门联动
        if (isDualFromHazard()) {
            // A hazard four-camera layout outranks door requests, so door openings during hazards
            // leave it in place.
            Log.d(TAG, "🚦 当前是四路模式，车门联动不干扰");
            return;
        }

        // ✅ 如果已经是双侧模式且是车门触发，不重复执行
        if ("dual".equals(currentCameraType) && "door".equals(currentTriggerSource)) {
            return;
        }

        // 调用内部方法，显示左右双摄像头
        showLeftRightCamerasInternal("door", doorSecondaryLinkEnabled);
    }

    /**
     * 显示左右双摄像头（内部方法）
     * @param triggerSource 触发源
     * @param doorSecondaryLinkEnabled 是否启用车门联动副屏
     */
    private void showLeftRightCamerasInternal(String triggerSource, boolean doorSecondaryLinkEnabled) {
        Log.d(TAG, "🔄 显示左右双摄像头，触发源: " + triggerSource);

        // dismissAllCameras nulls both fields, so the dual state must be written after it. Written
        // earlier, it would be lost.
        dismissAllCameras();
        currentCameraType = "dual";
        currentTriggerSource = triggerSource;

        // Removes any 500 ms turn-off dismissal still queued, which would otherwise close this new
        // view shortly after it opens.
        cancelPendingDismiss();
        handler.post(() -> logger.logFloatingWindowShow("左右双摄像头（" + triggerSource + "触发）"));

        Intent intent = new Intent(context, FloatingCameraService.class);
        intent.setAction("action_show_left_right");
        intent.putExtra("camera_id", CAMERA_ID_LEFT);
        intent.putExtra("camera_id_2", CAMERA_ID_RIGHT);
        intent.putExtra("camera_type", "dual");
        intent.putExtra("trigger_source", triggerSource);

        // The door_secondary_enabled extra is attached only for door triggers. For other sources
        // the flag argument is ignored.
        if ("door".equals(triggerSource)) {
            intent.putExtra("door_secondary_enabled", doorSecondaryLinkEnabled);
        }

        context.startForegroundService(intent);
        Log.d(TAG, "✅ 左右双摄像头显示指令已发送");
    }

    /**
     * 显示左右双摄像头（不启用车门联动副屏）
     */
    public void showLeftRightCameras() {
        showLeftRightCameras(false);
    }
    
    /**
     * 刷新摄像头变换
     */
    public void refreshCameraTransform(String type) {
        Log.d(TAG, "刷新摄像头变换: " + type);
        // 通过广播通知摄像头刷新（需要监听此广播）
        Intent intent = new Intent("com.example.free.REFRESH_CAMERA_TRANSFORM");
        intent.putExtra("camera_type", type);
        // Sent as a broadcast rather than a service intent, and it does not read or change the
        // state fields.
        context.sendBroadcast(intent);
    }
    
    private boolean isDualFromHazard() {
        // Only this pair identifies the hazard layout. "dual" with source "turn_signal" or "door"
        // does not block door requests.
        return "dual".equals(currentCameraType) && "hazard".equals(currentTriggerSource);
    }

    public void showSecondaryOnlyForDoor(String doorSide) {
        // 根据车门触发副屏：对应门的摄像头在副屏
        String camId = "left".equals(doorSide) ? CAMERA_ID_LEFT : CAMERA_ID_RIGHT;
        String camType = "left".equals(doorSide) ? "left" : "right";

        Intent intent = new Intent(context, FloatingCameraService.class);
        intent.setAction("action_show_secondary_only");
        intent.putExtra("camera_id", camId);
        intent.putExtra("camera_type", camType);
        intent.putExtra("trigger_source", "door");
        // This path always asks for the secondary screen, unlike handleDoorTrigger, which forwards
        // the caller's flag.
        intent.putExtra("door_secondary_enabled", true);
        context.startForegroundService(intent);
    }

    private void sendSecondaryOnlyIntent(String cameraId, String cameraType) {
        Intent intent = new Intent(context, FloatingCameraService.class);
        intent.setAction("action_show_secondary_only");
        intent.putExtra("camera_id", cameraId);
        intent.putExtra("camera_type", cameraType);
        // The source is fixed as "turn_signal". The manager's state fields are not touched, so
        // only the main show request affects later guards.
        intent.putExtra("trigger_source", "turn_signal");
        context.startForegroundService(intent);
    }

    private void showDualCameraInternal(String triggerSource) {
        Log.d(TAG, "🚨 showDualCameraInternal(" + triggerSource + ") 当前: type=" + currentCameraType + ", source=" + currentTriggerSource);

        // 如已是四路且同一触发源，直接返回
        if ("dual".equals(currentCameraType) && triggerSource.equals(currentTriggerSource)) {
            Log.d(TAG, "🚨 已是同源四路模式，直接返回");
            return;
        }

        // 四个摄像头
        Log.d(TAG, "⚠️ 显示四个摄像头（" + triggerSource + "）");
        // Unlike the single-side paths, this logger call is made directly rather than posted.
        logger.logFloatingWindowShow("四个摄像头");
        dismissAllCameras();

        Intent intent = new Intent(context, FloatingCameraService.class);
        intent.setAction("action_show_dual");
        intent.putExtra("camera_id", CAMERA_ID_LEFT);
        intent.putExtra("camera_id_2", CAMERA_ID_RIGHT);
        intent.putExtra("camera_type", "dual");
        intent.putExtra("trigger_source", triggerSource);
        Log.d(TAG, "🚨 启动 FloatingCameraService，ACTION_SHOW_DUAL");
        context.startForegroundService(intent);
        // State is set after dismissAllCameras, because that call nulls both fields and anything
        // set earlier would be lost. Hazard stores type "dual" with source "hazard", which is the
        // pair isDualFromHazard looks for.
        currentCameraType = "dual";
        currentTriggerSource = triggerSource;
        Log.d(TAG, "🚨 showDualCameraInternal 完成，source=" + currentTriggerSource);
    }

    /**
     * The service always gets action_dismiss, even when nothing is recorded as showing. The logger
     * is called only when a type was set.
     */
    public void dismissAllCameras() {
        Log.d(TAG, "📢 dismissAllCameras被调用, currentCameraType=" + currentCameraType + ", triggerSource=" + currentTriggerSource);
        if (currentCameraType != null) {
            Log.d(TAG, "关闭摄像头弹窗: " + currentCameraType);
            logger.logFloatingWindowDismiss();
        }

        Intent intent = new Intent(context, FloatingCameraService.class);
        intent.setAction("action_dismiss");
        // A plain startService is used because this request only closes views.
        context.startService(intent);

        // ✅ 重置状态，允许下次触发
        currentCameraType = null;
        currentTriggerSource = null;
        Log.d(TAG, "🔑 已重置currentCameraType和triggerSource，允许下次触发");
    }

    public boolean isShowing() {
        return currentCameraType != null;
    }

    private void scheduleDismiss() {
        // Only one delayed dismissal exists at a time. Repeated 0 codes restart the 500 ms window
        // rather than stacking runnables.
        cancelPendingDismiss();
        Log.d(TAG, "🕒 计划在500ms后关闭摄像头");
        pendingDismissRunnable = new Runnable() {
            @Override
            public void run() {
                dismissAllCameras();
                // Clearing the reference after running means a later cancelPendingDismiss finds
                // nothing to remove.
                pendingDismissRunnable = null;
            }
        };
        handler.postDelayed(pendingDismissRunnable, 500);
    }

    private void cancelPendingDismiss() {
        if (pendingDismissRunnable != null) {
            Log.d(TAG, "❌ 取消延迟关闭任务");
            handler.removeCallbacks(pendingDismissRunnable);
            pendingDismissRunnable = null;
        }
    }

    public String getCurrentCameraType() {
        return currentCameraType;
    }

    public String getCurrentTriggerSource() {
        return currentTriggerSource;
    }

    public void exportLog() {
        logger.exportLog();
    }

    /**
     * 注册摄像头状态广播接收器（重置状态）
     */
    private void registerCameraStateReceiver() {
        // Registered without a handler, so onReceive runs on the main thread, the same thread as
        // the delayed runnables.
        cameraStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.example.free.CAMERA_DISMISSED".equals(action)) {
                    Log.d(TAG, "📢 收到摄像头关闭广播，重置状态");
                    Log.d(TAG, "📢 关闭前状态 - 摄像头类型: " + currentCameraType + ", 触发源: " + currentTriggerSource);
                    // ✅ 特殊处理：quad + icon 的组合不重置状态
                    if ("quad".equals(currentCameraType) && "icon".equals(currentTriggerSource)) {
                        Log.d(TAG, "📢 icon触发的quad，保持状态不重置");
                        return;
                    }
                    // 双闪四路同样：显示前的关闭指令带来的广播不能清掉双闪状态，否则车门联动会打断四路
                    if (isDualFromHazard()) {
                        Log.d(TAG, "📢 双闪触发的四路，保持状态不重置");
                        return;
                    }
                    // 重置所有状态，允许下次触发
                    currentCameraType = null;
                    currentTriggerSource = null;
                    Log.d(TAG, "📢 关闭后状态 - 摄像头类型: " + currentCameraType + ", 触发源: " + currentTriggerSource);
                } else if ("com.example.free.CAMERA_QUAD_CLOSED".equals(action)) {
                    Log.d(TAG, "📢 收到 quad 关闭广播，重置状态");
                    // quad 关闭时强制重置状态
                    currentCameraType = null;
                    currentTriggerSource = null;
                    Log.d(TAG, "📢 quad 关闭后状态 - 摄像头类型: " + currentCameraType + ", 触发源: " + currentTriggerSource);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.free.CAMERA_DISMISSED");
        filter.addAction("com.example.free.CAMERA_QUAD_CLOSED");
        context.registerReceiver(cameraStateReceiver, filter);
        Log.d(TAG, "✅ 已注册摄像头状态广播接收器");
    }

    /**
     * 取消注册广播接收器
     */
    public void unregisterReceiver() {
        if (cameraStateReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws. The exception is logged,
                // and the reference stays set in that case.
                context.unregisterReceiver(cameraStateReceiver);
                cameraStateReceiver = null;
                Log.d(TAG, "✅ 已注销摄像头状态广播接收器");
            } catch (Exception e) {
                Log.w(TAG, "注销广播接收器失败", e);
            }
        }
    }

    /**
     * 车门触发单侧摄像头
     * @param doorSide 触发侧："left"（左门）或 "right"（右门）
     * @param doorSecondaryLinkEnabled 是否启用车门联动副屏（true=两屏，false=单屏）
     * @return true=成功触发摄像头，false=跳过（双闪四路中、正在触发中或摄像头已显示）
     */
    public boolean handleDoorTrigger(String doorSide, String doorName, boolean doorSecondaryLinkEnabled) {
        // Checks run in this order: hazard layout, the side's lock, the same side already shown
        // for a door, then the same side shown for a turn signal. For example, type "left" with
        // source "turn_signal" and a left door returns false. With type "right" and source "door",
        // a left door sends a single-side left view; it does not make a left-right view as
        // showLeftCamera would.
        Log.i(TAG, "🚪 ========== handleDoorTrigger 开始执行 ==========");
        Log.i(TAG, "🚪 触发侧: " + doorSide);
        Log.i(TAG, "🚪 门名称: " + doorName);
        Log.i(TAG, "🚪 当前摄像头类型: " + currentCameraType);
        Log.i(TAG, "🚪 当前触发源: " + currentTriggerSource);
        Log.i(TAG, "🚪 触发锁状态: 左=" + isLeftDoorTriggering + ", 右=" + isRightDoorTriggering);

        // 如果当前是双闪触发的四路模式，车门联动不干扰
        if (isDualFromHazard()) {
            Log.i(TAG, "🚦 当前是四路模式，车门联动不干扰");
            return false;
        }

        // ✅ 检查是否正在触发中（防止车门快速开关重复触发）
        if ("left".equals(doorSide) ? isLeftDoorTriggering : isRightDoorTriggering) {
            Log.i(TAG, "🚪 正在触发中，跳过重复触发");
            return false;
        }

        // ✅ 检查是否已经有同源的车门触发摄像头在显示
        // 如果车门已经显示了对应的摄像头，不要再创建新的
        String expectedCameraType = "left".equals(doorSide) ? "left" : "right";
        // Any side other than "left" is treated as right, matching the lock and camera choice
        // below.
        if (expectedCameraType.equals(currentCameraType) &&
            "door".equals(currentTriggerSource)) {
            Log.i(TAG, "🚪 " + doorName + "触发，但" + doorSide + "侧摄像头已显示（车门联动），跳过重复创建");
            Log.i(TAG, "🚪 ========== handleDoorTrigger 执行完成（跳过） ==========");
            return false;
        }

        // ✅ 检查是否已经有同源的转向灯触发摄像头在显示
        // 如果转向灯已经显示了对应的摄像头，转向灯优先级更高，不要创建新的
        if (expectedCameraType.equals(currentCameraType) &&
            "turn_signal".equals(currentTriggerSource)) {
            Log.i(TAG, "🚪 " + doorName + "触发，但" + doorSide + "侧摄像头正被转向灯使用，转向灯优先级更高");
            Log.i(TAG, "🚪 ========== handleDoorTrigger 执行完成（转向灯优先） ==========");
            return false;
        }

        // 设置触发锁
        if ("left".equals(doorSide)) {
            // The lock is taken before the intent is sent and stays held until the state has been
            // applied plus the debounce time.
            isLeftDoorTriggering = true;
        } else {
            isRightDoorTriggering = true;
        }

        Log.i(TAG, "🚪 " + doorName + "打开，显示" + doorSide + "侧摄像头（副屏跟随=" + doorSecondaryLinkEnabled + "）");

        // 显示单侧摄像头
        Intent intent = new Intent(context, FloatingCameraService.class);
        intent.setAction("action_show");
        // ✅ 映射关系：left -> 0(左侧摄像头), right -> 1(右侧摄像头)
        if ("left".equals(doorSide)) {
            intent.putExtra("camera_id", CAMERA_ID_LEFT);  // camera 0 - 左侧摄像头
            intent.putExtra("camera_type", "left");
        } else {
            intent.putExtra("camera_id", CAMERA_ID_RIGHT);  // camera 1 - 右侧摄像头
            intent.putExtra("camera_type", "right");
        }
        intent.putExtra("trigger_source", "door");
        intent.putExtra("door_secondary_enabled", doorSecondaryLinkEnabled);
        // Until the delayed update runs, the fields still describe the previous layout, so
        // isShowing and hasDoorTriggeredCamera report the old state. Only the side lock covers a
        // repeat within this gap.
        context.startForegroundService(intent);

        // ✅ 延迟50毫秒后更新状态，之后再延迟释放触发锁
        handler.postDelayed(() -> applyDoorTriggerState(expectedCameraType, doorSide), 50);
        Log.i(TAG, "🚪 ========== handleDoorTrigger 执行完成（成功触发） ==========");
        return true;
    }

    /**
     * 延迟更新摄像头状态
     */
    private void applyDoorTriggerState(String cameraType, String triggerSide) {
        // Timeline for a call at t=0: the state is written at about 50 ms and the side lock is
        // released at about 350 ms. A dismissAllCameras during those 50 ms is overwritten by this
        // update.
        currentTriggerSource = "door";
        currentCameraType = cameraType;
        Log.i(TAG, "🚪 ✅ 延迟设置状态完成 - 摄像头类型: " + currentCameraType + ", 触发源: " + currentTriggerSource);
        // ✅ 释放触发锁
        handler.postDelayed(() -> {
            // Any side other than "left" releases the right lock, mirroring how the lock was
            // taken.
            if ("left".equals(triggerSide)) {
                isLeftDoorTriggering = false;
            } else {
                isRightDoorTriggering = false;
            }
            Log.i(TAG, "🚪 解锁" + triggerSide + "侧触发锁");
        }, DOOR_TRIGGER_DEBOUNCE);
    }

    /**
     * 车门触发单侧摄像头（默认不启用车门联动副屏）
     */
    public boolean handleDoorTrigger(String doorSide, String doorName) {
        // Passing false means door_secondary_enabled is sent as false.
        return handleDoorTrigger(doorSide, doorName, false);
    }

    /**
     * 检查是否有由车门触发的摄像头正在显示
     * 注意：应该检查 currentTriggerSource，而不是 currentCameraType，因为车门联动也会显示双侧摄像头
     */
    public boolean hasAnyDoorTriggeredCamera() {
        // True for every layout recorded with source "door": single side, left-right, and the
        // four-camera view from showQuadCameraForDoor.
        return "door".equals(currentTriggerSource);
    }

    /**
     * 检查指定侧车门触发的摄像头是否正在显示
     * 用于判断是否可以关闭车门对应的摄像头
     */
    public boolean hasDoorTriggeredCamera(String doorSide) {
        // 转换车门侧到摄像头类型
        String expectedCameraType = "left".equals(doorSide) ? "left" : "right";
        // Only single-side door views match. With a door-triggered "dual" layout this returns
        // false for both sides.
        return expectedCameraType.equals(currentCameraType) &&
               "door".equals(currentTriggerSource);
    }
}
