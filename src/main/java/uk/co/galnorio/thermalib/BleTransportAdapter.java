package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.co.galnorio.thermalib.ble.ScanRecord;

/**
 * Transport adapter for Bluetooth LE devices.
 */
abstract class BleTransportAdapter extends TransportAdapter {
    /**
     * Null until initBluetooth succeeds, and null again after release or when LE is unsupported.
     */
    protected BluetoothAdapter bluetoothAdapter = null;

    /**
     * Addresses of the devices already reported during the present scan.
     */
    private Set<String> seenAddresses = new HashSet<>();

    /**
     * Status indicator to whether or not the bluetoothAdapter is currently scanning for compatible
     * devices.
     *
     * @see BleTransportAdapter#beginScan
     */
    boolean scanning = false;

    /**
     * BroadcastReceiver for reacting to Bluetooth adapter on/off events.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        // Runs on every adapter state broadcast. Only OFF and ON change device states; the
        // transitional states are only logged.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The action is compared via the non-null action string, so a broadcast with no action
            // would throw here; the filter only admits ACTION_STATE_CHANGED.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR is the default when the extra is missing; it matches no case below and is
                // ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    // Bluetooth off makes every supported device of this transport unavailable,
                    // whatever its previous state.
                    case BluetoothAdapter.STATE_OFF:
                        for (Device device : getTransportDevices()) {
                            // UNSUPPORTED devices are never moved by adapter state changes.
                            if (device.getConnectionState() != Device.ConnectionState.UNSUPPORTED) {
                                Log.d("BLEAdapter", device.getDeviceName() + ": Bluetooth Adapter has turned off - device became unavailable");
                                ((AbstractDevice) device).setConnectionState(Device.ConnectionState.UNAVAILABLE, System.currentTimeMillis());
                            }
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d("BLEAdapter", "Bluetooth Adapter is turning off");
                        break;
                    // When Bluetooth comes back, devices are set to disconnected but not
                    // reconnected.
                    case BluetoothAdapter.STATE_ON:
                        for (Device device : getTransportDevices()) {
                            if (device.getConnectionState() != Device.ConnectionState.UNSUPPORTED) {
                                Log.d("BLEAdapter", device.getDeviceName() + ": Bluetooth Adapter has turned on - device became disconnected");
                                ((AbstractDevice) device).setConnectionState(Device.ConnectionState.DISCONNECTED, System.currentTimeMillis());
                            }
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d("BLEAdapter", "Bluetooth Adapter is turning on");
                        break;
                }
            }
        }
    };

    /**
     * Private so that only the nested scanner subclass can be built, through create.
     */
    private BleTransportAdapter(Context applicationContext, String name, Delegate delegate) throws ThermaLibException {
        super(applicationContext, ThermaLib.Transport.BLUETOOTH_LE, name, delegate);
        // Called from the constructor, so the subclass's overridden initBluetooth runs before the
        // subclass's own field initialisers.
        initBluetooth();
    }

    /**
     * Always returns the compat scanner; the verbose logging flag is not used here.
     */
    static TransportAdapter create(Context applicationContext, Delegate delegate, boolean enableVerboseLogging) throws ThermaLibException {
        return new BleTransportAdapter.CompatLeScanner(applicationContext, delegate);
    }

