/*
 * Runs as a sticky foreground service that follows the car's turn-signal state and shows a
 * floating control panel over other apps. On creation, a worker thread probes vehicle signal APIs
 * by reflection. Back on the main thread, it either starts TurnSignalMonitor polling or, if no API
 * is usable, tails filtered logcat output on a HandlerThread and turns matching lines into the
 * same onTurnSignalChanged calls. The panel needs overlay permission, which can be missing early
 * after boot, so several delayed attempts on the shared main-thread handler keep calling
 * createFloatingControlWindow until floatingControlView is set. The logcat flags and process are
 * volatile because the reader thread and onDestroy both touch them. Unless
 * setUserRequestedStop(true) was called first, task removal or destruction schedules a restart
 * through RestartReceiver.
 */
package com.syberel.free;

import app.camera.callbacks.CarSignalAccess;
import app.camera.callbacks.DelayProvider;
import app.camera.callbacks.FloatingTouchListener;
import app.camera.callbacks.FloatingWindowHelper;
import app.camera.callbacks.HeartbeatTickRunnable;
import app.camera.callbacks.PrefsStore;
import app.camera.callbacks.TurnSignalMonitor;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.syberel.free.camera.CameraAdjustService;
import com.syberel.free.camera.CameraPopupManager;
import com.syberel.free.camera.SecondaryAdjustService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

/**
 * 明界盲区服务类
 * 支持Logcat监听备用方案
 */
public class TurningBlindSpotService extends Service {
    
    private static final String TAG = "TurningBlindSpotService";
    private static final String CHANNEL_ID = "turning_blind_spot_channel_l7";
    /**
     * The same id goes to every startForeground call, so each call replaces the one ongoing
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1002;
    /**
     * Serves as both the window in which a second tap counts as a double tap and the delay before
     * a lone tap is acted on. A single tap therefore always takes effect 280 ms late.
     */
    private static final long DOUBLE_CLICK_INTERVAL_MS = 280L;
    
    /**
     * Main-looper handler. Panel retries, the delayed addView, the single-tap action and
     * log-derived signal changes are all posted here, and onDestroy drops everything still queued
     * on it.
     */
    private Handler handler;
    private HandlerThread logcatThread;
    private PowerManager.WakeLock wakeLock;
    private BroadcastReceiver bootReceiver;
    private BroadcastReceiver screenUnlockReceiver;
    private BroadcastReceiver adjustClosedReceiver;
    
    // Logcat监听模式标志位
    private volatile boolean useLogcatMode = false;
    /**
     * Checked by the logcat loop before each readLine. Set on the main thread when the reader
     * starts and cleared by onDestroy.
     */
    private volatile boolean isLogcatRunning = false;
    // 正在读取的 logcat 进程，onDestroy 时结束它以解除阻塞的 readLine
    private volatile Process logcatProcess;
    // 服务是否已销毁（后台初始化完成后检查）
    private volatile boolean isDestroyed = false;
    
    // 开机启动重试标志
    private boolean isBootStart = false;
    /**
     * One counter shared by the boot branch inside createFloatingControlWindow and by
     * performBootRetry; both stop at 15. It is reset by startBootRetryMechanism and
     * checkAndCreateFloatingWindow.
     */
    private int bootRetryCount = 0;
    
    // 车辆信号API对象
    private Object carSignalManager;
    /**
     * Built from carSignalManager once reflection succeeds. It stays null on the logcat path,
     * where TurnSignalMonitor gets null instead.
     */
    private CarSignalAccess carSignalAccess;
    
    // 转向灯监控器
    private TurnSignalMonitor turnSignalMonitor;
    
    // 多路摄像头弹窗管理器
    private CameraPopupManager cameraPopupManager;
    
    // 悬浮窗管理相关
    private WindowManager windowManager;
    /**
     * Set as soon as the layout is inflated, 300 ms before the window is actually added. Retry
     * code treats non-null as done, and it returns to null only if addView throws or the service
     * is destroyed.
     */
    private View floatingControlView;
    private WindowManager.LayoutParams floatingParams;
    /**
     * True while the large centred panel is shown, false while only the small draggable icon is.
     */
    private boolean isExpanded = false;
    private android.view.View collapsedView;
    private android.view.View expandedView;
    /**
     * Defaults are used only until loadFloatingPosition runs in onCreate. Afterwards these hold
     * the icon position restored on every collapse.
     */
    private int savedFloatingX = 50;
    private int savedFloatingY = 100; 
    private SharedPreferences prefs;    
    
    /**
     * 服务是否运行中的静态标志
     */
    private static boolean isServiceRunning = false;
    
    /**
     * 用户是否主动关闭了服务（用于控制服务销毁时的重启策略）
     */
    private static volatile boolean userRequestedStop = false;

    /**
     * Static so a caller can set it before stopping the service; onDestroy reads it to decide
     * whether to schedule a restart.
     */
    public static void setUserRequestedStop(boolean requested) {
        userRequestedStop = requested;
        Log.d(TAG, "🚩 设置用户关闭标志: " + requested);
    }

    /**
     * True from onCreate until onDestroy. Because the flag is static, it describes the service
     * within this process only.
     */
    public static boolean isRunning() {
        return isServiceRunning;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service lives only through start commands.
        return null; // 不需要绑定
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // 不根据系统夜间模式改变悬浮窗外观
        Log.d(TAG, "🌙 系统主题变化，悬浮窗保持统一模式（不刷新）");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        Log.e(TAG, ">>> [FLOAT] onCreate 开始 pid=" + android.os.Process.myPid());
        Log.e(TAG, ">>> [FLOAT] 请用 adb logcat -s TurningBlindSpotService:E 或 --pid=" + android.os.Process.myPid() + " 查看完整日志");

        Log.d(TAG, "========== TurningBlindSpotService onCreate (简化版，无需无障碍) ==========");
        
        // 初始化 SharedPreferences
        prefs = getSharedPreferences("turning_blind_spot_prefs", MODE_PRIVATE);
        
        // 检查用户是否同意协议
        SharedPreferences p = getSharedPreferences("turning_blind_spot_prefs", MODE_PRIVATE);
        boolean agreed = p.getBoolean("agreement_accepted", false);
        if (!agreed) {
            Log.i(TAG, "用户尚未同意协议，服务照常启动");
            // 不阻止启动，仅记录日志
        }

        // 注册开机启动广播接收器
        registerBootReceiver();
        
        // 注册解锁/亮屏广播接收器
        registerScreenUnlockReceiver();
        
        // 标记服务已运行
        isServiceRunning = true;
        
        // Created before anything posts to it; the background init, retries and click handling all
        // depend on this field being non-null.
        handler = new Handler(Looper.getMainLooper());
        
        // 获取唤醒锁，保持CPU运行
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Partial wake lock with no timeout; the CPU stays awake until onDestroy releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "L7::TurningBlindSpotWakeLock");
        wakeLock.acquire();
        
