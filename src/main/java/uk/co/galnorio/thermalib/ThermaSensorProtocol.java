/*
 * Translates binder calls into reads and writes at fixed offsets in cached GATT characteristic
 * values. The instrument-settings buffer holds the unit at byte 0, measurement interval at 1–2,
 * auto-off at 3–4, sensor 1's enable flag at 5, packed sensor types at 6 and emissivity×100 at 7.
 * Each sensor has a settings buffer with the high alarm at 0, the low alarm at 4 and a 12-byte
 * name at 8, and one trim buffer holds a 7-byte entry per sensor. setCharacteristics must bind
 * everything first. Readings and alarms pass through clampReading, which uses the sensor type to
 * turn out-of-range values into Sensor.NO_VALUE.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Protocol binder for a BLE instrument with up to two sensors, numbered from 0.
 */
class ThermaSensorProtocol extends BLEProtocolDelegate implements BLEProtocolDelegate.ProtocolBinder {

  /**
   * Four 0xFF bytes mark an unused alarm slot: readFloat treats them as no value, and writeAlarm
   * writes them for Sensor.NO_VALUE.
   */
  private static final byte[] zeroMarker = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
  /**
   * The same pattern at the start of a reading buffer means the sensor has no current reading.
   */
  private static final byte[] noReadingMarker = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
  private static final Charset utf8 = StandardCharsets.UTF_8;

  private BluetoothGattCharacteristic instrumentSettings;
  /**
   * A single characteristic holds the trims of all sensors, and sensor n's entry starts at byte
   * n*7.
   */
  private BluetoothGattCharacteristic trimCharacteristic;
  private BluetoothGattCharacteristic notificationCharacteristic;
  /**
   * bindCharacteristics fills this list and the settings list in step, so index i in both is the
   * same sensor.
   */
  private List<BluetoothGattCharacteristic> readingCharacteristics = new ArrayList<>();
  private List<BluetoothGattCharacteristic> sensorSettingsCharacteristics = new ArrayList<>();

  ThermaSensorProtocol(BluetoothLeDevice bluetoothLeDevice) {
    super(bluetoothLeDevice);
    initSpecs();
  }

  @Override
  public void bindCharacteristics(BluetoothGatt gatt) {
    instrumentSettings = findCharacteristic(gatt, this.instrumentSettingsSpec);
    trimCharacteristic = findCharacteristic(gatt, this.trimSettingsSpec);
    notificationCharacteristic = findCharacteristic(gatt, this.commandsNotifications);
    // A sensor is bound only when its settings characteristic is found. Its reading is appended
    // alongside whatever the lookup returns, so the two lists stay the same length.
    for (int i = 0; i < this.userSettingsSpecs.length; ++i) {
      BluetoothGattCharacteristic c = findCharacteristic(gatt, this.userSettingsSpecs[i]);
      if (c != null) {
        sensorSettingsCharacteristics.add(c);
        c = findCharacteristic(gatt, this.readingSpecs[i]);
        readingCharacteristics.add(c);
      }
    }
  }

  @Override
  public void setCharacteristics(BluetoothGatt gatt) {
    bindCharacteristics(gatt);
    super.notifyBound();
  }

  @Override
  public UUID[] getRequiredServices() {
    return requiredServiceIds;
  }

  @Override
  public boolean isDeviceNotificationCharacteristic(BluetoothGattCharacteristic characteristic) {
    return characteristic == notificationCharacteristic;
  }

