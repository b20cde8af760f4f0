package uk.co.galnorio.thermalib;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for each transport, handling scanning and access requests for that transport.
 */
abstract class TransportAdapter {

    /**
     * One Runnable instance is kept so the same object can be both posted and removed from the
     * scan handler.
     */
    private final Runnable stopScanTask;
    private final String name;
    private final Context context;
    private final Delegate delegate;
    private final int transportType;
    /**
     * Non-null only between the start of a scan and its stop; stopScan clears it.
     */
    private Handler scanHandler;
    /**
     * Collects the devices reported during the current scan; startScan clears it, and finishScan
     * passes this same list to the delegate.
     */
    private List<Device> foundDevices;

    /**
     * Instantiates a new Transport adapter.
     *
     * @param context         the context
     * @param name            the name of this adapter, for diagnostic use
     * @param delegate        the delegate to be passed to this adapter
     * @param transportType   the {@link ThermaLib.Transport} constant of this adapter
     */
    TransportAdapter(Context context, int transportType, String name, Delegate delegate) {
        // Built here rather than as a field initialiser so the lambda can reach stopScan on
        // the fully constructed object.
        this.stopScanTask = () -> this.stopScan();
        this.context = context;
        this.name = name;
        this.delegate = delegate;
        this.transportType = transportType;
        this.foundDevices = new ArrayList<>();
    }

    /**
     * Obtains a reference to the delegate object that handles activity from this adapter.
     * @return the current delegate from this adapter
     */
    protected final Delegate getDelegate() {
        return delegate;
    }

    /**
     * Obtains the context to this adapter.
     * @return the current context
     */
    protected final Context getContext() {
        return context;
    }

    /**
     * Returns the name of this adapter.
     * @return the adapter name
     */
    protected final String getName() {
        return name;
    }

    /**
     * Requests access to the underlying service; granted immediately by default.
     *
     * @param appKey the app's key for this service, or null if it has none yet
     *
     */
    void requestAccess(String appKey) {
        // Base behaviour grants access at once, with no identifier and no note; transports that
        // need real authorisation override this.
        delegate.onAccessRequestComplete(this, true, null, null);
    }

    /**
     * Requests access to a device; granted immediately by default.
     *
     * @param device the device to request access to
     * @param deviceAccessKey the key that grants access to the device
     *
     */
    void requestDeviceAccess(Device device, Object deviceAccessKey) {
        // The key is ignored here, and the device is reported as granted straight away.
        delegate.onDeviceAccessRequestComplete(this, device, true, null);
    }

    /**
     * Revokes access to a device; granted immediately by default.
     *
     * @param device the device to revoke access from
     */
    void revokeDeviceAccess(Device device) {
        delegate.onDeviceRevokeRequestComplete(this, device, true, null);
    }

    /**
     * Obtains the transport type of this adapter.
     *
     * @return the transport type
     */
    int getTransportType() {
        return this.transportType;
    }

    /**
     * Adds a device to the found list to be processed in {@link #finishScan(ThermaLib.ScanResult)}.
     *
     * @param device the new device to add to the foundDevices list
     */
    void addFoundDevice(Device device) {
        // The device is recorded first and the delegate is told immediately, so discoveries arrive
        // during the scan, not only at its end.
        foundDevices.add(device);
        delegate.onDeviceFound(this, device);
    }

    /**
     * Adjusts the devices according to the scan results and reports the completed scan through
     * {@link Delegate#onScanComplete(TransportAdapter, ThermaLib.ScanResult, List)}.
     *
     * @param scanResult hint to describe the results.
     * @see #startScan(int)
     */
    void finishScan(ThermaLib.ScanResult scanResult) {
        // Post-scan adjustment runs before the delegate is told, so device states are already
        // updated when the delegate receives onScanComplete.
        Log.d("TransportAdapter", "ScanCompleted: " + getName() + ": " + scanResult.getDesc());
        adjustScanResults(scanResult, foundDevices);
        delegate.onScanComplete(this, scanResult, foundDevices);
    }

    /**
     * Updates the state of the devices of this transport after a scan.
     *
     * @param scanResult hint to describe the results
     * @param currentlyFoundDevices the found devices list
     */
    protected void adjustScanResults(ThermaLib.ScanResult scanResult, List<Device> currentlyFoundDevices) {
        ReadingSeriesImpl.log.info("TransportAdapter", "No post-scan adjustments");
    }

    /**
     * Obtains all of the devices corresponding to this object's particular transport type.
     *
     * @return a new list of these devices found in this transport
     */
    List<Device> getTransportDevices() {
        // Filters the library-wide device list by exact transport value, so a device created with
        // another transport constant is never included.
        int typeToFind = getTransportType();
        List<Device> devicesInService = new ArrayList<>();
        // Goes back through the shared ThermaLib instance, so the result reflects the library's
        // whole device list at the time of the call.
        for (Device device : ThermaLib.instance(getContext()).getDeviceList()) {
            if (device.getTransportType() == typeToFind) {
                devicesInService.add(device);
            }
        }
        return devicesInService;
    }

    /**
     * Reports the scan result to the delegate without post-scan adjustments.
     * See {@link #finishScan(ThermaLib.ScanResult)} for success.
     *
     * @param result A description of the result.
     */
    final void reportScanResult(ThermaLib.ScanResult result) {
        // Unlike finishScan, this skips adjustScanResults, so device connection states are left as
        // they were.
        delegate.onScanComplete(this, result, foundDevices);
    }

