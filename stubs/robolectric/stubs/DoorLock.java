// Stand-in for a LEVEL Bluetooth door lock (a device), on Robolectric's Bluetooth shadows. It
// advertises "LEVEL-" + its MAC with a 22-byte manufacturer frame ("LEVEL", auth code masked with
// EncFactory, door type, ids, checksum) to the LE scans running on the adapter. Connected, it
// offers service fff0 (notify on fff1, write on fff2) and answers the new-level exchange: the
// opening frame (key id, lock key, auth code) gets "recv_new" with a fresh challenge, the
// challenge's answer and each 19-byte slice of the key content "recv_ok<n>" with the auth code of
// the frame. With newLevel false it answers as an older lock: the opening frame gets "recv_ok0" at
// once, with no challenge. Frames whose lock key or auth codes do not check out get "recv_err".
// After the last slice it sends the result: status 0 opens (open time in bytes 5..9), another
// status refuses (0xAA 0x02 status, zero-padded to 10 bytes by an older lock), -1 sends nothing. A
// key content other than its own is refused with 3.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import app.doorkey.DoorKeyUtils;
import com.galvovel.ndk_sc.EncFactory;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class DoorLock {
    public final BluetoothDevice device;
    public final String mac;
    /** Result status of the next open: 0 opens, -1 gives no answer, other values refuse. */
    public int status = 0;
    /** False: out of reach, no connection is made. */
    public boolean inRange = true;
    /** False: answers the older exchange, without the "recv_new" challenge. */
    public boolean newLevel = true;
    /** False: a written frame is lost, neither confirmed nor answered. */
    public boolean writesArrive = true;
    public Calendar clock = Calendar.getInstance();
    public final byte[] advert;
    private final byte[] key;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream payload = new ByteArrayOutputStream();
    private byte[] challenge;
    private int step;

    /** ids are the frame's bytes 10.. (area, building, floor, room, suite; or public id high, low). */
    public DoorLock(String address, String authCode, String keyContent, int doorType, int... ids) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        mac = address.replace(":", "");
        key = DoorKeyUtils.hexToBytes(keyContent);
        shadowOf(device).setName("LEVEL-" + mac);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        byte[] frame = new byte[22];
        System.arraycopy("LEVEL".getBytes(), 0, frame, 0, 5);
        System.arraycopy(auth(DoorKeyUtils.hexToBytes(authCode)), 0, frame, 5, 4);
        frame[9] = (byte) doorType;
        for (int i = 0; i < ids.length; i++) {
            frame[10 + i] = (byte) ids[i];
        }
        int sum = 0;
        for (int i = 0; i < 20; i++) {
            sum += frame[i] & 0xff;
        }
        frame[20] = (byte) (sum >> 8);
        frame[21] = (byte) sum;
        advert = new byte[3 + 2 + 22];
        System.arraycopy(new byte[] {2, 1, 6, 23, (byte) 0xff}, 0, advert, 0, 5);
        System.arraycopy(frame, 0, advert, 5, 22);
    }

    /** Sends an advert of this lock's device to each LE scan running on the adapter. */
    public void advertise(byte[] record) {
        for (BluetoothAdapter.LeScanCallback scan
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            // Every advert reports a fixed -60 dBm, where a real scan reports the measured signal
            // strength.
            scan.onLeScan(device, -60, record);
        }
    }

    private byte[] auth(byte[] data) {
        return DoorKeyUtils.hexToBytes(EncFactory.encAuthCode(data, mac));
    }

    private void connect(BluetoothGatt gatt) {
        if (!inRange) {
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(
                UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(
                UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = shadow.getGattCallback();
        step = 0;
        payload.reset();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (!writesArrive) {
                    return;
                }
                app.onCharacteristicWrite(g, c, status);
                byte[] frame = c.getValue().clone();
                handler.post(() -> receive(g, notify, app, frame));
            }
        });
        handler.post(gatt::connect);
    }

    private void receive(BluetoothGatt gatt, BluetoothGattCharacteristic notify, BluetoothGattCallback app, byte[] f) {
        if (shadowOf(gatt).isClosed()) {
            return;
        }
        byte[] reply;
        if (step == 0) {
            byte[] lockKey = {f[8], f[7], f[6], f[5]};
            boolean ok = Arrays.equals(lockKey, Arrays.copyOfRange(DoorKeyUtils.hexToBytes(mac), 2, 6))
                    && Arrays.equals(Arrays.copyOfRange(f, 9, 13), auth(Arrays.copyOfRange(f, 1, 5)));
            challenge = new byte[4];
            new SecureRandom().nextBytes(challenge);
            reply = !ok ? null : newLevel ? concat("recv_new".getBytes(), challenge, Arrays.copyOfRange(f, 9, 13))
                    : concat("recv_ok0".getBytes(), Arrays.copyOfRange(f, 9, 13));
            step += newLevel ? 0 : 1;
        } else if (step == 1) {
            boolean ok = Arrays.equals(Arrays.copyOfRange(f, 1, 7),
                    Arrays.copyOf(DoorKeyUtils.hexToBytes(EncFactory.newCheck(challenge)), 6))
                    && Arrays.equals(Arrays.copyOfRange(f, 7, 11), auth(challenge));
            reply = ok ? concat("recv_ok0".getBytes(), auth(Arrays.copyOfRange(f, 1, 5))) : null;
        } else {
            payload.write(f, 1, 19);
            reply = concat(("recv_ok" + (step - 1)).getBytes(), auth(Arrays.copyOfRange(f, 1, 5)));
        }
        step++;
        send(gatt, notify, app, reply == null ? "recv_err".getBytes() : reply);
        int slices = (key.length + 18) / 19;
        if (reply != null && step == slices + 2 && status >= 0) {
            boolean own = Arrays.equals(Arrays.copyOf(payload.toByteArray(), key.length), key);
            byte[] result = status == 0 && own
                    ? new byte[] {(byte) 0xaa, 1, 0, 0, 0, (byte) (clock.get(Calendar.YEAR) - 2000),
                            (byte) (clock.get(Calendar.MONTH) + 1), (byte) clock.get(Calendar.DAY_OF_MONTH),
                            (byte) clock.get(Calendar.HOUR_OF_DAY), (byte) clock.get(Calendar.MINUTE)}
                    : Arrays.copyOf(new byte[] {(byte) 0xaa, 2, (byte) (own ? status : 3)}, newLevel ? 3 : 10);
            handler.post(() -> send(gatt, notify, app, result));
        }
    }

    /**
     * The app's callback is called whether or not it switched on notifications for fff1. Android
     * reports a change only after setCharacteristicNotification.
     */
    private static void send(BluetoothGatt gatt, BluetoothGattCharacteristic notify, BluetoothGattCallback app, byte[] value) {
        if (!shadowOf(gatt).isClosed()) {
            notify.setValue(value);
            app.onCharacteristicChanged(gatt, notify);
        }
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
