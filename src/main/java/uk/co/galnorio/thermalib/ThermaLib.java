package uk.co.galnorio.thermalib;

import android.content.Context;

import java.util.List;
import java.util.Map;

/**
 * The main entry-point into Thermalib, a device library targeting a range of communication
 * types and device versions.
 * <p>
 * The app calls {@link #instance(Context)} to obtain this object's reference, and must ensure
 * that the passed-in {@link Context} is valid for the duration of usage.  From there, the app
 * registers one or more {@link ClientCallbacks} in order to receive events as they occur on
 * various devices.
 * <p>
 * Most notably, {@link #registerCallbacks(ClientCallbacks, String)} is used to set up callbacks,
 * and {@link #createDevice(Context, String, int)} and {@link #deleteDevice(Device)} inform
 * Thermalib of the addition and/or removal of devices.
 * <p>
 * Events are reported asynchronously to app-registered {@link ClientCallbacks} implementations.
 */
public abstract class ThermaLib {

    /**
     * Status codes for integer-returning operations; success is zero and failure is negative, so
     * callers can test with less than zero.
     */
    public static final int FAILURE = -1;
    public static final int SUCCESS = 0;

    /**
     * Indicates whether more-exhaustive events should be logged from the Bluetooth LE transport.
     */
    public static boolean VERBOSE_BLE_LOGGING_ENABLED = false;

    /**
     * Transport types, used by some methods to specify a particular communication scheme.
     */
    public static class Transport {
        /**
         * Transport values are distinct bit-like constants; SIMULATED sits in the high bit so it
         * never collides with the real transports in the low range.
         */
        public static final int BLUETOOTH_LE = 1;
        public static final int WS_THERMACLOUD = 2;
        public static final int SIMULATED = 0x80;
        /**
         * UNKNOWN uses the full byte, so any value above SIMULATED that is not one of these
         * constants should be treated as unknown.
         */
        public static final int UNKNOWN = 0xFF;
    }

    /**
     * The result of a scan operation, as reported to {@link ClientCallbacks#onScanComplete(int, ScanResult, int, String)}
     * to indicate the status of the now-completed scan for a particular device transport.
     */
    public enum ScanResult {
         /**
         * A scan was unable to be achieved successfully.
         */
        FAILURE_UNSPECIFIED("unspecified scan failure"),
         /**
         * The scan was successful.
         */
        SUCCESS("success"),
         /**
         * The relevant scan service is not connected and is unable to be used.
         */
        FAILURE_SERVICE_NOT_CONNECTED("service not connected"),
         /**
         * The relevant device type is not supported.
         */
        FAILURE_DEVICE_TYPE_NOT_SUPPORTED("device type not supported"),
         /**
         * A scan for the relevant transport was already in progress at the time.
         */
        FAILURE_SCAN_IN_PROGRESS("scan already in progress"),
         /**
         * The scan could not be achieved due to authorization problems.
         */
        FAILURE_AUTHORIZATION("authorization failure");

        /**
         * Fixed per constant at declaration; getDesc returns this text unchanged, and
         * TransportAdapter writes it into its scan-complete log line.
         */
        private final String description;
        private ScanResult(String description) {
            this.description = description;
        }

        /**
         * Returns the human-readable description of the associated scan outcome.
         * @return the description
         */
        public String getDesc() {
            return description;
        }
    }

    /**
     * Callback interface to indicate activity from all devices managed by this object.
     */
    public interface ClientCallbacks {

        /**
         * Indicates that a new device has just been discovered.
         * @param device the resulting found device being reported.
         * @param timestamp indicates the current System time (millis past Epoch) when this was
         *                  established.
         */
        void onNewDevice(Device device, long timestamp);

        /**
         * Indicates that a particular device has just been updated in some way.
         * @param device    the resulting updated device being reported.
         * @param timestamp indicates the current System time (millis past Epoch) when this was
         *                  established.
         */
        void onDeviceUpdated(Device device, long timestamp);

