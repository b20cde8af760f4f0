package beldaza;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import uk.co.galnorio.thermalib.ThermaLib;

/**
 * The app's start: sets ThermaLib going with {@link Therma} as its callbacks, starts the periodic
 * service and looks for thermometers over Bluetooth LE.
 */
public class MainActivity extends Activity {
    static final int SCAN_TIMEOUT_SECONDS = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThermaLib thermaLib = ThermaLib.instance(this);
        // Callbacks are registered before the scan starts; the scan is limited to
        // SCAN_TIMEOUT_SECONDS, 10 seconds.
        thermaLib.registerCallbacks(new Therma(), "FieldForce.Droid");
        startService(new Intent(this, Platform_PeriodicService.class));
        thermaLib.startScanForDevices(ThermaLib.Transport.BLUETOOTH_LE, SCAN_TIMEOUT_SECONDS);
    }
}
