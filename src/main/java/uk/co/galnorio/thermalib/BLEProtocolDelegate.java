package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Base of the protocol classes of a BluetoothLeDevice: declares the GATT services and
 * characteristics of one protocol, binds them to a connected GATT and reads and writes their
 * little-endian fields.
 */
abstract class BLEProtocolDelegate {

    /** What every protocol class offers: its services and the binding of its characteristics. */
    interface Binder {
        /**
         * The services this protocol needs on the connected device.
         */
        UUID[] getRequiredServices();

        void setCharacteristics(BluetoothGatt gatt);

        void bindCharacteristics(BluetoothGatt gatt);
    }

    /** Device information and battery, present on every device. */
    interface BaseBinder extends Binder {
        /**
         * Returns -1 while the protocol is undecided, -2 when the device needs an unsupported
         * protocol, else the protocol type.
         */
        int checkUpgrade(BluetoothGattCharacteristic characteristic);

        boolean isBatteryNotificationCharacteristic(BluetoothGattCharacteristic characteristic);

        int getBatteryLevel();

        String getManufacturerName();

        String getModelNumber();

        String getSerialNumber();

        String getHardwareRevision();

        String getFirmwareRevision();

        String getSoftwareRevision();
    }

    /** Sensors, settings, commands and notifications of one protocol type. */
    interface ProtocolBinder extends Binder {
        /**
         * Sensor numbers and ids in this interface are zero-based.
         */
        float getSensorReading(int zeroBasedSensorNumber);

        int getSensorCount();

        int getMaxSensorCount();

        boolean setSensorName(int zeroBasedSensorId, String sensorName);

        String getSensorName(int zeroBasedSensorId);

        boolean isSensorEnabled(int zeroBasedSensorId);

        void setSensorEnabled(int zeroBasedSensorId, boolean enabled);

        Device.Unit getTemperatureDisplayUnit();

        void setTemperatureDisplayUnit(Device.Unit unit);

        int getMeasurementInterval();

        void setMeasurementInterval(int value);

        int getAutoOffInterval();

        void setAutoOffInterval(int value);

        boolean isDeviceNotificationCharacteristic(BluetoothGattCharacteristic characteristic);

        int getDeviceNotificationType(BluetoothGattCharacteristic characteristic);

        byte[] getDeviceNotificationData(BluetoothGattCharacteristic characteristic);

        boolean isReadingCharacteristicForSensor(BluetoothGattCharacteristic characteristic, int zeroBasedSensorId);

        void sendCommand(int commandId, byte[] data);

        float getHighAlarm(int zeroBasedSensorId);

        float getLowAlarm(int zeroBasedSensorId);

        void setHighAlarm(int zeroBasedSensorId, float value);

        void setLowAlarm(int zeroBasedSensorId, float value);

        float getTrimValue(int zeroBasedSensorId);

        void setTrimValue(int zeroBasedSensorId, float value);

        void getTrimSetDate(int zeroBasedSensorId, Device.DateStamp date);

        void setTrimSetDate(int zeroBasedSensorId, Device.DateStamp date);

        float getEmissivity();

        void setEmissivity(float emissivity) throws ThermaLibException;

        Sensor.Type getType(int zeroBasedSensorId);
    }

    /**
     * Every binding this protocol declares, in the order it was created.
     */
    private final List<GattBinding> bindings = new ArrayList<>();
    /**
     * Readable service names keyed by UUID; a second call with the same UUID replaces the name.
     */
    private final Map<UUID, String> serviceNames = new HashMap<>();
    /**
     * Maps each found characteristic to its binding. It holds only what the device offered, so it
     * may have fewer entries than bindings.
     */
    private final Map<BluetoothGattCharacteristic, GattBinding> bound = new HashMap<>();

    protected final BluetoothLeDevice device;

    /**
     * The service of the ETI thermometer characteristics (45544942-4c55-4554-4845-524db87ad7xx).
     * Set here, so the subclasses' field initialisers can use it.
     */
    protected final UUID serviceUuid;

    BLEProtocolDelegate(BluetoothLeDevice device) {
        this.device = device;
        this.serviceUuid = createServiceUuid("ETI Thermometer Service", "45544942-4c55-4554-4845-524db87ad700");
    }

