/*
 * Drives the cloud transport as an app would, against a ThermaCloudService served over loopback
 * HTTPS for the whole class, with the library limited to that transport. Requests run on the
 * CloudAdapter worker thread and callbacks come out on the main looper. settle waits for the
 * worker and then delivers callbacks, and runFor moves the main clock forward a second at a time,
 * settling after each step. The service keeps its loggers for the whole class, so each test adds
 * loggers with serials of its own. The last tests skip the network and check request signing and
 * packet decoding directly on CloudClientImpl and CloudSoap.
 */
package uk.co.galnorio.thermalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;

import com.sun.net.httpserver.HttpsServer;

import java.io.StringReader;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import stubs.LoopbackHttps;
import stubs.ThermaCloudService;

/** The WS_THERMACLOUD transport as an app uses it, against the stand-in of the cloud service. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CloudTest {
    private static final int CLOUD = ThermaLib.Transport.WS_THERMACLOUD;
    /**
     * Shared by every test; loggers added in one test stay present for the rest.
     */
    private static ThermaCloudService service;
    /**
     * Replaced in the polling test, which stops it to cut the network and starts a new one on the
     * same service.
     */
    private static HttpsServer server;

    /** Records each callback as text, e.g. "access 0a1b2c3d true". */
    static class Events extends ThermaLib.ClientCallbacksBase {
        /**
         * Copy-on-write, so starting can iterate the list while a callback adds to it without a
         * ConcurrentModificationException.
         */
        final List<String> list = new CopyOnWriteArrayList<>();
        /**
         * The key from the latest service reply, overwritten on each reply, failures included.
         */
        String key;

        @Override
        public void onRequestServiceComplete(int transport, boolean ok, String message, String key) {
            list.add("service " + ok + " " + message);
            this.key = key;
        }

        @Override
        public void onNewDevice(Device device, long timestamp) {
            list.add("new " + device.getIdentifier());
        }

        @Override
        public void onScanComplete(int transport, ThermaLib.ScanResult status, int count, String message) {
            list.add("scan " + status + " " + count);
        }

        @Override
        public void onDeviceAccessRequestComplete(Device device, boolean granted, String note) {
            list.add("access " + device.getIdentifier() + " " + granted);
        }

        @Override
        public void onDeviceRevokeRequestComplete(Device device, boolean revoked, String note) {
            list.add("revoke " + device.getIdentifier() + " " + revoked);
        }

        @Override
        public void onDeviceConnectionStateChanged(Device device, Device.ConnectionState state, long timestamp) {
            list.add("state " + state);
        }

        @Override
        public void onDeviceReady(Device device, long timestamp) {
            list.add("ready");
        }

        @Override
        public void onRemoteSettingsReceived(Device device) {
            list.add("settings");
        }

        @Override
        public void onDeviceUpdated(Device device, long timestamp) {
            list.add("updated");
        }

        @Override
        public void onDeviceNotificationReceived(Device device, int id, byte[] value, long timestamp) {
            // The timestamp is cut to whole seconds so the test can build the expected line from
            // the broadcast time.
            list.add("notification " + id + " " + timestamp / 1000);
        }

        @Override
        public void onUnexpectedDeviceDisconnection(Device device, String message,
                DeviceDisconnectionReason reason, long timestamp) {
            list.add("lost " + reason + " " + message);
        }

        /**
         * Keeps the events in the order they occurred; an event matching two of the prefixes would
         * be added twice.
         */
        List<String> starting(String... prefixes) {
            List<String> result = new ArrayList<>();
            for (String e : list) {
                for (String prefix : prefixes) {
                    if (e.startsWith(prefix)) result.add(e);
                }
            }
            return result;
        }
    }

    private Context context;
    private ThermaLib lib;
    private final Events events = new Events();

    @BeforeClass
    public static void startService() throws Exception {
        service = new ThermaCloudService();
        server = LoopbackHttps.start(service);
    }

    @AfterClass
    public static void stopService() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        // Without this, a key left in the process by an earlier test would change the results of
        // requestService and generateKey.
        CloudSoap.keys.clearIds();   // the key outlives a library in its process
        context = RuntimeEnvironment.getApplication();
        lib = ThermaLib.instance(context);
        // Only the cloud transport is enabled, so no other transport adds devices or events.
        lib.setSupportedTransports(Arrays.asList(CLOUD));
        lib.registerCallbacks(events, "test");
    }

    @After
    public void tearDown() {
        ThermaLib.close();
    }

    /** Waits for the cloud worker to finish what it was given, then delivers the events. */
    private void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The worker handler runs posts in order, so once this countdown runs, all work posted
        // before it has finished; 20 s is the most that the test waits.
        CloudAdapter.getInstance(context, null).getWorkerHandler().post(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Callbacks posted to the main looper are only delivered once it is idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Steps of one second, rounded up: runFor(5000) makes five steps, runFor(2000) two, and 0
     * makes none and does not even settle.
     */
    private void runFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle();
        }
    }

    private String signIn() throws Exception {
        // A null key asks the service for a new key; the callback then stores it in events.key.
        lib.requestService(CLOUD, null);
        settle();
        return events.key;
    }

    private Device deviceWithAccess(String serial, String writeKey) throws Exception {
        Device device = lib.createDevice(context, serial, CLOUD);
        lib.requestDeviceAccess(device, writeKey);
        settle();
        return device;
    }

    private static String base64(String text) {
        // NO_WRAP keeps the result on one line with no trailing newline, as the library's keys
        // are.
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void requestServiceGivesANewKeyThatTheServiceAcceptsAndAWrongKeyIsRefused() throws Exception {
        assertFalse(lib.isServiceConnected(CLOUD));
        String key = signIn();
        assertEquals(Arrays.asList("service true Successfully generated new Key"), events.list);
        assertTrue(lib.isServiceConnected(CLOUD));

        // the key: connection id and the service's token, "id:token" in Base64
        String[] ids = new String(Base64.decode(key, Base64.NO_WRAP)).split(":");
        // The decoded key holds exactly one colon; its second part, the token, is checked against
        // the logs below.
        assertEquals(2, ids.length);
        // Four keys in turn: one the service never issued, an empty one, one that is not Base64,
        // and the real one; settle runs once and the replies come in call order.
        lib.requestService(CLOUD, base64(UUID.randomUUID() + ":" + UUID.randomUUID()));
        lib.requestService(CLOUD, "");
        lib.requestService(CLOUD, "A");   // not Base64: one character holds no byte
        lib.requestService(CLOUD, key);
        settle();
        assertEquals(Arrays.asList("service false Key is not authenticated on the server",
                "service false Error with Key", "service false Error with Key",
                "service true Key is authenticated on the server"), events.list.subList(1, 5));
        // A failed request does not leave the failed key in place; the last reply has the key that
        // worked.
        assertEquals(key, events.key);
        // the key in use again is not checked again
        lib.requestService(CLOUD, key);
        settle();
        assertEquals("service true Key is the same", events.list.get(5));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The token is searched for in every log message, whatever its tag or level.
            assertFalse(item.msg, item.msg.contains(ids[1]));   // the token is never logged
        }
    }

    @Test
    public void aKeyReplyWithoutATokenLeavesNoKey() throws Exception {
        Element reply = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(
                new StringReader("<CreateNewConnectionResponse><CreateNewConnectionResult/></CreateNewConnectionResponse>")))
                .getDocumentElement();
        // executeRequest is overridden, so no request reaches the network and the parsed reply is
        // returned as it is.
        CloudClientImpl client = new CloudClientImpl() {
            @Override
            Object executeRequest(CloudSoap.SoapRequest request) {
                return reply;
            }
        };
        assertFalse(client.generateKey());
        // The key id stays null, as setUp's clearIds left it, when the reply holds no token.
        assertNull(CloudSoap.keys.keyId);
    }

    @Test
    public void scanReportsEachLoggerOfTheConnectionAndAFailedListingEndsTheScan() throws Exception {
        service.addLogger("5ca40001", "Fridge", "k1", "InternalThermistor", "ExternalThermistorFixed");
        // A logger with an empty name, used to check the name the library gives such devices.
        service.addLogger("5ca40002", "", "k2", "InternalThermistor", "NotPresent");
        // No access is requested for this logger, so the scan must not report it.
        service.addLogger("5ca40003", "Other", "k3", "InternalThermistor", "NotPresent");
        String key = signIn();
        deviceWithAccess("5ca40001", "k1");
        deviceWithAccess("5ca40002", "k2");

        // the app starts again with its key
        ThermaLib.close();
        lib = ThermaLib.instance(context);
        lib.setSupportedTransports(Arrays.asList(CLOUD));
        lib.requestService(CLOUD, key);
        settle();
        events.list.clear();
        assertTrue(lib.startScanForDevices(CLOUD, 5));
        settle();
        // Only loggers the key holds access to come back: two of the three, counted in the scan
        // result.
        assertEquals(Arrays.asList("new 5ca40001", "new 5ca40002", "scan SUCCESS 2"), events.starting("new", "scan"));
        assertEquals("Fridge", lib.getDeviceWithIdentifier("5ca40001").getDeviceName());
        // With an empty name on the service, the device name is built from the serial and the
        // model.
        assertEquals("5ca40002 ThermaQ", lib.getDeviceWithIdentifier("5ca40002").getDeviceName());
        assertEquals(Device.ConnectionState.DISCONNECTED, lib.getDeviceWithIdentifier("5ca40001").getConnectionState());

        // a key that the service never issued: the listing fails
        lib.requestService(CLOUD, base64(UUID.randomUUID() + ":" + UUID.randomUUID()));
        settle();
        events.list.clear();
        assertTrue(lib.startScanForDevices(CLOUD, 5));
        settle();
        // With the listing refused, the scan ends as FAILURE_UNSPECIFIED with 0 devices and
        // reports no device.
        assertEquals(Arrays.asList("scan FAILURE_UNSPECIFIED 0"), events.list);
    }

    @Test
    public void deviceAccessIsGrantedForTheWriteKeyAndRevoked() throws Exception {
        service.addLogger("acce5501", "Freezer", "secret", "InternalThermistor", "ExternalThermistorFixed");
        service.addLogger("acce5502", "Chiller", "other", "InternalThermistor", "ExternalThermistorFixed");
        signIn();
        // The write key belongs to the other logger, so the request must be refused.
        Device refused = deviceWithAccess("acce5502", "secret");
        Device granted = lib.createDevice(context, "acce5501", CLOUD);
        // A created device has no access until it is asked for.
        assertEquals(Device.ConnectionState.UNREGISTERED, granted.getConnectionState());
        lib.requestDeviceAccess(granted, "secret");
        settle();
        // A refused request leaves the device UNAVAILABLE, while access granted leaves it
        // DISCONNECTED and ready to connect.
        assertEquals(Device.ConnectionState.UNAVAILABLE, refused.getConnectionState());
        assertEquals(Device.ConnectionState.DISCONNECTED, granted.getConnectionState());

        lib.revokeDeviceAccess(granted);
        settle();
        assertEquals(Device.ConnectionState.UNREGISTERED, granted.getConnectionState());
        // Revoking access that no longer exists is reported as false.
        lib.revokeDeviceAccess(granted);   // the service holds no access to remove
        settle();
        assertEquals(Arrays.asList("access acce5502 false", "access acce5501 true", "revoke acce5501 true",
                "revoke acce5501 false"), events.starting("access", "revoke"));
    }

    @Test
    public void aConnectedDevicePollsReadingsBatteryAndPacketsUntilTheNetworkGoes() throws Exception {
        ThermaCloudService.Logger logger = service.addLogger("c0ec7001", "Oven", "k", "InternalThermistor",
                "ExternalThermistorFixed");
        long now = System.currentTimeMillis();
        // A raw battery value of 170 is reported to the app as level 50.
        logger.battery = 170;
        // A broadcast from three minutes before gives the readings that the first connection
        // reads.
        logger.broadcast(now - 180000, 21.5f, 64.25f);
        signIn();
        Device d = deviceWithAccess("c0ec7001", "k");
        events.list.clear();
        d.requestConnection();
        settle();
        assertEquals(Device.ConnectionState.CONNECTED, d.getConnectionState());
        // containsAll, because other state lines may come along with these.
        assertTrue(events.list.containsAll(Arrays.asList("state Connected", "ready", "settings", "updated")));
        assertEquals(2, d.getSensors().size());
        assertEquals(21.5f, d.getSensor(0).getReading(), 0.001);
        assertEquals(64.25f, d.getSensor(1).getReading(), 0.001);
        assertEquals(50, d.getBatteryLevel());

        // the next broadcast, a checkpoint on sensor 1, reaches the app on the next poll
        runFor(5000);
        // The 8888 value leaves sensor 0 at its previous reading; it comes to the app as
        // notification 7 instead.
        logger.broadcast(now - 120000, 8888f, 70f);
        int updates = events.starting("updated").size();
        runFor(5000);
        assertEquals(70f, d.getSensor(1).getReading(), 0.001);
        assertEquals(21.5f, d.getSensor(0).getReading(), 0.001);
        assertTrue(events.starting("updated").size() > updates);
        // The notification carries the broadcast's own time in seconds, not the time of the poll.
        assertEquals(Arrays.asList("notification 7 " + (now - 120000) / 1000), events.starting("notification"));

        // no network, and the logger's next transmission (each 60 s) overdue: the device is lost
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        server.stop(0);
        try {
            assertFalse(lib.isServiceConnected(CLOUD));
            runFor(10000);
        } finally {
            // Restarted in finally so tests that run afterwards get a server, holding the same
            // service state.
            server = LoopbackHttps.start(service);
        }
        assertEquals(Device.ConnectionState.DISCONNECTED, d.getConnectionState());
        // Exactly one lost event, with reason NO_INTERNET and the app's no_internet string.
        assertEquals(Arrays.asList("lost NO_INTERNET " + context.getString(R.string.no_internet)),
                events.starting("lost"));
    }

    @Test
    public void aDeviceDisconnectedWhileConnectingStaysSoAndADeletedOneStopsListening() throws Exception {
        service.addLogger("d15c0001", "Larder", "k", "InternalThermistor", "ExternalThermistorFixed")
                .broadcast(System.currentTimeMillis() - 60000, 4f, 5f);
        signIn();
        Device d = deviceWithAccess("d15c0001", "k");
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the worker, so the connect request is still queued when the disconnection is
        // asked for.
        CloudAdapter.getInstance(context, null).getWorkerHandler().post(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        d.requestConnection();
        // Asked for before any connection work has run; after the worker is released and 5 s pass,
        // the device must still be DISCONNECTED.
        d.requestDisconnection();   // still connecting
        hold.countDown();
        runFor(5000);
        assertEquals(Device.ConnectionState.DISCONNECTED, d.getConnectionState());

        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        int listening = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(change).size();
        assertTrue(lib.deleteDevice(d));
        // Deleting the device removes exactly one connectivity receiver, its own.
        assertEquals(listening - 1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(change).size());
    }

    @Test
    public void settingsSetOnACloudDeviceReachTheServiceAndComeBack() throws Exception {
        ThermaCloudService.Logger logger = service.addLogger("5e771001", "Cellar", "k", "InternalThermistor",
                "ExternalThermistorFixed");
        logger.broadcast(System.currentTimeMillis() - 60000, 12f, 13f);
        signIn();
        Device d = deviceWithAccess("5e771001", "k");
        d.requestConnection();
        settle();

        d.setDisplayedUnitForGenericSensorType(Sensor.GenericType.TEMPERATURE, Device.Unit.FAHRENHEIT);
        d.getSensor(0).setHighAlarm(50.5f);
        d.getSensor(1).setLowAlarm(-4f);
        // setName returns true when the name is accepted for sending.
        assertTrue(d.getSensor(1).setName("Wine"));
        d.setMeasurementInterval(120);
        d.setTransmissionInterval(300);
        events.list.clear();
        // 10 s of polling sends the settings to the service; the remote settings then hold them,
        // but the app's own settings are not reloaded yet.
        runFor(10000);
        RemoteSettings remote = d.getRemoteSettings();
        assertEquals(Device.Unit.FAHRENHEIT, remote.getTemperatureDisplayUnit());
        assertTrue(remote.isSensorHighAlarmEnabled(0) && remote.isSensorLowAlarmEnabled(1));
        // Only the alarms that were set are enabled: the high alarm on sensor 0 and the low alarm
        // on sensor 1.
        assertFalse(remote.isSensorLowAlarmEnabled(0) || remote.isSensorHighAlarmEnabled(1));
        assertEquals(50.5f, remote.getSensorHighLimit(0), 0.001);
        assertEquals(-4f, remote.getSensorLowLimit(1), 0.001);
        assertEquals("Wine", remote.getSensorName(1));
        assertEquals(120, remote.getMeasurementInterval());
        assertEquals(300, remote.getTransmissionInterval());
        // No settings event yet: the service holds the new values, but the logger has not
        // confirmed them.
        assertEquals(Arrays.asList(), events.starting("settings"));

        // the logger's next transmissions confirm them: the app's settings are reloaded
        long later = System.currentTimeMillis() + 2000;
        logger.broadcast(later, 12f, 13f);
        runFor(10000);
        logger.broadcast(later + 2000, 12f, 13f);
        runFor(2000);
        // After two later transmissions there is exactly one settings event, and the app's values
        // come from the service again.
        assertEquals(Arrays.asList("settings"), events.starting("settings"));
        assertEquals("Wine", d.getSensor(1).getName());
        assertEquals(50.5f, d.getSensor(0).getHighAlarm(), 0.001);
        // The displayed unit for temperature applies to sensor 0.
        assertEquals(Device.Unit.FAHRENHEIT, d.getSensor(0).getDisplayUnit());
    }

    @Test
    public void callsAreSignedWithSha512OverTheKeyInGuidOrderAndTheArguments() throws Exception {
        List<String> bodies = new ArrayList<>();
        CloudClientImpl client = new CloudClientImpl() {
            @Override
            Object executeRequest(CloudSoap.SoapRequest request) throws CloudException {
                // Each body is kept and the call then fails, so no request is sent and both bodies
                // are checked below.
                bodies.add((String) request.buildBody());
                throw new CloudException(0, "not sent");
            }
        };
        // Fixed ids, so the expected signature can be worked out here.
        CloudSoap.keys.setIds(UUID.fromString("00112233-4455-6677-8899-aabbccddeeff"),
                UUID.fromString("0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0"));
        // The two ids in GUID byte order: the first three groups byte-reversed (00112233 becomes
        // 33221100, 4455 becomes 5544, 6677 becomes 7766), the last eight bytes as written.
        String key = "33221100554477668899aabbccddeeff" + "3c2d1e0f5a4b78698796a5b4c3d2e1f0";
        // A failed revoke returns false, while getPackets below passes the CloudException on to
        // the caller.
        assertFalse(client.revokeDeviceAccess("0a1b2c3d"));
        try {
            client.getPackets(null, new ArrayList<>());
        } catch (CloudException expected) {
        }
        MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
        HexFormat hex = HexFormat.of();
        // The authenticate value is Base64 of SHA-512 over the key bytes and then bytes fixed for
        // each call, placed right after the call's last argument.
        assertTrue(bodies.get(0).contains("<serialNumber>0a1b2c3d</serialNumber><authenticate>"
                + Base64.encodeToString(sha512.digest(hex.parseHex(key + "3061316232633364")), Base64.NO_WRAP)));
        // getPackets with null still sends maxConnection 30, and the bytes after the key in its
        // signature differ from the revoke's.
        assertTrue(bodies.get(1).contains("<maxConnection>30</maxConnection><authenticate>"
                + Base64.encodeToString(sha512.digest(hex.parseHex(key + "1e000000")), Base64.NO_WRAP)));
    }

    @Test
    public void readingsAndPacketsDecode() throws Exception {
        // a packet: logger id, type 3, two records from byte 60; a record is 20 bits of
        // (value + 400) * 300, the sensor in bit 7 of byte 2, then the time packed from bit 0 as
        // day, month, year - 2015, second, minute, hour (UTC)
        byte[] packet = new byte[74];
        System.arraycopy(HexFormat.of().parseHex("0a1b2c3d030200"), 0, packet, 0, 7);
        // Two 7-byte records from byte 60, the last bytes of the 74-byte packet.
        System.arraycopy(HexFormat.of().parseHex("0cf2016e8ad653" + "10d0816e8ad653"), 0, packet, 60, 14);
        // The header is the first four bytes as lowercase hex.
        assertEquals("0a1b2c3d", CloudSoap.formatHeader(packet));
        // The two bytes at offset 5 read as 2, the number of records that follow.
        assertEquals(2, CloudSoap.readUnsignedShort(packet, 5));
        long time = Instant.parse("2020-03-14T10:30:45Z").toEpochMilli();
        // The second argument picks the record and the third is one past where the first record
        // starts (61 here, 1 for the bare record below).
        BaseSensor.Reading first = CloudSoap.parseReading(packet, 0, 61);
        // 25.0 was stored as (25 + 400) * 300 = 127500, which fits in 20 bits.
        assertEquals(25.0f, first.getValue(), 0.001);
        assertEquals(0, first.getSensorIndex());
        // The time has no millisecond part, so it equals the whole-second instant exactly.
        assertEquals(time, first.getTimeStamp());   // whole seconds
        BaseSensor.Reading second = CloudSoap.parseReading(packet, 1, 61);
        // The second record stored -4.0 as (-4 + 400) * 300 = 118800.
        assertEquals(-4.0f, second.getValue(), 0.001);
        assertEquals(1, second.getSensorIndex());
        // markers: 0xFFFFE is the 8888 checkpoint, 0xFFFFD no reading
        assertEquals(8888f, CloudSoap.parseReading(HexFormat.of().parseHex("feff0f6e8ad653"), 0, 1).getValue(), 0);
        // The no-reading marker gives null, not a reading with a marker value.
        assertNull(CloudSoap.parseReading(HexFormat.of().parseHex("fdff0f6e8ad653"), 0, 1));
    }
}