        /**
         * Indicates that a particular device's connection state has just changed.
         * @param device    the resulting updated device being reported.
         * @param newState  the new connection state of the device
         * @param timestamp indicates the current System time (millis past Epoch) when this was
         *                  established.
         * @see Device#getConnectionState()
         */
        void onDeviceConnectionStateChanged(Device device, Device.ConnectionState newState, long timestamp);

        /**
         * Indicates that a notification has been received from a particular device.
         * @param device the resulting updated device being reported.
         * @param notificationId the Id of the notification.
         * @param value a byte array from the notification of the value received
         * @param timestamp indicates the current System time (millis past Epoch) when this was
         *                  established.
         */
        void onDeviceNotificationReceived(Device device, int notificationId, byte[] value, long timestamp);

        /**
         * Indicates that the settings of a device have been received remotely.
         * @param device the resulting updated device being reported.
         */
        void onRemoteSettingsReceived(Device device);

        /**
         * Indicates that a device is ready for use.
         * @param device    the resulting updated device being reported.
         * @param timestamp indicates the current System time (millis past Epoch) when this was
         *                  established.
         */
        void onDeviceReady(Device device, long timestamp);

        /**
         * Indicates that a device has just been unintentionally disconnected.
         *
         * @see #onUnexpectedDeviceDisconnection(Device, long)
         * @param device    the resulting updated device being reported.
         * @param reason    message for the reason behind the disconnect
         * @param reasonId  the reason behind the disconnect
         * @param timestamp indicates the current System time (millis past Epoch) when this was
         *                  established.
         */
        void onUnexpectedDeviceDisconnection(Device device, String reason, DeviceDisconnectionReason reasonId, long timestamp);

        /**
         * The reason for the device disconnecting.
         */
        enum DeviceDisconnectionReason {
            /**
             * Each reason carries a default message that can be shown when the disconnect callback
             * supplies no more specific reason text.
             */
            UNKNOWN("Unknown Reason"),
            USER("User Disconnection"),
            NO_INTERNET("No Internet"),
            NO_BLUETOOTH("No Bluetooth"),
            AUTHENTICATION_FAIL("Authentication Failed"),
            UNEXPECTED("Unexpected Disconnection"),
            SHUTDOWN("Device Shutdown");

            /**
             * Set once by the constructor and never reassigned afterwards.
             */
            private String defaultMessage;
            DeviceDisconnectionReason(String message) {defaultMessage = message;}
            public String getDefaultMessage() {return defaultMessage;}
        }

        /**
         * Indicates that a device has been unintentionally disconnected.
         *
         * @param device    the resulting updated device being reported.
         * @param timestamp indicates the current System time (millis past Epoch) when this was
         *                  established.
         */
        void onUnexpectedDeviceDisconnection(Device device, long timestamp);

        /**
         * Indicates that a message has just been received from its device.
         * @param device    the resulting updated device being reported.
         * @param datagram  the message being reported.
         * @param timestamp indicates the current System time (millis past Epoch) when this was
         *                  established.
         */
        void onMessage(Device device, String datagram, long timestamp);

        /**
         * Indicates that a device access request has completed.
         * @param device    the resulting updated device being reported.
         * @param granted   whether the access request was granted or denied
         * @param note      details about the result of the access request
         */
        void onDeviceAccessRequestComplete(Device device, boolean granted, String note);

        /**
         * Indicates that a device access revoke request has completed.
         * @param device        the resulting updated device being reported.
         * @param revokeGranted whether the access revoke request was granted or denied
         * @param note          details about the result of the revoke request
          */
        void onDeviceRevokeRequestComplete(Device device, boolean revokeGranted, String note);

        /**
         * Indicates that a scan has just completed over a particular transport type.
         * @param transportType the transport type being scanned, as {@link Transport} constants.
         * @param status        the status of the scan
         * @param result        the number of devices that were found in this scan.
         * @param errorMessage  message to determine what has gone wrong if the scan fails.
         */
        void onScanComplete(int transportType, ScanResult status, int result, String errorMessage);

