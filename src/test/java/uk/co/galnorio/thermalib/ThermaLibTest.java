/*
 * Tests ThermaLib as an app uses it, driving simulated devices on Robolectric's paused main
 * looper. setUp takes the singleton, limits it to the simulated transport and registers a
 * Recorder; tearDown closes it so the next test gets a new instance. Tests call runFor to run the
 * main looper before reading recorded events, and idle it for longer spans to let simulated time
 * pass for scan timeouts, measurement intervals and battery reports. Recorder turns each callback
 * into a line of text, so assertions match whole lines or count them by prefix.
 */
package uk.co.galnorio.thermalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ThermaLib as an app uses it, with simulated devices; events arrive at ClientCallbacks. */
@RunWith(RobolectricTestRunner.class)
public class ThermaLibTest {
    /**
     * The recorded text shows this transport as 128, so expectations such as "scan 128 SUCCESS"
     * depend on its value.
     */
    private static final int SIM = ThermaLib.Transport.SIMULATED;

    /** Records each callback as text, e.g. "state SIM00001 Connected". */
    static class Recorder extends ThermaLib.ClientCallbacksBase {
        /**
         * Kept in arrival order; tests clear it to check only what happens after a given point.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onNewDevice(Device device, long timestamp) {
            events.add("new " + device.getIdentifier());
        }

        @Override
        public void onDeviceUpdated(Device device, long timestamp) {
            events.add("updated " + device.getIdentifier());
        }

        @Override
        public void onDeviceConnectionStateChanged(Device device, Device.ConnectionState state, long timestamp) {
            events.add("state " + device.getIdentifier() + " " + state);
        }

        @Override
        public void onDeviceReady(Device device, long timestamp) {
            events.add("ready " + device.getIdentifier());
        }

        @Override
        public void onBatteryLevelReceived(Device device, int level, long timestamp) {
            events.add("battery " + device.getIdentifier() + " " + level);
        }

        @Override
        public void onScanComplete(int transport, ThermaLib.ScanResult status, int count, String message) {
            // The count comes last, so a prefix such as "scan 128 SUCCESS" matches whatever count
            // was reported.
            events.add("scan " + transport + " " + status + " " + count);
        }

        @Override
        public void onDeviceDeleted(String address, int transport) {
            events.add("deleted " + address + " " + transport);
        }

        /**
         * Matches by prefix, so "new " counts every new-device event and "scan " counts scan
         * reports of any status.
         */
        int count(String prefix) {
            int n = 0;
            for (String e : events) {
                if (e.startsWith(prefix)) n++;
            }
            return n;
        }
    }

