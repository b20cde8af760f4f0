/*
 * Drives the library's Bluetooth LE transport under Robolectric. A simulated thermometer is
 * installed at a Bluetooth address, and the test reaches it only through ThermaLib and Device
 * calls. A Recorder turns each client callback into a line of text that the assertions search or
 * count. setUp installs one thermometer at ADDRESS and opens a library with the recorder
 * registered; tearDown closes it, so no device or listener carries into the next test. Each action
 * is followed by runFor before its result is checked. The last two tests check the command queue
 * on its own and the byte layouts that each protocol writes.
 */
package uk.co.galnorio.thermalib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.galnorio.thermalib.ThermaLibTest.runFor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BleThermometer;
import uk.co.galnorio.thermalib.util.CommandQueue;

/** ThermaLib's Bluetooth LE transport as an app uses it, against thermometer stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeTest {
    /**
     * The transport value also shows up inside recorded scan lines, as in "scan <transport>
     * SUCCESS 1".
     */
    private static final int BLE = ThermaLib.Transport.BLUETOOTH_LE;
    /**
     * The only thermometer present in every test, installed by setUp.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Installed only by the tests that need a second device, as a different model, without the
     * required service, or with an unused protocol.
     */
    private static final String OTHER = "00:11:22:33:44:77";
    private static final String THIRD = "00:11:22:33:44:88";

    /** Also records the events that the simulator tests leave out. */
    static class Recorder extends ThermaLibTest.Recorder {
        @Override
        public void onMessage(Device device, String message, long timestamp) {
            // The message text goes last and whole, so the unsupported test can match it against
            // the app's string resource.
            events.add("message " + device.getIdentifier() + " " + message);
        }

        @Override
        public void onRssiUpdated(Device device, int rssi) {
            events.add("rssi " + device.getIdentifier() + " " + rssi);
        }

        @Override
        public void onRefreshComplete(Device device, boolean userRequested, long timestamp) {
            events.add("refreshed " + device.getIdentifier());
        }

        @Override
        public void onDeviceNotificationReceived(Device device, int id, byte[] payload, long timestamp) {
            events.add("notification " + device.getIdentifier() + " " + id);
        }

        @Override
        public void onUnexpectedDeviceDisconnection(Device device, String message,
                ThermaLib.ClientCallbacks.DeviceDisconnectionReason reason, long timestamp) {
            // The line ends with the reason and the message, as in "lost <id> UNKNOWN
            // Communication issue".
            events.add("lost " + device.getIdentifier() + " " + reason + " " + message);
        }
    }

    private Context context;
    private BleThermometer thermometer;
    private ThermaLib lib;
    /**
     * Created per test instance, so no events are left over from an earlier test.
     */
    private final Recorder events = new Recorder();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The fourth argument sets the protocol version the device reports; the protocol tests
        // expect its leading digit as the protocol type.
        thermometer = BleThermometer.install(context, ADDRESS, "ThermaQ Blue", "1.0");
        // A library instance is taken after the thermometer exists, so the device can be found by
        // scanning or by createDevice.
        lib = ThermaLib.instance(context);
        lib.registerCallbacks(events, "test");
    }

    @After
    public void tearDown() {
        // Closing the library drops its devices and receivers; setUp's instance call then makes a
        // new one for the next test.
        ThermaLib.close();
    }

    /**
     * Creates the device for the address and lets 100 ms of work run, which is enough in these
     * tests to reach the ready state or a final unsupported state.
     */
    private Device connect(String address) throws ThermaLibException {
        Device device = lib.createDevice(context, address, BLE);
        device.requestConnection();
        runFor(100);
        return device;
    }

    @Test
    public void scanFindsThermometersOnlyAndEndsAtTheTimeoutOrOnStop() {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        // This address has no thermometer installed, so it acts as an unrelated device advertising
        // nearby.
        BluetoothDevice beacon = adapter.getRemoteDevice("00:11:22:33:44:66");
        assertTrue(lib.startScanForDevices(BLE, 5));
        // The advertisement is delivered by hand to every LE scan callback the library registered;
        // none of them may report it as a new device.
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
            scan.onLeScan(beacon, -40, new byte[] {2, 1, 6, 5, (byte) 0xFF, 0x4C, 0, 2, 0x15});
        }
        runFor(4000);
        // At 4 s into a 5 s scan, only the thermometer has been reported and no scan result has
        // been sent yet.
        assertEquals("[new " + ADDRESS + "]", events.events.toString());
        Device found = lib.getDeviceWithAddressAndTransport(ADDRESS, BLE);
        assertEquals("ThermaQ Blue", found.getDeviceName());
        assertEquals(Device.ConnectionState.DISCONNECTED, found.getConnectionState());
        runFor(1000);
        // The scan-complete event comes once, after the timeout, and counts the one thermometer
        // found.
        assertEquals(1, events.count("scan " + BLE + " SUCCESS 1"));

        assertTrue(lib.startScanForDevices(BLE, 5));
        runFor(1000);
        // Stopping after 1 s must send the scan result right away; running 10 s longer shows the
        // timeout of the stopped scan adds no second one.
        assertTrue(lib.stopScanForDevices());
        runFor(10000);
        assertEquals(2, events.count("scan " + BLE + " SUCCESS 1"));
        // The same thermometer found twice is not added twice.
        assertEquals(1, lib.deviceCount());

        BleThermometer.install(context, OTHER, "BlueTherm One", "1.0");
        Device known = lib.createDevice(context, OTHER, BLE);
        // A device created directly from its address is announced as new and gets its name from
        // the device without any scan.
        runFor(0);
        assertTrue(events.events.contains("new " + OTHER));
        assertEquals("BlueTherm One", known.getDeviceName());
    }

    @Test
    public void connectionReadsTheDeviceAndChoosesItsProtocol() throws Exception {
        Device device = connect(ADDRESS);
        // The order is fixed: new device, Connecting, Connected, then ready before the first
        // update.
        assertTrue(events.events.toString().startsWith("[new " + ADDRESS + ", state " + ADDRESS
                + " Connecting, state " + ADDRESS + " Connected, ready " + ADDRESS + ", updated "));
        assertTrue(device.isReady());
        // Protocol 1 comes from the "1.0" version given at install.
        assertEquals(1, ((BluetoothLeDevice) device).getProtocolType());
        assertEquals("Stand-in Instruments", device.getManufacturerName());
        // The serial number is the address with the colons removed.
        assertEquals("001122334455", device.getSerialNumber());
        assertEquals("THERMAQ-BLUE", device.getModelNumber());
        assertEquals("1.0", device.getHardwareRevision());
        assertEquals("1.2", device.getFirmwareRevision());
        assertEquals("3.4", device.getSoftwareRevision());
        assertEquals("1.0", device.getProtocolVersion());
        assertEquals(DeviceType.Q_BLUE, device.getDeviceType());
    }

    @Test
    public void devicesWithoutTheServicesOrOfAnUnknownProtocolAreUnsupported() throws Exception {
        // OTHER lacks the required service, and THIRD reports protocol version "7.1", whose
        // leading digit is not one of the protocols tested below.
        BleThermometer.install(context, OTHER, "ThermaQ Blue", "1.0").without(BleThermometer.SERVICE);
        BleThermometer.install(context, THIRD, "ThermaQ Blue", "7.1");
        for (String address : new String[] {OTHER, THIRD}) {
            Device device = connect(address);
            assertEquals(Device.ConnectionState.UNSUPPORTED, device.getConnectionState());
            assertFalse(device.isReady());
            // Besides the UNSUPPORTED state, the app gets a message with the device_not_compatible
            // string.
            assertTrue(events.events.contains("message " + address + " "
                    + context.getString(R.string.device_not_compatible)));
        }
    }

    @Test
    public void readyDeviceHasSensorsAndReportsReadingsBatteryRssiAndRefresh() throws Exception {
        lib.createDevice(context, ADDRESS, BLE).refresh();   // never connected: nothing to read
        Device device = connect(ADDRESS);
        // A ready device has two sensors, each starting at NO_VALUE until the thermometer sends a
        // reading.
        assertEquals(2, device.getSensors().size());
        assertEquals(Sensor.NO_VALUE, device.getSensor(0).getReading(), 0);
        // Cleared so the counts below include only events from these readings.
        events.events.clear();

        thermometer.setReading(0, 21.5f);
        thermometer.setReading(1, 80.25f);
        runFor(0);
        // Each changed sensor reading gives its own update event: two readings, two events.
        assertEquals(2, events.count("updated " + ADDRESS));
        assertEquals(21.5f, device.getSensor(0).getReading(), 0);
        assertEquals(80.25f, device.getSensor(1).getReading(), 0);
        assertTrue(device.getSensor(1).getReadingTimestamp() > 0);

        thermometer.setBattery(40);
        // RSSI is only read on request; the battery level arrives without a request.
        device.updateRssi();
        runFor(0);
        assertEquals(40, device.getBatteryLevel());
        assertTrue(events.events.contains("battery " + ADDRESS + " 40"));
        assertTrue(events.events.contains("rssi " + ADDRESS + " " + BleThermometer.RSSI));

        device.refresh();
        runFor(100);
        assertEquals(1, events.count("refreshed " + ADDRESS));
    }

    @Test
    public void settingsAreWrittenToTheDeviceAndReadBack() throws Exception {
        // "2.0" gives protocol 2, the one used here for settings writes and emissivity.
        BleThermometer raytemp = BleThermometer.install(context, OTHER, "RayTemp Blue", "2.0");
        Device device = connect(OTHER);
        assertEquals(2, ((BluetoothLeDevice) device).getProtocolType());
        Sensor probe = device.getSensor(0);
        device.setUnit(Device.Unit.FAHRENHEIT);
        device.setMeasurementInterval(5);
        device.setAutoOffInterval(1200);
        device.getSensor(1).setEnabled(false);
        probe.setHighAlarm(90);
        probe.setLowAlarm(-10);
        probe.setName("Oven");
        probe.setTrimValue(0.5f);
        probe.setTrimSetDate(new Device.DateStamp((byte) 24, (byte) 5, (byte) 17));
        device.setEmissivity(0.8f);
        device.sendCommand(Device.CommandType.IDENTIFY, null);
        runFor(100);
        // The IDENTIFY command must be written to the COMMANDS characteristic as exactly these two
        // bytes.
        assertArrayEquals(new byte[] {0x20, 0}, raytemp.value(BleThermometer.COMMANDS));

        // a new connection reads everything afresh from the device
        device.requestDisconnection();
        device.requestConnection();
        runFor(100);
        assertTrue(device.isReady());
        assertEquals(Device.Unit.FAHRENHEIT, device.getUnit());
        assertEquals(5, device.getMeasurementInterval());
        assertEquals(1200, device.getAutoOffInterval());
        assertFalse(device.getSensor(1).isEnabled());
        // Disabling sensor 1 must leave sensor 0 enabled.
        assertTrue(probe.isEnabled());
        assertEquals(90, probe.getHighAlarm(), 0);
        assertEquals(-10, probe.getLowAlarm(), 0);
        assertEquals("Oven", probe.getName());
        assertEquals(0.5f, probe.getTrimValue(), 0);
        Device.DateStamp date = new Device.DateStamp();
        probe.getTrimSetDate(date);
        assertEquals(0, date.compareTo(new Device.DateStamp((byte) 24, (byte) 5, (byte) 17)));
        assertEquals(0.8f, device.getEmissivity(), 0);

        raytemp.sendNotification(Device.NotificationType.BUTTON_PRESSED);
        runFor(0);
        // BUTTON_PRESSED reaches the app as notification id 1.
        assertTrue(events.events.contains("notification " + OTHER + " 1"));

        // a ThermaQ has no emissivity
        Device thermaQ = connect(ADDRESS);
        try {
            thermaQ.setEmissivity(0.8f);
            fail("emissivity set on a " + thermaQ.getDeviceType());
        } catch (ThermaLibException expected) {
        }
    }

    @Test
    public void disconnectionsAskedForLostAndWithBluetoothOff() throws Exception {
        Device device = connect(ADDRESS);
        device.requestDisconnection();
        runFor(0);
        assertEquals(Device.ConnectionState.DISCONNECTED, device.getConnectionState());
        // A disconnection asked for by the app is not reported as an unexpected one.
        assertEquals(0, events.count("lost "));

        device.requestConnection();
        runFor(100);
        // The second connection gives a second ready event on the same Device object.
        assertEquals(2, events.count("ready " + ADDRESS));
        assertTrue(device.isReady());
        thermometer.drop();
        runFor(0);
        assertEquals(Device.ConnectionState.DISCONNECTED, device.getConnectionState());
        // A link dropped with no prior notice gives reason UNKNOWN and the message "Communication
        // issue".
        assertTrue(events.events.contains("lost " + ADDRESS + " UNKNOWN Communication issue"));

        device.requestConnection();
        runFor(100);
        // A shutdown notice before the drop changes the reason to SHUTDOWN, with the message
        // "Device Shutdown".
        thermometer.sendNotification(Device.NotificationType.SHUTDOWN);
        runFor(0);
        thermometer.drop();
        runFor(0);
        assertTrue(events.events.contains("lost " + ADDRESS + " SHUTDOWN Device Shutdown"));

        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false);
        // The adapter shadow is switched off and the state broadcast is sent by hand; the library
        // is expected to react to the broadcast.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        runFor(0);
        assertEquals(Device.ConnectionState.UNAVAILABLE, device.getConnectionState());
        shadowOf(adapter).setEnabled(true);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        runFor(0);
        // Turning Bluetooth back on leaves the device DISCONNECTED, not connected again.
        assertEquals(Device.ConnectionState.DISCONNECTED, device.getConnectionState());

        // left out of the supported transports, the Bluetooth LE adapter stops listening
        Intent stateChange = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Receivers are counted before and after, so the check holds whatever other receivers the
        // app has registered.
        int listening = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(stateChange).size();
        lib.setSupportedTransports(Arrays.asList(ThermaLib.Transport.SIMULATED));
        // Exactly one receiver for the Bluetooth state broadcast is removed once LE is left out.
        assertEquals(listening - 1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(stateChange).size());
    }

    @Test
    public void aSynchronousCommandLeavesTheQueueFreeForTheNext() {
        List<Integer> ran = new ArrayList<>();
        // An empty anonymous subclass is enough to create the queue.
        CommandQueue queue = new CommandQueue() { };
        for (int i = 0; i < 2; i++) {
            int n = i;
            // n is a per-iteration copy of i, because the anonymous class may capture only
            // effectively final locals.
            queue.submit(new CommandQueue.SyncCommand() {
                @Override
                public boolean execute() {
                    // ArrayList.add returns true, which tells the queue that the command ran.
                    return ran.add(n);
                }

                @Override
                public void reportStatus(CommandQueue.Status status) {
                }
            });
        }
        // No runFor is needed: both commands ran in order inside their submit calls, so the first
        // left the queue free for the second.
        assertEquals(Arrays.asList(0, 1), ran);
    }

    /**
     * Each protocol (1, 2 and 4): little-endian floats, all 0xFF for no reading and for an alarm
     * that is off (-9999), the trim date as day, month, year after 2000 at the probe's place, and
     * 12-byte names where the protocol has them.
     */
    @Test
    public void eachProtocolDecodesFloatsMarkersAlarmsTrimDatesAndNames() throws Exception {
        // Each row holds the version to install, the characteristic holding the trim date, and the
        // byte offset of that date within it.
        String[][] protocols = {
                {"1.0", BleThermometer.TRIM, "11"}, {"2.0", BleThermometer.TRIM, "11"},
                {"4.0", BleThermometer.SETTINGS_2, "12"}};
        // Expected first eight bytes of SETTINGS_1 after the alarms below are set: the high alarm
        // as a float, then the low alarm's all-0xFF off marker.
        byte[] floatAndOff = {0, 0, (byte) 0xC9, 0x42, -1, -1, -1, -1};
        for (int i = 0; i < protocols.length; i++) {
            // The index gives each protocol its own address, so the three devices exist together
            // in one library.
            String address = "00:11:22:33:44:0" + i;
            BleThermometer t = BleThermometer.install(context, address, "ThermaQ Blue", protocols[i][0]);
            Device device = connect(address);
            // The protocol type is the leading digit of the version: '1', '2', '4' minus '0' gives
            // 1, 2, 4.
            assertEquals(protocols[i][0].charAt(0) - '0', ((BluetoothLeDevice) device).getProtocolType());
            Sensor probe = device.getSensor(0);
            assertEquals(Sensor.NO_VALUE, probe.getHighAlarm(), 0);
            t.setReading(0, 100.5f);
            runFor(0);
            assertEquals(100.5f, probe.getReading(), 0);
            // A null reading makes the thermometer send the no-reading marker, which must turn
            // into Sensor.NO_VALUE.
            t.setReading(0, null);
            runFor(0);
            assertEquals(Sensor.NO_VALUE, probe.getReading(), 0);

            probe.setHighAlarm(100.5f);
            probe.setLowAlarm(Sensor.NO_VALUE);
            // The date is set on sensor 1; its bytes are then looked for at the row's offset.
            device.getSensor(1).setTrimSetDate(new Device.DateStamp((byte) 24, (byte) 5, (byte) 17));
            probe.setName("Kitchen probe two");
            // One run of 100 ms is expected to write every setting above to the device.
            runFor(100);
            assertArrayEquals(floatAndOff, Arrays.copyOf(t.value(BleThermometer.SETTINGS_1), 8));
            assertEquals(Sensor.NO_VALUE, probe.getLowAlarm(), 0);
            int at = Integer.parseInt(protocols[i][2]);
            // DateStamp is built with 24, 5, 17 and stored reversed as 17, 5, 24, the day first.
            assertArrayEquals(new byte[] {17, 5, 24}, Arrays.copyOfRange(t.value(protocols[i][1]), at, at + 3));
            String stored = new String(t.value(BleThermometer.SETTINGS_1), 8, 12, StandardCharsets.UTF_8);
            // The 17-character name is cut to the 12 bytes the field holds; protocol 4 has no name
            // field, so those bytes differ and the name reads back as empty.
            assertEquals(i < 2, stored.equals("Kitchen prob"));
            assertEquals(i < 2 ? "Kitchen prob" : "", probe.getName());
        }
    }
}
