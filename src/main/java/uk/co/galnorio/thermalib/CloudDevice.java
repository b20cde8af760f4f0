/*
 * Mirrors one WiFi thermometer held by a cloud service: user changes to alarms, names, units and
 * intervals are written into localSettings and sent through the service, while a fetchTask on the
 * service's worker handler reads the cached instrument state into remoteSettings.
 * requestConnection or refresh starts the cycle: initiateConnection zeroes the known timestamps
 * and posts fetchTask, which polls settings, fetches packets and reposts itself while the device
 * is connected or connecting. A three-state poll machine, entered through requestSettings, stops
 * the instrument's state from replacing localSettings until the instrument has answered a settings
 * request and then gone quiet. Fetch errors disconnect the device only once its next expected
 * transmission plus disconnectGraceMs has passed. A connectivity broadcast receiver calls refresh,
 * which reconnects when auto-reconnect is set and a network is up.
 */
package uk.co.galnorio.thermalib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implementation for thermometers which connect using WiFi
 */
class CloudDevice extends AbstractDevice {

    // grace period after the expected next transmission before a fetch error disconnects the device
    static long disconnectGraceMs = 1000;

    private static String logTag = CloudDevice.class.getSimpleName();
    /**
     * Static, so one formatter is shared by every CloudDevice; it is used only to print timestamps
     * in logSettingsUpdate.
     */
    private static final DateFormat timeFormat;
    static {
        timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    }
    /**
     * This is the delay schedulePoll actually uses; only setPollState and requestSettings
     * recompute it from pollIntervalMs, so changing pollIntervalMs alone leaves it unchanged until
     * the next state transition.
     */
    private int fetchDelayMs = 10000;      // millisconds between automatic fetches of history
    /**
     * Zero means polling is switched off; when fetchDelayMs is derived, any value under 1000 falls
     * back to 10000.
     */
    private int pollIntervalMs = 10000;    // user specified polling interval

    private final int fetchTimeoutMs = 15000;
    private String deviceName;           // user-assigned name
    private String serialNumber = "";
    private String modelNumber;          // generated from hardware attributes
    private int sensorCount;
    /**
     * Supplies the worker handler that runs fetchTask, the context used for connectivity checks,
     * the delegate told of settings loads, and the path for settings requests.
     */
    private CloudAdapter service;
    private CloudSoap cloudClient;
    /**
     * Getters for user-editable values read this copy and pushSettings sends it whole;
     * loadRemoteSettings replaces it with a snapshot of remoteSettings, which discards any edit
     * not yet reflected remotely.
     */
    private DeviceSettingsImpl localSettings;   // settings from the user
    /**
     * Replaced whole by applyRemoteState and reset to an empty instance on connect and disconnect;
     * readings, trims, sensor types, battery and firmware are read from it.
     */
    private DeviceSettingsImpl remoteSettings;  // last known remote settings
    private DeviceType deviceType;
    /**
     * While false, the next NORMAL poll loads remote settings even when the settings timestamp has
     * not moved; disconnect clears it again.
     */
    private boolean snapshotTaken = false;
    /**
     * Set by requestConnection and cleared by requestDisconnection; a disconnect triggered from
     * refresh keeps the current value so a later network change can reconnect.
     */
    private boolean autoReconnect;                // automatically attempt re-connection
    private BroadcastReceiver networkReceiver;    // notification handler for network connectivity change
    /**
     * Broadcast timestamps must be later than this before WAIT_FOR_INSTRUMENT advances;
     * requestSettings sets it.
     */
    private long requestTime = 0;

    // -------------------------------------------------------------------------------------------
    // POLLING STATE MACHINE
    //
    // NORMAL: poll settings and fetch packets; reload settings from server when they change.
    //
    // client settings request -> enter WAIT_FOR_INSTRUMENT
    // WAIT_FOR_INSTRUMENT: when a broadcast newer than the request arrives enter WAIT_FOR_NO_FURTHER_UPDATES
    // WAIT_FOR_NO_FURTHER_UPDATES: on a further broadcast, or after 15 seconds without a settings
    // update, reload settings from server, update client display and return to NORMAL
    private final int stateNormal = 0;
    private final int stateWaitInstrument = 1;
    private final int stateWaitUpdates = 2;

    private int pollState = stateNormal;      // current state as above
    /**
     * Wall-clock time, not instrument time; measures the 15 second quiet window in
     * WAIT_FOR_NO_FURTHER_UPDATES.
     */
    private long lastUpdateMillis = 0;        // timestamp of latest reported update to settings

