/*
 * Supplies a binder whose operations all do nothing. Getters return zero, false, an empty string
 * or array, null for a sensor name, Celsius for the unit and the unknown sensor type, and setters
 * and commands discard their arguments. It implements both binder interfaces, so it can stand in
 * wherever either is expected, and it reports no required services and no sensors.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

class NullProtocolBinder implements BLEProtocolDelegate.BaseBinder, BLEProtocolDelegate.ProtocolBinder {

  @Override
  public UUID[] getRequiredServices() {
    // An empty array rather than null, so a loop over the required services runs zero times.
    return new UUID[0];
  }

  @Override
  public void setCharacteristics(BluetoothGatt gatt) {
  }

  @Override
  public boolean isBatteryNotificationCharacteristic(BluetoothGattCharacteristic pCharacteristic) {
    return false;
  }

  @Override
  public float getSensorReading(int zeroBasedSensorNumber) {
    return 0;
  }

  @Override
  public int getSensorCount() {
    return 0;
  }

  @Override
  public boolean setSensorName(int zeroBasedSensorId, String sensorName) {
    return false;
  }

  @Override
  public String getSensorName(int zeroBasedSensorId) {
    // Returns null, unlike the string getters below, which return the empty string, so a caller
    // that trims or concatenates this result must check for null first.
    return null;
  }

  @Override
  public Device.Unit getTemperatureDisplayUnit() {
    // Celsius is also the unit the other protocols in this package fall back to when their
    // settings buffer is too short.
    return Device.Unit.CELSIUS;
  }

  @Override
  public int getMeasurementInterval() {
    return 0;
  }

  @Override
  public int getAutoOffInterval() {
    return 0;
  }

  @Override
  public boolean isSensorEnabled(int zeroBasedSensorId) {
    return false;
  }

  @Override
  public void setTemperatureDisplayUnit(Device.Unit unit) {
  }

  @Override
  public void setMeasurementInterval(int value) {
  }

  @Override
  public void setAutoOffInterval(int value) {
  }

  @Override
  public void setSensorEnabled(int zeroBasedSensorId, boolean enabled) {
  }

  @Override
  public boolean isDeviceNotificationCharacteristic(BluetoothGattCharacteristic pCharacteristic) {
    return false;
  }

  @Override
  public String getManufacturerName() {
    return "";
  }

  @Override
  public String getModelNumber() {
    return "";
  }

  @Override
  public String getSerialNumber() {
    return "";
  }

  @Override
  public String getHardwareRevision() {
    return "";
  }

  @Override
  public String getFirmwareRevision() {
    return "";
  }

  @Override
  public String getSoftwareRevision() {
    return "";
  }

  @Override
  public int getBatteryLevel() {
    return 0;
  }

  @Override
  public void sendCommand(int commandId, byte[] data) {
  }

  @Override
  public boolean isReadingCharacteristicForSensor(BluetoothGattCharacteristic pCharacteristic, int zeroBasedSensorId) {
    return false;
  }

  @Override
  public int checkUpgrade(BluetoothGattCharacteristic pCharacteristic) {
    return 0;
  }

  @Override
  public int getDeviceNotificationType(BluetoothGattCharacteristic characteristic) {
    return 0;
  }

  @Override
  public byte[] getDeviceNotificationData(BluetoothGattCharacteristic characteristic) {
    // A new zero-length array is made on each call.
    return new byte[0];
  }

  @Override
  public int getMaxSensorCount() {
    return 0;
  }

  @Override
  public float getHighAlarm(int zeroBasedSensorId) {
    return 0;
  }

  @Override
  public float getLowAlarm(int zeroBasedSensorId) {
    return 0;
  }

  @Override
  public void setHighAlarm(int zeroBasedSensorId, float value) {
  }

  @Override
  public void setLowAlarm(int zeroBasedSensorId, float value) {
  }

  @Override
  public void setTrimValue(int zeroBasedSensorId, float value) {
  }

  @Override
  public float getTrimValue(int zeroBasedSensorId) {
    return 0;
  }

  @Override
  public void setTrimSetDate(int zeroBasedSensorId, Device.DateStamp date) {
  }

  @Override
  public void getTrimSetDate(int zeroBasedSensorId, Device.DateStamp date) {
  }

  @Override
  public void setEmissivity(float emissivity) {
  }

  @Override
  public float getEmissivity() {
    return 0;
  }

  @Override
  public void bindCharacteristics(BluetoothGatt gatt) {
  }

  @Override
  public Sensor.Type getType(int zeroBasedSensorId) {
    // Reports the unknown input type for every id, in range or not.
    return Sensor.Type.INPUT_TYPE_UNKNOWN;
  }
}
