package beldaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import mono.android.ManagedPeer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import uk.co.galnorio.thermalib.ThermaLib;

/** The app's start, and Therma handing ThermaLib's events to its managed peer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTherma.class)
public class AppStartTest {
    @Before
    public void clearPeer() {
        ManagedPeer.calls.clear();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void closeLibrary() {
        ThermaLib.close();
    }

    @Test
    public void startRunsServiceCallbacksAndScan() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(Platform_PeriodicService.class.getName(), service.getComponent().getClassName());
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        // The scan ends at its timeout, and the registered Therma hands that to its peer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(MainActivity.SCAN_TIMEOUT_SECONDS + 1));
        ManagedPeer.Call last = ManagedPeer.calls.get(ManagedPeer.calls.size() - 1);
        assertEquals("n_onScanComplete", last.method);
        assertEquals(ThermaLib.Transport.BLUETOOTH_LE, last.arguments.get(0));
    }

    @Test
    public void thermaPassesEachEventUnchanged() throws Exception {
        Therma therma = new Therma();
        for (Method method : Therma.class.getDeclaredMethods()) {
            if (!method.getName().startsWith("on")) continue;
            List<Object> arguments = new ArrayList<>();
            for (Class<?> type : method.getParameterTypes()) {
                arguments.add(sample(type, arguments.size()));
            }
            method.invoke(therma, arguments.toArray());
            ManagedPeer.Call call = ManagedPeer.calls.get(ManagedPeer.calls.size() - 1);
            assertSame(therma, call.peer);
            assertEquals("n_" + method.getName(), call.method);
            assertEquals(method.getName(), arguments, call.arguments);
            for (int i = 0; i < arguments.size(); i++) {
                if (!method.getParameterTypes()[i].isPrimitive()) assertSame(arguments.get(i), call.arguments.get(i));
            }
        }
        assertEquals(16, ManagedPeer.calls.size());
    }

    private static Object sample(Class<?> type, int position) {
        if (type == int.class) return 40 + position;
        if (type == long.class) return 1_000L + position;
        if (type == boolean.class) return position % 2 == 0;
        if (type == String.class) return "text" + position;
        if (type == byte[].class) return new byte[] {(byte) position, 2, 3};
        if (type.isEnum()) return type.getEnumConstants()[type.getEnumConstants().length - 1];
        return null;
    }
}