        /**
         * @deprecated use {@link #onScanComplete(int, ScanResult, int, String)} instead
         * Indicates that a scan has just completed over a particular transport type.
         * @param transportType the transport type being scanned, as {@link Transport} constants.
         * @param result        the number of devices that were found in this scan.
         */
        @Deprecated
        void onScanComplete(int transportType, int result);

        /**
         * Indicates that a request made with {@link ThermaLib#requestService(int, String)} has completed.
         * @param transportType the transport type that was requested
         * @param accessible    whether the request was accepted.
         * @param request       details about the request
         * @param status        details about the result of the request
         */
        void onRequestServiceComplete(int transportType, boolean accessible, String request, String status);

        /**
         * Indicates that a device has just been deleted.
         * @param deviceAddress the address of the Device that was just deleted.
         * @param transportType the transport type of the Device, as a {@link Transport} constant.
         */
        void onDeviceDeleted(String deviceAddress, int transportType);

        /**
         * Indicates that the RSSI of the device has been updated.
         * @param device the device being reported
         * @param rssi the new rssi of the device
         */
        void onRssiUpdated(Device device, int rssi);

        /**
         * Indicates that the device has been refreshed
         * @param device the device being reported
         * @param successful whether the refresh was successful
         * @param timestamp indicates the current System time (millis past Epoch) when this was
         *                  established.
         */
        void onRefreshComplete(Device device, boolean successful, long timestamp);

        /**
         * Indicates that the battery level of the device has been received.
         * @param device         the resulting updated device being reported.
         * @param batteryLevel   the battery level received
         * @param timestamp      indicates the current System time (millis past Epoch) when this was
         *                       established.
         * @see Device#getBatteryLevel()
         */
        void onBatteryLevelReceived(Device device, int batteryLevel, long timestamp);
    }

    /**
     * Obtains the Thermalib instance.
     * @param context the context used by the library.
     * @return      The resulting Thermalib instance
     */
    public static ThermaLib instance(Context context) {
        // All callers share the single instance held by ThermaLibHolder; the context passed on the
        // first call must stay valid while the library is in use.
        return ThermaLibHolder.getInstance(context);
    }

    /**
     * Closes the underlying objects previously allocated by {@link #instance(Context)}.
     */
    public static void close() {
        // After closing, a later call to instance(Context) goes back to ThermaLibHolder to obtain
        // the library again.
        ThermaLibHolder.destroyInstance();
    }

    /**
     * Resets this instance.
     */
    public abstract void reset();

    /**
     * Obtains all of the devices as currently known by the library, of all transport types.
     * @return A list of Devices
     */
    public abstract List<Device> getDeviceList();

    /**
     * Adds simulated devices to the library.
     * @param total how many simulated devices should be added
     */
    public abstract void addSimulators(int total);

    /**
     * Creates a new device representing the supplied transport address and transport type.
     *
     * @param context the context supplied by the caller
     * @param transportAddress the address of the device, such as a Bluetooth MAC address
     * @param transportType the transport type, as a {@link Transport} constant
     * @return the newly-created {@link Device}
     */
    public abstract Device createDevice(Context context, String transportAddress, int transportType);

    /**
     * Removes a device from the list.  See {@link #createDevice(Context, String, int)}
      * @param device the device to be deleted
     * @return whether the device was deleted
     */
    public abstract boolean deleteDevice(Device device);

    /**
     * @deprecated Consider using {@link #getDeviceList()}, paying attention to the Transport types.
     */
    @Deprecated
    public abstract Device getDeviceWithAddress(String address);

    /**
     * Returns the device with the corresponding address and transport type.
     *
     * @param transportAddress the transport address of the device
     * @param transportType the transport type, as a {@link Transport} constant
     * @return the requested Device, or null otherwise.
     */
    @Deprecated
    public abstract Device getDeviceWithAddressAndTransport(String transportAddress, int transportType);