    private boolean refreshPending = false;  // local flag set during client request to update (refresh)

    /**
     * Both timestamps start at 0 and are reset to 0 on connect and disconnect, so the first cached
     * instrument with positive timestamps always counts as changed.
     */
    private long settingsUpdateTime = 0;    // instrument time of last known change to settings
    private long broadcastUpdateTime = 0;   // instrument time of last received broadcast
    // -------------------------------------------------------------------------------------

    /**
     * Constructor
     *
     * @param context: Application context
     * @param serviceId: Device identifier, used to derive the serial number
     * @param service: ThermaLib Cloud service implementation
     *
     */
    CloudDevice(Context context, String serviceId, CloudAdapter service) {
        // A new device starts UNREGISTERED on the cloud transport; requestConnection moves it on.
        super(context, serviceId, ThermaLib.Transport.WS_THERMACLOUD, ConnectionState.UNREGISTERED);

        serialNumber = PacketUtils.addPrefix(serviceId);
        // The default name is the serial with its prefix removed plus a fixed suffix;
        // setDeviceName can replace it later.
        deviceName = PacketUtils.removePrefix(serialNumber) + " Therma WiFi"; // default device name
        this.service = service;
        // The cast throws ClassCastException if the service's client is not a CloudSoap.
        this.cloudClient = (CloudSoap) service.getCloudClient();
        localSettings = new DeviceSettingsImpl();
        remoteSettings = new DeviceSettingsImpl();

        autoReconnect = false;

        // The receiver stays registered on the given context until the library drops the device.
        registerNetworkReceiver(getContext());
    }

    /**
     * isActive answers true if there is a report of connected or connecting state.
     */
    private boolean isActive() {
        // CONNECTING counts as active, so fetchTask keeps polling while waiting for the first
        // successful poll that applyRemoteState turns into CONNECTED.
        ConnectionState currentState = getConnectionState();

        return currentState == ConnectionState.CONNECTED || currentState == ConnectionState.CONNECTING;
    }

