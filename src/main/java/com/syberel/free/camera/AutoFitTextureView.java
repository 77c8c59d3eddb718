/*
 * A TextureView that sizes itself to a chosen width-to-height ratio inside the space its parent
 * offers, or takes the whole offered space when fill mode is on or no ratio is set. setAspectRatio
 * and setFillScreen store their value and request a new layout, and onMeasure then derives the
 * measured size from that stored state.
 */
package com.syberel.free.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

/**
 * 一个TextureView，可以通过设置所需的宽高比来调整其大小。
 */
public class AutoFitTextureView extends TextureView {

    // 用于测量的宽高比。初始化为0，可以通过setAspectRatio方法设置。
    private int ratioWidth = 0;
    /**
     * Both ratio values stay zero until setAspectRatio runs, and a zero in either one makes
     * onMeasure use the full offered size.
     */
    private int ratioHeight = 0;
    // 是否填充屏幕
    private boolean fillScreen = false;

    /**
     * 构造函数
     */
    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * 返回是否填充屏幕。
     *
     * @return 如果填充屏幕则返回true
     */
    public boolean isFillScreen(){
        return fillScreen;
    }

    /**
     * 处理onMeasure，使TextureView根据设置的宽高比进行调整/填充
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // 如果设置了填充屏幕或宽高比为0，直接使用屏幕尺寸
        if (fillScreen || ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height);
        } else {
            // 保持宽高比进行调整
            int scaledHeight = width * ratioHeight / ratioWidth;
            if (scaledHeight > height) {
                // 高度过大，根据高度重新计算宽度
                width = ratioWidth * height / ratioHeight;
                setMeasuredDimension(width, height);
            } else {
                // 根据宽度计算高度
                height = scaledHeight;
                setMeasuredDimension(width, height);
            }
        }
    }

    /**
     * 设置宽高比
     *
     * @param width  相对宽度
     * @param height 相对高度
     */
    public void setAspectRatio(int width, int height) {
        // Zero passes this check and turns ratio sizing off, since onMeasure treats a zero as
        // unset.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        ratioWidth = width;
        ratioHeight = height;
        // requestLayout makes onMeasure run again so the new ratio takes effect.
        requestLayout();
    }

    /**
     * 设置是否填充屏幕
     * @param fillScreen true表示填充整个父视图，false表示保持宽高比
     */
    public void setFillScreen(boolean fillScreen) {
        this.fillScreen = fillScreen;
        requestLayout();
    }
}
