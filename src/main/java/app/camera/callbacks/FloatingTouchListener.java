package app.camera.callbacks;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.syberel.free.TurningBlindSpotService;

/**
 * 折叠图标的拖动：移动悬浮窗，抬手时保存位置。
 * 未超过 touch slop 的触摸不消费，单击和双击照常生效。
 */
public class FloatingTouchListener implements View.OnTouchListener {
    private static final String TAG = "FloatingTouchListener";

    private final TurningBlindSpotService service;
    private final int touchSlop;
    private int initialX;
    private int initialY;
    private float initialTouchX;
    private float initialTouchY;
    private boolean isDragging = false;

    public FloatingTouchListener(TurningBlindSpotService service) {
        this.service = service;
        this.touchSlop = ViewConfiguration.get(service).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        WindowManager.LayoutParams params = TurningBlindSpotService.getFloatingParams(service);
        WindowManager windowManager = TurningBlindSpotService.getWindowManager(service);
        View floatingView = TurningBlindSpotService.getFloatingControlView(service);
        if (params == null || windowManager == null || floatingView == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDragging = false;
                initialX = params.x;
                initialY = params.y;
                initialTouchX = event.getRawX();
                initialTouchY = event.getRawY();
                return false;

            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - initialTouchX;
                float dy = event.getRawY() - initialTouchY;
                if (!isDragging && (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop)) {
                    isDragging = true;
                }
                if (isDragging) {
                    params.x = initialX + (int) dx;
                    params.y = initialY + (int) dy;
                    windowManager.updateViewLayout(floatingView, params);
                    return true;
                }
                return false;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    isDragging = false;
                    FloatingWindowHelper.savePosition(service, params.x, params.y);
                    Log.d(TAG, "悬浮图标位置已保存: (" + params.x + ", " + params.y + ")");
                    return true;
                }
                return false;
        }
        return false;
    }
}