    /**
     * @deprecated Consider using {@link #getDeviceList()}, paying attention to the Transport types.
     */
    @Deprecated
    public abstract Device getDeviceWithIdentifier(String nickname);

    /**
     * Returns the device with the corresponding identifier and transport type.
     *
     * @param identifier the identifier of the device
     * @param transportType the transport type, as a {@link Transport} constant
     * @return the requested Device, or null otherwise.
     */
    public abstract Device getDeviceWithIdentifierAndTransport(String identifier, int transportType);

    /**
     * Indicates whether a particular transport type is supported.
     * @param transportType the transport type to be searched for, as {@link Transport} constants.
     * @return  true: the transport type is supported
     */
    public abstract boolean isTransportSupported(int transportType);

    /**
     * Indicates whether the transport used by a device is enabled.
     * @param device        the device being queried
     * @return              returns whether the transport used by a device is enabled
     */
    public abstract boolean isTransportEnabledForDevice(Device device);

    /**
     * @return a list of supported transports
     */
    public abstract List<Integer> getSupportedTransports();

    /**
     * @param transports a new list to replace the currently-supported transport types
     */
    public abstract void setSupportedTransports(List<Integer> transports);

    /**
     * Indicates whether the relevant service for a particular transport type is connected.
     * @param transportType the transport type to be searched for, as a single value
     *                      {@link Transport} constant.
     * @return true: the requested service is connected and useable.
     */
    public abstract boolean isServiceConnected(int transportType);

    /**
     * Requests the service for a transport type.
     *
     * @see ClientCallbacks#onRequestServiceComplete(int, boolean, String, String)
     * @throws ThermaLibException upon an error in requesting this
     * @param transportType the transport type to be requested, as a single value
     *                      {@link Transport} constant.
     * @param request additional information regarding the request
     */
    public abstract void requestService(int transportType, String request) throws ThermaLibException;

    /**
     * Asynchronously starts to scan for devices.
     *
     * @param timeoutSeconds the amount of time, in seconds, to continue to scan for devices.
     * @see ClientCallbacks#onNewDevice(Device, long)
     * @return true: scan has started successfully, false: scan is not operational currently
     */
    @Deprecated
    public abstract boolean startScanForDevices(int timeoutSeconds);

    /**
     * Asynchronously starts to scan for devices.
     *
     * @param transportType the transport type to use for this scan, as {@link Transport} constants
     * @param timeoutSeconds the amount of time, in seconds, to continue to scan for devices.
     * @see ClientCallbacks#onNewDevice(Device, long)
     * @return true: scan has started successfully, false: scan is not operational currently
     */
    public abstract boolean startScanForDevices(int transportType, int timeoutSeconds);

    /**
     * Ends any active scan for devices.
     *
     * @return whether a scan was stopped
     */
    public abstract boolean stopScanForDevices();

    /**
     * Returns the version string of this library.
     * @return the version string
     */
    public abstract String getVersionNumber();

    /**
     * @param listener                      the new listener to be registered
     * @param clientDisplayName             a User-presentable name for this client
     * @return                              a key
     */
    public abstract Object registerCallbacks(ThermaLib.ClientCallbacks listener, String clientDisplayName);

    /**
     * @param listener the key returned by {@link #registerCallbacks(ClientCallbacks, String)}
     */
    public abstract void deregisterCallbacks(Object listener);

    /**
     * Returns the total number of devices that are in this Thermalib instance.
     *
     * @return the number of devices known to this Thermalib
     */
    public abstract int deviceCount();

    /**
     * Returns the number of devices of the given transport types.
     *
     * @param transportType the transport types, as {@link Transport} constants.
     * @return the number of matching devices known to this Thermalib
     */
    public abstract int deviceCount(int transportType);

    /**
     * Returns the number of devices in the given connection state.
     *
     * @param state connection state of the devices to be counted
     * @return the number of matching devices known to this Thermalib
     */
    public abstract int deviceCount(Device.ConnectionState state);

