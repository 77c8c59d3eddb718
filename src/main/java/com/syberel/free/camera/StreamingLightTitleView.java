/*
 * A title strip for a left or right camera view: a translucent background (blurred on Android
 * 12+), a centered label and, optionally, a row of seven slanted blocks that light up in turn. The
 * constructor builds the child views; each block gets its parallelogram drawable in a posted task,
 * once it has a width. onSizeChanged rebuilds the corner-cut clip path used by dispatchDraw and
 * restarts the looping animator, which recolours each block's ShapeDrawable paint. The attach and
 * detach callbacks start and cancel that same animator.
 */
package com.syberel.free.camera;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.camera.callbacks.BlurEffectFactory;

/**
 * 提示条视图：半透明（Android 12+ 模糊）背景，居中显示标题，可选显示七块平行四边形流动灯。
 * 两个对角切角；动画：800ms 一次扫描，七块依次点亮后变暗，无限循环。
 */
public class StreamingLightTitleView extends FrameLayout {

    /**
     * Static entry point to the private shape builder, so code outside the class can reapply a
     * block's parallelogram, for example after the block has been laid out.
     */
    public static void runParallelogramShape(StreamingLightTitleView streamingLightTitleView, View view, int heightPx) {
        streamingLightTitleView.applyParallelogramShape(view, heightPx);
    }

    private static final int COLOR_BG_SEMI = 0x60000000;
    private static final float CORNER_CUT_DP = 10f;
    private static final int INDICATOR_HEIGHT_DP = 54;
    private static final float LABEL_TEXT_SIZE_SP = 24f;
    /** 流动动画一次扫描时长 (ms) */
    private static final int FLOW_ANIM_DURATION_MS = 800;
    /**
     * Corner cut in pixels, fixed at construction from the display density: 10 dp at density 2
     * gives 20 px.
     */
    private final float cornerCutSizePx;
    private final boolean isLeftCamera;
    private final boolean showColorBar;

    /**
     * Null until the first onSizeChanged with positive sizes; while null, dispatchDraw draws
     * unclipped.
     */
    private android.graphics.Path clipPath;

    /** 模糊背景（Android 12+）或半透明底（旧版） */
    private View blurBackground;
    /** 居中文字 */
    private TextView label;
    /** 流动灯容器（七块平行四边形） */
    private LinearLayout flowLightContainer;
    /** 一次流动动画，重复形成循环 */
    private ValueAnimator flowAnimator;

    // 七块灯点亮时的颜色
    private final int COLOR_RED = Color.parseColor("#ff0000");
    private final int COLOR_ORANGE = Color.parseColor("#ffa500");
    private final int COLOR_YELLOW = Color.parseColor("#ffff00");
    private final int COLOR_GREEN = Color.parseColor("#00ff00");
    private final int COLOR_CYAN = Color.parseColor("#00ffff");
    private final int COLOR_BLUE = Color.parseColor("#0000ff");
    private final int COLOR_PURPLE = Color.parseColor("#800080");
    // 熄灭时的颜色（暗色）
    private final int COLOR_DARK = Color.parseColor("#222222");

    /**
     * Filled only when showColorBar is true; otherwise every entry stays null and no animator is
     * ever created.
     */
    private final View[] lightBlocks = new View[7];

    public StreamingLightTitleView(Context context, boolean isLeftCamera) {
        this(context, isLeftCamera, true);
    }

    public StreamingLightTitleView(Context context, boolean isLeftCamera, boolean showColorBar) {
        super(context);
        this.isLeftCamera = isLeftCamera;
        this.showColorBar = showColorBar;
        cornerCutSizePx = CORNER_CUT_DP * context.getResources().getDisplayMetrics().density;
        // Uses the same 54 dp height as the block container, so the strip is never shorter than
        // its light row.
        setMinimumHeight(getIndicatorHeightPx(context));
        init(context);
    }