    /**
     * Registers the adapter state receiver and obtains the system Bluetooth adapter.
     *
     * @throws ThermaLibException if Bluetooth LE is not available
     */
    protected void initBluetooth() throws ThermaLibException {
        BluetoothManager bluetoothManager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            throw new ThermaLibException("Cannot connect to system Bluetooth");
        } else {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                throw new ThermaLibException("Cannot communicate with system Bluetooth Adapter");
            }
        }

        // The adapter reference is cleared before throwing, so a failed setup never leaves a
        // usable adapter reference behind.
        if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bluetoothAdapter = null;
            throw new ThermaLibException("Bluetooth Low Energy not supported by this device");
        }
        // Registered once the checks pass, so a failed construction leaves no receiver behind;
        // release unregisters it.
        getContext().registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    boolean isAdapterEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Reports a scanned device once per scan.
     *
     * @param device the device that has just been found during the active scan
     * @param scanRecord an object containing info about the scanned record
     */
    protected void onDeviceScanned(BluetoothDevice device, ScanRecord scanRecord) {
        // Duplicate advertisements from the same address are dropped until beginScan clears the
        // set.
        if (!seenAddresses.contains(device.getAddress())) {
            seenAddresses.add(device.getAddress());
            addFoundDevice(new BluetoothLeDevice(getContext(), device, scanRecord));
        }
    }

    @Override
    Device createDevice(Context applicationContext, String transportAddress) {
        // bluetoothAdapter must not be null here, so this is not valid after release or a failed
        // init.
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(transportAddress);
        // No scan record exists for a device created directly from an address, so null is passed.
        return new BluetoothLeDevice(applicationContext, bluetoothDevice, null);
    }

    /**
     * Starts the native scan unless Bluetooth is disabled or a scan is already running.
     */
    @Override
    final void beginScan() {
        // When Bluetooth is off, only a toast is shown; no scan result is reported, so completion
        // comes from the scan timeout.
        if (!isAdapterEnabled()) {
            Toast.makeText(getContext(), "Bluetooth not enabled", Toast.LENGTH_SHORT).show();
        } else if (!isScanning()) {
            seenAddresses.clear();

            if (!startNativeScan()) {
                // A failed native start is reported without post-scan adjustment, and the scanning
                // flag stays false.
                reportScanResult(ThermaLib.ScanResult.FAILURE_UNSPECIFIED);
                Log.e("BLEAdapter", "Error with scanning");
            } else {
                // Set only after the native scan really started, so endScan never stops a scan
                // that never began.
                scanning = true;
                Log.d("BLEAdapter", "BLE Scan Started.");
            }
        }
    }

    /**
     * Starts the platform Bluetooth LE scan.
     *
     * @return whether the scan was started
     */
    abstract boolean startNativeScan();

    @Override
    final boolean endScan() {
        Log.d("BLEAdapter", "BLE: stopScan");
        boolean stopped = false;
        // Calling this while not scanning reports nothing, so timeout and manual stop never report
        // the same scan twice.
        if (isScanning()) {
            Log.d("BLEAdapter", "stopping scan..");
            stopNativeScan();
            // The flag is cleared before finishScan, so callbacks triggered by the report see the
            // scan as ended.
            scanning = false;
            stopped = true;
            finishScan(ThermaLib.ScanResult.SUCCESS);
        } else {
            Log.d("BLEAdapter", "stopScan() = scanning was not active");
        }
        return stopped;
    }

    @Override
    void release() {
        getContext().unregisterReceiver(stateReceiver);
        bluetoothAdapter = null;
    }

    /**
     * Handle Post-Scan actions: devices found in the scan become disconnected, the others
     * unavailable, while connected or connecting devices are left unchanged.
     *
     * @param scanResult hint to describe the results
     * @param currentlyFoundDevices the found devices list
     */
    @Override
    protected void adjustScanResults(ThermaLib.ScanResult scanResult, List<Device> currentlyFoundDevices) {
        Log.d("BLEAdapter", "Post-Scan Adjustments");

        switch (scanResult) {
            case FAILURE_SERVICE_NOT_CONNECTED:
                Log.d("BLEAdapter:PSA", "Service Not Connected");
                // With an empty list, every device that is not connected or connecting becomes
                // unavailable.
                currentlyFoundDevices = new ArrayList<>();
                break;
            case FAILURE_SCAN_IN_PROGRESS:
                Log.d("BLEAdapter:PSA", "Scan In Progress");
                // A null list gives the same result as empty: no device counts as found.
                currentlyFoundDevices = null;
                break;
            default:
                break;
        }
        Log.d("BLEAdapter:PSA", "Num of devices for this transport:" + getTransportDevices().size());
        for (Device device : getTransportDevices()) {
            // Found means the device is in the scan list according to equals, not that it was
            // reported by address.
            boolean deviceFound = currentlyFoundDevices != null && currentlyFoundDevices.contains(device);
            Log.d("BLEAdapter:PSA", "Device: " + device.getDeviceName() + ", current state: " + device.getConnectionState().name() + ": " + (deviceFound ? "was found in scan" : "WAS NOT found in scan"));
            switch (device.getConnectionState()) {
                case CONNECTED:
                case CONNECTING:
                    // Devices that are connected or connecting keep their state whatever the scan
                    // found.
                    continue;
                default:
                    // Only AbstractDevice instances can have their state set; other Device types
                    // are left unchanged.
                    if (device instanceof AbstractDevice) {
                        ((AbstractDevice) device)
                                .setConnectionState(deviceFound ?
                                                Device.ConnectionState.DISCONNECTED :
                                                Device.ConnectionState.UNAVAILABLE,
                                        System.currentTimeMillis());
                    }
                    continue;
            }
        }

    }

    /**
     * Retrieves a status indicator for whether or not the BleTransportAdapter is currently scanning for
     * compatible devices.
     *
     * @return bool indicating scanning status
     */
    @Override
    protected boolean isScanning() {
        return scanning;
    }

    @Override
    boolean isServiceConnected() {
        // Throws if bluetoothAdapter is null, as it is after release or when LE is unsupported.
        return bluetoothAdapter.isEnabled();
    }

    abstract void stopNativeScan();

    private static class CompatLeScanner extends BleTransportAdapter {
        private BluetoothAdapter.LeScanCallback scanCallback;

        CompatLeScanner(Context context, Delegate delegate) throws ThermaLibException {
            super(context, "Bluetooth LE Scanner(Compat)", delegate);
        }

        @Override
        protected void initBluetooth() throws ThermaLibException {
            super.initBluetooth();
            // The callback is created after the parent setup succeeds, so it exists only when an
            // adapter was obtained.
            scanCallback = new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Raw advertisement bytes are parsed once and the parsed record is passed on,
                    // so it is not parsed again later.
                    ScanRecord scanRecordAsObject = ScanRecord.parseFromBytes(scanRecord);
                    if (isEtiDevice(scanRecordAsObject)) {
                        onDeviceScanned(device, scanRecordAsObject);
                    } else {
                        Log.d("BLEAdapter(Compat)", String.format("Non ETI device detected in scan : %s , %s", scanRecordAsObject.getDeviceName(), device.getAddress()));
                    }
                }
            };
        }

        // Returns true if the scan record contains the ETI manufacturer ID.
        private boolean isEtiDevice(ScanRecord scanRecord) {
            // Only presence matters: a record with any manufacturer data under this id is
            // accepted, and the content is not checked.
            byte[] manufacturingData = scanRecord.getManufacturerSpecificData(886);
            return manufacturingData != null;
        }

        @Override
        protected boolean startNativeScan() {
            Log.d("BLEAdapter(Compat)", "COMPAT SCAN STARTED");
            // The enabled check is made first, so startLeScan is never called on a disabled
            // adapter.
            return isAdapterEnabled() && bluetoothAdapter.startLeScan(scanCallback);
        }

        /**
         * Stops the native scan if Bluetooth is enabled.
         */
        @Override
        protected void stopNativeScan() {
            // When Bluetooth is already off, stopLeScan is not called.
            if (isAdapterEnabled()) {
                bluetoothAdapter.stopLeScan(scanCallback);
            }
        }
    }

}
