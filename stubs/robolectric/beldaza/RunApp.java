// Starts the app on Robolectric (the host here) with the stand-ins of stubs/: a thermometer in
// range and the Mono host's managed peers. It prints the app's log and ends once the app's
// Bluetooth LE scan has ended. Run: mvn -B -q test -Dtest=RunApp
package beldaza;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import stubs.BleThermometer;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import uk.co.galnorio.thermalib.ThermaLib;

@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() {
        ShadowLog.stream = System.out;
        BleThermometer.install(RuntimeEnvironment.getApplication(), "00:11:22:33:44:55", "ThermaQ Blue", "1.0");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records a started service; the system's part, creating and starting it, is
        // done here.
        Intent service = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(Platform_PeriodicService.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(MainActivity.SCAN_TIMEOUT_SECONDS + 1));
        ThermaLib.close();
    }
}