    public static int getIndicatorHeightPx(Context context) {
        return (int) (INDICATOR_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int heightPx = getIndicatorHeightPx(context);

        // 1. 背景：模糊 (Android 12+) / 半透明黑
        blurBackground = new View(context);
        GradientDrawable bg = new GradientDrawable();
        // On Android 12+ a lighter fill is used because the blur effect adds its own darkening;
        // older versions get only the plain semi-transparent colour.
        bg.setColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? 0x50000000 : COLOR_BG_SEMI);
        blurBackground.setBackground(bg);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            setBlurEffect(blurBackground);
        }
        addView(blurBackground, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // 2. 居中文字（全区域居中）
        label = new TextView(context);
        label.setText(isLeftCamera ? "◀ 左后轮毂视图" : "右后轮毂视图 ▶");
        label.setTextSize(LABEL_TEXT_SIZE_SP);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        label.setShadowLayer(2, 1, 1, 0x80000000);
        LayoutParams labelLp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(label, labelLp);

        if (showColorBar) {
            // 3. 流动灯容器：平行四边形由各块自画，此处仅布局平分（占外层左右 margin）
            flowLightContainer = new LinearLayout(context);
            flowLightContainer.setOrientation(LinearLayout.HORIZONTAL);
            flowLightContainer.setGravity(Gravity.CENTER);
            // The container is the full strip height while each block is 80% of it; the
            // container's center gravity keeps the blocks vertically centered.
            LayoutParams flowLp = new LayoutParams(LayoutParams.MATCH_PARENT, heightPx);
            flowLp.setMargins((int) (10 * density), 0, (int) (10 * density), 0);
            addView(flowLightContainer, flowLp);

            // 4. 创建七个平行四边形色块（背景自画，不用 XML）
            int blockHeight = (int) (heightPx * 0.8f);
            for (int i = 0; i < lightBlocks.length; i++) {
                View block = new View(context);
                lightBlocks[i] = block;
                // A width of 0 with weight 1 splits the container width evenly among the seven
                // blocks, after the 1 dp margins on each side.
                LinearLayout.LayoutParams blockLp = new LinearLayout.LayoutParams(0, blockHeight);
                blockLp.weight = 1f;
                int gap = (int) (1 * density);
                blockLp.setMargins(gap, 0, gap, 0);
                flowLightContainer.addView(block, blockLp);
                setParallelogramShape(block, blockHeight);
            }
        }
    }

    /** 倾角：顶边相对底边的水平偏移与高度之比 */
    private static final float PARALLELOGRAM_SHEAR_RATIO = 0.364f;

    /** 左轮毂：左下角固定，向右→右上角向右偏；右轮毂：右下角固定，向左→右上角向左偏 */
    private void applyParallelogramShape(View view, int heightPx) {
        // Returns without a shape while the view has no width, which is why callers post this call
        // until after layout.
        int w = view.getWidth();
        int h = heightPx;
        if (w <= 0 || h <= 0) return;
        // Example: h = 86 gives (int) 31.3 = 31 px of horizontal offset between the top and bottom
        // edges.
        int shear = (int) (PARALLELOGRAM_SHEAR_RATIO * h);
        Path path = new Path();
        if (isLeftCamera) {
            path.moveTo(shear, 0);
            path.lineTo(w, 0);
            path.lineTo(w - shear, h);
            path.lineTo(0, h);
        } else {
            path.moveTo(0, 0);
            path.lineTo(w - shear, 0);
            path.lineTo(w, h);
            path.lineTo(shear, h);
        }
        path.close();
        // PathShape is given w and h as its standard size, so the path scales to the view's bounds
        // if the block is later resized.
        ShapeDrawable shape = new ShapeDrawable(new PathShape(path, w, h));
        Paint paint = shape.getPaint();
        paint.setStyle(Paint.Style.FILL);
        // Blocks start dark; updateBlockColor changes this same Paint in place to light them.
        paint.setColor(COLOR_DARK);
        view.setBackground(shape);
    }

