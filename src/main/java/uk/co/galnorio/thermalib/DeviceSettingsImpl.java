/*
 * Keeps one device's settings and status: device-wide values such as intervals, battery level and
 * update times, plus a SensorSettings entry for each sensor, reached by index. Every per-sensor
 * accessor checks the index with checkSensorIndex before it touches the array. The setters and
 * getSnapshot are synchronized on the instance, so a snapshot is a copy taken between whole setter
 * calls; plain getters read without the lock. resizeSensors trims the sensor array to the count
 * set through setMaxSensorCount.
 */
package uk.co.galnorio.thermalib;

import java.util.Date;

/* package */ class DeviceSettingsImpl implements CloudDeviceSettingsInternal, RemoteSettings {

    private int signalStrength;
    /**
     * Starts at 0 even though the constructor creates two sensor slots; the array follows this
     * value only after resizeSensors().
     */
    private int maxSensorCount = 0;
    private SensorSettings[] sensors;
    private boolean auditEnabled;
    private Device.Unit temperatureDisplayUnit;
    private int measurementInterval;
    private int rawBatteryLevel;
    private long sampleCount;
    /**
     * In seconds: getNextTransmission multiplies it by 1000 before adding it to a millisecond
     * time.
     */
    private int transmissionInterval;

    private String manufacturerName;
    private String firmwareVersion;
    /**
     * Time of the last broadcast, the base that getNextTransmission adds to.
     */
    private Date broadcastUpdate;
    private Date settingsUpdate;
    private Date startDate;

    DeviceSettingsImpl() {
        // Two filled sensor slots exist from the start, so per-sensor calls on a new object pass
        // checkSensorIndex for indexes 0 and 1.
        sensors = new SensorSettings[2];

        for(int i=0; i<2; ++i)
            sensors[i] = new SensorSettings();

        auditEnabled = false;
        temperatureDisplayUnit = Device.Unit.CELSIUS;
        measurementInterval = 0;
        rawBatteryLevel = 0;
        sampleCount = 0;
        transmissionInterval = 0;
        // Dates start at the epoch rather than null, and the copy constructor clones them.
        startDate = new Date(0);

        manufacturerName = "";
        firmwareVersion = "";
        broadcastUpdate = new Date(0);
        settingsUpdate = new Date(0);
    }

    /**
     * Copy used by getSnapshot. Each sensor entry is rebuilt through the SensorSettings copy
     * constructor and the dates are cloned, so setters called on this object later do not change
     * the snapshot.
     */
    private DeviceSettingsImpl(DeviceSettingsImpl original) {
        signalStrength = original.signalStrength;
        // The copy keeps the original's array length, which can differ from maxSensorCount.
        sensors = new SensorSettings[original.sensors.length];

        for(int i = 0; i< sensors.length; ++i)
            sensors[i] = new SensorSettings(original.sensors[i]);
        auditEnabled = original.auditEnabled;
        temperatureDisplayUnit = original.temperatureDisplayUnit;
        measurementInterval = original.measurementInterval;
        sampleCount = original.sampleCount;
        startDate = (Date) original.startDate.clone();
        transmissionInterval = original.transmissionInterval;

        manufacturerName = new String(original.manufacturerName);
        firmwareVersion = new String(original.firmwareVersion);
        rawBatteryLevel = original.rawBatteryLevel;
        broadcastUpdate = (Date) original.broadcastUpdate.clone();
        settingsUpdate = (Date) original.settingsUpdate.clone();
        maxSensorCount = original.maxSensorCount;
    }

    private void checkSensorIndex(int index) {
        // Throws IllegalStateException if the array was never set up or was resized to zero,
        // before any bounds check.
        if( sensors == null || sensors.length == 0 ) {
            throw new IllegalStateException("Sensor access requested before sensor info has been initialised");
        }
        // For example, with two slots, index 2 throws IndexOutOfBoundsException naming 1 as the
        // highest index.
        if( index >= sensors.length ) {
            throw new IndexOutOfBoundsException(String.format(
                    "Sensor access requested for index %d. Max index is %d", index, sensors.length-1));
        }
    }

    @Override
    public synchronized void setSensorHighAlarmEnabled(int index, boolean value) {
        checkSensorIndex(index);
        sensors[index].setHighAlarmEnabled(value);
    }

    @Override
    public boolean isSensorHighAlarmEnabled(int index){
        checkSensorIndex(index);
        return sensors[index].isHighAlarmEnabled();
    }

    @Override
    public synchronized void setSensorLowAlarmEnabled(int index, boolean value) {
        checkSensorIndex(index);
        sensors[index].setLowAlarmEnabled(value);
    }

    @Override
    public boolean isSensorLowAlarmEnabled(int index){
        checkSensorIndex(index);
        return sensors[index].isLowAlarmEnabled();
    }

    @Override
    public synchronized void setSensorHighLimit(int index, float value) {
        checkSensorIndex(index);
        sensors[index].setHighLimit(value);
    }

    @Override
    public float getSensorHighLimit(int index) {
        checkSensorIndex(index);
        return sensors[index].getHighLimit();
    }

    @Override
    public synchronized void setSensorLowLimit(int index, float value) {
        checkSensorIndex(index);
        sensors[index].setLowLimit(value);
    }

    @Override
    public float getSensorLowLimit(int index) {
        checkSensorIndex(index);
        return sensors[index].getLowLimit();
    }

    @Override
    public synchronized void setSensorName(int index, String value) {
        checkSensorIndex(index);
        // An empty name is replaced by a 1-based default, so index 0 becomes "Sensor 1"; a null
        // value throws NullPointerException.
        if (value.equals(""))
            sensors[index].setName("Sensor " + (index + 1));
        else
            sensors[index].setName(value);
    }

    @Override
    public String getSensorName(int index) {
        checkSensorIndex(index);
        return sensors[index].getName();
    }

    @Override
    public synchronized void setSensorAlarmDelay(int index,long value) {
        checkSensorIndex(index);
        sensors[index].setAlarmDelay(value);
    }

    @Override
    public long getSensorAlarmDelay(int index) {
        checkSensorIndex(index);
        return sensors[index].getAlarmDelay();
    }

    @Override
    public synchronized void setSensorTrimDate(int index, Date value) {
        checkSensorIndex(index);
        sensors[index].setTrimDate(value);
    }

    @Override
    public Date getSensorTrimDate(int index) {
        checkSensorIndex(index);
        return sensors[index].getTrimDate();
    }

    @Override
    public synchronized void setSensorTrimValue(int index, float value) {
        checkSensorIndex(index);
        sensors[index].setTrimValue(value);
    }

    @Override
    public float getSensorTrimValue(int index) {
        checkSensorIndex(index);
        return sensors[index].getTrimValue();
    }

    @Override
    public synchronized void setSensorEnabled(int index, boolean value) {
        checkSensorIndex(index);
        sensors[index].setEnabled(value);
    }

    @Override
    public synchronized void setSensorType(int index, Sensor.Type value) {
        checkSensorIndex(index);
        sensors[index].setType(value);
    }

    @Override
    public synchronized void setManufacturerName(String value) {
        manufacturerName = value;
    }

    @Override
    public synchronized void setFirmwareVersion(String value) {
        firmwareVersion = value;
    }

    @Override
    public synchronized void setRawBatteryLevel(int value) {
        rawBatteryLevel = value;
    }

    @Override
    public synchronized void setBroadcastUpdate(Date value) {
        broadcastUpdate = value;
    }

    @Override
    public synchronized void setSettingsUpdate(Date value) {
        settingsUpdate = value;
    }

    @Override
    public String getManufacturerName() {
        return manufacturerName;
    }

    @Override
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    @Override
    public int getRawBatteryLevel() {
        return rawBatteryLevel;
    }

    @Override
    public long getBroadcastUpdate() {
        // A null update date reads as 0 instead of throwing.
        return broadcastUpdate != null ? broadcastUpdate.getTime() : 0;
    }

    @Override
    public long getSettingsUpdate() {
        return settingsUpdate != null ? settingsUpdate.getTime() : 0;
    }

    @Override
    public long getNextTransmission() {
        // Adds the transmission interval to the last broadcast time. For example, a broadcast at
        // 1,000,000 ms with a 60 s interval gives 1,060,000 ms; with no broadcast date the result
        // is 0.
        return broadcastUpdate != null ? broadcastUpdate.getTime() + transmissionInterval*1000 : 0;
    }

    @Override
    public Sensor.Type getSensorType(int index){
        checkSensorIndex(index);
        return sensors[index].getType();
    }

    @Override
    public BaseSensor.Reading getLastSavedReading(int index){
        checkSensorIndex(index);
        return sensors[index].getLastSample();
    }

    // Get a snapshot of the state of the current object
    @Override
    public synchronized DeviceSettingsImpl getSnapshot() {
        return new DeviceSettingsImpl(this);
    }

    @Override
    public boolean isSensorEnabled(int index){ checkSensorIndex(index); return sensors[index].isEnabled();}

    @Override
    public int getSignalStrength() {
        return signalStrength;
    }

    /**
     * Unlike the interface setters, this one does not take the instance lock.
     */
    protected void setSignalStrength(int signalStrength){    this.signalStrength = signalStrength;}

    // AUDITING
    @Override
    public synchronized void setAuditEnabled(boolean value) {
        auditEnabled = value;
    }

    @Override
    public boolean isAuditEnabled() {
        return auditEnabled;
    }

    // TEMPERATURE DISPLAY UNIT
    @Override
    public synchronized void setTemperatureDisplayUnit(Device.Unit unit) {
        temperatureDisplayUnit = unit;
    }

    @Override
    public Device.Unit getTemperatureDisplayUnit() {
        return temperatureDisplayUnit;
    }

    // CHANNEL SAMPLES
    @Override
    public synchronized void setLastSample(int index, BaseSensor.Reading r ) {
        checkSensorIndex(index);
        sensors[index].setLastSample(r);
    }

    @Override
    public synchronized void setMeasurementInterval(int value) {
        measurementInterval = value;
    }

    @Override
    public int getMeasurementInterval() {
        return measurementInterval;
    }

    @Override
    public synchronized void setSampleCount(long value) {
        sampleCount = value;
    }

    @Override
    public long getSampleCount() {
        return sampleCount;
    }

    @Override
    public synchronized void setStartDate(Date value) {
        startDate = value;
    }

    @Override
    public Date getStartDate() {
        return startDate;
    }

    @Override
    public synchronized void setTransmissionInterval(int value) {
        transmissionInterval = value;
    }

    @Override
    public int getTransmissionInterval() {
        return transmissionInterval;
    }

    /** The maximum number of sensors; resizeSensors() sizes the sensor settings array to it. */
    @Override
    public int getMaxSensorCount(){
        // Only a stored number; changing it does not affect the sensors array until
        // resizeSensors() is called.
        return maxSensorCount;
    }

    @Override
    public void setMaxSensorCount(int maxSensorCount) {
        this.maxSensorCount = maxSensorCount;
    }

    void resizeSensors(){
        // Copies existing entries by reference into an array of exactly getMaxSensorCount() slots;
        // for example, a count of 1 keeps sensor 0 and drops sensor 1.
        SensorSettings[] destArray = new SensorSettings[getMaxSensorCount()];
        for (int index = 0; index < getMaxSensorCount(); index++) {
            destArray[index] = sensors[index];
        }
        sensors = destArray;
    }
}
