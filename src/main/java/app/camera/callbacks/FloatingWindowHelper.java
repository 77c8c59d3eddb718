package app.camera.callbacks;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * 悬浮图标窗口：位置的读写与折叠状态的窗口参数
 */
public final class FloatingWindowHelper {
    private static final String KEY_X = "floating_x";
    private static final String KEY_Y = "floating_y";
    // 未保存过位置时的默认值，与 TurningBlindSpotService 一致
    private static final int DEFAULT_X = 50;
    private static final int DEFAULT_Y = 100;

    private FloatingWindowHelper() {
    }

    /**
     * 返回 {x, y}
     */
    public static int[] loadPosition(Context context) {
        SharedPreferences prefs = PrefsStore.getPrefs(context);
        return new int[]{prefs.getInt(KEY_X, DEFAULT_X), prefs.getInt(KEY_Y, DEFAULT_Y)};
    }

    public static void savePosition(Context context, int x, int y) {
        PrefsStore.getPrefs(context).edit().putInt(KEY_X, x).putInt(KEY_Y, y).apply();
    }

    /**
     * 折叠图标的窗口参数，位于保存的位置
     */
    public static WindowManager.LayoutParams createLayoutParams(Context context) {
        int[] pos = loadPosition(context);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = pos[0];
        params.y = pos[1];
        return params;
    }
}