  @Override
  public int getDeviceNotificationType(BluetoothGattCharacteristic characteristic) {
    int type = 0;
    if (characteristic == notificationCharacteristic) {
      // The code is the unsigned 16-bit little-endian value at byte 0. Unlisted codes map to
      // UNKNOWN, while any other characteristic gives 0.
      int notificationPayload = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
      switch (notificationPayload) {
      case 0:
        type = Device.NotificationType.NONE;
        break;
      case 1:
        type = Device.NotificationType.BUTTON_PRESSED;
        break;
      case 2:
        type = Device.NotificationType.SHUTDOWN;
        break;
      case 3:
        type = Device.NotificationType.INVALID_SETTING;
        break;
      case 4:
        type = Device.NotificationType.INVALID_COMMAND;
        break;
      case 5:
        type = Device.NotificationType.REQUEST_REFRESH;
        // Code 5 calls device.refresh() as part of classifying the notification, so each call with
        // this payload starts a refresh.
        device.refresh();
        break;
      default:
        type = Device.NotificationType.UNKNOWN;
        break;
      }
    }
    return type;
  }

  @Override
  public byte[] getDeviceNotificationData(BluetoothGattCharacteristic characteristic) {
    return Constants.EMPTY;
  }

  @Override
  public int getMaxSensorCount() {
    return this.sensorSettingsCharacteristics.size();
  }

  @Override
  public Device.Unit getTemperatureDisplayUnit() {
    Device.Unit unit = Device.Unit.CELSIUS;
    if (hasLength(instrumentSettings, 1)) {
      byte[] buffer = instrumentSettings.getValue();
      unit = buffer[0] == 1 ? Device.Unit.FAHRENHEIT : Device.Unit.CELSIUS;
    }
    return unit;
  }

