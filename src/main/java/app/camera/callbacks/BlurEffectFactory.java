package app.camera.callbacks;

import android.graphics.RenderEffect;
import android.graphics.Shader;

/**
 * 标题栏底部的模糊效果（Android 12+）
 */
public final class BlurEffectFactory {
    private static final float BLUR_RADIUS = 20f;

    private BlurEffectFactory() {
    }

    public static RenderEffect create() {
        return RenderEffect.createBlurEffect(BLUR_RADIUS, BLUR_RADIUS, Shader.TileMode.CLAMP);
    }
}