    private Context context;
    private ThermaLib lib;
    /**
     * JUnit 4 builds a new test-class instance for each test method, so each test starts with an
     * empty Recorder.
     */
    private final Recorder events = new Recorder();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        lib = ThermaLib.instance(context);
        // Needed in every test: the close test shows that a new instance supports no transport
        // until this is called.
        lib.setSupportedTransports(Arrays.asList(SIM));
        lib.registerCallbacks(events, "test");
    }

    @After
    public void tearDown() {
        // Ends the singleton, so the next test's ThermaLib.instance builds a new library instead
        // of reusing this one.
        ThermaLib.close();
    }

    /**
     * idleFor moves the paused main looper's clock forward and runs the tasks that fall due within
     * that span; runFor(0) runs only the tasks due now.
     */
    static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A null identifier is accepted; the new device is only available until requestConnection, and
     * runFor(0) delivers the connection events.
     */
    private Device connectedDevice() throws ThermaLibException {
        Device d = lib.createDevice(context, null, SIM);
        d.requestConnection();
        runFor(0);
        return d;
    }

    @Test
    public void closeEndsTheLibraryAndTheNextInstanceIsFresh() throws Exception {
        assertSame(lib, ThermaLib.instance(context));
        Device d = connectedDevice();
        // Timeout of 60 s; runFor(61000) below goes past it.
        assertTrue(lib.startScanForDevices(SIM, 60));

        ThermaLib.close();
        runFor(0);

        assertEquals(Device.ConnectionState.DISCONNECTED, d.getConnectionState());
        // Closing reports the running scan as ended, exactly once, with SUCCESS.
        assertEquals(1, events.count("scan 128 SUCCESS"));
        ThermaLib fresh = ThermaLib.instance(context);
        assertNotSame(lib, fresh);
        assertEquals(0, fresh.deviceCount());
        // The new instance has its own empty transport list; the old setSupportedTransports does
        // not carry over.
        assertFalse(fresh.isTransportSupported(SIM));
        // the scan ended with the old library: its timeout reports nothing more
        runFor(61000);
        // The "scan " prefix counts reports of any status, so the old timeout must add no report
        // at all, not even a failure.
        assertEquals(1, events.count("scan "));
    }

    @Test
    public void eventsReachEachRegisteredCallbackUntilDeregistered() {
        Recorder other = new Recorder();
        Object key = lib.registerCallbacks(other, "other");
        Device first = lib.createDevice(context, null, SIM);
        runFor(0);
        assertTrue(events.events.contains("new " + first.getIdentifier()));
        // Both recorders hear the same events in the same order.
        assertEquals(events.events, other.events);
        // Saved to show that the deregistered recorder hears nothing from the second device.
        int heard = other.events.size();

        lib.deregisterCallbacks(key);
        Device second = lib.createDevice(context, null, SIM);
        runFor(0);
        assertEquals(heard, other.events.size());
        assertTrue(events.events.contains("new " + second.getIdentifier()));
    }

    @Test
    public void supportedTransportsDropWhatCannotBeServed() {
        // 0x42 is not a transport the library serves, so it is dropped and only SIM is kept.
        lib.setSupportedTransports(Arrays.asList(SIM, 0x42));
        assertEquals(Collections.singletonList(SIM), lib.getSupportedTransports());
        assertTrue(lib.isTransportSupported(SIM));
        assertFalse(lib.isTransportSupported(0x42));
        assertTrue(lib.isServiceConnected(SIM));
        assertFalse(lib.isServiceConnected(ThermaLib.Transport.WS_THERMACLOUD));

        // an unsupported transport can neither scan nor create devices
        assertFalse(lib.startScanForDevices(ThermaLib.Transport.WS_THERMACLOUD, 1));
        // An unsupported transport makes createDevice throw IllegalArgumentException, and no
        // device is added.
        try {
            lib.createDevice(context, null, 0x42);
            fail("created a device on an unsupported transport");
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(0, lib.deviceCount());
    }

    @Test
    public void simulatorsAreScannedConnectedAndSendReadingsAndBattery() throws Exception {
        lib.addSimulators(2);
        // One-second timeout, so runFor(1000) reaches the end of the scan.
        assertTrue(lib.startScanForDevices(SIM, 1));
        runFor(1000);
        int found = events.count("new ");
        // At least the two added simulators; more may be found, and the scan report must give the
        // same count as the new-device events.
        assertTrue(found >= 2);
        assertEquals(found, lib.deviceCount(SIM));
        assertTrue(events.events.contains("scan 128 SUCCESS " + found));

        Device d = lib.getDeviceList().get(0);
        String id = d.getIdentifier();
        events.events.clear();
        d.requestConnection();
        runFor(0);
        assertTrue(events.events.contains("state " + id + " Connected"));
        assertTrue(events.events.contains("ready " + id));
        // A battery level of 100 is reported as the connection completes.
        assertTrue(events.events.contains("battery " + id + " 100"));
        assertEquals(2, d.getSensors().size());
        float reading = d.getSensor(0).getReading();
        assertNotEquals(Sensor.NO_VALUE, reading, 0);

        int updates = events.count("updated " + id);
        // The measurement interval is in seconds; multiplying by 1000 gives the milliseconds
        // runFor takes.
        runFor(d.getMeasurementInterval() * 1000L);
        assertTrue(events.count("updated " + id) > updates);
        assertNotEquals(reading, d.getSensor(0).getReading(), 0);
        runFor(10000);
        // Ten more seconds bring exactly one further battery report, two in all.
        assertEquals(2, events.count("battery " + id));

        d.requestDisconnection();
        runFor(0);
        assertTrue(events.events.contains("state " + id + " Disconnected"));
        updates = events.count("updated " + id);
        // After disconnection, 20 s pass with no readings and no battery reports.
        runFor(20000);
        assertEquals(updates, events.count("updated " + id));
        assertEquals(2, events.count("battery " + id));
    }

    @Test
    public void aRefusedStartLeavesTheRunningScanAndAStoppedScanTakesItsTimeout() {
        lib.addSimulators(2);
        assertTrue(lib.startScanForDevices(SIM, 8));
        // Refused while the first scan runs; the refusal is reported as FAILURE_SCAN_IN_PROGRESS
        // with a count of 0, and the first scan goes on.
        assertFalse(lib.startScanForDevices(SIM, 8));
        runFor(1000);
        int found = events.count("new ");
        // Stopping ends the scan at once, reported as SUCCESS with the devices found so far.
        assertTrue(lib.stopScanForDevices());
        runFor(1000);
        assertTrue(events.events.contains("scan 128 FAILURE_SCAN_IN_PROGRESS 0"));
        assertTrue(events.events.contains("scan 128 SUCCESS " + found));

        // the stopped scan's timeout (8 s) does not end the next scan early
        assertTrue(lib.startScanForDevices(SIM, 10));
        // The new scan starts at 2 s, so the stopped scan's timeout falls at 8 s and the new one's
        // at 12 s; 9000 ms brings the clock to 11 s, between the two.
        runFor(9000);
        assertEquals(1, events.count("scan 128 SUCCESS"));
        runFor(1000);
        assertEquals(2, events.count("scan 128 SUCCESS"));
    }

    @Test
    public void aSimulatorStartsFromItsParametersAndKeepsTheNameSet() throws Exception {
        // Devices on the simulated transport are SimulatedDevice instances.
        SimulatedDevice d = (SimulatedDevice) lib.createDevice(context, null, SIM);
        // The default name is the serial number followed by " Simulated".
        assertEquals(d.getSerialNumber() + " Simulated", d.getDeviceName());
        d.setDeviceName("Kitchen thermometer");
        assertEquals("Kitchen thermometer", d.getDeviceName());

        // Set before connecting; the reading is already about 55 right after requestConnection,
        // without running the looper.
        d.getSensorParameters(0).initialReading = 55;
        d.requestConnection();
        assertEquals(55, d.getSensor(0).getReading(), 0.5);
        // Sensor 1 was left at its default start of about 30.
        assertEquals(30, d.getSensor(1).getReading(), 1.5);
    }

    @Test
    public void sensorSettingsOfASimulatedDevice() throws Exception {
        Device d = connectedDevice();
        Sensor s = d.getSensor(0);
        // Taken in Celsius before the switch to Fahrenheit; 20.0 would display as "68.0°F".
        float celsius = s.getReading();

        d.setDisplayedUnitForGenericSensorType(Sensor.GenericType.TEMPERATURE, Device.Unit.FAHRENHEIT);
        assertEquals(Device.Unit.FAHRENHEIT, s.getDisplayUnit());
        assertEquals(Sensor.LimitTrimUnit.LIMIT_TRIM_UNIT_DEG_FARENHEIT, s.getLimitTrimUnit());
        assertEquals(String.format("%.1f°F", celsius * 9 / 5 + 32), s.getReadingAsDisplayed());

        // alarm limits are in the displayed unit: about 68 °F is above 60 and below 70
        s.setHighAlarm(60);
        // Limits that cross, as here, leave both alarms breached at once.
        s.setLowAlarm(70);
        assertTrue(s.isHighAlarmEnabled() && s.isHighAlarmBreached());
        assertTrue(s.isLowAlarmEnabled() && s.isLowAlarmBreached());
        assertFalse(s.isHighAlarmSignalled());   // a simulator has no alarm indicator
        s.setHighAlarm(80);
        assertFalse(s.isHighAlarmBreached());
        s.disableHighAlarm();
        s.disableLowAlarm();
        // A disabled limit reads back as NO_VALUE.
        assertEquals(Sensor.NO_VALUE, s.getHighAlarm(), 0);
        assertFalse(s.isHighAlarmEnabled() || s.isLowAlarmEnabled() || s.isLowAlarmBreached());

        // Delivers the updates caused by the alarm changes before clearing, so the count below
        // covers only the name, trim value and trim date, three updates.
        runFor(0);
        events.events.clear();
        assertTrue(s.setName("Oven"));
        s.setTrimValue(0.5f);
        // The year is stored as 24 and printed as 2024.
        s.setTrimSetDate(new Device.DateStamp((byte) 24, (byte) 2, (byte) 29));
        runFor(0);
        assertEquals("Oven", s.getName());
        assertEquals(0.5f, s.getTrimValue(), 0);
        Device.DateStamp date = new Device.DateStamp();
        s.getTrimSetDate(date);
        assertEquals("2024/02/29", date.toString());
        assertEquals(3, events.count("updated " + d.getIdentifier()));
        assertEquals(Sensor.State.OK, s.getState());
    }

    @Test
    public void unitsAndRangesConvertAndLeaveNoValueAlone() throws Exception {
        Sensor s = connectedDevice().getSensor(0);
        Sensor.Range celsius = s.getRange();
        // The Celsius range is -200 to 1372.
        assertEquals(-200, celsius.low, 0);
        assertEquals(1372, celsius.high, 0);

        s.getDevice().setDisplayedUnitForGenericSensorType(Sensor.GenericType.TEMPERATURE, Device.Unit.FAHRENHEIT);
        // 100 °C converts to 100 × 9 / 5 + 32 = 212 °F.
        assertEquals(212, s.inCurrentUnits(100), 0.001);
        // NO_VALUE is passed through unconverted.
        assertEquals(Sensor.NO_VALUE, s.inCurrentUnits(Sensor.NO_VALUE), 0);
        // converted bounds are rounded inwards: -328 and 2501.6 give -328 and 2501
        Sensor.Range fahrenheit = s.getRange();
        assertEquals(-328, fahrenheit.low, 0);
        assertEquals(2501, fahrenheit.high, 0);
    }

    @Test
    public void aDisabledSensorHasNoValueAndBreachesNoAlarm() throws Exception {
        Sensor s = connectedDevice().getSensor(1);
        // Sensor 1 reads about 30, above a limit of 0, so the alarm is breached.
        s.setHighAlarm(0);
        assertTrue(s.isHighAlarmBreached());

        s.setEnabled(false);
        assertEquals(Sensor.NO_VALUE, s.getReading(), 0);
        // With no value, the displayed text is "--".
        assertEquals("--", s.getReadingAsDisplayed());
        assertFalse(s.isHighAlarmBreached());
        assertEquals(Sensor.State.DISABLED, s.getState());
        assertFalse(s.getDevice().isSensorEnabled(1));

        // the other sensor goes on measuring
        Sensor first = s.getDevice().getSensor(0);
        float reading = first.getReading();
        // One measurement interval is enough for sensor 0 to give a new reading.
        runFor(s.getDevice().getMeasurementInterval() * 1000L);
        assertNotEquals(reading, first.getReading(), 0);
    }

    @Test
    public void devicesAreCreatedLookedUpCountedDeletedAndReset() throws Exception {
        Device a = lib.createDevice(context, null, SIM);
        Device b = connectedDevice();
        String id = a.getIdentifier();
        // the same identifier gives the same device, and the list holds it once
        assertSame(a, lib.createDevice(context, id, SIM));
        runFor(0);
        assertEquals(2, lib.deviceCount());
        // Three createDevice calls, but only two devices and two new-device events.
        assertEquals(2, events.count("new "));
        // The list keeps the devices in the order they were created.
        assertEquals(Arrays.asList(a, b), lib.getDeviceList());

        assertSame(a, lib.getDeviceWithIdentifier(id));
        // For a simulated device, lookup by address finds the same device as lookup by identifier.
        assertSame(a, lib.getDeviceWithAddress(id));
        assertSame(a, lib.getDeviceWithIdentifierAndTransport(id, SIM));
        assertSame(a, lib.getDeviceWithAddressAndTransport(id, SIM));
        assertNull(lib.getDeviceWithIdentifierAndTransport(id, ThermaLib.Transport.BLUETOOTH_LE));
        // Empty or unknown identifiers give null rather than throwing.
        assertNull(lib.getDeviceWithIdentifier(""));
        assertNull(lib.getDeviceWithIdentifier("ADR:NONE"));

        assertEquals(2, lib.deviceCount(SIM));
        assertEquals(0, lib.deviceCount(ThermaLib.Transport.BLUETOOTH_LE));
        // a was never connected, so it is the one available device; b is the connected one.
        assertEquals(1, lib.deviceCount(Device.ConnectionState.AVAILABLE));
        assertEquals(1, lib.deviceCount(SIM, Device.ConnectionState.CONNECTED));

        assertTrue(lib.deleteDevice(a));
        // The second delete finds nothing and returns false.
        assertFalse(lib.deleteDevice(a));
        runFor(0);
        // The deletion event gives the identifier and the transport as 128.
        assertTrue(events.events.contains("deleted " + id + " 128"));
        assertNull(lib.getDeviceWithIdentifier(id));

        // reset removes every device and disconnects those that were connected; the list stays
        // non-null and empty.
        lib.reset();
        assertEquals(0, lib.deviceCount());
        assertNull(lib.getDeviceWithIdentifier(b.getIdentifier()));
        assertEquals(Device.ConnectionState.DISCONNECTED, b.getConnectionState());
        assertNotNull(lib.getDeviceList());
    }
}
