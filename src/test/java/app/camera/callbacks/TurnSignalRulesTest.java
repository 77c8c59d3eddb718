/*
 * Checks the turn-signal rules beneath CameraPopupManager. TurnSignalMonitor decides which
 * readings reach handleTurnSignal and when. CarSignalAccess turns the two lamp readings of a
 * sensor object into one state code. The first test records every value handed on while simulated
 * time is stepped through car. The second sets lamp values on CarSensor, and also feeds objects
 * that lack the getters or throw from them.
 */
package app.camera.callbacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Handler;
import android.os.Looper;

import com.ecarx.xui.adaptapi.car.sensor.CarSensor;
import com.syberel.free.HeadUnitTest;
import com.syberel.free.camera.CameraPopupManager;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TurnSignalRulesTest extends HeadUnitTest {

    @Test
    public void monitorHoldsOffThroughBlinksAndDropsRepeatsAndUnreadable() {
        List<Integer> handed = new ArrayList<>();
        CameraPopupManager manager = new CameraPopupManager(app) {
            @Override
            public void handleTurnSignal(int turnSignal) {
                handed.add(turnSignal);
            }
        };
        TurnSignalMonitor monitor = new TurnSignalMonitor(app, new Handler(Looper.getMainLooper()), null,
                manager, new DelayProvider(12));

        // Expected trace: the opening 0, the repeated 1 and the -1 are dropped, and only the first
        // 1 goes through. Each 0 is held back. The first is cancelled when 1 returns within 2300
        // ms. The second is handed on between 2300 and 2500 ms after it arrived.
        monitor.onTurnSignalChanged(0);
        monitor.onTurnSignalChanged(1);
        monitor.onTurnSignalChanged(1);
        monitor.onTurnSignalChanged(-1);
        monitor.onTurnSignalChanged(0);
        car.advance(Duration.ofMillis(2300));
        monitor.onTurnSignalChanged(1);
        monitor.onTurnSignalChanged(0);
        car.advance(Duration.ofMillis(2300));
        assertEquals(Arrays.asList(1), handed);
        car.advance(Duration.ofMillis(200));
        assertEquals(Arrays.asList(1, 0), handed);

        // States 2 and 3 are handed on at once, with no time advanced.
        monitor.onTurnSignalChanged(2);
        monitor.onTurnSignalChanged(3);
        assertEquals(Arrays.asList(1, 0, 2, 3), handed);
    }

    @Test
    public void carSignalAccessCodesAndMissingMethods() throws Exception {
        CarSignalAccess access = CarSignalAccess.create(CarSensor.create(app));
        // Each row is left lamp, right lamp, expected code. Only a lamp value of 1 counts as lit,
        // so {2, 0} still yields 0.
        int[][] lamps = {{0, 0, 0}, {1, 0, 1}, {0, 1, 2}, {1, 1, 3}, {2, 0, 0}};
        for (int[] lamp : lamps) {
            CarSensor.setTurnLamps(lamp[0], lamp[1]);
            assertEquals(lamp[2], access.getTurnSignalState());
        }
        assertThrows(NoSuchMethodException.class, () -> CarSignalAccess.create(new Object()));
        // A getter that throws makes getTurnSignalState return -1 rather than pass the exception
        // on.
        assertEquals(-1, CarSignalAccess.create(new BrokenManager()).getTurnSignalState());
    }

    public static class BrokenManager {
        public int getExtrLtgStsTurnIndrLe() {
            throw new IllegalStateException("信号不可用");
        }

        public int getExtrLtgStsTurnIndrRi() {
            return 0;
        }
    }
}
