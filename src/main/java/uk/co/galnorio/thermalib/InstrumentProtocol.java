/*
 * Drives a thermometer with up to two sensors by reading and writing packed byte fields inside a
 * few characteristics. bindCharacteristics fills the settings, trim and notification handles plus
 * two parallel per-sensor lists, and list position is the sensor index the other methods use.
 * Getters decode cached values by byte offset and fall back to Sensor.NO_VALUE, 0 or an empty
 * string when a value is short or holds the all-0xff marker. Setters patch the same offsets and
 * hand the characteristic to write helpers. Readings and alarms are range-checked against the
 * sensor type decoded from instrument settings.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Instrument protocol for thermometers with up to two sensors. */
class InstrumentProtocol extends BLEProtocolDelegate implements BLEProtocolDelegate.ProtocolBinder {

    /**
     * Created during field initialization, after super(device) and before initSpecs runs in the
     * constructor; each binding is declared with its own read, write and notify flags.
     */
    final GattBinding sensor1Reading = createBinding(
            "Sensor 1 Reading",
            serviceUuid,
            "45544942-4c55-4554-4845-524db87ad701",
            GattBinding.READ | GattBinding.NOTIFY
    );
    final GattBinding sensor2Reading = createBinding(
            "Sensor 2 Reading",
            serviceUuid,
            "45544942-4c55-4554-4845-524db87ad703",
            GattBinding.READ | GattBinding.NOTIFY
    );
    final GattBinding commandsAndNotifications = createBinding(
            "Commands+Notifications",
            serviceUuid,
            "45544942-4c55-4554-4845-524db87ad705",
            GattBinding.READ | GattBinding.WRITE | GattBinding.NOTIFY
    );
    final GattBinding sensor1UserSettings = createBinding(
            "Sensor 1 User Settings",
            serviceUuid,
            "45544942-4c55-4554-4845-524db87ad707",
            GattBinding.READ | GattBinding.WRITE
    );
    final GattBinding sensor2UserSettings = createBinding(
            "Sensor 2 User Settings",
            serviceUuid,
            "45544942-4c55-4554-4845-524db87ad708",
            GattBinding.READ | GattBinding.WRITE
    );
    final GattBinding instrumentSettings = createBinding(
            "Instrument Settings",
            serviceUuid,
            "45544942-4c55-4554-4845-524db87ad709",
            GattBinding.READ | GattBinding.WRITE
    );
    final GattBinding trimSettings = createBinding(
            "TrimSettings",
            serviceUuid,
            "45544942-4c55-4554-4845-524db87ad70a",
            GattBinding.READ | GattBinding.WRITE
    );

    /**
     * Layout used below: byte 0 unit, bytes 1-2 measurement interval, bytes 3-4 auto-off interval,
     * byte 5 sensor 2 enable flag, byte 6 sensor types with one nibble per sensor.
     */
    private BluetoothGattCharacteristic instrumentSettingsCharacteristic;
    /**
     * Seven bytes per sensor: a float at sensorIndex * 7, then a date stamp at +4, so sensor 1
     * starts at byte 7.
     */
    private BluetoothGattCharacteristic trimCharacteristic;
    /**
     * Carries both incoming notification codes and outgoing command codes as a UINT16 at offset 0.
     */
    private BluetoothGattCharacteristic notificationCharacteristic;

    /**
     * One entry per sensor: high alarm float at bytes 0-3, low alarm at 4-7, and a 12-byte UTF-8
     * name at 8-19.
     */
    private List<BluetoothGattCharacteristic> settingsCharacteristics = new ArrayList<>();

    final GattBinding[] userSettingsUuids = {
            sensor1UserSettings,
            sensor2UserSettings
    };

    final GattBinding[] readingUuids = {
            sensor1Reading,
            sensor2Reading
    };

    /**
     * Parallel to settingsCharacteristics. An entry is added only when that sensor's settings
     * characteristic was found, and it is added even if its own lookup returned null.
     */
    private List<BluetoothGattCharacteristic> readingCharacteristics = new ArrayList<>();