    /**
     * Returns the number of devices of the given transport types and connection state.
     *
     * @param transportType the transport types, as {@link Transport} constants.
     * @param state connection state of the devices to be counted
     * @return the number of matching devices known to this Thermalib
     */
    public abstract int deviceCount(int transportType, Device.ConnectionState state);

    /**
     * Requests access to the device.
     *
     * @param device the device to request access to
     * @throws ThermaLibException device access failed
     */
    public abstract void requestDeviceAccess(Device device, Object deviceAccessKey) throws ThermaLibException;

    /**
     * Revokes access to the device.
     *
     * @param device the device to revoke the access from
     * @throws ThermaLibException device access failed
     */
    public abstract void revokeDeviceAccess(Device device) throws ThermaLibException;

    /**
     * Empty ClientCallbacks implementation; subclasses override the callbacks they are interested in.
     */
    public static class ClientCallbacksBase implements ClientCallbacks {

        /**
         * Every callback here is a no-op, so a client only overrides the events it needs. When new
         * callbacks are added to ClientCallbacks, an empty body must be added here as well or
         * subclasses stop compiling.
         */
        @Override
        public void onNewDevice(Device device, long timestamp) {
        }

        @Override
        public void onDeviceUpdated(Device device, long timestamp) {
        }

        @Override
        public void onDeviceConnectionStateChanged(Device device, Device.ConnectionState newState, long timestamp) {
        }

        @Override
        public void onRemoteSettingsReceived(Device device) {
        }

        @Override
        public void onDeviceReady(Device device, long timestamp) {
        }

        /**
         * Both disconnection overloads are empty here; a client that wants the reason code must
         * override the four-argument form.
         */
        @Override
        public void onUnexpectedDeviceDisconnection(Device device, long timestamp) {
        }

        @Override
        public void onUnexpectedDeviceDisconnection(Device device, String reason, DeviceDisconnectionReason reasonId, long timestamp) {
        }

        @Override
        public void onMessage(Device device, String datagram, long timestamp) {
        }

        @Override
        public void onDeviceAccessRequestComplete(Device device, boolean access, String note) {
        }

        @Override
        public void onDeviceRevokeRequestComplete(Device device, boolean access, String note) {
        }

        /**
         * The deprecated scan callback is still implemented here so that existing subclasses that
         * only override it keep compiling.
         */
        @Override
        public void onScanComplete(int transportType, int result) {
        }

        @Override
        public void onScanComplete(int transportType, ScanResult status, int result, String errorMsg) {}

        @Override
        public void onRequestServiceComplete(int transportType, boolean accessible, String request, String status) {
        }

        @Override
        public void onDeviceDeleted(String deviceAddress, int transportType) {
        }

        @Override
        public void onDeviceNotificationReceived(Device device, int notificationType, byte[] value, long timestamp) {
        }

        @Override
        public void onRssiUpdated(Device device, int rssi) {
        }

        @Override
        public void onRefreshComplete(Device device, boolean successful, long timestamp) {
        }

        @Override
        public void onBatteryLevelReceived(Device device, int batteryLevel, long timestamp) {
        }

    }

    /**
     * Exposes {@link ReadingHistory.ReadingSeries} readings from a {@link Device}'s reading cache.
     */
    interface ClientCallbacks_ReadingHistory {

        /**
         * Indicates that a new reading has been made available to the cache.
         *
         * @param sensor      the sensor that has just had a reading be added to this cache
         * @param updateType  the kind of update, as {@link ReadingHistory.ReadingCacheUpdateType} bits
         * @param updateCount the number of readings that the update brought
         */
        void onReadingCacheUpdated(Sensor sensor, byte updateType, int updateCount);

        /**
         * Indicates that the full reading history of a device has just been updated.
         *
         * @param device        the resulting updated device being reported.
         * @param sensorPackage the reading series of each sensor
         */
        void onFullHistoryUpdated(Device device, Map<Sensor, ReadingHistory.ReadingSeries> sensorPackage);


    }
}
