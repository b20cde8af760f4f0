// Stand-in for a Bluetooth LE thermometer of the kind ThermaLib's Bluetooth LE transport talks to
// (BlueTherm One, ThermaQ Blue, Thermapen Blue, RayTemp Blue: two probes, the thermometer service
// 45544942-4c55-4554-4845-524db87ad700). It lives on Robolectric's Bluetooth shadows: while no
// link is open it advertises every second to the adapter's LE scans with the thermometer's
// manufacturer data (company id 886), and over each GATT link it serves generic access, generic
// attribute, device information (with its revisions), battery and the thermometer service,
// answering reads, writes, client configuration writes and notifications from its own state, one
// callback at a time on the main looper as a real link does. The hardware revision names the
// protocol (1 to 4), which decides the layout of the probe settings.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class BleThermometer {
    public static final String SERVICE = "45544942-4c55-4554-4845-524db87ad700";
    public static final String READING_1 = "45544942-4c55-4554-4845-524db87ad701";
    public static final String READING_2 = "45544942-4c55-4554-4845-524db87ad703";
    public static final String COMMANDS = "45544942-4c55-4554-4845-524db87ad705";
    public static final String SETTINGS_1 = "45544942-4c55-4554-4845-524db87ad707";
    public static final String SETTINGS_2 = "45544942-4c55-4554-4845-524db87ad708";
    public static final String INSTRUMENT = "45544942-4c55-4554-4845-524db87ad709";
    public static final String TRIM = "45544942-4c55-4554-4845-524db87ad70a";
    public static final String BATTERY = "00002a19-0000-1000-8000-00805f9b34fb";
    public static final int RSSI = -60;

    private static final String GAP = "00001800-0000-1000-8000-00805f9b34fb";
    private static final String GATT = "00001801-0000-1000-8000-00805f9b34fb";
    private static final String BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
    private static final String DEVICE_INFO = "0000180a-0000-1000-8000-00805f9b34fb";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final byte[] NO_VALUE = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final byte[] advert;
    /** Service UUID to its characteristics' UUIDs and properties. */
    private final Map<String, Map<String, Integer>> services = new LinkedHashMap<>();
    /** The thermometer's own value of each characteristic. */
    private final Map<UUID, byte[]> state = new HashMap<>();
    /** Characteristics whose client configuration the open link switched on. */
    private final Set<UUID> subscribed = new HashSet<>();
    private BluetoothGatt link;
    private BluetoothGattCallback client;

    /**
     * Puts a thermometer in range of this (Robolectric) phone, whose Bluetooth LE it switches on:
     * a later LE scan finds it, and a GATT connection to the address reaches it.
     */
    public static BleThermometer install(Context context, String address, String name, String hardwareRevision) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return new BleThermometer(adapter, address, name, hardwareRevision);
    }

    private BleThermometer(BluetoothAdapter adapter, String address, String name, String hardwareRevision) {
        this.adapter = adapter;
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        String serial = address.replace(":", "");
        int protocol = Integer.parseInt(hardwareRevision.split("\\.")[0]);

        serve(GAP, "00002a00-0000-1000-8000-00805f9b34fb", READ, text(name));
        serve(GATT, null, 0, null);
        serve(DEVICE_INFO, "00002a29-0000-1000-8000-00805f9b34fb", READ, text("Stand-in Instruments"));
        serve(DEVICE_INFO, "00002a24-0000-1000-8000-00805f9b34fb", READ, text(name.toUpperCase().replace(' ', '-')));
        serve(DEVICE_INFO, "00002a25-0000-1000-8000-00805f9b34fb", READ, text(serial));
        serve(DEVICE_INFO, "00002a27-0000-1000-8000-00805f9b34fb", READ, text(hardwareRevision));
        serve(DEVICE_INFO, "00002a26-0000-1000-8000-00805f9b34fb", READ, text("1.2"));
        serve(DEVICE_INFO, "00002a28-0000-1000-8000-00805f9b34fb", READ, text("3.4"));
        serve(BATTERY_SERVICE, BATTERY, READ | NOTIFY, new byte[] {90});
        serve(SERVICE, READING_1, READ | NOTIFY, NO_VALUE.clone());
        serve(SERVICE, READING_2, READ | NOTIFY, NO_VALUE.clone());
        serve(SERVICE, COMMANDS, READ | WRITE | NOTIFY, new byte[2]);
        // unit Celsius, measurement interval 1 s, auto-off 600 s, probe 2 on, both probes type K,
        // emissivity 0.95
        serve(SERVICE, INSTRUMENT, READ | WRITE, new byte[] {0, 1, 0, 0x58, 0x02, 1, 0x11, 95});
        serve(SERVICE, SETTINGS_1, READ | WRITE, probeSettings(protocol, "Probe 1"));
        serve(SERVICE, SETTINGS_2, READ | WRITE, probeSettings(protocol, "Probe 2"));
        if (protocol != 4) {
            serve(SERVICE, TRIM, READ | WRITE, new byte[14]);
        }

        byte[] company = {0x76, 0x03};
        // Unlike a real legacy Bluetooth LE advertisement, which holds at most 31 bytes, this
        // advert has no length check: a 14-character name and a 6-byte address give 3 + 16 + 16 =
        // 35 bytes.
        advert = concat(new byte[] {2, 0x01, 0x06}, field(0x09, text(name)),
                field(0xFF, concat(company, text(serial))));
        main.post(advertise);
    }

    /** Leaves a service out of what the thermometer serves (before it is connected). */
    public BleThermometer without(String serviceUuid) {
        services.remove(serviceUuid);
        return this;
    }

    /** A new reading of the probe (0 or 1) in Celsius; null when no probe is plugged in. */
    public void setReading(int probe, Float celsius) {
        update(probe == 0 ? READING_1 : READING_2, celsius == null ? NO_VALUE.clone() : floatBytes(celsius));
    }

    public void setBattery(int percent) {
        // Any int is sent as its low byte (300 gives 44), unlike the Battery Level characteristic,
        // which holds 0 to 100.
        update(BATTERY, new byte[] {(byte) percent});
    }

    /** Sends a notification code (e.g. 1 button pressed, 2 shutting down) on the command channel. */
    public void sendNotification(int code) {
        update(COMMANDS, new byte[] {(byte) code, (byte) (code >> 8)});
    }

    /** The link is lost without the phone asking (out of range, switched off). */
    public void drop() {
        BluetoothGatt lost = link;
        BluetoothGattCallback callback = client;
        link = null;
        if (lost != null && !shadowOf(lost).isClosed()) {
            main.post(() -> callback.onConnectionStateChange(lost, 8, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    /** The thermometer's own value of a characteristic. */
    public byte[] value(String characteristicUuid) {
        return state.get(UUID.fromString(characteristicUuid)).clone();
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!isConnected()) {
                for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    scan.onLeScan(device, RSSI, advert.clone());
                }
            }
            main.postDelayed(this, 1000);
        }
    };

    private boolean isConnected() {
        return link != null && !shadowOf(link).isClosed();
    }

    /** A phone opens a GATT link: it gets its own copy of the services, values not yet read. */
    private void connect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        link = gatt;
        client = shadow.getGattCallback();
        subscribed.clear();
        shadow.setGattCallback(new Server(gatt, client));
        shadow.setRssi(RSSI);
        for (Map.Entry<String, Map<String, Integer>> s : services.entrySet()) {
            BluetoothGattService service = new BluetoothGattService(UUID.fromString(s.getKey()),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (Map.Entry<String, Integer> c : s.getValue().entrySet()) {
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                        UUID.fromString(c.getKey()), c.getValue(), BluetoothGattCharacteristic.PERMISSION_READ);
                // Before the first read, getValue() gives an empty array here, unlike Android,
                // where a characteristic built this way gives null.
                characteristic.setValue(new byte[0]);
                if ((c.getValue() & NOTIFY) != 0) {
                    characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                            BluetoothGattDescriptor.PERMISSION_WRITE));
                }
                service.addCharacteristic(characteristic);
            }
            shadow.addDiscoverableService(service);
        }
        deliver(gatt, () -> client.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED));
    }

    /** Runs a link callback later on the main looper, unless the link has been closed by then. */
    private void deliver(BluetoothGatt gatt, Runnable callback) {
        // Callbacks run on the main looper here, unlike Android, which runs them on a binder
        // thread unless connectGatt was given a Handler.
        main.post(() -> {
            if (gatt == link && !shadowOf(gatt).isClosed()) {
                callback.run();
            }
        });
    }

    private void update(String characteristicUuid, byte[] value) {
        UUID uuid = UUID.fromString(characteristicUuid);
        state.put(uuid, value);
        BluetoothGatt gatt = link;
        if (isConnected() && subscribed.contains(uuid)) {
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
                if (characteristic != null) {
                    deliver(gatt, () -> {
                        characteristic.setValue(value.clone());
                        client.onCharacteristicChanged(gatt, characteristic);
                    });
                }
            }
        }
    }

    /** The thermometer's side of a link: Robolectric's GATT shadow hands each request here. */
    private final class Server extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback client;

        Server(BluetoothGatt gatt, BluetoothGattCallback client) {
            this.gatt = gatt;
            this.client = client;
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(gatt, () -> client.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            deliver(gatt, () -> {
                c.setValue(state.get(c.getUuid()).clone());
                client.onCharacteristicRead(g, c, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] written = c.getValue().clone();
            deliver(gatt, () -> {
                state.put(c.getUuid(), written);
                client.onCharacteristicWrite(g, c, status);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            boolean on = (d.getValue()[0] & 3) != 0;
            UUID characteristic = d.getCharacteristic().getUuid();
            deliver(gatt, () -> {
                if (on) {
                    subscribed.add(characteristic);
                } else {
                    subscribed.remove(characteristic);
                }
                client.onDescriptorWrite(g, d, status);
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            deliver(gatt, () -> client.onReadRemoteRssi(g, rssi, status));
        }
    }

    private void serve(String service, String characteristic, int properties, byte[] value) {
        Map<String, Integer> characteristics = services.computeIfAbsent(service, s -> new LinkedHashMap<>());
        if (characteristic != null) {
            characteristics.put(characteristic, properties);
            state.put(UUID.fromString(characteristic), value);
        }
    }

    /**
     * Protocols 1 to 3: high alarm, low alarm (floats, all 0xFF for off) and a 12-byte name.
     * Protocol 4: the alarms, trim float, trim date (day, month, year after 2000) and probe type.
     */
    private static byte[] probeSettings(int protocol, String name) {
        byte[] settings = new byte[20];
        System.arraycopy(NO_VALUE, 0, settings, 0, 4);
        System.arraycopy(NO_VALUE, 0, settings, 4, 4);
        if (protocol == 4) {
            settings[15] = 1;
        } else {
            byte[] text = text(name);
            System.arraycopy(text, 0, settings, 8, text.length);
        }
        return settings;
    }

    private static byte[] floatBytes(float value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array();
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] field(int type, byte[] data) {
        return concat(new byte[] {(byte) (data.length + 1), (byte) type}, data);
    }

    private static byte[] concat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            int at = all.length;
            all = Arrays.copyOf(all, at + part.length);
            System.arraycopy(part, 0, all, at, part.length);
        }
        return all;
    }
}
