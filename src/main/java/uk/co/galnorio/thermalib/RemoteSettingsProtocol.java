/*
 * Maps a BLE instrument's GATT characteristics onto the binder interface. bindCharacteristics
 * looks up a shared instrument-settings characteristic, a commands/notifications characteristic,
 * and a user-settings and a reading characteristic per sensor; the getters and setters then decode
 * and encode fixed offsets inside those cached values. Instrument settings hold the display unit
 * at byte 0, the measurement interval at 1–2, the auto-off interval at 3–4 and sensor 1's enable
 * flag at 5. Each user-settings buffer holds the high alarm at 0, the low alarm at 4, the trim at
 * 8, its date at 12 and a type code at 15. setCharacteristics must run before the other methods,
 * since until then the characteristic fields are null and the lists empty.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class RemoteSettingsProtocol extends BLEProtocolDelegate implements BLEProtocolDelegate.ProtocolBinder {

  /**
   * Four 0xFF bytes in an alarm slot mark it unused. readFloat skips such slots, and writeAlarm
   * writes this pattern for Sensor.NO_VALUE.
   */
  private static final byte[] zeroMarker = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
  /**
   * The same four-byte pattern, found at the start of a reading buffer, means the sensor has no
   * current reading.
   */
  private static final byte[] noReadingMarker = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

  private BluetoothGattCharacteristic instrumentSettings;
  private BluetoothGattCharacteristic commandsNotifications;
  /**
   * bindCharacteristics fills this list and the settings list in step, so index i in both refers
   * to the same sensor.
   */
  private List<BluetoothGattCharacteristic> readingCharacteristics = new ArrayList<>();
  private List<BluetoothGattCharacteristic> settingsCharacteristics = new ArrayList<>();

  RemoteSettingsProtocol(BluetoothLeDevice bluetoothLeDevice) {
    super(bluetoothLeDevice);
    // Java has already run the field initialisers below, including the GattBinding specs, right
    // after the super call.
    initSpecs();
  }

  @Override
  public void bindCharacteristics(BluetoothGatt gatt) {
    instrumentSettings = findCharacteristic(gatt, this.instrumentSettingsSpec);
    commandsNotifications = findCharacteristic(gatt, this.commandsSpec);
    // A sensor counts only if its user-settings characteristic is found. Its reading
    // characteristic is then appended whatever the lookup returns, which keeps both lists the same
    // length.
    for (int i = 0; i < this.userSettingsSpecs.length; ++i) {
      BluetoothGattCharacteristic c = findCharacteristic(gatt, this.userSettingsSpecs[i]);
      if (c != null) {
        settingsCharacteristics.add(c);
        c = findCharacteristic(gatt, this.readingSpecs[i]);
        readingCharacteristics.add(c);
      }
    }
  }

  @Override
  public void setCharacteristics(BluetoothGatt gatt) {
    bindCharacteristics(gatt);
    // Binding comes first, so the fields are filled by the time notifyBound is called.
    super.notifyBound();
  }

  @Override
  public UUID[] getRequiredServices() {
    return requiredServiceIds;
  }

  @Override
  public boolean isDeviceNotificationCharacteristic(BluetoothGattCharacteristic characteristic) {
    return characteristic == this.commandsNotifications;
  }

  @Override
  public int getDeviceNotificationType(BluetoothGattCharacteristic characteristic) {
    int type = 0;
    if (characteristic == this.commandsNotifications) {
      // The code is the unsigned 16-bit little-endian value at byte 0. Codes other than 1–3, and
      // any other characteristic, give 0.
      int notificationPayload = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
      switch (notificationPayload) {
      case 1:
        type = Device.NotificationType.BUTTON_PRESSED;
        break;
      case 2:
        type = Device.NotificationType.SHUTDOWN;
        break;
      case 3:
        type = Device.NotificationType.INVALID_SETTING;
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
    // Counts the bound user-settings characteristics, so the result is 0, 1 or 2 depending on
    // which ones the device exposes.
    return this.settingsCharacteristics.size();
  }

  @Override
  public Device.Unit getTemperatureDisplayUnit() {
    Device.Unit unit = Device.Unit.CELSIUS;
    if (hasLength(instrumentSettings, 1)) {
      byte[] buffer = instrumentSettings.getValue();
      // Only a 1 means Fahrenheit; 0 or any other byte reads as Celsius.
      unit = buffer[0] == 1 ? Device.Unit.FAHRENHEIT : Device.Unit.CELSIUS;
    }
    return unit;
  }

  @Override
  public int getMeasurementInterval() {
    // Bytes 1–2 read as unsigned 16-bit; a buffer shorter than 3 bytes gives 0. The auto-off
    // interval below works the same way at bytes 3–4 and needs 5 bytes.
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
    // Only sensor 1 can be switched; sensor 0 has no flag, and other ids are ignored.
    if (sensorId == 1 && hasLength(instrumentSettings, 6)) {
      instrumentSettings.getValue()[5] = (byte) (enabled ? 1 : 0);
      writeCharacteristic(instrumentSettings);
    }
  }

  @Override
  public float getSensorReading(int sensorId) {
    float temp = Sensor.NO_VALUE;
    BluetoothGattCharacteristic reading = readingCharacteristics.get(sensorId);
    // A reading needs at least 4 bytes and must not start with the 0xFF marker, or Sensor.NO_VALUE
    // is returned. Otherwise the float comes from bytes 0–3.
    if (hasLength(reading, 4) && !DeviceLog.regionMatches(reading.getValue(), 0, noReadingMarker, 0, noReadingMarker.length)) {
      temp = getFloatValue(reading, 0);
    }
    return temp;
  }

  @Override
  public float getHighAlarm(int sensorId) {
    // The high alarm is the float at byte 0 of the sensor's user settings and the low alarm the
    // float at byte 4. Both go through readFloat's unused-slot check.
    return readFloat(this.settingsCharacteristics, sensorId, 0);
  }

  @Override
  public float getLowAlarm(int sensorId) {
    return readFloat(this.settingsCharacteristics, sensorId, 4);
  }

  @Override
  public float getTrimValue(int sensorId) {
    // Unlike the alarms, the trim at byte 8 is read without the 0xFF check, with Sensor.NO_VALUE
    // passed to the base helper as the default.
    return getFloatValue(this.settingsCharacteristics, sensorId, 8, Sensor.NO_VALUE);

  }

  @Override
  public void setHighAlarm(int sensorId, float value) {
    writeAlarm(this.settingsCharacteristics, sensorId, 0, value);
  }

  @Override
  public void setLowAlarm(int sensorId, float value) {
    writeAlarm(this.settingsCharacteristics, sensorId, 4, value);
  }

  @Override
  public void setTrimValue(int sensorId, float value) {
    putFloatValue(this.settingsCharacteristics, sensorId, 8, value);
  }

  @Override
  public void setTrimSetDate(int sensorId, Device.DateStamp date) {
    // The trim date sits at byte 12 of the same settings buffer, right after the 4-byte trim float
    // at 8.
    putDateStamp(this.settingsCharacteristics.get(sensorId), date, 12);
  }

  @Override
  public void getTrimSetDate(int sensorId, Device.DateStamp date) {
    getDateStamp(this.settingsCharacteristics.get(sensorId), date, 12);
  }

  @Override
  public Sensor.Type getType(int sensorId) {
    Sensor.Type type = Sensor.Type.INPUT_TYPE_UNKNOWN;
    // Checks both the 0–1 range and the number of bound settings before indexing. The type code is
    // the unsigned byte at 15, and only code 1 is recognised.
    if (isValidSensor(sensorId) && this.settingsCharacteristics.size() > sensorId) {
      BluetoothGattCharacteristic c = this.settingsCharacteristics.get(sensorId);
      if (hasLength(c, 16)) {
        int sensorConfig = c.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 15);
        switch (sensorConfig) {
        case 1:
          type = Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE;
          break;
        }
      }
    }
    return type;
  }

  @Override
  public int getSensorCount() {
    // The result is only ever 1 or 2: it is 2 when byte 5 of the instrument settings is 1.
    return isSensorEnabled(1) ? 2 : 1;
  }

  @Override
  public void setTemperatureDisplayUnit(Device.Unit unit) {
    // 255 remains for any unit other than Celsius or Fahrenheit, and the value <= 1 test then
    // skips the write.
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
      buffer[0] = (byte) value;
      instrumentSettings.setValue(buffer);
      writeCharacteristic(instrumentSettings);
    }
  }

  @Override
  public void setMeasurementInterval(int seconds) {
    // Stores seconds as unsigned 16-bit at offset 1, the slot getMeasurementInterval reads.
    putIntValue(instrumentSettings, seconds, BluetoothGattCharacteristic.FORMAT_UINT16, 1);
  }

  @Override
  public void setAutoOffInterval(int interval) {
    putIntValue(instrumentSettings, interval, BluetoothGattCharacteristic.FORMAT_UINT16, 3);
  }

  /**
   * Returns Sensor.NO_VALUE when the list is null, the id is past its end, the buffer is shorter
   * than offset+4 or the four bytes are all 0xFF. For example, offset 4 needs at least 8 bytes.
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
   * Mirrors readFloat. Sensor.NO_VALUE is stored as the 0xFF marker so that a later read reports
   * the slot as unused, and out-of-range ids or short buffers are ignored.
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
    return sensorId >= 0 && sensorId < 2;
  }

  /// BLE characteristic definitions

  private final GattBinding sensor1Reading = createBinding("Sensor 1 Reading", serviceUuid, "45544942-4c55-4554-4845-524db87ad701", GattBinding.READ | GattBinding.NOTIFY);
  private final GattBinding sensor2Reading = createBinding("Sensor 2 Reading", serviceUuid, "45544942-4c55-4554-4845-524db87ad703", GattBinding.READ | GattBinding.NOTIFY);
  private final GattBinding commandsSpec = createBinding("Commands+Notifications", serviceUuid, "45544942-4c55-4554-4845-524db87ad705", GattBinding.READ | GattBinding.WRITE | GattBinding.NOTIFY);
  private final GattBinding sensor1UserSettings = createBinding("Sensor 1 User RemoteSettings", serviceUuid, "45544942-4c55-4554-4845-524db87ad707", GattBinding.READ | GattBinding.WRITE);
  private final GattBinding sensor2UserSettings = createBinding("Sensor 2 User RemoteSettings", serviceUuid, "45544942-4c55-4554-4845-524db87ad708", GattBinding.READ | GattBinding.WRITE);
  private final GattBinding instrumentSettingsSpec = createBinding("Instrument RemoteSettings", serviceUuid, "45544942-4c55-4554-4845-524db87ad709", GattBinding.READ | GattBinding.WRITE);
  /**
   * Both arrays list sensor 1 then sensor 2, because bindCharacteristics pairs them by index i.
   */
  private final GattBinding userSettingsSpecs[] = { sensor1UserSettings, sensor2UserSettings };
  private final GattBinding readingSpecs[] = { sensor1Reading, sensor2Reading };
  /**
   * getRequiredServices returns this array itself.
   */
  private final UUID[] requiredServiceIds = { serviceUuid };

  @Override
  public void sendCommand(int command, byte[] data) {}

  @Override
  public float getEmissivity() { return 0;  }

  @Override
  public void setEmissivity(float emissivity) { }

  /**
   * Names are not supported here: the getter gives the empty string, and setSensorName returns
   * false.
   */
  @Override
  public String getSensorName(int sensorId) { return ""; }

  @Override
  public boolean setSensorName(int sensorId, String sensorName) { return false; }

}
