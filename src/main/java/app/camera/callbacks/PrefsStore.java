package app.camera.callbacks;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用偏好设置文件（与 TurningBlindSpotService、MainActivity 同一个文件）
 */
public final class PrefsStore {
    private static final String PREFS_NAME = "turning_blind_spot_prefs";

    private PrefsStore() {
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
