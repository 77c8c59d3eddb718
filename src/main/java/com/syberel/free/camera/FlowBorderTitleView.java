/*
 * Builds a title view that shows centred white bold text and, when the title starts with "⬅" or
 * ends with "➡", a green arrow on that side which slides back and forth without stopping. The
 * constructor does all the work: it reads the arrow markers and strips them, lays out the arrows
 * and text in a horizontal row anchored to the top centre, and starts the repeating animation only
 * when at least one arrow exists. The animation runs until the view is detached from its window,
 * which cancels it.
 */
package com.syberel.free.camera;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * 标题 View，文字两侧可带抖动的箭头
 */
public class FlowBorderTitleView extends FrameLayout {
    
    /**
     * Repeating arrow animation, created only in the constructor and only when an arrow is
     * present. It is cancelled and cleared on detach and never rebuilt, so a view that is detached
     * and then reattached keeps its arrows still.
     */
    private ValueAnimator wiggleAnimator;
    
    /**
     * title may be null, which is treated as empty text with no arrows. Arrow gaps and
     * padding scale with screen density.
     */
    public FlowBorderTitleView(Context context, int frameIndex, String title) {
        super(context);
        
        // 内边距
        float density = context.getResources().getDisplayMetrics().density;
        // For example, at density 2.0 this gives 32 px on the sides and 16 px above and below. The
        // same horizontal value is reused below as the gap between the arrows and the text.
        int paddingH = (int)(16 * density);  // 水平内边距
        int paddingV = (int)(8 * density);   // 垂直内边距
        setPadding(paddingH, paddingV, paddingH, paddingV);
        
        // 主容器（箭头 + 文字）
        android.widget.LinearLayout container = new android.widget.LinearLayout(context);
        container.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.CENTER);
        
        // 检测箭头
        String text = title != null ? title : "";
        // An arrow counts only at the very start or end of the raw title, but replace() removes
        // the marker anywhere in the text. For example, "⬅ Back" gives a left arrow and the text
        // "Back", while "A⬅B" gives no arrow and the text "AB".
        boolean hasLeftArrow = text.startsWith("⬅");
        boolean hasRightArrow = text.endsWith("➡");
        String cleanText = text.replace("⬅", "").replace("➡", "").trim();
        
        android.widget.TextView leftArrow = null;
        android.widget.TextView rightArrow = null;
        
        // 左箭头（如果有）
        if (hasLeftArrow) {
            leftArrow = new android.widget.TextView(context);
            leftArrow.setText("⬅");
            leftArrow.setTextColor(Color.GREEN);  // 绿色
            leftArrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);  // 更大的箭头
            leftArrow.setTypeface(Typeface.DEFAULT_BOLD);
            leftArrow.setGravity(Gravity.CENTER);
            android.widget.LinearLayout.LayoutParams arrowParams = new android.widget.LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            arrowParams.setMarginEnd(paddingH);  // 箭头距文字的间距
            container.addView(leftArrow, arrowParams);
        }
        
        // 文字
        android.widget.TextView titleText = new android.widget.TextView(context);
        titleText.setText(cleanText);
        titleText.setTextColor(Color.WHITE);  // 白色文字
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);  // 标题文字 32sp
        titleText.setTypeface(Typeface.DEFAULT_BOLD);
        titleText.setGravity(Gravity.CENTER);
        android.widget.LinearLayout.LayoutParams textParams = new android.widget.LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Each gap is made from margins: the left arrow carries its own end margin, and the right
        // arrow carries its own start margin.
        if (hasLeftArrow) {
            textParams.setMarginEnd(paddingH);  // 文字距箭头的间距
        }
        if (hasRightArrow) {
            textParams.setMarginStart(hasLeftArrow ? 0 : paddingH);  // 如果没有左箭头，文字需要左边距
        }
        container.addView(titleText, textParams);
        
        // 右箭头（如果有）
        if (hasRightArrow) {
            rightArrow = new android.widget.TextView(context);
            rightArrow.setText("➡");
            rightArrow.setTextColor(Color.GREEN);  // 绿色
            rightArrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);  // 更大的箭头
            rightArrow.setTypeface(Typeface.DEFAULT_BOLD);
            rightArrow.setGravity(Gravity.CENTER);
            android.widget.LinearLayout.LayoutParams arrowParams = new android.widget.LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            arrowParams.setMarginStart(paddingH);  // 箭头距文字的间距
            container.addView(rightArrow, arrowParams);
        }
        
        // 配置容器
        LayoutParams containerParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The row is pinned to the top centre of this frame rather than to its vertical centre.
        containerParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        addView(container, containerParams);
        
        // 如果有箭头，启动抖动动画
        if (hasLeftArrow || hasRightArrow) {
            // 创建抖动动画幅度：4dp
            float wiggleAmount = 4 * density;
            // Each 600 ms cycle moves both arrows right from 0 to 4 dp and back to 0. With the
            // ease-in-out curve the peak comes at about 300 ms, for example 8 px at density 2.0.
            wiggleAnimator = ValueAnimator.ofFloat(0f, wiggleAmount, 0f);
            wiggleAnimator.setDuration(600);  // 600ms 一个周期
            wiggleAnimator.setRepeatCount(ValueAnimator.INFINITE);
            wiggleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            // The lambda needs effectively final copies because leftArrow and rightArrow were
            // reassigned above. A null copy means that side has no arrow, and the listener skips
            // it.
            final android.widget.TextView leftArrowView = leftArrow;
            final android.widget.TextView rightArrowView = rightArrow;
            wiggleAnimator.addUpdateListener(animation -> {
                float translationX = (float) animation.getAnimatedValue();
                if (leftArrowView != null) {
                    leftArrowView.setTranslationX(translationX);
                }
                if (rightArrowView != null) {
                    rightArrowView.setTranslationX(translationX);
                }
            });
            wiggleAnimator.start();
        }
    }


    /**
     * Cancelling stops the endless updates to the arrow views once this view leaves the window.
     * Clearing the field makes a second detach a no-op.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (wiggleAnimator != null) {
            wiggleAnimator.cancel();
            wiggleAnimator = null;
        }
    }
}