    /**
     * Starts a scan that stops automatically after the timeout, reporting failures to the delegate.
     *
     * @param timeoutSeconds the timeout to automatically stop the current scan
     * @return true/false if successful
     */
    boolean startScan(int timeoutSeconds) {
        ReadingSeriesImpl.log.info("TransportAdapter", "startScanForDevices: " + describeService());

        if (!isServiceConnected()) {
            ReadingSeriesImpl.log.error("TransportAdapter", String.format("Scan error, service (%s) not connected.", describeService()));
            // The adjustment receives a null list on this path; adjustScanResults in a subclass
            // must handle null.
            adjustScanResults(ThermaLib.ScanResult.FAILURE_SERVICE_NOT_CONNECTED, null);
            // The delegate is given null rather than the found list on both failure paths.
            delegate.onScanComplete(this, ThermaLib.ScanResult.FAILURE_SERVICE_NOT_CONNECTED, null);
            return false;
        } else if (isScanning()) {
            ReadingSeriesImpl.log.error("TransportAdapter", String.format("Scan error, Already scanning for service: %s", describeService()));
            // No adjustment is run here, so devices of the running scan keep their states.
            delegate.onScanComplete(this, ThermaLib.ScanResult.FAILURE_SCAN_IN_PROGRESS, null);
            return false;
        } else {
            ReadingSeriesImpl.log.info("TransportAdapter", "Scan started for " + describeService());
            // Cleared only when a scan starts, so a refused start leaves the running scan's list.
            foundDevices.clear();
            // A plain Handler binds to the calling thread's Looper, so startScan must be called on
            // a thread that has one.
            scanHandler = new Handler();
            // The timeout is converted to milliseconds; for example 10 seconds posts the stop task
            // for 10000 ms. Zero or negative values stop the scan almost at once.
            scanHandler.postDelayed(stopScanTask, timeoutSeconds * 1000);
            // The timeout is posted before beginScan, so the stop task still runs even if
            // beginScan does not start a scan.
            beginScan();
            return true;
        }
    }

    /**
     * Cancels the pending timeout and stops the current scan.
     *
     * @return whether a scan was stopped
     */
    boolean stopScan() {
        // The check lets this run more than once without failing, for example once from the timer
        // and once from a manual stop.
        if (scanHandler != null) {
            scanHandler.removeCallbacks(stopScanTask);
            scanHandler = null;
        }
        // Stopping and reporting are left to the subclass; endScan decides whether a scan was
        // actually running.
        return endScan();
    }

    /**
     * Gets a description of the service being controlled.
     *
     * @return description of service.
     */
    private String describeService() {
        return DeviceLog.transportName(getTransportType());
    }

    /**
     * Creates a device of the type appropriate for the adapter's transport
     * @param transportAddress the transport address of the device
     * @param applicationContext the context for this new device
     * @return a new device of the appropriate type
     */
    abstract Device createDevice(Context applicationContext, String transportAddress);

    /**
     * Determines whether the underlying adapter is enabled
     *
     * @return true if the adapter is enabled.
     */
    abstract boolean isAdapterEnabled();

    /**
     * Starts the scan for the transport protocol.
     */
    abstract void beginScan();

    /**
     * Stops the current scan.
     *
     * @return whether a scan was stopped
     */
    abstract boolean endScan();

    /**
     * Retrieves a status indicator for whether or not the adapter is currently scanning for
     * compatible devices.
     *
     * @return bool indicating scanning status
     */
    protected abstract boolean isScanning();

    /**
     * Releases the framework objects used by this adapter.
     */
    abstract void release();

    /**
     * Determines whether the service of this transport is connected.
     * @return whether the service is operational
     */
    abstract boolean isServiceConnected();

    /**
     * Receives events from a transport adapter.
     */
    interface Delegate {

        /**
         * Reports that the scan is complete.
         *
         * @param adapter the adapter that has completed the scan
         * @param status a description of the resultant scan's status
         * @param foundDevices the list of Devices found during the scan
         */
        void onScanComplete(TransportAdapter adapter, ThermaLib.ScanResult status, List<Device> foundDevices);

        /**
         * Reports that the settings of a device have changed remotely.
         */
        void onRemoteSettingsChange(TransportAdapter adapter, Device device);

        /**
         * Reports that a Device was found during a scan
         *
         * @param adapter the adapter that found the device
         * @param device the resulting updated device being reported.
         */
        void onDeviceFound(TransportAdapter adapter, Device device);

        /**
         * Indicates whether access to the service of this adapter has been granted.
         *
         * @param adapter the adapter reporting the result
         * @param created whether or not the access was granted
         * @param serviceAddressIdentifier a note regarding the original service
         * @param note a note regarding the status of the access operation
         */
        void onAccessRequestComplete(TransportAdapter adapter, boolean created, String serviceAddressIdentifier, String note);

        /**
         * Indicates whether access has been granted for this device.
         *
         * @param adapter the adapter reporting the result
         * @param device the device the access was requested for
         * @param created whether or not the access was granted
         * @param note a note regarding the status of the access operation
         */
        void onDeviceAccessRequestComplete(TransportAdapter adapter, Device device, boolean created, String note);

        /**
         * Indicates whether access to this device has been revoked.
         *
         * @param adapter the adapter reporting the result
         * @param device the device the access was revoked from
         * @param removed whether or not the revoke was granted
         * @param note a note regarding the status of the operation
         */
        void onDeviceRevokeRequestComplete(TransportAdapter adapter, Device device, boolean removed, String note);
    }

}