    private static void setBlurEffect(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            v.setRenderEffect(BlurEffectFactory.create());
        }
    }

    private void setParallelogramShape(View view, int heightPx) {
        // Deferred to the next message loop pass so the block has been measured and getWidth is
        // non-zero.
        view.post(() -> applyParallelogramShape(view, heightPx));
    }

    /**
     * 更新单块颜色与发光效果（方框 View 改色+阴影）。
     */
    private void updateBlockColor(View view, float progress, float start, float end, int colorOn) {
        // The background is null until the posted shape task has run, so early animation frames
        // leave the block untouched.
        if (view == null || !(view.getBackground() instanceof ShapeDrawable)) return;
        ShapeDrawable shape = (ShapeDrawable) view.getBackground();
        Paint paint = shape.getPaint();

        // Both ends of the range are inclusive. Progress 0.07 lights only block 0; from 0.70 to
        // 1.0 and below 0.05, every block is dark.
        if (progress >= start && progress <= end) {
            paint.setColor(colorOn);
            paint.setShadowLayer(15f, 0f, 0f, colorOn);
        } else {
            paint.setColor(COLOR_DARK);
            paint.clearShadowLayer();
        }
        view.invalidate();
    }

    private void updateClipPath(int w, int h) {
        if (w <= 0 || h <= 0) {
            clipPath = null;
            return;
        }
        // Caps the cut at half the shorter side so the two cuts cannot overlap. For example, 20 px
        // cut, w = 300 and h = 30 give 15.
        float c = Math.min(cornerCutSizePx, Math.min(w, h) / 2f);
        Path path = new Path();
        // The left view cuts the top-left and bottom-right corners; the right view cuts the
        // top-right and bottom-left corners.
        if (isLeftCamera) {
            path.moveTo(c, 0);
            path.lineTo(w, 0);
            path.lineTo(w, h - c);
            path.lineTo(w - c, h);
            path.lineTo(0, h);
            path.lineTo(0, c);
        } else {
            path.moveTo(0, 0);
            path.lineTo(w - c, 0);
            path.lineTo(w, c);
            path.lineTo(w, h);
            path.lineTo(c, h);
            path.lineTo(0, h - c);
        }
        path.close();
        clipPath = path;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        if (clipPath != null) {
            // The save and restore keep the clip limited to the children drawn here, not to
            // anything the parent draws after this view.
            int save = canvas.save();
            canvas.clipPath(clipPath);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(save);
        } else {
            super.dispatchDraw(canvas);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // 重新附着到窗口（尺寸不变时不会再有 onSizeChanged）时恢复流动动画
        if (flowAnimator != null) {
            flowAnimator.start();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the infinite animator so it no longer recolours blocks of a detached view. It is
        // kept, so onAttachedToWindow can start it again.
        if (flowAnimator != null) {
            flowAnimator.cancel();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateClipPath(w, h);

        // 容器尺寸确定后启动流动动画：单次 0.0→1.0，循环形成连续轮播
        if (!showColorBar || flowLightContainer == null || w <= 0) return;
        // Cancelling first ensures only one animator recolours the blocks after repeated size
        // changes.
        if (flowAnimator != null) {
            flowAnimator.cancel();
        }
        // duration 800ms，RESTART 无限循环
        flowAnimator = ValueAnimator.ofFloat(0f, 1f);
        flowAnimator.setDuration(FLOW_ANIM_DURATION_MS);
        flowAnimator.setInterpolator(new LinearInterpolator());
        flowAnimator.setRepeatCount(ValueAnimator.INFINITE);
        flowAnimator.setRepeatMode(ValueAnimator.RESTART);
        flowAnimator.addUpdateListener(animation -> {
            float progress = (float) animation.getAnimatedValue();

            // 各块在自己的进度区间内点亮：起点间隔 0.1，区间宽 0.05
            updateBlockColor(lightBlocks[0], progress, 0.05f, 0.1f, COLOR_RED);      // 柱1
            updateBlockColor(lightBlocks[1], progress, 0.15f, 0.20f, COLOR_ORANGE); // 柱2
            updateBlockColor(lightBlocks[2], progress, 0.25f, 0.30f, COLOR_YELLOW); // 柱3
            updateBlockColor(lightBlocks[3], progress, 0.35f, 0.40f, COLOR_GREEN);  // 柱4
            updateBlockColor(lightBlocks[4], progress, 0.45f, 0.50f, COLOR_CYAN);   // 柱5
            updateBlockColor(lightBlocks[5], progress, 0.55f, 0.60f, COLOR_BLUE);   // 柱6
            updateBlockColor(lightBlocks[6], progress, 0.65f, 0.70f, COLOR_PURPLE); // 柱7
        });
        flowAnimator.start();
    }
}
