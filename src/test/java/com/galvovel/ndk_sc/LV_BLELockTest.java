/*
 * Robolectric tests of LV_BLELock, a BLE door-lock client, run against a stub DoorLock. The stub's
 * inRange, status, writesArrive and newLevel fields steer how it replies. The DoorKeyUtils helpers
 * that expand a cloud key record into phone keys are tested here too. setUp enables the BLE system
 * feature, builds the lock and calls init with a callback that logs each event as a string into
 * events, and keeps the found devices and the last open record. Tests then call scan, OpenDoor or
 * gttClose, and use idle to step the main looper clock up to the timeouts. ShadowEncFactory is
 * installed for the whole class.
 */
package com.galvovel.ndk_sc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import app.doorkey.DoorKeyUtils;
import app.doorkey.KeyRecord;
import com.galvovel.ndk_sc.base.LV_BluetoothLeDevice;
import com.galvovel.ndk_sc.ble.LV_BLEError;
import com.galvovel.ndk_sc.ble.LV_BLELock;
import com.galvovel.ndk_sc.ble.LV_BleCallback;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import stubs.DoorLock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowEncFactory.class)
public class LV_BLELockTest {
    private static final String MAC = "C4:7F:51:0A:1B:2C";
    /**
     * Shared by the stub lock and the key record's keyContent, so the phone and the lock hold the
     * same key.
     */
    private static final String KEY = "0102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E";
    private static final String EMAIL = "guest@example.com";

    /**
     * Callbacks append here in arrival order, so each asserted list checks both which events
     * happened and their order.
     */
    private final List<String> events = new ArrayList<>();
    private final List<LV_BluetoothLeDevice> found = new ArrayList<>();
    private LV_KeyOpenRecord openRecord;
    /**
     * Every callback except onDeviceFound adds one string to events. Failures carry the error name
     * and code, e.g. "fail KEY_TIME_ERROR 2".
     */
    private final LV_BleCallback callback = new LV_BleCallback() {
        public void onDeviceFound(LV_BluetoothLeDevice device) {
            found.add(device);
        }

        public void onScanTimeOut() {
            events.add("scan timeout");
        }

        public void onDoorOpened(LV_BluetoothLeDevice device, LV_KeyOpenRecord record) {
            events.add("opened");
            openRecord = record;
        }

        public void onDeviceConnected(LV_BluetoothLeDevice device) {
            events.add("connected");
        }

        public void onDeviceDisconnected(LV_BluetoothLeDevice device) {
            events.add("disconnected");
        }

        public void onDeviceServicesDiscoveredFailure(LV_BluetoothLeDevice device, int code) {
            events.add("discovery failed");
        }

        public void onDoorOpenFail(LV_BluetoothLeDevice device, LV_BLEError error, int code) {
            events.add("fail " + error + " " + code);
        }
    };
    private final Application app = RuntimeEnvironment.getApplication();
    private final LV_BLELock ble = new LV_BLELock();
    private DoorLock lock;