  @Override
  public int getMeasurementInterval() {
    return hasLength(instrumentSettings, 3) ? instrumentSettings.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1) : 0;
  }

  @Override
  public int getAutoOffInterval() {
    return hasLength(instrumentSettings, 5) ? instrumentSettings.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 3) : 0;
  }

  @Override
  public boolean isSensorEnabled(int sensorId) {
    // at most two sensors
    return sensorId == 0 || (sensorId <= 1 && hasLength(instrumentSettings, 6) && instrumentSettings.getValue()[5] == 1);
  }

  @Override
  public void setSensorEnabled(int sensorId, boolean enabled) {
    if (sensorId == 1 && hasLength(instrumentSettings, 6)) {
      instrumentSettings.getValue()[5] = (byte) (enabled ? 1 : 0);
      writeCharacteristic(instrumentSettings);
    }
  }

  @Override
  public float getSensorReading(int sensorId) {
    float temp = Sensor.NO_VALUE;
    // A disabled or out-of-range sensor gives Sensor.NO_VALUE before any list access. For example,
    // id 1 with byte 5 at 0 returns NO_VALUE without reading readingCharacteristics.
    if (isValidSensor(sensorId) && isSensorEnabled(sensorId)) {
      BluetoothGattCharacteristic reading = readingCharacteristics.get(sensorId);
      if (hasLength(reading, 4) && !DeviceLog.regionMatches(reading.getValue(), 0, noReadingMarker, 0, noReadingMarker.length)) {
        temp = getFloatValue(reading, 0);
        temp = clampReading(temp, "Reading", sensorId);
      }
    }
    return temp;
  }

  /**
   * The range comes from getType, so an unrecognised type code uses INPUT_TYPE_UNKNOWN's range.
   * NO_VALUE is passed through even if it lies outside that range.
   */
  private float clampReading(float temp, String what, int sensorId) {
    Sensor.Range range = this.getType(sensorId).getRange();
    if ((temp < range.low || temp > range.high) && temp != Sensor.NO_VALUE) {
      temp = Sensor.NO_VALUE;
    }
    return temp;
  }

  @Override
  public float getHighAlarm(int sensorId) {
    // An invalid id short-circuits to NO_VALUE. Otherwise the float at byte 0 is read (byte 4 for
    // the low alarm), an all-0xFF slot becomes NO_VALUE, and the result is range-checked.
    return isValidSensor(sensorId) ? clampReading(readFloat(this.sensorSettingsCharacteristics, sensorId, 0), "High Alarm", sensorId) : Sensor.NO_VALUE;
  }

  @Override
  public float getLowAlarm(int sensorId) {
    return isValidSensor(sensorId) ? clampReading(readFloat(this.sensorSettingsCharacteristics, sensorId, 4), "Low Alarm", sensorId) : Sensor.NO_VALUE;
  }

  @Override
  public String getSensorName(int sensorId) {
    String name = "";
    if (isValidSensor(sensorId) && sensorId < this.sensorSettingsCharacteristics.size()) {
      BluetoothGattCharacteristic bgc = this.sensorSettingsCharacteristics.get(sensorId);
      if (bgc != null && hasLength(bgc, 20)) {
        // Decodes the 12 bytes at offset 8 as UTF-8, which needs a 20-byte buffer. An invalid id
        // or a missing or short buffer leaves the empty string.
        name = DeviceLog.readString(bgc.getValue(), 8, 12, utf8);
      }
    }
    return name.trim();
  }

  @Override
  public boolean setSensorName(int sensorId, String sensorName) {
    if (isValidSensor(sensorId)) {
      // the name occupies 12 bytes at offset 8
      writeString(this.sensorSettingsCharacteristics, sensorId, 8, sensorName, 12);
    }
    // Returns true even for an invalid id, where nothing is written, so the result means names are
    // supported, not that a write happened.
    return true; // indicate we do support setting names
  }

  @Override
  public void setHighAlarm(int sensorId, float value) {
    writeAlarm(this.sensorSettingsCharacteristics, sensorId, 0, value);
  }

  @Override
  public void setLowAlarm(int sensorId, float value) {
    writeAlarm(this.sensorSettingsCharacteristics, sensorId, 4, value);
  }

  @Override
  public void setTrimValue(int sensorId, float value) {
    if (isValidSensor(sensorId)) {
      // each sensor's trim entry is 7 bytes: the value, then the date it was set
      int offset = sensorId * 7;
      // Stores the float's raw IEEE bits as unsigned 32-bit and then stamps the current date after
      // them, so setting a trim also resets its date. Sensor 1's float fills bytes 7–10, and its
      // date starts at 11.
      trimCharacteristic.setValue(Float.floatToIntBits(value), BluetoothGattCharacteristic.FORMAT_UINT32, offset);
      putDateStamp(trimCharacteristic, currentDateStamp(), offset + 4);
    }
  }

  @Override
  public float getTrimValue(int sensorId) {
    float temp = 0;
    if (isValidSensor(sensorId)) {
      int offset = sensorId * 7;
      BluetoothGattCharacteristic trim = this.trimCharacteristic;
      // Needs offset+4 bytes, for example 11 for sensor 1. A short buffer, or an exception while
      // decoding, gives 0 rather than NO_VALUE.
      if (hasLength(trim, offset + 4)) {
        try {
          temp = getFloatValue(trim, offset);
        } catch (Exception ex) {
          // ignore and return 0
        }
      }
    }
    return temp;
  }

  @Override
  public void setTrimSetDate(int sensorId, Device.DateStamp date) {
    if (isValidSensor(sensorId)) {
      // The date starts 4 bytes into the sensor's entry: byte 4 for sensor 0, byte 11 for sensor
      // 1.
      putDateStamp(this.trimCharacteristic, date, sensorId * 7 + 4);
    }
  }

  @Override
  public void getTrimSetDate(int sensorId, Device.DateStamp date) {
    if (isValidSensor(sensorId)) {
      getDateStamp(this.trimCharacteristic, date, sensorId * 7 + 4);
    }
  }

  @Override
  public Sensor.Type getType(int sensorId) {
    Sensor.Type type = Sensor.Type.INPUT_TYPE_UNKNOWN;
    if (isValidSensor(sensorId)) {
      BluetoothGattCharacteristic settings = this.instrumentSettings;
      if (hasLength(settings, 7)) {
        // sensor types are packed in one byte: sensor 0 in the low nibble, sensor 1 in the high nibble
        int packedTypes = settings.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
        // For example, the packed byte 0x31 gives sensor 0 code 1 (K thermocouple) and sensor 1
        // code 3 (infrared type 1). Codes 0 and 4–15 stay unknown.
        int typeCode = (sensorId == 1 ? packedTypes >> 4 : packedTypes) & 0xF;
        switch (typeCode) {
        case 1:
          type = Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE;
          break;
        case 2:
          type = Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE_FIXED;
          break;
        case 3:
          type = Sensor.Type.INPUT_TYPE_INFRARED_TYPE_1;
          break;
        }
      }
    }
    return type;
  }

  @Override
  public int getSensorCount() {
    // 1 or 2, taken from sensor 1's enable flag alone.
    return isSensorEnabled(1) ? 2 : 1;
  }

  @Override
  public void setTemperatureDisplayUnit(Device.Unit unit) {
    // 255 marks an unsupported unit, and the value <= 1 test then skips the write.
    int value = 255;
    switch (unit) {
    case CELSIUS:
      value = 0;
      break;
    case FAHRENHEIT:
      value = 1;
      break;
    }
    if (value <= 1) {
      byte[] buffer = instrumentSettings.getValue();
      // A missing or empty cached value is replaced by a one-byte buffer, so in that case only the
      // unit byte is written.
      if (buffer == null || buffer.length < 1) {
        buffer = new byte[1];
      }
      buffer[0] = (byte) value;
      instrumentSettings.setValue(buffer);
      writeCharacteristic(instrumentSettings);
    }
  }

  @Override
  public void setMeasurementInterval(int seconds) {
    putIntValue(instrumentSettings, seconds, BluetoothGattCharacteristic.FORMAT_UINT16, 1);
  }

  @Override
  public void setAutoOffInterval(int interval) {
    putIntValue(instrumentSettings, interval, BluetoothGattCharacteristic.FORMAT_UINT16, 3);
  }

  @Override
  public float getEmissivity() {
    float emissivity = 0;
    if (hasLength(instrumentSettings, 8)) {
      // Byte 7 holds emissivity × 100 as an unsigned byte, so 95 reads back as 0.95. A buffer
      // shorter than 8 bytes gives 0.
      int emisivity100 = instrumentSettings.getValue()[7] & 0xFF;
      emissivity = emisivity100 / 100.0f;
    }
    return emissivity;
  }

  @Override
  public void setEmissivity(float emissivity) throws ThermaLibException {
    // Rounds to hundredths: 0.954 becomes 95, while 0.094 becomes 9 and is rejected. The range
    // test runs before the length check, so a bad value throws even when the buffer is too short
    // to write.
    int newEmissivity100 = Math.round(emissivity * 100);
    if (newEmissivity100 < 10 || newEmissivity100 > 100) { // 0.1 to 1.0
      throw new ThermaLibException(String.format("emissivity %f is not in the permitted range [0.1, 1]", emissivity));
    }
    if (hasLength(instrumentSettings, 8)) {
      instrumentSettings.getValue()[7] = (byte) newEmissivity100;
      writeCharacteristic(instrumentSettings);
    }
  }

  /**
   * Returns NO_VALUE for a null list, an id past the list's end, a buffer shorter than offset+4 or
   * an all-0xFF slot.
   */
  private float readFloat(List<BluetoothGattCharacteristic> characteristics, int sensorId, int offset) {
    float temp = Sensor.NO_VALUE;
    if (characteristics != null && sensorId < characteristics.size()) {
      BluetoothGattCharacteristic characteristic = characteristics.get(sensorId);
      if (hasLength(characteristic, offset + 4)) {
        if (!DeviceLog.regionMatches(characteristic.getValue(), offset, zeroMarker, 0, zeroMarker.length)) { // all 0xFF marks
                                                                                                            // unused
          temp = getFloatValue(characteristic, offset);
        }
      }
    }
    return temp;
  }

  /**
   * NO_VALUE is stored as the 0xFF marker so that readFloat later reports the slot as unused.
   * Out-of-range ids and short buffers are ignored.
   */
  private void writeAlarm(List<BluetoothGattCharacteristic> characteristics, int sensorId, int offset, float value) {
    if (characteristics != null && sensorId < characteristics.size()) {
      BluetoothGattCharacteristic characteristic = characteristics.get(sensorId);
      if (hasLength(characteristic, offset + 4)) {
        if (value == Sensor.NO_VALUE) { // all 0xFF marks unused
          putValue(characteristic, offset, zeroMarker);
        } else {
          putValue(characteristic, offset, value);
        }
      }
    }
  }

  @Override
  public boolean isReadingCharacteristicForSensor(BluetoothGattCharacteristic characteristic, int sensorId) {
    // indexOf gives -1 for a characteristic that is not in the list, which matches no sensor id
    // from 0 up.
    return readingCharacteristics.indexOf(characteristic) == sensorId;
  }

  private boolean isValidSensor(int sensorId) {
    // at most two sensors
    return sensorId >= 0 && sensorId < 2;
  }

  /// BLE characteristic definitions

  final GattBinding sensor1Reading = createBinding("Sensor 1 Reading", serviceUuid, "45544942-4c55-4554-4845-524db87ad701", GattBinding.READ | GattBinding.NOTIFY);
  final GattBinding sensor2Reading = createBinding("Sensor 2 Reading", serviceUuid, "45544942-4c55-4554-4845-524db87ad703", GattBinding.READ | GattBinding.NOTIFY);
  final GattBinding commandsNotifications = createBinding("Commands+Notifications", serviceUuid, "45544942-4c55-4554-4845-524db87ad705", GattBinding.READ | GattBinding.WRITE | GattBinding.NOTIFY);
  final GattBinding sensor1UserSettings = createBinding("Sensor 1 User Settings", serviceUuid, "45544942-4c55-4554-4845-524db87ad707", GattBinding.READ | GattBinding.WRITE);
  final GattBinding sensor2UserSettings = createBinding("Sensor 2 User Settings", serviceUuid, "45544942-4c55-4554-4845-524db87ad708", GattBinding.READ | GattBinding.WRITE);
  final GattBinding instrumentSettingsSpec = createBinding("Instrument Settings", serviceUuid, "45544942-4c55-4554-4845-524db87ad709", GattBinding.READ | GattBinding.WRITE);
  final GattBinding trimSettingsSpec = createBinding("TrimSettings", serviceUuid, "45544942-4c55-4554-4845-524db87ad70a", GattBinding.READ | GattBinding.WRITE);
  /**
   * Both arrays list sensor 1 then sensor 2, because bindCharacteristics pairs them by index.
   */
  final GattBinding userSettingsSpecs[] = { sensor1UserSettings, sensor2UserSettings };
  final GattBinding readingSpecs[] = { sensor1Reading, sensor2Reading };
  private final UUID[] requiredServiceIds = { serviceUuid };

  @Override
  public void sendCommand(int command, byte[] data) {
    // -1 marks a command id with no mapping, and such a command is dropped.
    int value = -1;
    switch (command) {
    case Device.CommandType.MEASURE:
      value = 0x10;
      break;
    case Device.CommandType.IDENTIFY:
      value = 0x20;
      break;
    case Device.CommandType.SET_DEFAULTS:
      value = 0x30;
      break;
    case Device.CommandType.FACTORY_RESET:
      value = 0x40;
      break;
    }
    if (value != -1) {
      // make sure there is a buffer to write the command into
      byte[] buffer = this.notificationCharacteristic.getValue();
      // Replaces a missing or short buffer with 2 zero bytes so the 16-bit code fits at offset 0.
      // A buffer of 2 or more bytes is kept.
      if (buffer == null || buffer.length < 2) {
        this.notificationCharacteristic.setValue(new byte[2]);
      }
      // Stores the command code as unsigned 16-bit at offset 0, the same place
      // getDeviceNotificationType reads incoming codes from.
      putIntValue(this.notificationCharacteristic, value, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
    }
  }
}
