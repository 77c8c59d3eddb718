/*
 * Keeps one in-memory text log of camera, overlay-window and turn-signal events, echoing each line
 * to the Android log, and can write that text to a file on a background thread. Each public log
 * method builds a timestamped line and hands it to appendLog. getLogContent and clearLog read and
 * reset the same buffer under the instance lock, and the export thread reads it through
 * getLogContent while writing.
 */
package com.syberel.free.camera;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * 摄像头日志记录器
 * 记录所有摄像头相关的操作和状态
 */
public class CameraLogger {
    private static final String TAG = "CameraLogger";
    private static CameraLogger instance;
    private StringBuilder logBuilder;
    private Context context;

    private CameraLogger(Context context) {
        // The application context is kept rather than the caller's, so the long-lived singleton
        // does not hold on to the passed-in context.
        this.context = context.getApplicationContext();
        this.logBuilder = new StringBuilder();

        // 初始化日志头部
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        logBuilder.append("================================================================================\n");
        logBuilder.append("吉利银河L7 摄像头弹窗日志\n");
        logBuilder.append("启动时间: ").append(sdf.format(new Date())).append("\n");
        logBuilder.append("================================================================================\n\n");
    }

    /**
     * Only the first call's context is used to build the instance, and later calls ignore their
     * argument. Synchronization stops two threads from each creating an instance.
     */
    public static synchronized CameraLogger getInstance(Context context) {
        if (instance == null) {
            instance = new CameraLogger(context);
        }
        return instance;
    }

    /**
     * 获取当前时间戳
     */
    private String getTimestamp() {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe and
        // the log methods themselves are unsynchronized.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * 添加日志
     */
    private synchronized void appendLog(String log) {
        // Entries stay in memory until clearLog is called, and nothing limits the buffer's size.
        // The buffer is only touched under this object's lock, since export reads it on its own
        // thread.
        logBuilder.append(log).append("\n");
    }

    /**
     * 记录摄像头打开
     */
    public void logCameraOpen(String cameraId, String position) {
        String log = "[" + getTimestamp() + "] 📷 打开摄像头: ID=" + cameraId + ", 位置=" + position;
        appendLog(log);
        // Each line goes into the buffer first and then to the Android log. Opens, closes and
        // window events use info level, preview size uses debug, errors use error and missing IDs
        // use warning.
        Log.i(TAG, log);
    }

    /**
     * 记录摄像头关闭
     */
    public void logCameraClose(String cameraId, String position) {
        String log = "[" + getTimestamp() + "] ⏹️ 关闭摄像头: ID=" + cameraId + ", 位置=" + position;
        appendLog(log);
        Log.i(TAG, log);
    }

    /**
     * 记录预览尺寸选择
     */
    public void logPreviewSizeChosen(String cameraId, String size) {
        String log = "[" + getTimestamp() + "] 📐 预览尺寸: ID=" + cameraId + ", 尺寸=" + size;
        appendLog(log);
        Log.d(TAG, log);
    }

    /**
     * 记录悬浮窗显示
     */
    public void logFloatingWindowShow(String windowType) {
        String log = "[" + getTimestamp() + "] 🪟 显示悬浮窗: 类型=" + windowType;
        appendLog(log);
        Log.i(TAG, log);
    }

    /**
     * 记录悬浮窗关闭
     */
    public void logFloatingWindowDismiss() {
        String log = "[" + getTimestamp() + "] 🪟 关闭悬浮窗";
        appendLog(log);
        Log.i(TAG, log);
    }

    /**
     * 记录转向灯状态变化
     */
    public void logTurnSignalChange(int oldStatus, int newStatus) {
        String oldStatusName = getTurnSignalStatusName(oldStatus);
        String newStatusName = getTurnSignalStatusName(newStatus);
        String log = "[" + getTimestamp() + "] 🚦 转向灯状态变化: " + oldStatusName + " → " + newStatusName;
        appendLog(log);
        Log.i(TAG, log);
    }

    /**
     * 获取转向灯状态名称
     */
    private String getTurnSignalStatusName(int status) {
        // Codes 0 to 3 map to off, left, right and hazard. Any other value is shown as unknown
        // with its raw number, so an unexpected status still appears in the log.
        switch (status) {
            case 0:
                return "关闭";
            case 1:
                return "左转";
            case 2:
                return "右转";
            case 3:
                return "双闪";
            default:
                return "未知(" + status + ")";
        }
    }

    /**
     * 记录摄像头错误
     */
    public void logCameraError(String cameraId, String errorType, String errorMsg) {
        String log = "[" + getTimestamp() + "] ❌ 摄像头错误: ID=" + cameraId + ", 类型=" + errorType + ", 详情=" + errorMsg;
        appendLog(log);
        Log.e(TAG, log);
    }

    /**
     * 记录摄像头ID不存在
     */
    public void logCameraIdNotFound(String requestedId, String[] availableIds) {
        // Arrays.toString prints "null" for a null array instead of throwing.
        String log = "[" + getTimestamp() + "] ⚠️ 摄像头ID不存在: 请求=" + requestedId + ", 可用=" + Arrays.toString(availableIds);
        appendLog(log);
        Log.w(TAG, log);
    }

    /**
     * 获取日志内容
     */
    public synchronized String getLogContent() {
        // Returns a copy of the text, so later appends do not change what a caller already holds.
        return logBuilder.toString();
    }

    /**
     * 清除日志
     */
    public synchronized void clearLog() {
        logBuilder.setLength(0);
    }

    /**
     * 导出日志到文件
     */
    public void exportLog() {
        // The call returns at once, and its outcome is reported only through the Android log. Each
        // call starts its own thread.
        new Thread(() -> {
            writeLogFile();
        }).start();
    }

    /**
     * 写入日志文件，依次尝试各个路径，直到成功为止
     */
    private void writeLogFile() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String timestamp = sdf.format(new Date());
            // The name carries the time to the second.
            String logFileName = "Camera_Log_" + timestamp + ".txt";

            // The paths are tried in this order: the app-specific external files directory, then
            // the shared Download folder, then the storage root.
            String[] possiblePaths = {
                context.getExternalFilesDir(null) + "/" + logFileName,
                "/sdcard/Download/" + logFileName,
                "/sdcard/" + logFileName
            };

            String successPath = null;
            // The loop stops at the first path written without an exception. A failing path is
            // logged as a warning and the next one is tried.
            for (String logFilePath : possiblePaths) {
                try {
                    File logFile = new File(logFilePath);
                    // try-with-resources closes the file even when a write fails.
                    try (Writer writer = new FileWriter(logFile)) {
                        // getLogContent holds the lock only while copying, so logging can continue
                        // while the file is being written.
                        writer.write(getLogContent());
                        writer.write("\n================================================================================\n");
                        writer.write("导出时间: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()) + "\n");
                        writer.write("================================================================================\n");
                    }

                    successPath = logFilePath;
                    break;
                } catch (Exception e) {
                    Log.w(TAG, "Failed to save to " + logFilePath, e);
                }
            }

            // If every path fails, the only result is an error line in the Android log.
            if (successPath != null) {
                Log.i(TAG, "摄像头日志已保存: " + successPath);
            } else {
                Log.e(TAG, "摄像头日志保存失败");
            }
        } catch (Exception e) {
            // This catches failures outside the per-path attempts, such as while building the file
            // name or path list.
            Log.e(TAG, "导出日志失败", e);
        }
    }
}