    @Before
    public void setUp() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The trailing values come back from a scan as door type 5, area 1, building 2, floor 3
        // and room 4.
        lock = new DoorLock(MAC, "1A2B3C4D", KEY, 5, 1, 2, 3, 4);
        // JUnit makes a new test instance per test, so found, events and the lock start fresh each
        // time init runs.
        ble.init(app, callback);
    }

    /**
     * Advances the main looper clock by millis, running delayed tasks that fall due, such as the
     * scan and connection timeouts.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Delivers one advert and stops the scan at once, so no scan timeout reaches events. The first
     * found device is returned for OpenDoor.
     */
    private LV_BluetoothLeDevice scan() {
        ble.startScan();
        lock.advertise(lock.advert);
        ble.stopScan();
        return found.get(0);
    }

    /** The door key as the cloud's key record expands it. */
    private static LV_PhoneKey phoneKey() {
        KeyRecord record = new KeyRecord();
        record.kid = 0x12345678L;
        record.hotelCode = "H01";
        record.hotelName = "Harbour";
        record.keyContent = KEY;
        // The open record later reports building 2, floor 3, room 4 and the name Room 304 from
        // this entry.
        record.doorDetailInfo = "{\"room\":[{\"id\":\"1-2-3-4-00000000\",\"name\":\"Room 304\"}]}";
        // buildDoorKeys returns a map whose keys entry is a list of phone keys. This takes the
        // first one, the room's.
        return ((List<LV_PhoneKey>) DoorKeyUtils.buildDoorKeys(record).get("keys")).get(0);
    }

    @Test
    public void checksBluetoothAndAsksToEnableIt() {
        assertTrue(LV_BLELock.isSupportBle(app));
        // isBleEnable follows the adapter's enabled state, while isSupportBle follows the package
        // manager's BLE feature flag.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(LV_BLELock.isBleEnable(app));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(LV_BLELock.isBleEnable(app));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(LV_BLELock.isSupportBle(app));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // enableBluetooth must start the system enable-request activity for a result, using the
        // given request code.
        LV_BLELock.enableBluetooth(activity, 7);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(7, request.requestCode);
    }

    @Test
    public void scanReportsLocksWithTheirIdsThenTimesOut() {
        // A type-1 door reports its next two values as one public door id, 1 × 256 + 2 = 258, and
        // reports room 0.
        DoorLock gate = new DoorLock("C4:7F:51:0A:1B:2D", "0000BEEF", KEY, 1, 1, 2);
        // With a 3000 ms timeout there is no event at 2900 ms, and the timeout event has fired by
        // 3100 ms.
        ble.setScanTimeout(3000);
        ble.startScan();
        lock.advertise(lock.advert);
        gate.advertise(gate.advert);

        // Both devices are found without any idling, in the order they advertised.
        assertEquals(2, found.size());
        LV_BluetoothLeDevice room = found.get(0);
        assertEquals(MAC, room.getAddress());
        assertEquals("1A2B3C4D", room.getAuthCode());
        assertEquals(Arrays.asList(5, 1, 2, 3, 4), Arrays.asList(room.getDoorType(), room.getAreaID(),
                room.getBuildingID(), room.getFloorID(), room.getRoomID()));
        assertEquals("0000BEEF", found.get(1).getAuthCode());
        assertEquals(Arrays.asList(1, 258, 0), Arrays.asList(found.get(1).getDoorType(),
                found.get(1).getPublicDoorID(), found.get(1).getRoomID()));
        idle(2900);
        assertTrue(events.isEmpty());
        idle(200);
        assertEquals(Arrays.asList("scan timeout"), events);
        // Timing out also removes the LE scan callback from the adapter.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void stopScanStopsWithoutTimeoutAndTheNextStartScans() {
        ble.setScanTimeout(1000);
        ble.startScan();
        // stopScan also cancels the pending timeout: 2000 ms pass with no event, and an advert
        // sent after stopping is not reported.
        ble.stopScan();
        lock.advertise(lock.advert);
        idle(2000);
        assertTrue(found.isEmpty());
        assertTrue(events.isEmpty());

        // The next startScan reuses the 1000 ms timeout, and this time it fires.
        ble.startScan();
        lock.advertise(lock.advert);
        idle(1000);
        assertEquals(1, found.size());
        assertEquals(Arrays.asList("scan timeout"), events);
    }

    @Test
    public void scanIgnoresMalformedAndForeignAdverts() {
        ble.startScan();
        byte[] badChecksum = lock.advert.clone();
        // Changing the byte at index 26 must make the advert fail its check.
        badChecksum[26]++;
        lock.advertise(badChecksum);
        // A bare flags-only advert with no lock data.
        lock.advertise(new byte[] {2, 1, 6});
        // Door type 9 is not accepted, so this lock is not reported.
        DoorLock unknownType = new DoorLock("C4:7F:51:0A:1B:2F", "1A2B3C4D", KEY, 9);
        unknownType.advertise(unknownType.advert);
        // A name whose suffix does not match the advertising lock's address.
        shadowOf(lock.device).setName("LEVEL-C47F510A1B2F");
        lock.advertise(lock.advert);
        assertTrue(found.isEmpty());
    }

    @Test
    public void openDoorExchangesTheKeyAndReportsTheOpenRecord() {
        LV_BluetoothLeDevice device = scan();
        // The time set on the lock's clock comes back as openTime in yyyyMMddHHmmss form, with
        // zero seconds.
        lock.clock.set(2026, Calendar.DECEMBER, 12, 21, 35);
        ble.OpenDoor(device, phoneKey(), EMAIL);
        idle(1000);

        // A successful open reports connected, then opened, then disconnected, all within one
        // second.
        assertEquals(Arrays.asList("connected", "opened", "disconnected"), events);
        // The record combines the email passed to OpenDoor, fields of the key record, and the
        // parsed room entry.
        assertEquals(EMAIL, openRecord.getEmailAddress());
        assertEquals(0x12345678L, openRecord.getKid());
        assertEquals("H01", openRecord.getHotelCode());
        assertEquals("Room 304", openRecord.getRoomName());
        assertEquals(Arrays.asList(5, 2, 3, 4), Arrays.asList(openRecord.getDoorType(),
                openRecord.getBuildingNum(), openRecord.getFloorNum(), openRecord.getRoomNum()));
        assertEquals("20261212213500", openRecord.getOpenTime());
    }

    @Test
    public void refusalIsReportedAndOnlyOneOpenRunsAtATime() {
        LV_BluetoothLeDevice device = scan();
        // status 8 makes the lock refuse, which is reported as KEY_FORBIDDEN_ERROR with code 8.
        lock.status = 8;
        ble.OpenDoor(device, phoneKey(), EMAIL);
        // A second call while the first is running opens no second GATT connection, as the single
        // gatt asserted below shows.
        ble.OpenDoor(device, phoneKey(), EMAIL);
        idle(1000);
        assertEquals(1, shadowOf(lock.device).getBluetoothGatts().size());
        assertEquals(Arrays.asList("connected", "fail KEY_FORBIDDEN_ERROR 8", "disconnected"), events);

        // a request that fails at once, for a device without its Bluetooth device, blocks no later one
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(new Bundle());
        parcel.setDataPosition(0);
        // The parcel holds only an empty Bundle, so the device read back has none of its fields
        // set.
        LV_BluetoothLeDevice noDevice = LV_BluetoothLeDevice.CREATOR.createFromParcel(parcel);
        // The later successful open shows that this failed call left nothing marked as running.
        assertThrows(RuntimeException.class, () -> ble.OpenDoor(noDevice, phoneKey(), EMAIL));
        lock.status = 0;
        events.clear();
        ble.OpenDoor(device, phoneKey(), EMAIL);
        idle(1000);
        assertEquals(Arrays.asList("connected", "opened", "disconnected"), events);
    }

    @Test
    public void olderLockOpensAndRefusesWithItsTenByteFrame() {
        LV_BluetoothLeDevice device = scan();
        // With newLevel false the stub answers with the older ten-byte frame, and opens and
        // refusals must still be decoded.
        lock.newLevel = false;
        lock.clock.set(2026, Calendar.DECEMBER, 12, 21, 35);
        ble.OpenDoor(device, phoneKey(), EMAIL);
        idle(1000);
        assertEquals(Arrays.asList("connected", "opened", "disconnected"), events);
        assertEquals("20261212213500", openRecord.getOpenTime());

        // status 2 is reported as KEY_TIME_ERROR with code 2.
        lock.status = 2;
        events.clear();
        ble.OpenDoor(device, phoneKey(), EMAIL);
        idle(1000);
        assertEquals(Arrays.asList("connected", "fail KEY_TIME_ERROR 2", "disconnected"), events);
    }

    @Test
    public void noConnectionNoWriteConfirmationAndNoResultTimeOut() {
        LV_BluetoothLeDevice device = scan();
        // Out of range, nothing is reported by 8900 ms, and CONNECT_TIMEOUT arrives by 9100 ms.
        lock.inRange = false;
        ble.OpenDoor(device, phoneKey(), EMAIL);
        idle(8900);
        assertTrue(events.isEmpty());
        idle(200);
        assertEquals(Arrays.asList("fail CONNECT_TIMEOUT 0"), events);

        lock.inRange = true;
        // status -1 makes the lock send no result, so once connected the open ends in
        // COMMUNICATION_TIMEOUTS within 6 s.
        lock.status = -1;
        events.clear();
        ble.OpenDoor(device, phoneKey(), EMAIL);
        idle(6000);
        assertEquals(Arrays.asList("connected", "fail COMMUNICATION_TIMEOUTS 0"), events);

        // Here the write itself is never confirmed, and the same communication timeout must fire.
        lock.writesArrive = false;
        events.clear();
        ble.OpenDoor(device, phoneKey(), EMAIL);
        idle(6000);
        assertEquals(Arrays.asList("connected", "fail COMMUNICATION_TIMEOUTS 0"), events);
    }

    @Test
    public void gttCloseEndsTheConnection() {
        LV_BluetoothLeDevice device = scan();
        // status -1 keeps the connection open with no result, so there is still a connection for
        // gttClose to end.
        lock.status = -1;
        ble.OpenDoor(device, phoneKey(), EMAIL);
        idle(1000);
        ble.gttClose();
        assertTrue(shadowOf(shadowOf(lock.device).getBluetoothGatts().get(0)).isClosed());
        // After closing, ten more seconds bring neither a communication timeout nor a disconnected
        // event.
        idle(10000);
        assertEquals(Arrays.asList("connected"), events);
    }

    @Test
    public void doorKeyUtilsExpandKeysAndConvert() throws Exception {
        KeyRecord record = new KeyRecord();
        record.kid = 7L;
        record.keyContent = KEY;
        record.doorDetailInfo = "{\"room\":[{\"id\":\"1-2-3-4-01100000\",\"name\":\"Suite\"}],"
                + "\"accessControl\":[{\"id\":\"258\",\"name\":\"Gym\"}]}";
        HashMap<String, Object> result = DoorKeyUtils.buildDoorKeys(record);
        assertEquals(0, result.get("result"));
        // result is compared with the Integer 0 but count with the Long 4L, since assertEquals on
        // boxed values needs the exact box type.
        assertEquals(4L, result.get("count"));
        List<String> doors = new ArrayList<>();
        for (LV_PhoneKey key : (List<LV_PhoneKey>) result.get("keys")) {
            doors.add(key.getDoorName() + " " + key.getDoorType() + " " + key.getRoomId() + " "
                    + key.getSuiteId() + " " + key.getPublicDoorId() + " " + key.getKid());
        }
        // Each string is door name, door type, room id, suite id, public door id and kid.
        assertEquals(Arrays.asList("Suite 5 4 0 0 7", "Suite 6 4 2 0 7", "Suite 6 4 3 0 7", "Gym 1 0 0 258 7"), doors);

        byte[] bytes = {0, 0x7f, (byte) 0x80, (byte) 0xff};
        // bytesToHex writes uppercase and hexToBytes accepts lowercase. The bytes 0x80 and 0xFF
        // check that negative bytes convert without sign extension.
        assertEquals("007F80FF", DoorKeyUtils.bytesToHex(bytes));
        assertArrayEquals(bytes, DoorKeyUtils.hexToBytes("007f80ff"));
        // For the lock's advert, the frame returned is bytes 5 through 26.
        assertArrayEquals(Arrays.copyOfRange(lock.advert, 5, 27), DoorKeyUtils.unpackLevelFrame(lock.advert));
        // Runs on a daemon thread with a two-second wait, so a parse that never ends fails the
        // test with a timeout instead of hanging it.
        FutureTask<byte[]> overlong = new FutureTask<>(() -> DoorKeyUtils.unpackLevelFrame(new byte[] {(byte) 0xff, 0x09, 'L'}));
        Thread parse = new Thread(overlong);
        parse.setDaemon(true);
        parse.start();
        assertNull("a length byte of 0xFF must end the parse", overlong.get(2, TimeUnit.SECONDS));
        assertNull(DoorKeyUtils.unpackLevelFrame(new byte[] {2, 1, 6, 23, (byte) 0xff, 'L'}));   // runs past the end
        assertNull(DoorKeyUtils.unpackLevelFrame(new byte[] {0, (byte) 0xff}));   // no room for the marker

        // Round-trips text containing digits, a space and non-ASCII characters. The ciphertext
        // must differ from the plain text and decrypt back to it.
        String secret = DoorKeyUtils.aesEncrypt("13800138000 房间");
        assertNotEquals("13800138000 房间", secret);
        assertEquals("13800138000 房间", DoorKeyUtils.aesDecrypt(secret));
    }
}
