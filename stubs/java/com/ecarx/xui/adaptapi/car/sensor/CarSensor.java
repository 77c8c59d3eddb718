package com.ecarx.xui.adaptapi.car.sensor;

import android.content.Context;

/**
 * 替身（stubs/）：车机的 CarSensor 车身信号服务，只有 TurningBlindSpotService 反射调用的成员。
 * 转向灯状态由启动器或测试设置；设为不可用时 create 返回 null，如同没有该服务的车机。
 */
public class CarSensor {
    private static volatile boolean available = true;
    private static volatile int leftLamp = 0;
    private static volatile int rightLamp = 0;

    /**
     * 设置左右转向灯（1 亮，0 灭）
     */
    public static void setTurnLamps(int left, int right) {
        leftLamp = left;
        rightLamp = right;
    }

    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    public static CarSensor create(Context context) {
        return available ? new CarSensor() : null;
    }

    public int getExtrLtgStsTurnIndrLe() {
        return leftLamp;
    }

    public int getExtrLtgStsTurnIndrRi() {
        return rightLamp;
    }
}
