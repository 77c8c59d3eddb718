package app.camera.callbacks;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * 车身信号 API 的反射封装：读取左右转向灯（1 亮，0 灭）
 */
public final class CarSignalAccess {
    private static final String TAG = "CarSignalAccess";

    private final Object manager;
    private final Method leftMethod;
    private final Method rightMethod;

    private CarSignalAccess(Object manager, Method leftMethod, Method rightMethod) {
        this.manager = manager;
        this.leftMethod = leftMethod;
        this.rightMethod = rightMethod;
    }

    /**
     * @throws NoSuchMethodException manager 缺少转向灯读取方法时
     */
    public static CarSignalAccess create(Object manager) throws NoSuchMethodException {
        Class<?> managerClass = manager.getClass();
        return new CarSignalAccess(manager,
                managerClass.getMethod("getExtrLtgStsTurnIndrLe"),
                managerClass.getMethod("getExtrLtgStsTurnIndrRi"));
    }

    /**
     * 0 无，1 左转，2 右转，3 双闪；读取失败返回 -1
     */
    public int getTurnSignalState() {
        try {
            boolean left = ((Number) leftMethod.invoke(manager)).intValue() == 1;
            boolean right = ((Number) rightMethod.invoke(manager)).intValue() == 1;
            if (left && right) {
                return 3;
            }
            if (left) {
                return 1;
            }
            return right ? 2 : 0;
        } catch (Exception e) {
            Log.w(TAG, "读取转向灯状态失败: " + e);
            return -1;
        }
    }
}