    UUID createServiceUuid(String name, String uuid) {
        UUID result = UUID.fromString(uuid);
        serviceNames.put(result, name);
        return result;
    }

    GattBinding createBinding(String name, UUID service, String characteristicUuid, int properties) {
        GattBinding binding = new GattBinding(name, service, UUID.fromString(characteristicUuid), properties);
        bindings.add(binding);
        return binding;
    }

    /**
     * Hands the bindings and service names to the device; called once the subclass's fields are
     * set.
     */
    void initSpecs() {
        device.registerCharacteristics(bindings, serviceNames);
    }

    BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, GattBinding binding) {
        // A null result means the GATT lacks the characteristic, and nothing is remembered.
        BluetoothGattCharacteristic c = device.findAndRegisterCharacteristic(gatt, binding);
        if (c != null) {
            bound.put(c, binding);
        }
        return c;
    }

    /** Logs the bindings that the connected device does not offer. */
    void finishBinding() {
        for (GattBinding binding : bindings) {
            // containsValue walks every entry, so there is one full pass per binding.
            if (!bound.containsValue(binding)) {
                Log.w("BLEProtocolDelegate", "Characteristic not found: " + binding.getName());
            }
        }
    }

    void notifyBound() {
        finishBinding();
    }

    /** The characteristics that this protocol found on the device. */
    Collection<BluetoothGattCharacteristic> getProtocolCharacteristics() {
        // This is the map's live key set, not a copy, so characteristics bound later show up in
        // it.
        return bound.keySet();
    }

    /** The found characteristics that are read from the device. */
    Collection<BluetoothGattCharacteristic> getReadCharacteristics() {
        List<BluetoothGattCharacteristic> result = new ArrayList<>();
        for (Map.Entry<BluetoothGattCharacteristic, GattBinding> e : bound.entrySet()) {
            // Only bindings declared with READ count, whatever the found characteristic itself
            // allows.
            if ((e.getValue().getProperties() & GattBinding.READ) != 0) {
                result.add(e.getKey());
            }
        }
        return result;
    }

    boolean hasLength(BluetoothGattCharacteristic ch, int length) {
        return device.hasMinLength(ch, length);
    }

    void writeCharacteristic(BluetoothGattCharacteristic ch) {
        device.getAsyncIO().writeCharacteristic(ch);
    }

    /** Null until the characteristic has been found and read. */
    String readStringValue(BluetoothGattCharacteristic ch) {
        // Decodes from the first byte to the end of the value.
        return ch == null || ch.getValue() == null ? null : ch.getStringValue(0);
    }

    /**
     * The protocol type from the leading number of a hardware revision ("2.1" gives 2): -1 for no
     * revision, -2 for one that names no protocol from 1 to 4.
     */
    static int parseRevision(String revision) {
        if (revision == null) {
            return -1;
        }
        // Only the trimmed text before the first dot counts: " 3.0.1 " gives 3, "5.0" gives -2,
        // and "" gives -2.
        String major = revision.trim().split("\\.")[0];
        try {
            int type = Integer.parseInt(major);
            return type >= 1 && type <= 4 ? type : -2;
        } catch (NumberFormatException e) {
            return -2;
        }
    }

    // Little-endian fields. The put/write methods change the value and write it to the device.

    private static ByteBuffer buffer(BluetoothGattCharacteristic ch) {
        // There is no length check here. An offset past the value's end throws
        // IndexOutOfBoundsException, and a null value throws as well.
        return ByteBuffer.wrap(ch.getValue()).order(ByteOrder.LITTLE_ENDIAN);
    }

    float readFloatValue(BluetoothGattCharacteristic ch, int offset) {
        // Little-endian, so the bytes 00 00 80 3F at offset read as 1.0f.
        return buffer(ch).getFloat(offset);
    }

    /**
     * Same as readFloatValue, with no length check.
     */
    float getFloatValue(BluetoothGattCharacteristic ch, int offset) {
        return readFloatValue(ch, offset);
    }

    /** The float at offset of the sensor's characteristic, or defaultValue when there is none. */
    float getFloatValue(List<BluetoothGattCharacteristic> list, int sensorId, int offset, float defaultValue) {
        // An out-of-range sensor id, or a value shorter than offset + 4 bytes, gives defaultValue
        // instead of throwing.
        return sensorId >= 0 && sensorId < list.size() && hasLength(list.get(sensorId), offset + 4)
                ? readFloatValue(list.get(sensorId), offset) : defaultValue;
    }

    void writeFloatValue(BluetoothGattCharacteristic ch, int offset, float value) {
        // The write is queued only after the float is put. An offset that does not fit throws
        // before anything is queued.
        buffer(ch).putFloat(offset, value);
        writeCharacteristic(ch);
    }

    void putValue(BluetoothGattCharacteristic ch, int offset, float value) {
        writeFloatValue(ch, offset, value);
    }

    void putFloatValue(List<BluetoothGattCharacteristic> list, int sensorId, int offset, float value) {
        // A bad sensor id or too short a value writes nothing and reports nothing.
        if (sensorId >= 0 && sensorId < list.size() && hasLength(list.get(sensorId), offset + 4)) {
            writeFloatValue(list.get(sensorId), offset, value);
        }
    }

    void writeByteArray(BluetoothGattCharacteristic ch, int offset, byte[] bytes) {
        // No length check: bytes running past the value's end throw before any write is queued.
        System.arraycopy(bytes, 0, ch.getValue(), offset, bytes.length);
        writeCharacteristic(ch);
    }

    void putValue(BluetoothGattCharacteristic ch, int offset, byte[] bytes) {
        writeByteArray(ch, offset, bytes);
    }

    /** format is one of BluetoothGattCharacteristic.FORMAT_*; a value too short is not written. */
    void writeIntValue(BluetoothGattCharacteristic ch, int value, int format, int offset) {
        // A null characteristic is skipped as well.
        if (ch != null && ch.setValue(value, format, offset)) {
            writeCharacteristic(ch);
        }
    }

    void putIntValue(BluetoothGattCharacteristic ch, int value, int format, int offset) {
        writeIntValue(ch, value, format, offset);
    }

    /** Writes s into the sensor's characteristic, cut or padded with zeros to length bytes. */
    void writeStringField(List<BluetoothGattCharacteristic> list, int sensorId, int offset, String s, int length) {
        // The whole field, from offset to offset + length, must fit in the current value.
        if (sensorId >= 0 && sensorId < list.size() && hasLength(list.get(sensorId), offset + length)) {
            BluetoothGattCharacteristic ch = list.get(sensorId);
            // For example, "ab" into a 4-byte field gives the bytes 61 62 00 00.
            ch.setValue(DeviceLog.writeStringBytes(s, ch.getValue(), offset, length, StandardCharsets.UTF_8));
            writeCharacteristic(ch);
        }
    }

    void writeString(List<BluetoothGattCharacteristic> list, int sensorId, int offset, String s, int length) {
        writeStringField(list, sensorId, offset, s, length);
    }

    /** A date stamp is three bytes at offset: day, month, then year after 2000. */
    void readDateStamp(BluetoothGattCharacteristic ch, Device.DateStamp date, int offset) {
        // A value shorter than offset + 3 bytes leaves date unchanged.
        if (hasLength(ch, offset + 3)) {
            byte[] v = ch.getValue();
            date.day = v[offset];
            date.month = v[offset + 1];
            // Bytes are copied as they are, with no check that day or month is in range.
            date.year = v[offset + 2];
        }
    }

    void getDateStamp(BluetoothGattCharacteristic ch, Device.DateStamp date, int offset) {
        readDateStamp(ch, date, offset);
    }

    void writeDateStamp(BluetoothGattCharacteristic ch, Device.DateStamp date, int offset) {
        // Nothing is written unless all three bytes fit in the current value.
        if (hasLength(ch, offset + 3)) {
            byte[] v = ch.getValue();
            v[offset] = date.day;
            v[offset + 1] = date.month;
            v[offset + 2] = date.year;
            writeCharacteristic(ch);
        }
    }

    void putDateStamp(BluetoothGattCharacteristic ch, Device.DateStamp date, int offset) {
        writeDateStamp(ch, date, offset);
    }

    Device.DateStamp currentDateStamp() {
        // Uses the phone's default time zone, so the stamp is the local calendar day.
        return DeviceLog.toDateStamp(new Date(), TimeZone.getDefault());
    }
}