    /**
     * registerNetworkReceiver sets up broadcast listener for network status changes such as connect
     */
    private void registerNetworkReceiver(Context context) {
        // Acts only while the device is not connected; refresh then reconnects only when
        // autoReconnect is set and a network is available.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Log.d("NETWORK", String.format("NETWORK CHANGE -> %s, mAutoReconnect is %s"
                        , isNetworkAvailable() ? "AVAILABLE" : "NOT AVAILABLE,"
                        , autoReconnect ? "true" : "false"));
                if (!isConnected()) refresh();
            }
        };

        IntentFilter filter = new IntentFilter();
        // The connectivity-change action is given as a literal string rather than a
        // ConnectivityManager constant.
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        context.registerReceiver(networkReceiver, filter);
    }

    /**
     * Called when the library drops the device, so the receiver no longer holds it.
     */
    void unregisterNetworkReceiver() {
        // The field is nulled after unregistering, so a second call does nothing.
        if (networkReceiver != null) {
            getContext().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    @Override
    protected Sensor createSensor(int i) {
        return new CloudSensor(i);
    }

    /**
     * User-editable values (alarms, enabled flag, name) live in localSettings, measured and
     * hardware values (reading, trim, type) in remoteSettings; each setter pushes settings only
     * when the value really changes.
     */
    class CloudSensor extends BaseSensor {

        /**
         * Holds the last accepted reading so a value survives polls that bring no usable reading;
         * cleared by refreshSensors when the sensor count changes.
         */
        private Reading lastReading = null;

        private CloudSensor(int index) {
            super(index);
        }

        private void clearReading() {
            lastReading = null;
        }

        @Override
        public Device getDevice() {
            return CloudDevice.this;
        }

        @Override
        public void setTrimValue(float trim) {
            // Trim cannot be written here; these setters only log, and trim values are read back
            // from remote settings.
            logCall("setTrimValue");
        }

        @Override
        public void setTrimSetDate(DateStamp dateStamp) {
            logCall("setTrimSetDate");
        }

        @Override
        public float getReading() {
            Reading reading = remoteSettings.getLastSavedReading(getIndex());
            // A null reading or one equal to 8888.0f leaves lastReading as it was, so the caller
            // gets the previous value, or NO_VALUE when none has been accepted yet.
            if (reading != null && reading.getValue() != 8888.0f) {
                this.lastReading = reading;
            }
            return this.lastReading != null ? this.lastReading.getValue() : NO_VALUE;
        }

        @Override
        public float getHighAlarm() {
            // A disabled alarm reports NO_VALUE whatever limit is still stored.
            return localSettings.isSensorHighAlarmEnabled(getIndex())
                    ? localSettings.getSensorHighLimit(getIndex()) : NO_VALUE;
        }

        @Override
        public void setHighAlarm(float limit) {
            // Comparing with the current value avoids a settings push when nothing changes;
            // passing NO_VALUE disables the alarm but leaves the old limit stored.
            if (limit != getHighAlarm()) {
                if (limit == NO_VALUE) {
                    localSettings.setSensorHighAlarmEnabled(getIndex(), false);
                } else {
                    localSettings.setSensorHighAlarmEnabled(getIndex(), true);
                    localSettings.setSensorHighLimit(getIndex(), limit);
                }
                pushSettings();
            }
        }

        @Override
        public float getLowAlarm() {
            return localSettings.isSensorLowAlarmEnabled(getIndex())
                    ? localSettings.getSensorLowLimit(getIndex()) : NO_VALUE;
        }

        @Override
        public void setLowAlarm(float limit) {
            // Same rules as setHighAlarm, applied to the low limit.
            if (limit != getLowAlarm()) {
                if (limit == NO_VALUE) {
                    localSettings.setSensorLowAlarmEnabled(getIndex(), false);
                } else {
                    localSettings.setSensorLowAlarmEnabled(getIndex(), true);
                    localSettings.setSensorLowLimit(getIndex(), limit);
                }
                pushSettings();
            }
        }

        @Override
        public float getTrimValue() {
            return remoteSettings.getSensorTrimValue(getIndex());
        }

        @Override
        public void getTrimSetDate(DateStamp dest) {
            Date remoteTrimDate = remoteSettings.getSensorTrimDate(getIndex());
            dest.setFromDate(remoteTrimDate);
        }

        @Override
        public boolean isEnabled() {
            return localSettings.isSensorEnabled(getIndex());
        }

        @Override
        public void setEnabled(boolean enabled) {
            if (enabled != isEnabled()) {
                localSettings.setSensorEnabled(getIndex(), enabled);
                pushSettings();
            }
        }

        @Override
        public String getName() {
            return localSettings.getSensorName(getIndex());
        }

        @Override
        public boolean setName(String name) {
            // The name is pushed only when it differs; the method returns true in every case.
            if (!name.equals(getName())) {
                localSettings.setSensorName(getIndex(), name);
                pushSettings();
            }
            return true;
        }

        @Override
        public Type getType() {
            return remoteSettings.getSensorType(getIndex());
        }

        @Override
        public long getReadingTimestamp() {
            // Returns 0 until a reading has been accepted.
            return this.lastReading != null ? this.lastReading.getTimeStamp() : 0;
        }
    }

    @Override
    public String getManufacturerName() {
        // strip out branding from manufacturer name.
        return remoteSettings.getManufacturerName().replace("ThermaQ", "");
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String getHardwareRevision() {
        return "";
    }

    @Override
    public String getFirmwareRevision() {
        return remoteSettings.getFirmwareVersion();
    }

    @Override
    public String getModelNumber() {
        // Once the manufacturer name is known the result is cached; before that it is recomputed
        // on each call and "xxx-xxx" is returned.
        if (modelNumber == null)
            computeModelNumber();

        return (modelNumber == null) ? "xxx-xxx" : modelNumber;
    }

    /**
     * Builds prefix + family + spec: "THS-" when the lowercased manufacturer name starts with
     * "thermoworks", "299-" when it ends with "thermaq" and "298-" otherwise, then a code from the
     * first two sensor types; for example "ThermoWorks ThermaQ" with two K thermocouples gives
     * "THS-299-121". Does nothing, leaving modelNumber and deviceType null, while the name is
     * null.
     */
    private void computeModelNumber() {
        String manuName = remoteSettings.getManufacturerName();
        if (manuName != null) {
            String manuNameNormalized = manuName.toLowerCase();
            boolean isThermaQ = manuNameNormalized.endsWith("thermaq");
            boolean isThermoWorks = manuNameNormalized.startsWith("thermoworks");
            Sensor.Type inputType1 = localSettings.getSensorType(0);
            // The second type is null when localSettings reports a single sensor, which routes
            // two-sensor patterns to "xxx".
            Sensor.Type inputType2 = localSettings.getMaxSensorCount() > 1
                    ? localSettings.getSensorType(1) : null;
            String thsPart = isThermoWorks ? "THS-" : "";
            String qPart = isThermaQ ? "299-" : "298-";
            String specPart;
            deviceType = isThermaQ ? DeviceType.WIFI_Q : DeviceType.WIFI_TD;

            if (inputType1 == Sensor.Type.INPUT_TYPE_INTERNAL_THERMISTOR) {
                // The count here is sensorCount from the remote state, while the sensor types come
                // from localSettings.
                if (getMaxSensorCount() == 1) {
                    specPart = "001";
                } else if (inputType2 == Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR) {
                    specPart = "011";
                } else if (inputType2 == Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR_CONNECTOR) {
                    specPart = "051";
                } else {
                    // "xxx" marks a sensor combination with no known code; the other "xxx" below
                    // has the same meaning.
                    specPart = "xxx";
                }
            } else if (inputType1 == Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR_CONNECTOR
                    && inputType2 == Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR_CONNECTOR) {
                specPart = "551";
            } else if (inputType1 == Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR
                    && inputType2 == Sensor.Type.INPUT_TYPE_EXTERNAL_THERMISTOR) {
                specPart = "111";
            } else if (inputType1 == Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE
                    && inputType2 == Sensor.Type.INPUT_TYPE_K_THERMOCOUPLE) {
                specPart = "121";
            } else if (inputType1 == Sensor.Type.INPUT_TYPE_T_THERMOCOUPLE
                    && inputType2 == Sensor.Type.INPUT_TYPE_T_THERMOCOUPLE) {
                specPart = "721";
            } else {
                specPart = "xxx";
            }

            modelNumber = thsPart + qPart + specPart;
        }
    }

    @Override
    public String getSoftwareRevision() {
        return "";
    }

    @Override
    public String getProtocolVersion() {
        return "";
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public int getMaxSensorCount() {
        return sensorCount;
    }

    @Override
    public int getBatteryLevel() {
        // Maps raw 140..200 linearly onto 0..100 and clamps; for example raw 170 gives (30 * 100 /
        // 60) = 50, raw 130 gives 0 and raw 210 gives 100.
        double temp = (remoteSettings.getRawBatteryLevel() - 140f) * 100.0 / 60.0;
        if (temp > 100)
            temp = 100;
        else if (temp < 0)
            temp = 0;
        return (int) (temp);
    }

    @Override
    public BatteryWarningLevel getBatteryWarningLevel() {
        BatteryWarningLevel result = BatteryWarningLevel.FULL;

        if (remoteSettings != null) {
            int levelReading = remoteSettings.getRawBatteryLevel();
            // Thresholds apply to the raw value, not the percentage: raw 165 gives HALF and 150
            // gives CRITICAL, while raw 169 is FULL even though getBatteryLevel reports 48 for it.
            result = levelReading >= 169 ? BatteryWarningLevel.FULL :
                    levelReading >= 163 ? BatteryWarningLevel.HALF :
                            levelReading >= 157 ? BatteryWarningLevel.LOW :
                                    BatteryWarningLevel.CRITICAL;
        }
        return result;
    }

    @Override
    public void updateRssi() {
        logCall("updateRssi");
    }

    @Override
    public Device.Unit getDisplayedUnitForGenericSensorType(Sensor.GenericType genericType) {
        // Only temperature has a user-chosen unit; every other generic type returns its own fixed
        // unit.
        Unit result = genericType.unit;
        if (genericType == Sensor.GenericType.TEMPERATURE) {
            result = localSettings.getTemperatureDisplayUnit();
        }
        return result;
    }

    @Override
    public void setDisplayedUnitForGenericSensorType(Sensor.GenericType genericType, Unit displayUnit) {
        // Non-temperature types are ignored without error; for temperature, only Celsius and
        // Fahrenheit are accepted.
        if (genericType == Sensor.GenericType.TEMPERATURE) {
            if (displayUnit == Unit.CELSIUS || displayUnit == Unit.FAHRENHEIT) {
                if (displayUnit != getDisplayedUnitForGenericSensorType(genericType)) {
                    localSettings.setTemperatureDisplayUnit(displayUnit);
                    pushSettings();
                }
            } else {
                throw new IllegalArgumentException("Can only use Celsius or Fahrenheit for temperature");
            }
        }
    }

    @Override
    public int getMeasurementInterval() {
        return localSettings.getMeasurementInterval();
    }

    @Override
    public void setMeasurementInterval(int interval) {
        if (interval != getMeasurementInterval()) {
            localSettings.setMeasurementInterval(interval);
            pushSettings();
        }
    }

    @Override
    public int getAutoOffInterval() {
        // Auto-off is not supported here: the getter always returns 0 and the setter only logs.
        logCall("getAutoOffInterval");
        return 0;
    }

    @Override
    public void setAutoOffInterval(int autoOff) {
        logCall("setAutoOffInterval");
    }

    @Override
    public boolean isSensorEnabled(int index) {
        return localSettings.isSensorEnabled(index);
    }

    @Override
    public DeviceType getDeviceType() {

        // deviceType is computed together with the model number, so it stays UNKNOWN until the
        // manufacturer name is known.
        if (deviceType == null)
            computeModelNumber();

        return (deviceType == null) ? DeviceType.UNKNOWN : deviceType;
    }

    @Override
    public RemoteSettings getRemoteSettings() {
        return remoteSettings;
    }

    private void pushSettings() {
        // Sends the whole localSettings rather than the changed field and reports an update at
        // wall-clock time; it does not change the poll state.
        service.requestRemoteSettingsUpdate(this, localSettings);
        notifyUpdated(System.currentTimeMillis());
    }

    @Override
    public int getTransmissionInterval() {
        return localSettings.getTransmissionInterval();
    }

    @Override
    public void setTransmissionInterval(int interval) {
        if (interval != getTransmissionInterval()) {
            localSettings.setTransmissionInterval(interval);
            pushSettings();
        }
    }

    @Override
    public long getNextTransmissionTime() {
        // Returns 0 whenever the device is not connected.
        return isConnected() ? remoteSettings.getNextTransmission() : 0;
    }

    void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Initiate a connection to the cloud service and read the latest packets
     */
    @Override
    public void requestConnection() throws IllegalStateException, ThermaLibException {
        // Both checks throw ThermaLibException before any state changes; a successful call also
        // turns auto-reconnect on.
        if (!service.isServiceConnected()) {
            throw new ThermaLibException("Service is not connected");
        }
        if (getConnectionState() == ConnectionState.UNAVAILABLE) {
            throw new ThermaLibException("Device is not available");
        }
        autoReconnect = true;
        initiateConnection();
    }

    /**
     * Initiate a connection to the cloud service and read the latest packets
     */
    private void initiateConnection() {

        Log.d(logTag, serialNumber + "initiateConnection");
        long now = new Date().getTime();
        // Resetting remoteSettings and both timestamps makes the first poll treat the instrument
        // as changed, so applyRemoteState moves the state from CONNECTING to CONNECTED.
        setConnectionState(ConnectionState.CONNECTING, now);
        remoteSettings = new DeviceSettingsImpl();
        broadcastUpdateTime = 0;
        settingsUpdateTime = 0;

        initiateFetch();
    }

    private void initiateFetch() {
        Log.d(logTag, serialNumber + " initiateFetch");
        // start a fetch right away
        runFetchNow();
    }

    private void refreshSensors() {
        syncSensors();

        // The cast relies on createSensor producing only CloudSensor instances.
        for (Sensor sensor : getSensors()) {
            ((CloudSensor) sensor).clearReading();
        }
    }

    private void cancelPendingFetch() {
        Log.d(logTag, serialNumber + " cancelPendingFetch");
        // removeCallbacks drops every queued copy of fetchTask, not just the next one.
        if (service.getWorkerHandler() != null) {
            service.getWorkerHandler().removeCallbacks(fetchTask);
        }
    }

    private void schedulePoll() {
        // Cancelling first keeps at most one delayed fetchTask queued from here.
        cancelPendingFetch();
        if (fetchDelayMs > 0) {
            service.getWorkerHandler().postDelayed(fetchTask, fetchDelayMs);
        }
    }

    /**
     * Checks isActive a second time because pollCloud can disconnect the device through
     * handleFetchError, and that must end the loop instead of rescheduling it.
     */
    Runnable fetchTask = new Runnable() {
        @Override
        public void run() {
            Log.d(logTag, serialNumber + " mFetchTask run()");

            if (isActive()) {
                pollCloud();                        // load settings and check state change
                fetchPackets();                     // fetch packets if possible
            }

            if (isActive()) {
                schedulePoll();                     // set delay to next poll
            }
        }
    };

    private void runFetchNow() {
        Log.d(logTag, serialNumber + " runFetchNow()");
        // Posts without cancelling; refresh cancels pending fetches before it gets here.
        service.getWorkerHandler().post(fetchTask);
    }

    private void pollCloud() {
        Log.d(logTag, getSerialNumber() + String.format(": POLLING, STATE=%s", describeState(pollState)));

        try {
            // This local shadows the field; the field changes only when applyRemoteState is called
            // with this object.
            DeviceSettingsImpl remoteSettings = cloudClient.getCachedInstrument(this);

            if (remoteSettings != null) {
                long remoteBroadcastUpdate = remoteSettings.getBroadcastUpdate();
                long remoteSettingsUpdate = remoteSettings.getSettingsUpdate();
                // The comparisons are strict, so an equal or older timestamp is not a change.
                boolean remoteBroadcastUpdateModifiedSinceWeReviewed = broadcastUpdateTime < remoteBroadcastUpdate;
                boolean remoteSettingsUpdateModifiedSinceWeReviewed = settingsUpdateTime < remoteSettingsUpdate;

                // The new timestamps are stored before applyRemoteState so its notifyUpdated uses
                // their maximum.
                broadcastUpdateTime = remoteBroadcastUpdate;
                settingsUpdateTime = remoteSettingsUpdate;

                if (remoteBroadcastUpdateModifiedSinceWeReviewed
                        || remoteSettingsUpdateModifiedSinceWeReviewed) {
                    applyRemoteState(remoteSettings);

                    logSettingsUpdate(broadcastUpdateTime
                            , remoteBroadcastUpdateModifiedSinceWeReviewed
                            , settingsUpdateTime
                            , remoteSettingsUpdateModifiedSinceWeReviewed);
                }

                // Settings are not loaded in this state, so the pending local changes stay visible
                // until the instrument responds to them.
                if (pollState == stateWaitInstrument) {

                    // look for communication to instrument time stamped after the moment we
                    // posted a settings request
                    if (requestTime < broadcastUpdateTime) {
                        // For example, with requestTime 1000 a broadcast stamped 1500 counts as
                        // the instrument having seen the request, while one stamped 900 does not.
                        setPollState(stateWaitUpdates, "Broadcast timestamp updated");
                        lastUpdateMillis = System.currentTimeMillis();
                    }

                } else if (pollState == stateWaitUpdates) {

                    // we waited for instrument, it responded to the settings request now wait
                    // for further state updates which might still be in progress.
                    if (remoteSettingsUpdateModifiedSinceWeReviewed) {
                        // Each newer settings timestamp restarts the 15 second quiet window.
                        lastUpdateMillis = System.currentTimeMillis();
                    } else if (remoteBroadcastUpdateModifiedSinceWeReviewed) {
                        loadRemoteSettings();
                        setPollState(stateNormal, "Further broadcast from unit");
                    } else if (System.currentTimeMillis() - lastUpdateMillis > 15000) {
                        loadRemoteSettings();
                        setPollState(stateNormal, String.format("%.2f seconds without an update"
                                , (System.currentTimeMillis() - lastUpdateMillis) / 1000f));
                    }

                } else if (pollState == stateNormal) {
                    // In NORMAL, settings load only on a newer settings timestamp or when no
                    // snapshot has been taken since connecting.
                    if (remoteSettingsUpdateModifiedSinceWeReviewed || !snapshotTaken) {
                        loadRemoteSettings();
                    }
                }

                // the expected transmission is overdue: apply the latest state again
                if (remoteSettings.getNextTransmission() < System.currentTimeMillis()) {
                    // When the expected transmission is already overdue this runs on every poll,
                    // repeating the CONNECTED check and the update notification even if nothing
                    // changed.
                    applyRemoteState(remoteSettings);
                }
            }
        } catch (Exception e) {
            handleFetchError(e);
        }

        // A pending refresh completes after every poll, including one that failed, and is always
        // reported as true.
        if (refreshPending) {
            notifyRefreshComplete(true);
            refreshPending = false;
        }
    }

    private void logSettingsUpdate(long broadcast, boolean broadcastChanged, long settings, boolean settingsChanged) {
        // An asterisk after a timestamp marks the value that changed in this poll.
        String bc = String.format("Broadcast@%s%s"
                , timeFormat.format(new Date(broadcast))
                , (broadcastChanged) ? "*" : " ");

        String up = String.format("Settings@%s%s"
                , timeFormat.format(new Date(settings))
                , (settingsChanged) ? "*" : " ");

        String req = String.format("Request@%s", timeFormat.format(new Date(requestTime)));

        Log.d(logTag, String.format("UPDATED SETTINGS: %s %s %s", req, bc, up));
    }

    private void loadRemoteSettings() {
        localSettings = remoteSettings.getSnapshot();
        snapshotTaken = true;
        // The delegate hears of every load, including the first one after connecting.
        service.getDelegate().onRemoteSettingsChange(service, this);
    }

    private void fetchPackets() {
        Log.d(logTag, getSerialNumber() + ": fetchPackets()");
        try {
            List<Long> packetFilter = new ArrayList<Long>();
            // Every Long left in packetFilter after this call raises one CHECKPOINT notification
            // carrying that value.
            cloudClient.getPackets(service, packetFilter);

            for (int i = 0; i < packetFilter.size(); i++) {
                // a checkpoint notification: a logged packet was received
                notifyDeviceNotification(NotificationType.CHECKPOINT, null, packetFilter.get(i).longValue());
            }
        } catch (Exception e) {
            // Packet errors are only logged; unlike settings errors they never disconnect the
            // device.
            Log.e(logTag, "fetchPackets() threw an exception", e);
        }
    }

    private void applyRemoteState(DeviceSettingsImpl updatedSettings) {
        if (getConnectionState() != ConnectionState.CONNECTED) {
            setConnectionState(ConnectionState.CONNECTED, System.currentTimeMillis());
        }
        remoteSettings = updatedSettings;
        setSensorCount(updatedSettings.getMaxSensorCount());

        if (!isReady()) {
            setReady(true);
        }

        // Notifies with the later of the two instrument timestamps rather than wall-clock time.
        notifyUpdated(Math.max(broadcastUpdateTime, settingsUpdateTime));
    }

    private void handleFetchError(Exception e) {
        Log.e(logTag, "FETCH ERROR", e);

        // Only CloudException is classified by network state and status code; ParseException and
        // all other exceptions get fixed messages.
        if (e instanceof CloudException) {
            CloudException cloudException = (CloudException) e;
            int code = cloudException.getCode();
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) service.getContext()
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

            // No active network at all gives NO_INTERNET; every other case is reported as
            // UNEXPECTED.
            if (activeNetwork == null) {
                String message = getContext().getString(R.string.no_internet);
                disconnectWithReason(message, ThermaLib.ClientCallbacks.DeviceDisconnectionReason.NO_INTERNET);
            } else if (activeNetwork.isConnectedOrConnecting()) {
                disconnectWithReason(cloudException.getMessage(),
                        ThermaLib.ClientCallbacks.DeviceDisconnectionReason.UNEXPECTED);
            } else {
                // Codes 408 and 504 use the timeout message and all others the communication-error
                // message; the code is appended to either.
                if (code != 408 && code != 504) {
                    String message = getContext().getString(R.string.communication_error) + code;
                    disconnectWithReason(message, ThermaLib.ClientCallbacks.DeviceDisconnectionReason.UNEXPECTED);
                } else {
                    String message = getContext().getString(R.string.communication_timout) + code;
                    disconnectWithReason(message, ThermaLib.ClientCallbacks.DeviceDisconnectionReason.UNEXPECTED);
                }
            }
        } else if (e instanceof ParseException) {
            // Underlying parsing went wrong
            String message = "Unexpected Error|invalid data received from cloud";
            disconnectWithReason(message, ThermaLib.ClientCallbacks.DeviceDisconnectionReason.UNEXPECTED);
        } else {
            // Something else went wrong
            String message = "Unexpected Error|" + e.getLocalizedMessage();
            disconnectWithReason(message, ThermaLib.ClientCallbacks.DeviceDisconnectionReason.UNEXPECTED);
        }
    }

    private void disconnectWithReason(String message, ThermaLib.ClientCallbacks.DeviceDisconnectionReason reason) {

        if (remoteSettings != null) {

            // For example, with the next transmission expected at 100000 ms and a grace of 1000,
            // errors disconnect only once the clock passes 101000.
            long broadcastLeeWay = remoteSettings.getNextTransmission() + disconnectGraceMs;

            // Before that moment the error is dropped and the device stays active, so fetchTask
            // reschedules and tries again.
            if (broadcastLeeWay < System.currentTimeMillis()) {
                setConnectionState(ConnectionState.DISCONNECTED, System.currentTimeMillis());
                notifyUnexpectedDisconnection(message, reason);
                cancelPendingFetch();
            }
        } else {
            setConnectionState(ConnectionState.DISCONNECTED, System.currentTimeMillis());
            notifyUnexpectedDisconnection(message, reason);
            cancelPendingFetch();
        }
    }

    void setPollState(int newState, String reason) {
        Log.d(logTag, serialNumber + String.format(" STATE TRANSITION -> %s : %s"
                , describeState(newState), reason));
        pollState = newState;
        if (pollState != stateWaitUpdates) {
            // For example, pollIntervalMs 30000 gives 30000 and pollIntervalMs 0 or 500 gives
            // 10000; WAIT_FOR_NO_FURTHER_UPDATES always uses 2000.
            fetchDelayMs = pollIntervalMs >= 1000 ? pollIntervalMs : 10000;
        } else {
            // while waiting for updates, poll fairly frequently at 2 seconds
            fetchDelayMs = 2000;
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // Needs a network that is connected, not just connecting, unlike the check in
        // handleFetchError.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    public void refresh() {
        Log.d(logTag, serialNumber + " refresh()");
        // Cancelling first makes the fetch below start right away instead of after the scheduled
        // delay.
        cancelPendingFetch();

        if (isConnected()) {
            if (!isNetworkAvailable()) {
                Log.d(logTag, serialNumber + ": refresh(): no longer reachable => disconnect");
                // Passing the current autoReconnect keeps it set, so the network receiver can
                // reconnect once connectivity returns.
                disconnect(autoReconnect);
                notifyRefreshComplete(true);
            } else {
                Log.d(logTag, serialNumber + ": refresh(): still connected : Initiate Fetch");
                initiateFetch();
                // refreshPending makes the next pollCloud report refresh completion.
                refreshPending = true;
            }
        } else if (autoReconnect) {
            if (isNetworkAvailable()) {
                Log.d(logTag, serialNumber + ": refresh(): autoReconnect flag set : Initiate Connection");
                initiateConnection();
                refreshPending = true;
            } else {
                Log.d(logTag, serialNumber + ": refresh(): autoReconnect flag not set : no internet so not initating connection");
                notifyRefreshComplete(true);
            }
        }
    }

    void requestSettings(long time) {
        // Broadcasts from the instrument must be newer than this time before the poll machine
        // leaves WAIT_FOR_INSTRUMENT.
        requestTime = time;

        fetchDelayMs = pollIntervalMs >= 1000 ? pollIntervalMs : 10000;
        setPollState(stateWaitInstrument, "Client settings request");
    }

    @Override
    public void requestDisconnection() throws IllegalStateException {
        disconnect(false);
    }

    private void disconnect(boolean autoReconnect) {
        // Acts only while connected or connecting; otherwise autoReconnect is left as it was.
        if (isActive()) {
            cancelPendingFetch();

            this.autoReconnect = autoReconnect;
            setReady(false);
            remoteSettings = new DeviceSettingsImpl();
            // localSettings becomes a snapshot of the empty settings, so earlier user values no
            // longer show.
            localSettings = remoteSettings.getSnapshot();
            snapshotTaken = false;
            settingsUpdateTime = 0;
            broadcastUpdateTime = 0;
            setConnectionState(ConnectionState.DISCONNECTED, System.currentTimeMillis());
        }
    }

    @Override
    public void setPollInterval(int secondsDelay) throws ThermaLibException {
        // A negative value throws IllegalArgumentException; zero stops polling by cancelling the
        // pending fetch.
        if (secondsDelay < 0)
            throw new IllegalArgumentException("attempt to set negative poll rate");

        // The conversion is int arithmetic, so values above 2147483 seconds overflow.
        pollIntervalMs = secondsDelay * 1000;
        if (pollIntervalMs > 0)
            schedulePoll();
        else cancelPendingFetch();
    }

    @Override
    public int getPollInterval() {
        // Reports whole seconds and reports 0 for anything under one second.
        return pollIntervalMs >= 1000 ? pollIntervalMs / 1000 : 0;
    }

    void setSensorCount(int sensorCount) {
        int priorCount = this.sensorCount;
        this.sensorCount = sensorCount;
        // Sensors are rebuilt, and their cached readings cleared, only when the count actually
        // changes.
        if (sensorCount != priorCount) {
            refreshSensors();
        }
    }

    private String describeState(int poll) {
        switch (poll) {
            case stateNormal:
                return "NORMAL";
            case stateWaitInstrument:
                return "WAIT_FOR_INSTRUMENT";
            case stateWaitUpdates:
                return "WAIT_FOR_NO_FURTHER_UPDATES";
            default:
                // Any unknown state value is logged as "???".
                return "???";
        }
    }
}