        // 创建前台通知
        createNotificationChannel();
        // Comes before the slow reflection work, so the service is already in the foreground while
        // the car APIs are probed.
        startForeground(NOTIFICATION_ID, createNotification());
        
        // 在后台线程中初始化CarSignalManager，完成后回到主线程启动监控
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Reflection and the remote service lookups run off the main thread. The result is handed
        // back through mainHandler so the monitor and popup manager are built on the UI thread.
        new Thread(() -> {
            boolean initialized = initCarSignalManager();
            mainHandler.post(() -> {
                // 初始化期间服务已销毁，不再启动监听
                if (isDestroyed) {
                    // Without this check, a service stopped while probing would still start
                    // polling or a logcat reader that nothing would stop.
                    return;
                }
                // Created only after init finishes, so a double tap on the icon before this point
                // finds it null and does nothing.
                cameraPopupManager = new CameraPopupManager(this);
                if (initialized) {
                    startMonitors();
                } else {
                    Log.w(TAG, "API初始化失败，启动logcat备用监听");
                    // On the fallback path the monitor gets no signal access. Its state comes only
                    // from onTurnSignalChanged calls that processLogLine posts.
                    turnSignalMonitor = new TurnSignalMonitor(this, handler, null, cameraPopupManager, new DelayProvider(12));
                    startLogcatMonitor();
                }
            });
        }).start();
        
        // 加载保存的悬浮窗位置
        loadFloatingPosition();
        
        // 创建悬浮窗控制面板
        createFloatingControlWindow();
        
        // In onCreate, isBootStart is still false because onStartCommand has not run yet, so a
        // missing overlay permission returns early with the view null. That case starts the
        // counted 2 s retry chain.
        if (floatingControlView == null) {
            Log.w(TAG, "悬浮窗未创建，启动延迟重试...");
            startBootRetryMechanism();
        }
        
        // 2 秒后再次检查悬浮窗是否已创建
        handler.postDelayed(() -> {
            // A final check at 2 s. It does nothing if any earlier attempt has already inflated
            // the view.
            if (floatingControlView == null) {
                Log.w(TAG, "2秒延迟：再次尝试创建悬浮窗");
                createFloatingControlWindow();
                if (floatingControlView != null) {
                    Log.i(TAG, "✅ 2秒延迟重试成功，悬浮窗已显示");
                }
            }
        }, 2000);
        
        Log.d(TAG, "Service started successfully (明界盲区助手精简版)");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs after onCreate for every start request. With START_STICKY, a restart after the
        // process is killed can deliver a null intent, which every branch below allows for.
        Log.d(TAG, "onStartCommand: " + (intent != null ? intent.getAction() : "null"));
        System.out.println("[TurningBlindSpotService] onStartCommand called: " + (intent != null ? intent.getAction() : "null"));
        Log.wtf(TAG, "🚨 onStartCommand 被调用: action=" + (intent != null ? intent.getAction() : "null"));

        // 检查是否从开机启动，设置重试标志
        if (intent != null) {
            // Either the boolean extra or one of the two boot actions marks a boot start. Later
            // panel creation then waits for overlay permission instead of giving up.
            boolean fromBootFlag = intent.getBooleanExtra("from_boot", false);
            if (fromBootFlag) {
                isBootStart = true;
                Log.d(TAG, "🚀 来自开机或锁车后再开，启用开机重试逻辑");
            }
        }

        if (intent != null && ("START_FROM_BOOT".equals(intent.getAction()) || "START_FROM_BOOT_STABLE".equals(intent.getAction()))) {
            isBootStart = true;
        }

        // 如果是请求创建悬浮窗
        if (intent != null && ACTION_CREATE_FLOATING_WINDOW.equals(intent.getAction())) {
            if (handler != null) {
                boolean canDraw = android.provider.Settings.canDrawOverlays(this);
                Log.e(TAG, "[FLOAT] 收到 ACTION_CREATE_FLOATING_WINDOW, canDrawOverlays=" + canDraw + ", floatingControlView=" + (floatingControlView != null));
                // Posted rather than run directly, so it executes after any pending main-thread
                // work and sees the latest floatingControlView.
                handler.post(this::checkAndCreateFloatingWindow);
            }
        }

        // 始终调用 startForeground，无论 floatingControlView 是否已创建
        Notification notif = createNotification();
        // Repeated on every start command; the shared NOTIFICATION_ID means the existing
        // notification is updated, not duplicated.
        startForeground(NOTIFICATION_ID, notif);