    /**
     * Four 0xff bytes mark an unset alarm. writeAlarm stores them for NO_VALUE, and
     * readSensorFloat maps them back to NO_VALUE.
     */
    private static final byte[] noAlarmValue = {
            (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff
    };

    /**
     * Only the instrument service is required; getRequiredServices returns this array itself.
     */
    private final UUID[] requiredServiceUuids = {serviceUuid};

    InstrumentProtocol(BluetoothLeDevice device) {
        super(device);
        initSpecs();
    }

    @Override
    public void bindCharacteristics(BluetoothGatt gatt) {
        this.instrumentSettingsCharacteristic = findCharacteristic(gatt, instrumentSettings);
        this.trimCharacteristic = findCharacteristic(gatt, trimSettings);
        this.notificationCharacteristic = findCharacteristic(gatt, commandsAndNotifications);

        // Both lists grow together, so index i in one matches index i in the other. If sensor 1's
        // settings were not found, sensor 2 would land at index 0.
        for (int i = 0; i < userSettingsUuids.length; i++) {
            BluetoothGattCharacteristic c;
            c = findCharacteristic(gatt, userSettingsUuids[i]);
            if (c != null) {
                settingsCharacteristics.add(c);
                c = findCharacteristic(gatt, readingUuids[i]);
                readingCharacteristics.add(c);
            }
        }
    }

    @Override
    public void setCharacteristics(BluetoothGatt gatt) {
        // Handles and lists are filled before finishBinding is called.
        bindCharacteristics(gatt);
        finishBinding();
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean isDeviceNotificationCharacteristic(
            BluetoothGattCharacteristic ch
    ) {
        if (ch == this.notificationCharacteristic) return true;
        return false;
    }

    @Override
    public boolean isReadingCharacteristicForSensor(
            BluetoothGattCharacteristic ch, int sensorIndex
    ) {
        // indexOf gives -1 for a characteristic not in the list, so a match needs ch at exactly
        // position sensorIndex.
        return readingCharacteristics.indexOf(ch) == sensorIndex;
    }

    @Override
    public int getDeviceNotificationType(BluetoothGattCharacteristic ch) {
        int notificationType = 0;
        if (ch == this.notificationCharacteristic) {
            // Code read as a little-endian UINT16 at offset 0; any characteristic other than the
            // notification one gives 0.
            switch (this.notificationCharacteristic.getIntValue(
                    BluetoothGattCharacteristic.FORMAT_UINT16, 0)
            ) {
                case 0:
                    notificationType = Device.NotificationType.NONE;
                    break;
                case 1:
                    notificationType = Device.NotificationType.BUTTON_PRESSED;
                    break;
                case 2:
                    notificationType = Device.NotificationType.SHUTDOWN;
                    break;
                case 3:
                    notificationType = Device.NotificationType.INVALID_SETTING;
                    break;
                case 4:
                    notificationType = Device.NotificationType.INVALID_COMMAND;
                    break;
                case 5:
                    notificationType = Device.NotificationType.REQUEST_REFRESH;
                    // Decoding this code also triggers a device refresh, so calling this method
                    // twice for one notification refreshes twice.
                    this.device.refresh();
                    break;
                default:
                    notificationType = Device.NotificationType.UNKNOWN;
                    break;
            }
        }
        return notificationType;
    }

    @Override
    public byte[] getDeviceNotificationData(
            BluetoothGattCharacteristic ch
    ) {
        return Constants.EMPTY;
    }

    @Override
    public int getMaxSensorCount() {
        // Counts sensors whose settings characteristic was found (0 to 2), independent of the
        // enable flag that getSensorCount uses.
        return settingsCharacteristics.size();
    }

    @Override
    @SuppressWarnings("RedundantIfStatement")
    public float getEmissivity() {
        return 0.0f;
    }

    @Override
    public void setEmissivity(
            float e
    ) throws ThermaLibException {
    }

    @Override
    public Device.Unit getTemperatureDisplayUnit() {
        Device.Unit specifiedUnit = Device.Unit.CELSIUS;

        // Only byte 0 equal to 1 means Fahrenheit. Byte 0 equal to 0, any other value, or an empty
        // value all give Celsius.
        if (hasLength(this.instrumentSettingsCharacteristic, 1)) {
            byte[] v = this.instrumentSettingsCharacteristic.getValue();
            specifiedUnit = (v[0] != 1 ? Device.Unit.CELSIUS : Device.Unit.FAHRENHEIT);
        }

        return specifiedUnit;
    }

    @Override
    public int getMeasurementInterval() {
        // Bytes 1-2, little-endian, so 0x3c 0x00 gives 60; gives 0 if the value has fewer than 3
        // bytes.
        return hasLength(this.instrumentSettingsCharacteristic, 3)
                ? this.instrumentSettingsCharacteristic.getIntValue(
                BluetoothGattCharacteristic.FORMAT_UINT16, 1
        ) : 0;
    }

    @Override
    public int getAutoOffInterval() {
        // Same encoding at bytes 3-4, which needs 5 bytes.
        return hasLength(this.instrumentSettingsCharacteristic, 5)
                ? this.instrumentSettingsCharacteristic.getIntValue(
                BluetoothGattCharacteristic.FORMAT_UINT16, 3
        ) : 0;
    }

    @Override
    public boolean isSensorEnabled(
            int sensorIndex
    ) {
        // Sensor 0 is always reported enabled. Sensor 1 is enabled only when byte 5 is exactly 1,
        // so 2 counts as disabled; indexes above 1 give false.
        return sensorIndex == 0 || (sensorIndex <= 1
                && hasLength(this.instrumentSettingsCharacteristic, 6)
                && this.instrumentSettingsCharacteristic.getValue()[5] == 1);
    }

    @Override
    public void setSensorEnabled(
            int sensorIndex,
            boolean enable
    ) {
        // Only sensor 1 can be toggled, and only when byte 5 exists.
        if (sensorIndex != 1 || !hasLength(this.instrumentSettingsCharacteristic, 6)) {
            // Do nothing
        } else {
            byte[] v = this.instrumentSettingsCharacteristic.getValue();
            v[5] = (byte) (enable ? 1 : 0);
            // Byte 5 is set in the array from getValue before writeCharacteristic sends the
            // characteristic.
            writeCharacteristic(this.instrumentSettingsCharacteristic);
        }
    }

    private static final byte noReadingValue[] = {
            (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff
    };

    @Override
    public float getSensorReading(
            int sensorIndex
    ) {
        float v = Sensor.NO_VALUE;

        // The list size check covers a sensor whose characteristics were not found, even for index
        // 0 or 1.
        if (!isValidSensorIndex(sensorIndex) || sensorIndex >= this.readingCharacteristics.size()) {
            // Do nothing
        } else if (!isSensorEnabled(sensorIndex)) {
            v = Sensor.NO_VALUE;
        } else {
            BluetoothGattCharacteristic ch = this.readingCharacteristics.get(sensorIndex);
            // Fewer than 4 bytes, or the all-0xff marker in bytes 0-3, means no reading. Otherwise
            // the float is range-checked against the sensor type.
            if (!hasLength(ch, 4)
                    || DeviceLog.regionMatches(ch.getValue(), 0, noReadingValue, 0, noReadingValue.length)
            ) {
                v = Sensor.NO_VALUE;
            } else {
                v = readFloatValue(ch, 0);
                v = validateValue(v, "Reading", sensorIndex);
            }
        }

        return v;
    }

    private float validateValue(
            float v, String name, int sensorIndex
    ) {
        // Out-of-range values become NO_VALUE, but NO_VALUE itself passes through even if it lies
        // outside the range. For an unknown sensor type, the range of INPUT_TYPE_UNKNOWN decides
        // which values survive.
        final Sensor.Range r = this.getType(sensorIndex).getRange();
        if ((v < r.low || v > r.high) && (v != Sensor.NO_VALUE)) {
            v = Sensor.NO_VALUE;
        }
        return v;
    }

    private float readSensorFloat(List<BluetoothGattCharacteristic> list, int sensorIndex, int offset) {
        float v = Sensor.NO_VALUE;

        // Only the upper bound is checked here. Callers check isValidSensorIndex first, since a
        // negative index would make list.get throw.
        if (list == null || sensorIndex >= list.size()) {
            // Do nothing
        } else {
            BluetoothGattCharacteristic ch = list.get(sensorIndex);
            // Needs offset + 4 bytes. The marker is tested at offset, so for the low alarm bytes
            // 4-7 are compared.
            if (!hasLength(ch, offset + 4)
                    || DeviceLog.regionMatches(ch.getValue(), offset, noAlarmValue, 0, 4)
            ) {
                v = Sensor.NO_VALUE;
            } else {
                v = readFloatValue(ch, offset);
            }
        }

        return v;
    }

    @Override
    public float getHighAlarm(
            int sensorIndex
    ) {
        // Bytes 0-3 of the sensor's settings value, range-checked the same way as a reading.
        return (isValidSensorIndex(sensorIndex))
                ? validateValue(
                readSensorFloat(this.settingsCharacteristics, sensorIndex, 0),
                "High Alarm", sensorIndex
        )
                : Sensor.NO_VALUE;
    }

    @Override
    public float getLowAlarm(
            int sensorIndex
    ) {
        // Same as getHighAlarm, but from bytes 4-7.
        return (isValidSensorIndex(sensorIndex))
                ? validateValue(
                readSensorFloat(this.settingsCharacteristics, sensorIndex, 4),
                "Low Alarm", sensorIndex
        )
                : Sensor.NO_VALUE;
    }

    private static final Charset charset = StandardCharsets.UTF_8;

    @Override
    public String getSensorName(int sensorIndex) {
        String s = "";
        BluetoothGattCharacteristic ch;

        // The assignment inside the condition runs only after both index checks pass, so get is
        // never called out of range. A value shorter than 20 bytes yields an empty name.
        if (
                !isValidSensorIndex(sensorIndex)
                        || sensorIndex >= this.settingsCharacteristics.size()
                        || (ch = this.settingsCharacteristics.get(sensorIndex)) == null
                        || !hasLength(ch, 20)
        ) {
            // Do nothing
        } else {
            s = DeviceLog.readString(ch.getValue(), 8, 12, charset);
        }

        return s.trim();
    }

    @Override
    public boolean setSensorName(
            int sensorIndex, String v
    ) {
        if (!isValidSensorIndex(sensorIndex)) {
            // Do nothing
        } else {
            // Targets the 12-byte name field at offset 8. The method returns true whether or not
            // anything was written.
            writeStringField(this.settingsCharacteristics, sensorIndex, 8, v, 12);
        }
        return true;
    }

    @Override
    public void setHighAlarm(int sensorIndex, float temperature) {
        // sensorIndex must be non-negative, since writeAlarm checks only the upper bound.
        writeAlarm(this.settingsCharacteristics, sensorIndex, 0, temperature);
    }

    @Override
    public void setLowAlarm(int sensorIndex, float temperature) {
        writeAlarm(this.settingsCharacteristics, sensorIndex, 4, temperature);
    }

    @Override
    public void setTrimValue(int sensorIndex, float value) {
        if (isValidSensorIndex(sensorIndex)) {
            // Sensor 0 uses bytes 0-3 with its date at byte 4; sensor 1 uses bytes 7-10 with its
            // date at byte 11.
            final int offset = sensorIndex * 7;
            BluetoothGattCharacteristic ch = this.trimCharacteristic;
            // Stores the raw IEEE 754 bit pattern of the float as a UINT32, then stamps the
            // current date beside it.
            ch.setValue(Float.floatToIntBits(value), BluetoothGattCharacteristic.FORMAT_UINT32, offset);
            writeDateStamp(ch, currentDateStamp(), offset + 4);
        }
    }

    @Override
    public float getTrimValue(int sensorIndex) {
        // A missing or short trim value gives 0, not NO_VALUE, and any exception from
        // readFloatValue is swallowed to the same 0.
        float v = 0;
        if (!isValidSensorIndex(sensorIndex)) {
            // Do nothing
        } else {
            final int offset = sensorIndex * 7;
            BluetoothGattCharacteristic ch = this.trimCharacteristic;
            if (!hasLength(ch, offset + 4)) {
                // Do nothing
            } else try {
                v = readFloatValue(ch, offset);
            } catch (Exception ignored) {
            }
        }
        return v;
    }

    @Override
    public void setTrimSetDate(int sensorIndex, Device.DateStamp date) {
        // Uses the same date offset as setTrimValue: byte 4 for sensor 0, byte 11 for sensor 1.
        if (isValidSensorIndex(sensorIndex))
            writeDateStamp(this.trimCharacteristic, date, (sensorIndex * 7) + 4);
    }

    @Override
    public void getTrimSetDate(int sensorIndex, Device.DateStamp date) {
        if (isValidSensorIndex(sensorIndex))
            readDateStamp(this.trimCharacteristic, date, (sensorIndex * 7) + 4);
    }

    @Override
    public Sensor.Type getType(int sensorIndex) {
        Sensor.Type t = Sensor.Type.INPUT_TYPE_UNKNOWN;
        if (!isValidSensorIndex(sensorIndex)) {
            // Do nothing
        } else {
            BluetoothGattCharacteristic ch = this.instrumentSettingsCharacteristic;
            // Needs 7 bytes, so that byte 6 exists.
            if (!hasLength(ch, 6 + 1)) {
                // Do nothing
            } else {
                // Sensor 1 type is in the low nibble, sensor 2 type in the high nibble
                int v = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
                // Example: byte 0x21 gives type 1 (K thermocouple) for sensor 0 and, after the
                // shift, type 2 (fixed) for sensor 1.
                if (sensorIndex == 1) v = v >> 4;
                v = v & 0x0f;
                switch (v) {
                    case 1: {
                        t = Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE;
                        break;
                    }
                    case 2: {
                        t = Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE_FIXED;
                        break;
                    }
                    default: {
                        t = Sensor.Type.INPUT_TYPE_UNKNOWN;
                        break;
                    }
                }
            }
        }

        return t;
    }

    private boolean isValidSensorIndex(int sensorIndex) {
        // Only 0 and 1 are valid, whatever getMaxSensorCount reports.
        return sensorIndex >= 0 && sensorIndex < 2;
    }

    @Override
    public void sendCommand(
            int cmd, byte[] data
    ) {
        boolean write = true;
        int code = 0;
        // Known commands map to codes 16, 32, 48 and 64; any other command writes nothing.
        switch (cmd) {
            case Device.CommandType.MEASURE: {
                code = 16;
                break;
            }
            case Device.CommandType.IDENTIFY: {
                code = 32;
                break;
            }
            case Device.CommandType.SET_DEFAULTS: {
                code = 48;
                break;
            }
            case Device.CommandType.FACTORY_RESET: {
                code = 64;
                break;
            }
            default: {
                write = false;
            }
        }
        if (write) {
            byte[] v = this.notificationCharacteristic.getValue();
            // A missing or shorter value is replaced by two zero bytes so the UINT16 at offset 0
            // has room; IDENTIFY then becomes 0x20 0x00.
            if (v == null || v.length < 2) {
                v = new byte[2];
                this.notificationCharacteristic.setValue(v);
            }
            writeIntValue(this.notificationCharacteristic, code, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        }
    }

    private void writeAlarm(
            List<BluetoothGattCharacteristic> list, int sensorIndex, int offset, float temperature
    ) {
        if (list == null || sensorIndex >= list.size()) {
            // Do nothing
        } else {
            BluetoothGattCharacteristic ch = list.get(sensorIndex);
            if (!hasLength(ch, offset + 4)) {
                // Do nothing
            } else {
                // NO_VALUE is stored as the 0xff marker rather than as a float, so readSensorFloat
                // later reports it as NO_VALUE.
                if (temperature == Sensor.NO_VALUE) {
                    Log.d("BLEProt1.0", String.format("SETTING ALARM(%d) TO NO_VALUE", sensorIndex));
                    writeByteArray(ch, offset, noAlarmValue);
                } else {
                    Log.d("BLEProt1.0", String.format("SETTING ALARM(%d) TO %f", sensorIndex, temperature));
                    writeFloatValue(ch, offset, temperature);
                }
            }
        }
    }

    @Override
    public int getSensorCount() {
        // Depends only on sensor 1's enable flag, so it gives 2 or 1 even when fewer settings
        // characteristics were found.
        return isSensorEnabled(1) ? 2 : 1;
    }

    @Override
    public void setTemperatureDisplayUnit(Device.Unit unit) {
        int u = 0;
        boolean unitDelta = false;
        // Celsius stores 0 and Fahrenheit stores 1. Any other unit maps to 255, which skips both
        // the byte update and the write.
        switch (unit) {
            case CELSIUS:
                u = 0;
                break;
            case FAHRENHEIT:
                u = 1;
                break;
            default:
                u = 255;
                break;
        }
        if (u <= 1) {
            unitDelta = true;
            byte[] v = this.instrumentSettingsCharacteristic.getValue();
            // An empty value gets a one-byte array so that byte 0 can be set.
            if (v == null || v.length < 1) {
                v = new byte[1];
            }
            v[0] = (byte) u;
            this.instrumentSettingsCharacteristic.setValue(v);
        }
        if (unitDelta) {
            writeCharacteristic(this.instrumentSettingsCharacteristic);
        }
    }

    @Override
    public void setMeasurementInterval(
            int intervalSeconds
    ) {
        // Writes bytes 1-2, the field getMeasurementInterval reads.
        writeIntValue(this.instrumentSettingsCharacteristic, intervalSeconds, BluetoothGattCharacteristic.FORMAT_UINT16, 1);
    }

    @Override
    public void setAutoOffInterval(
            int intervalSeconds
    ) {
        // Writes bytes 3-4, the field getAutoOffInterval reads.
        writeIntValue(this.instrumentSettingsCharacteristic, intervalSeconds, BluetoothGattCharacteristic.FORMAT_UINT16, 3);
    }

    @Override
    public UUID[] getRequiredServices() {
        return requiredServiceUuids;
    }

}