        // 如果悬浮窗未创建则安排重试（800ms、2000ms）
        if (floatingControlView == null && handler != null) {
            // Two more attempts at 800 ms and 2 s. Each attempt re-checks the field when it runs,
            // so an attempt that finds the panel already inflated does nothing.
            long[] retryDelays = {800L, 2000L};
            for (long delay : retryDelays) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (floatingControlView == null) {
                            Log.w(TAG, "onStartCommand 兜底(" + delay + "ms)：悬浮窗未创建，尝试再次创建");
                            createFloatingControlWindow();
                        }
                    }
                }, delay);
            }
        }

        // Asks the system to recreate the service after it kills the process.
        return START_STICKY;
    }

    /**
     * 按权限创建悬浮窗（响应 ACTION_CREATE_FLOATING_WINDOW）
     */
    private void checkAndCreateFloatingWindow() {
        // Three outcomes: permission granted and no view means create now; a view already present
        // means nothing happens; no permission only logs.
        boolean canDraw = Settings.canDrawOverlays(this);
        Log.e(TAG, "[FLOAT] handler 执行 ACTION_CREATE_FLOATING_WINDOW, canDrawOverlays=" + canDraw + ", floatingControlView=" + (floatingControlView != null));
        if (floatingControlView == null && canDraw) {
            // Resets the shared counter so this explicit request gets a full set of boot retries
            // if createFloatingControlWindow has to wait again.
            bootRetryCount = 0;
            createFloatingControlWindow();
            Log.e(TAG, "[FLOAT] createFloatingControlWindow 调用完毕, floatingControlView=" + (floatingControlView != null));
            if (floatingControlView != null) {
                Log.i(TAG, "✅ 已按权限授予创建桌面悬浮图标");
                Toast.makeText(this, "桌面悬浮图标已显示", Toast.LENGTH_SHORT).show();
                return;
            }
            Log.e(TAG, "❌ createFloatingControlWindow 调用后仍为 null，悬浮图标未创建");
            return;
        }
        if (floatingControlView != null) {
            Log.e(TAG, "[FLOAT] 已经有 floatingControlView 了，本次不重复创建");
            return;
        }
        Log.e(TAG, "[FLOAT] 没有悬浮窗权限 canDrawOverlays=false，无法创建悬浮窗");
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.d(TAG, "onTaskRemoved - 应用被移除任务栏,调度重启");
        // Swiping the app from recents triggers the same restart path that onDestroy uses.
        scheduleServiceRestart();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy - 服务被销毁");
        
        // 标记服务已停止
        isServiceRunning = false;
        // Read by the background init callback so it will not start monitors after this point.
        isDestroyed = true;
        
        unregisterBootReceiver();
        unregisterScreenUnlockReceiver();
        // This receiver is registered whenever the panel is built, so it exists only if
        // initFloatingViews has run.
        if (adjustClosedReceiver != null) {
            unregisterReceiver(adjustClosedReceiver);
            adjustClosedReceiver = null;
        }
        // 移除尚未执行的延迟任务（例如 300ms 后的 addView 和各重试），销毁后不再添加悬浮窗
        handler.removeCallbacksAndMessages(null);
        
        // 停止转向灯监控
        if (turnSignalMonitor != null) {
            // Cancels the pending poll on the monitor's own handler and clears the field, so the
            // runnable is not posted again from this side.
            HeartbeatTickRunnable pollRunnable = turnSignalMonitor.pollRunnable;
            if (pollRunnable != null) {
                turnSignalMonitor.handler.removeCallbacks(pollRunnable);
                turnSignalMonitor.pollRunnable = null;
                Log.d("TurnSignalMonitor", "✅ 转向灯监控已停止");
            }
        }
        
        // 停止Logcat监听
        isLogcatRunning = false;
        // Ending the logcat process closes its output, so a readLine that waits on a quiet log
        // returns and the loop ends.
        if (logcatProcess != null) {
            // Clearing isLogcatRunning alone would not end the reader while readLine is blocked.
            // Killing the process is what ends the stream.
            logcatProcess.destroy();
        }
        if (logcatThread != null) {
            // Lets the looper finish the current message and then stop; the reader loop has
            // already been told to end above.
            logcatThread.quitSafely();
            logcatThread = null;
        }
        
        // 释放唤醒锁
        if (wakeLock != null && wakeLock.isHeld()) {
            // isHeld guards against releasing a lock that is not held, which would throw.
            wakeLock.release();
        }
        
        // 清理多路摄像头管理器
        if (cameraPopupManager != null) {
            // Closes any camera popups still showing and drops the manager's own receiver; the
            // manager exists only once the background init has finished.
            cameraPopupManager.dismissAllCameras();
            cameraPopupManager.unregisterReceiver();
        }
        
        // 移除悬浮窗
        if (floatingControlView != null && windowManager != null) {
            try {
                // 保存当前位置
                if (floatingParams != null) {
                    // Stores the last icon or panel coordinates so the next instance can restore
                    // them through loadFloatingPosition.
                    FloatingWindowHelper.savePosition(this, floatingParams.x, floatingParams.y);
                }
                windowManager.removeView(floatingControlView);
                Log.d("FloatingWindowHelper", "✅ 悬浮窗已移除");
            } catch (Exception e) {
                Log.e("FloatingWindowHelper", "移除悬浮窗失败", e);
            }
            floatingControlView = null;
        }
        
        // 调度服务重启
        // ⚠️ 仅在非用户主动关闭服务时才重启
        if (!userRequestedStop) {
            // Any destroy not preceded by setUserRequestedStop(true) is treated as an unwanted
            // kill.
            Log.d(TAG, "🔄 服务被系统杀死，调度重启");
            scheduleServiceRestart();
        } else {
            Log.d(TAG, "🚫 用户主动关闭，不重启服务");
        }
    }

    /**
     * 通过保活广播和 AlarmManager 调度服务重启
     */
    private void scheduleServiceRestart() {
        // Two paths are used: an immediate keep-alive broadcast, plus an exact alarm as a
        // fallback. Any exception is logged and swallowed so onDestroy and onTaskRemoved still
        // finish.
        try {
            RestartReceiver.sendKeepAliveBroadcast(getApplicationContext());
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                Intent restartIntent = new Intent(getApplicationContext(), RestartReceiver.class);
                restartIntent.setAction("com.syberel.free.ENSURE_SERVICE_RUNNING");
                // Request code 0 with FLAG_UPDATE_CURRENT always yields the same PendingIntent, so
                // rescheduling replaces the pending alarm rather than stacking several.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                    restartIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                // Elapsed-realtime wakeup fires 2 s from now even if the device is dozing or the
                // clock changes.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + 2000, pendingIntent);
                Log.d(TAG, "已通过AlarmManager调度服务重启");
            }
        } catch (Exception e) {
            Log.e(TAG, "调度服务重启失败", e);
        }
    }
    
    /**
     * 创建通知渠道
     */
    private void createNotificationChannel() {
        // Called on every onCreate. Creating a channel that already exists does not add a second
        // one.
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "明界盲区助手服务",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("明界盲区助手服务运行通知");
        channel.setShowBadge(false);
        channel.enableLights(false);
        channel.enableVibration(false);
        
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }
    
    /**
     * 创建前台服务通知
     */
    private Notification createNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the ongoing notification opens MainActivity; FLAG_IMMUTABLE is required for
        // PendingIntents on newer Android releases.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, 
            notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        
        // Ongoing and low priority, so the notification cannot be swiped away and makes no sound.
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText("摄像头服务运行中")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(Notification.PRIORITY_LOW);
        
        return builder.build();
    }
    
    /**
     * 初始化车辆服务API对象
     */
    private boolean initCarSignalManager() {
        // Runs on the worker thread. It tries two reflection chains in order, and success means
        // both carSignalManager and carSignalAccess are set. A null at any step of the first
        // chain, or an exception there, falls through to the second chain. A missing method in
        // CarSignalAccess.create returns false at once, without trying the other chain.
        try {
            Log.d(TAG, "🔍 开始初始化CarSignalManager...");
            
            // 优先尝试ECARX车身信号API
            try {
                // ServiceManager is a hidden platform class, so it is reached only through
                // reflection; getService returns null if no service is registered under that name.
                Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
                Method getServiceMethod = serviceManagerClass.getMethod("getService", String.class);
                Object carServiceBinder = getServiceMethod.invoke(null, "ecarxcar_service");
                
                if (carServiceBinder != null) {
                    Log.d(TAG, "✅ ecarxcar_service Binder获取成功");
                    
                    // The binder is wrapped through the generated Stub.asInterface, and that
                    // interface is then passed to createCar and getCarManager.
                    Class<?> iECarXCarClass = Class.forName("ecarx.car.IECarXCar$Stub");
                    Method asInterfaceMethod = iECarXCarClass.getMethod("asInterface", IBinder.class);
                    Object ecarxCarInterface = asInterfaceMethod.invoke(null, carServiceBinder);
                    
                    if (ecarxCarInterface != null) {
                        Class<?> ecarxCarClass = Class.forName("ecarx.car.ECarXCar");
                        Method createCarMethod = ecarxCarClass.getMethod("createCar", Context.class, Class.forName("ecarx.car.IECarXCar"));
                        Object ecarxCarManager = createCarMethod.invoke(null, getApplicationContext(), ecarxCarInterface);
                        
                        if (ecarxCarManager != null) {
                            Method getCarManagerMethod = ecarxCarManager.getClass().getMethod("getCarManager", 
                                String.class, Class.forName("ecarx.car.IECarXCar"));
                            // Asks the car manager for its "car_signal" sub-manager; the resulting
                            // object is what CarSignalAccess wraps.
                            carSignalManager = getCarManagerMethod.invoke(ecarxCarManager, "car_signal", ecarxCarInterface);
                            
                            if (carSignalManager != null) {
                                Log.d(TAG, "✅ ECARX CarSignalManager初始化成功");
                                
                                // 初始化API访问封装
                                try {
                                    // If the wrapper cannot find the methods it needs, the whole
                                    // init reports failure and the service falls back to logcat.
                                    carSignalAccess = CarSignalAccess.create(carSignalManager);
                                } catch (NoSuchMethodException e) {
                                    Log.e(TAG, "❌ CarSignalManager缺少必要方法，无法创建访问封装: " + e.getMessage());
                                    carSignalAccess = null;
                                    return false;
                                }
                                
                                // 获取初始值
                                Log.d(TAG, "📊 当前转向灯状态: " + carSignalAccess.getTurnSignalState());
                                
                                // Returning true makes the main-thread callback call startMonitors
                                // with this access object.
                                return true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "ECARX API初始化失败: " + e.getMessage());
            }
            
            // 备用方案：CarSensor
            try {
                // The fallback chain uses a single static create(Context) factory looked up by
                // class name.
                Class<?> carSensorClass = Class.forName("com.ecarx.xui.adaptapi.car.sensor.CarSensor");
                Method createMethod = carSensorClass.getMethod("create", Context.class);
                carSignalManager = createMethod.invoke(null, getApplicationContext());
                
                if (carSignalManager != null) {
                    Log.d(TAG, "✅ CarSensor初始化成功(备用API)");
                    
                    // 初始化API访问封装
                    try {
                        // The same wrapper is used for both chains, so the rest of the service
                        // does not care which chain produced carSignalManager.
                        carSignalAccess = CarSignalAccess.create(carSignalManager);
                    } catch (NoSuchMethodException e) {
                        Log.e(TAG, "❌ CarSensor缺少必要方法，无法创建访问封装: " + e.getMessage());
                        carSignalAccess = null;
                        return false;
                    }
                    
                    // 获取初始值
                    Log.d(TAG, "📊 当前转向灯状态: " + carSignalAccess.getTurnSignalState());
                    
                    return true;
                }
            } catch (Exception e) {
                Log.w(TAG, "CarSensor API初始化失败: " + e.getMessage());
            }
            
            // Reached when both chains produced null or threw; the caller then switches to logcat
            // monitoring.
            Log.e(TAG, "❌ 所有Car API初始化失败");
            return false;
            
        } catch (Exception e) {
            Log.e(TAG, "❌ CarSignalManager初始化异常", e);
            return false;
        }
    }

    /**
     * 启动转向灯监控（200ms轮询）
     */
    private void startMonitors() {
        // Polling uses the access object from initCarSignalManager; the click and camera handling
        // go through cameraPopupManager.
        TurnSignalMonitor monitor = new TurnSignalMonitor(this, handler, carSignalAccess, cameraPopupManager, new DelayProvider(12));
        turnSignalMonitor = monitor;
        // Only one poll runnable is kept per monitor: if one is already set, no second one is
        // posted.
        if (monitor.pollRunnable != null) {
            Log.w("TurnSignalMonitor", "⚠️ 转向灯监控已在运行");
        } else {
            // The runnable is stored on the monitor before posting, so onDestroy can find it and
            // cancel it. The first run comes 200 ms after start.
            HeartbeatTickRunnable pollRunnable = monitor.pollRunnable = new HeartbeatTickRunnable(2, monitor);
            monitor.handler.postDelayed(pollRunnable, 200);
            Log.d("TurnSignalMonitor", "✅ 转向灯监控已启动(200ms轮询)");
        }
        Log.d(TAG, "转向灯监控已启动");
    }
    
    /**
     * 启动Logcat备用监听
     */
    private void startLogcatMonitor() {
        // Set once and never cleared; it records that the service fell back to log reading.
        useLogcatMode = true;
        // A dedicated looper thread keeps the blocking readLine loop off the main thread;
        // monitorLogcat occupies it until the stream ends.
        logcatThread = new HandlerThread("LogcatMonitorThread");
        logcatThread.start();
        
        // Set here on the main thread, so an onDestroy that comes before the posted call runs
        // is not undone by it.
        isLogcatRunning = true;
        // The single posted task runs the whole read loop, so this looper handles nothing else
        // while monitoring.
        Handler logcatHandler = new Handler(logcatThread.getLooper());
        logcatHandler.post(() -> {
            monitorLogcat();
        });
        
        Log.d(TAG, "Logcat备用监听已启动");
    }
    
    /**
     * 监听Logcat输出
     */
    private void monitorLogcat() {
        // Local copies let the finally block close this run's stream and process even if the field
        // is replaced or cleared.
        BufferedReader reader = null;
        Process process = null;
        try {
            // 清空旧日志，避免读取过去的数据
            Process clearProcess = Runtime.getRuntime().exec("logcat -c");
            // Waits for the clear to finish before starting the reader, so buffered lines from
            // before the service started are not read as live signal changes.
            clearProcess.waitFor();
            clearProcess.destroy(); // 关闭其输入输出流
            Thread.sleep(100); // 等待清空完成
            
            // 只监听实时日志，不读取历史数据
            process = logcatProcess = Runtime.getRuntime().exec(
                "logcat -s VehicleHAL.AutolinkVehicleHal:I " +
                "VehicleHAL.AutolinkVehicleHal:D " +
                "CameraLogger:I"
            );
            
            // Reads the process's stdout line by line in the platform default charset.
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            
            // The running flag is checked before each read. After onDestroy the loop ends either
            // here or when the destroyed process closes the stream and readLine returns null.
            while (isLogcatRunning && (line = reader.readLine()) != null) {
                processLogLine(line);
            }
            
        } catch (Exception e) {
            // Errors caused by the shutdown itself, such as the stream closing, arrive after the
            // flag is cleared and are not logged.
            if (isLogcatRunning) {
                Log.e(TAG, "Logcat监听失败", e);
            }
        } finally {
            // Closes the reader before destroying the process, and ignores errors from either, so
            // cleanup after a stop stays quiet.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception ignored) {
                // 关闭失败时忽略
            }
        }
    }
    
    /**
     * 处理日志行
     */
    private void processLogLine(String line) {
        // Runs on the logcat thread and never touches the monitor directly; every change is posted
        // to the main handler.
        if (line == null || line.isEmpty()) {
            return;
        }
        
        // 处理左转向灯状态
        if (line.contains("ExtrLtgStsTurnIndrLe")) {
            // The left-indicator value goes through unchanged: 1 selects the left state and 0
            // turns signals off. Any other value, including -1 from a parse failure, is ignored.
            int value = extractValueFromLog(line);
            if (value == 1 || value == 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (turnSignalMonitor != null) {
                            turnSignalMonitor.onTurnSignalChanged(value);
                        }
                    }
                });
            }
        }
        // 处理右转向灯状态
        else if (line.contains("ExtrLtgStsTurnIndrRi")) {
            // The right-indicator value is remapped: raw 1 becomes monitor state 2 and raw 0
            // becomes 0, so the left and right lines share one state numbering.
            int value = extractValueFromLog(line);
            if (value == 1) {
                handler.post(this::applyRightTurn);
            } else if (value == 0) {
                handler.post(this::applyTurnOff);
            }
        }
        // 处理转向灯状态变化（备用方案）
        else if (line.contains("CameraLogger") && line.contains("转向灯状态变化")) {
            // Keyword matching on the text picks a state, checked in order: left 1, right 2,
            // hazard 3, off 0. A line matching none of them stays at -1 and is dropped.
            int state = -1;
            if (line.contains("左转")) {
                state = 1;
            } else if (line.contains("右转")) {
                state = 2;
            } else if (line.contains("双闪")) {
                state = 3;
            } else if (line.contains("关闭")) {
                state = 0;
            }
            
            // A copy into a final local is needed because state is reassigned above and cannot be
            // captured by the anonymous Runnable.
            if (state >= 0) {
                final int finalState = state;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (turnSignalMonitor != null) {
                            turnSignalMonitor.onTurnSignalChanged(finalState);
                        }
                    }
                });
            }
        }
    }
    
    /**
     * 从日志中提取数值，解析失败返回-1
     */
    private int extractValueFromLog(String log) {
        // Returns the first run of digits after a colon found near the end of the line. Example:
        // "ExtrLtgStsTurnIndrLe: 1" has its last colon at index 20, the search starts at 10, finds
        // index 20, and " 1" trims to "1", giving 1.
        try {
            // 从最后一个冒号往前 10 个字符处开始查找冒号，取其后的第一段数字
            int colonIndex = log.indexOf(":", log.lastIndexOf(":") - 10);
            // With no colon, lastIndexOf gives -1 and the search starts at -11, which indexOf
            // treats as 0. It finds nothing and returns -1.
            if (colonIndex >= 0) {
                // The search starts 10 characters before the last colon, so an earlier colon
                // inside that window is used instead, and the digits after it are read.
                String rest = log.substring(colonIndex + 1).trim();
                StringBuilder numStr = new StringBuilder();
                // Non-digits before the first digit are skipped; the first non-digit after digits
                // stops the scan. For example, "= 12,5" yields 12.
                for (char c : rest.toCharArray()) {
                    if (Character.isDigit(c)) {
                        numStr.append(c);
                    } else if (numStr.length() > 0) {
                        // 已经提取了数字，遇到非数字字符则停止
                        break;
                    }
                }
                if (numStr.length() > 0) {
                    // A digit run too long for int makes parseInt throw; the catch turns that into
                    // -1.
                    return Integer.parseInt(numStr.toString());
                }
                // A colon followed by no digits at all also reports -1, which both indicator
                // branches ignore.
                return -1;
            }
        } catch (Exception e) {
            // 默认返回-1表示解析失败
        }
        
        return -1;
    }
    
    /**
     * 应用右转向灯效果
     */
    private void applyRightTurn() {
        // Posted from processLogLine so the monitor is touched only on the main thread; the null
        // check covers a post that runs before the monitor exists.
        if (turnSignalMonitor != null) {
            turnSignalMonitor.onTurnSignalChanged(2); // RIGHT = 2
        }
    }
    
    /**
     * 应用关闭转向灯效果
     */
    private void applyTurnOff() {
        // Same main-thread hand-off as applyRightTurn, used for the right-indicator off reading.
        if (turnSignalMonitor != null) {
            turnSignalMonitor.onTurnSignalChanged(0); // OFF = 0
        }
    }
    
    // ========== 悬浮窗控制方法 ==========
    
    // 请求创建悬浮窗的意图动作
    public static final String ACTION_CREATE_FLOATING_WINDOW = "com.syberel.free.CREATE_FLOATING_WINDOW";

    /**
     * 创建悬浮窗控制面板
     */
    private void createFloatingControlWindow() {
        // Builds the panel view, wires its listeners and adds it to the window 300 ms later. It
        // does nothing but log or reschedule when overlay permission is missing, and any exception
        // during inflation is logged and leaves the panel absent.
        android.util.Log.e(TAG, "[FLOAT] 进入 createFloatingControlWindow, isBootStart=" + isBootStart + ", bootRetryCount=" + bootRetryCount + ", canDrawOverlays=" + android.provider.Settings.canDrawOverlays(this) + ", floatingControlView=" + (floatingControlView != null));
        
        // 检查是否是开机启动，以及是否需要重试
        if (isBootStart && !Settings.canDrawOverlays(this)) {
            // 开机启动时，如果权限不足，最多重试15次
            if (bootRetryCount < 15) {
                // Each boot retry reschedules this same method after 2 s, so the 15 attempts span
                // about 30 s. Example: permission granted on the 4th attempt means creation
                // happens about 8 s after the first call.
                bootRetryCount++;
                android.util.Log.w(TAG, "⚠️ 开机启动第" + bootRetryCount + "次重试，等待系统准备...");
                handler.postDelayed(() -> {
                    Log.d(TAG, "🔄 开机重试创建悬浮窗");
                    createFloatingControlWindow();
                }, 2000);
                return;
            } else {
                Log.e(TAG, "❌ 开机启动重试次数已达上限，放弃创建悬浮窗");
                return;
            }
        }
        
        // Outside a boot start, a missing permission ends the attempt with no retry scheduled
        // here.
        if (!Settings.canDrawOverlays(this)) {
            Log.e(TAG, "❌ 无悬浮窗权限，无法创建控制面板");
            android.util.Log.e(TAG, "[FLOAT] createFloatingControlWindow 直接返回，因为 canDrawOverlays=false");
            return;
        }
        
        try {
            // The window manager is fetched on every build; the accessors and updateExpandState
            // use this field.
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated with a null parent because the view becomes a top-level window; from here
            // on the field is non-null, which stops the retry paths.
            floatingControlView = inflater.inflate(R.layout.floating_control_window, null);
            
            // 获取可折叠视图
            collapsedView = floatingControlView.findViewById(R.id.collapsed_view);
            expandedView = floatingControlView.findViewById(R.id.expanded_view);
            
            // 设置悬浮图标点击监听
            setupFloatingIconClickListener();
            
            // 设置折叠状态的拖动监听
            collapsedView.setOnTouchListener(new FloatingTouchListener(this));
            
            // 设置展开状态的触摸监听（点击外部收起）
            floatingControlView.setOnTouchListener((v, event) -> {
                // ACTION_OUTSIDE arrives only because the expanded flags include
                // FLAG_WATCH_OUTSIDE_TOUCH. Returning true consumes that event when it collapses
                // the panel.
                if (isExpanded && event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    toggleExpand();
                    return true;
                }
                return false;
            });
            
            // 初始化 UI 文字颜色
            initFloatingViews();
            
            // 设置窗口参数
            floatingParams = FloatingWindowHelper.createLayoutParams(this);
            
            android.util.Log.e(TAG, "[FLOAT] 即将通过 WindowManager.addView 添加悬浮窗, windowManager=" + (windowManager != null) + ", params=" + (floatingParams != null));
            
            // 延迟 300ms 后再 addView
            final View viewToAdd = floatingControlView;
            // The field may change before this runs, so the captured view is what gets added. If
            // the service is destroyed first, removeCallbacksAndMessages drops this task.
            handler.postDelayed(() -> {
                if (viewToAdd != null) {
                    try {
                        if (windowManager != null && floatingParams != null) {
                            // updateExpandState is called only after addView succeeds, since
                            // updateViewLayout needs the view to be attached.
                            windowManager.addView(viewToAdd, floatingParams);
                            // Starts collapsed: WRAP_CONTENT size at the saved position with
                            // FLAG_NOT_FOCUSABLE, so the icon does not take key focus from other
                            // apps.
                            updateExpandState(false);
                            Log.e(TAG, "[FLOAT] ✅ addView 成功，悬浮窗控制面板已创建并显示");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "[FLOAT] ❌ 添加悬浮窗到窗口失败", e);
                        // Clearing the field lets the next retry or start command try again.
                        floatingControlView = null;
                    }
                }
            }, 300);
            android.util.Log.e(TAG, "[FLOAT] 悬浮窗视图已创建，等待 300ms 后 addView");
            
        } catch (Exception e) {
            Log.e(TAG, "[FLOAT] ❌ 创建悬浮窗失败", e);
        }
    }
    
    /**
     * Tells a single tap from a double tap by delaying the single-tap action. The one-element
     * arrays give the lambda mutable state that lasts across taps.
     */
    private void setupFloatingIconClickListener() {
        // Starts at 0, so the first tap ever is at least 280 ms after it and always takes the
        // single-tap path.
        final long[] lastClickTime = {0};
        final Runnable[] singleClickRunnable = {null};
        
        collapsedView.setOnClickListener(v -> {
            // Wall-clock time; a system clock change between two taps can change the measured gap.
            long currentTime = System.currentTimeMillis();
            long timeSinceLastClick = currentTime - lastClickTime[0];
            
            // 双击检测
            if (timeSinceLastClick < DOUBLE_CLICK_INTERVAL_MS) {
                // 取消单击回调
                if (singleClickRunnable[0] != null) {
                    // Cancelling the pending single-tap action means a double tap never also
                    // expands the panel.
                    handler.removeCallbacks(singleClickRunnable[0]);
                    singleClickRunnable[0] = null;
                }
                // Reset to 0 so a third quick tap counts as a new first tap, not as another double
                // tap.
                lastClickTime[0] = 0;
                
                // 双击逻辑：显示四路摄像头
                Log.d(TAG, "悬浮图标双击 - 显示四路摄像头");
                if (cameraPopupManager != null) {
                    cameraPopupManager.showQuadCameraFromIcon();
                }
            } else {
                // 第一次点击，延迟执行单击逻辑
                lastClickTime[0] = currentTime;
                // The runnable clears its own slot when it runs, so a later tap does not try to
                // cancel an action that has already run.
                singleClickRunnable[0] = new Runnable() {
                    @Override
                    public void run() {
                        singleClickRunnable[0] = null;
                        Log.d(TAG, "悬浮图标单击 - 展开控制窗口");
                        toggleExpand();
                    }
                };
                // Example: taps at 5000 and 5200 ms are 200 ms apart, so the second one cancels
                // this and opens the four-camera view. A tap with no follow-up toggles the panel
                // at 5280 ms.
                handler.postDelayed(singleClickRunnable[0], DOUBLE_CLICK_INTERVAL_MS);
            }
        });
    }
    
    /**
     * 初始化悬浮窗口各元素颜色和按钮监听
     */
    private void initFloatingViews() {
        // 设置文字颜色
        TextView tvTitle = expandedView.findViewById(R.id.tv_title);
        // The expanded view is inflated but still hidden at this point; colours and listeners are
        // set once per build.
        TextView tvVersion = expandedView.findViewById(R.id.tv_version);
        
        if (tvTitle != null) tvTitle.setTextColor(Color.WHITE);  // 白色文字
        if (tvVersion != null) tvVersion.setTextColor(0xFFB0B0B0);  // 灰色状态文字
        
        // 设置启动转向联动副屏开关
        Switch switchTurnLinkSecondary = expandedView.findViewById(R.id.switch_turn_link_secondary);
        // The switch is optional in the layout; when it is present, its stored value defaults to
        // false.
        if (switchTurnLinkSecondary != null) {
            // 初始化开关状态（从偏好设置读取）
            boolean isTurnLinkSecondaryEnabled = PrefsStore.getPrefs(this).getBoolean("turn_link_secondary", false);
            // Set before the listener is attached, so restoring the stored value does not write it
            // back.
            switchTurnLinkSecondary.setChecked(isTurnLinkSecondaryEnabled);
            
            // 设置开关切换监听器
            switchTurnLinkSecondary.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // 保存状态到偏好设置
                // Saved on every toggle; read back when the panel is built.
                PrefsStore.getPrefs(TurningBlindSpotService.this).edit().putBoolean("turn_link_secondary", isChecked).apply();
            });
        }
        
        // 记录各调整页面是否打开（收到关闭广播时释放）
        boolean[] leftAdjustOpen = {false};
        // Fresh flags are made on every panel build. A page opened before a rebuild is not tracked
        // by the new buttons.
        boolean[] rightAdjustOpen = {false};
        boolean[] secondaryAdjustOpen = {false};

        // 注册广播接收器，监听调整页面关闭事件（重建面板时先注销旧的，onDestroy 时注销）
        if (adjustClosedReceiver != null) {
            // Replaces the receiver from an earlier build so only one is registered and onDestroy
            // has exactly one to unregister.
            unregisterReceiver(adjustClosedReceiver);
        }
        // Clears only the flag named by the camera_type extra; an unknown or missing type changes
        // nothing.
        adjustClosedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.syberel.free.ADJUST_CLOSED".equals(intent.getAction())) {
                    String cameraType = intent.getStringExtra("camera_type");
                    if ("left".equals(cameraType)) {
                        leftAdjustOpen[0] = false;
                    } else if ("right".equals(cameraType)) {
                        rightAdjustOpen[0] = false;
                    } else if ("secondary".equals(cameraType)) {
                        secondaryAdjustOpen[0] = false;
                    }
                }
            }
        };
        // The broadcast action must match what the adjust pages send when they close.
        IntentFilter filter = new IntentFilter("com.syberel.free.ADJUST_CLOSED");
        registerReceiver(adjustClosedReceiver, filter);

        // 设置按钮点击监听器
        Button btnLeftCamera = expandedView.findViewById(R.id.btn_adjust_left_camera);
        // Each of the three buttons opens its page only when neither of the other two is open and
        // its own is not already open, so at most one page is open through this panel at a time.
        btnLeftCamera.setOnClickListener(v -> {
            if (rightAdjustOpen[0]) {
                Toast.makeText(this, "请先关闭右侧调整页面", Toast.LENGTH_SHORT).show();
                return;
            }
            if (secondaryAdjustOpen[0]) {
                Toast.makeText(this, "请先关闭副屏调整页面", Toast.LENGTH_SHORT).show();
                return;
            }
            if (leftAdjustOpen[0]) {
                Toast.makeText(this, "左侧调整页面已打开", Toast.LENGTH_SHORT).show();
                return;
            }
            // Marked open before the page starts; the flag stays true until the matching close
            // broadcast arrives.
            leftAdjustOpen[0] = true;
            CameraAdjustService.startLeftAdjust(this);
        });
        
        Button btnRightCamera = expandedView.findViewById(R.id.btn_adjust_right_camera);
        // The right-camera page starts through startService with camera_type "right"; the left
        // page goes through the startLeftAdjust helper.
        btnRightCamera.setOnClickListener(v -> {
            if (leftAdjustOpen[0]) {
                Toast.makeText(this, "请先关闭左侧调整页面", Toast.LENGTH_SHORT).show();
                return;
            }
            if (secondaryAdjustOpen[0]) {
                Toast.makeText(this, "请先关闭副屏调整页面", Toast.LENGTH_SHORT).show();
                return;
            }
            if (rightAdjustOpen[0]) {
                Toast.makeText(this, "右侧调整页面已打开", Toast.LENGTH_SHORT).show();
                return;
            }
            rightAdjustOpen[0] = true;
            // The extra here must match the camera_type the adjust page later sends back in its
            // close broadcast.
            Intent adjustIntent = new Intent(this, CameraAdjustService.class);
            adjustIntent.putExtra("camera_type", "right");
            startService(adjustIntent);
        });
        
        Button btnSecondary = expandedView.findViewById(R.id.btn_adjust_secondary);
        // Same mutual exclusion as the two side buttons, with the secondary flag as its own.
        btnSecondary.setOnClickListener(v -> {
            if (leftAdjustOpen[0]) {
                Toast.makeText(this, "请先关闭左侧调整页面", Toast.LENGTH_SHORT).show();
                return;
            }
            if (rightAdjustOpen[0]) {
                Toast.makeText(this, "请先关闭右侧调整页面", Toast.LENGTH_SHORT).show();
                return;
            }
            if (secondaryAdjustOpen[0]) {
                Toast.makeText(this, "副屏调整页面已打开", Toast.LENGTH_SHORT).show();
                return;
            }
            secondaryAdjustOpen[0] = true;
            // The secondary page is opened with the left camera id and the "left" label.
            SecondaryAdjustService.startAdjust(this, CameraPopupManager.CAMERA_ID_LEFT, "left");
        });
        
        // 展开时点击收起面板
        Button btnStopService = expandedView.findViewById(R.id.btn_stop_service);
        // Despite the button's id, this only collapses the expanded panel; the service keeps
        // running.
        btnStopService.setOnClickListener(v -> {
            if (isExpanded) {
                toggleExpand();
            }
        });
        
        // 更新显示
        updateFloatingUI();
    }
    
    /**
     * 加载保存的悬浮窗位置
     */
    private void loadFloatingPosition() {
        // Assumes the helper returns at least two values, x first and y second.
        int[] pos = FloatingWindowHelper.loadPosition(this);
        savedFloatingX = pos[0];
        savedFloatingY = pos[1];
    }
    
    /**
     * 保存当前悬浮窗位置
     */
    private void saveFloatingPosition() {
        // Does nothing before the layout params exist; otherwise it updates both the in-memory
        // copy and the stored position.
        if (floatingParams != null) {
            savedFloatingX = floatingParams.x;
            savedFloatingY = floatingParams.y;
            FloatingWindowHelper.savePosition(this, savedFloatingX, savedFloatingY);
        }
    }
    
    /**
     * 切换展开/收起状态
     */
    private void toggleExpand() {
        // Every toggle goes through updateExpandState, which also changes the window size and
        // flags.
        isExpanded = !isExpanded;
        updateExpandState(isExpanded);
        
        // 展开时刷新状态显示
        if (isExpanded) {
            updateFloatingUI();
        }
    }
    
    /**
     * 更新展开/收起状态
     */
    private void updateExpandState(boolean expanded) {
        // Exactly one of the two child views is visible at a time; the window size below follows
        // that choice.
        collapsedView.setVisibility(expanded ? View.GONE : View.VISIBLE);
        expandedView.setVisibility(expanded ? View.VISIBLE : View.GONE);
        
        if (expanded) {
            // 展开时保存当前位置
            saveFloatingPosition();
            
            // 展开时居中显示
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The size is given in dp and truncated to pixels. Example: density 2.0 gives 1800 by
            // 1820 px; density 1.33 gives 1197 by 1210 px.
            floatingParams.width = (int) (900 * metrics.density);
            floatingParams.height = (int) (910 * metrics.density);
            floatingParams.gravity = Gravity.CENTER;
            // With centre gravity, offsets of 0 place the panel in the middle of the screen. The
            // icon position was saved just above, before these offsets overwrote it.
            floatingParams.x = 0;
            floatingParams.y = 0;
            floatingParams.alpha = 1.0f;
            // 监听外部触摸，以便点击外部时收起
            floatingParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                                   WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        } else {
            // 收起时恢复折叠图标大小和样式
            floatingParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            floatingParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            floatingParams.gravity = Gravity.TOP | Gravity.START;
            // Restores the position captured at expand time. Example: an icon at (300, 420) goes
            // to the centre when expanded and returns to (300, 420) when collapsed.
            floatingParams.x = savedFloatingX;
            floatingParams.y = savedFloatingY;
            floatingParams.alpha = 0.9f;
            // Replaces the outside-touch flags, so the collapsed icon no longer gets
            // ACTION_OUTSIDE events and the root touch listener cannot toggle it.
            floatingParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        
        // 更新窗口布局
        windowManager.updateViewLayout(floatingControlView, floatingParams);
        
        // 更新 UI 元素显示
        if (expanded) {
            // Expanding refreshes the status text; collapsing stores the restored position again,
            // which also covers the first collapse right after addView.
            updateFloatingUI();
        } else {
            // 收起时保存位置
            saveFloatingPosition();
        }
    }
    
    /**
     * 刷新状态文字
     */
    private void refreshStatusText() {
        // Runs on the main handler through updateFloatingUI; absent views are skipped.
        TextView tvStatus = expandedView.findViewById(R.id.tv_service_status);
        TextView tvVersion = expandedView.findViewById(R.id.tv_version);
        
        if (tvStatus != null) {
            tvStatus.setText("运行中");
            tvStatus.setTextColor(0xFF00C853);
        }
        
        if (tvVersion != null) {
            try {
                // The version comes from the installed package; if that lookup fails, a fixed
                // label is shown instead.
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                tvVersion.setText("v" + pInfo.versionName);
            } catch (Exception e) {
                tvVersion.setText("v0.5");
            }
        }
    }
    
    // ========== BlindSpotTask 与 FloatingTouchListener 使用的访问方法 ==========

    public static View getFloatingControlView(TurningBlindSpotService service) {
        // These static accessors return the live fields, which are null until a panel build sets
        // them.
        return service.floatingControlView;
    }

    public static WindowManager getWindowManager(TurningBlindSpotService service) {
        return service.windowManager;
    }

    public static WindowManager.LayoutParams getFloatingParams(TurningBlindSpotService service) {
        return service.floatingParams;
    }

    /**
     * Builds the panel directly on the caller's thread, so callers are expected to be on the main
     * thread like the rest of the panel code.
     */
    public static void requestFloatingWindow(TurningBlindSpotService service) {
        service.createFloatingControlWindow();
    }

    /**
     * Starts a fresh counted retry chain, so any earlier count is discarded.
     */
    public static void startBootRetry(TurningBlindSpotService service) {
        service.startBootRetryMechanism();
    }

    // ========== 开机启动重试机制 ==========
    
    private void startBootRetryMechanism() {
        // Resets the shared counter before the first 2 s step of the chain.
        bootRetryCount = 0;
        performBootRetry();
    }
    
    private void performBootRetryCreate() {
        // A run after the view already exists ends the chain silently.
        if (floatingControlView == null) {
            Log.d(TAG, "🔄 执行第" + bootRetryCount + "次重试创建悬浮窗");
            createFloatingControlWindow();
            
            // 如果仍然失败，继续重试
            if (floatingControlView == null) {
                // Reschedules only when creation left the field null; a permission wait inside
                // createFloatingControlWindow also uses this counter, so together they stop at 15.
                performBootRetry();
            } else {
                Log.d(TAG, "✅ 第" + bootRetryCount + "次重试成功创建悬浮窗");
            }
        }
    }
    
    private void performBootRetry() {
        // Each step increments the counter before scheduling, so the 15th scheduled attempt is the
        // last one.
        if (bootRetryCount < 15) {
            bootRetryCount++;
            long delay = 2000; // 2秒间隔
            Log.w(TAG, "⚠️ 开机启动第" + bootRetryCount + "次重试，等待系统准备...");
            // Every attempt is 2 s after the previous one, with no backoff.
            handler.postDelayed(this::performBootRetryCreate, delay);
        } else {
            Log.e(TAG, "❌ 开机启动重试次数已达上限(15次)，放弃重试");
        }
    }
    
    /**
     * 更新浮窗UI显示
     */
    private void updateFloatingUI() {
        // Nothing to refresh before the first panel build.
        if (expandedView == null) return;
        
        // Posted rather than called, so the refresh runs after the current layout change has been
        // applied.
        handler.post(this::refreshStatusText);
    }
    
    /**
     * 注册开机启动广播接收器
     */
    private void registerBootReceiver() {
        // The non-null check means this receiver is registered at most once per service instance.
        if (bootReceiver != null) {
            return; // 已经注册过，避免重复注册
        }
        
        // Inside the anonymous receiver, this refers to the receiver, so the BlindSpotTask is
        // built from the receiver, not the service.
        bootReceiver = new BootCompletedReceiver(this) {
            @Override
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                // Reacts only to the app's own boot action. It sets isBootStart, so later panel
                // builds wait for permission, and then runs the task 3 s later.
                if ("com.syberel.free.ACTION_BOOT_COMPLETED".equals(intent.getAction())) {
                    Log.d(TAG, "✅ 收到开机启动广播! boot_action=" + intent.getStringExtra("boot_action"));
                    // 🚀 设置开机重试标志，启用悬浮窗创建重试逻辑
                    isBootStart = true;
                    // 延迟 3 秒后执行
                    handler.postDelayed(new BlindSpotTask(this, 0), 3000);
                }
            }
        };
        
        // Registered at run time without export flags; only the app-defined action is in the
        // filter.
        IntentFilter filter = new IntentFilter("com.syberel.free.ACTION_BOOT_COMPLETED");
        registerReceiver(bootReceiver, filter);
        Log.d(TAG, "✅ 已注册开机广播接收器");
    }
    
    /**
     * 取消注册开机启动广播接收器
     */
    private void unregisterBootReceiver() {
        // Unregister failures are logged rather than thrown, so the rest of onDestroy still runs.
        if (bootReceiver != null) {
            try {
                unregisterReceiver(bootReceiver);
                // Cleared only after a successful unregister; after a failure the field stays set.
                bootReceiver = null;
                Log.d(TAG, "✅ 已注销开机广播接收器");
            } catch (Exception e) {
                Log.w(TAG, "注销开机广播接收器失败", e);
            }
        }
    }
    
    // ========== 解锁/亮屏广播接收器 ==========
    
    /**
     * 注册解锁/亮屏广播接收器。
     * 
     * 该接收器在解锁/亮屏事件时触发，重新确保悬浮窗处于可用状态。
     */
    private void registerScreenUnlockReceiver() {
        // Same at-most-once guard as the boot receiver.
        if (screenUnlockReceiver != null) {
            return; // 已经注册过，避免重复注册
        }
        
        // Built from RunnableTask and used as a BroadcastReceiver; here too this inside onReceive
        // means the receiver.
        screenUnlockReceiver = new RunnableTask(this) {
            @Override
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                String action = intent != null ? intent.getAction() : null;
                // Reacts to either unlock or screen-on; a null intent yields a null action and is
                // ignored.
                if (android.content.Intent.ACTION_USER_PRESENT.equals(action)
                        || android.content.Intent.ACTION_SCREEN_ON.equals(action)) {
                    Log.d(TAG, "🔓 收到解锁/亮屏广播，重设悬浮窗窗口状态");
                    if (handler != null) {
                        // Posted straight away with no delay, unlike the boot task's 3 s.
                        handler.post(new BlindSpotTask(this, 1));
                    }
                }
            }
        };
        
        // Screen-on broadcasts reach only receivers registered at run time, which is why this
        // receiver is registered here rather than in the manifest.
        IntentFilter filter = new IntentFilter();
        filter.addAction(android.content.Intent.ACTION_USER_PRESENT);
        filter.addAction(android.content.Intent.ACTION_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 and later require RECEIVER_NOT_EXPORTED when registering at run time.
            registerReceiver(screenUnlockReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(screenUnlockReceiver, filter);
        }
        Log.d(TAG, "✅ 已注册解锁/亮屏广播接收器");
    }
    
    /**
     * 注销解锁/亮屏广播接收器
     */
    private void unregisterScreenUnlockReceiver() {
        // Mirrors unregisterBootReceiver: failures are logged and the field is cleared only on
        // success.
        if (screenUnlockReceiver != null) {
            try {
                unregisterReceiver(screenUnlockReceiver);
                screenUnlockReceiver = null;
                Log.d(TAG, "✅ 已注销解锁/亮屏广播接收器");
            } catch (Exception e) {
                Log.w(TAG, "注销解锁/亮屏广播接收器失败", e);
            }
        }
    }
}
