/*
 * Wraps one Android BluetoothDevice as a library Device. It drives the connection through
 * BluetoothGatt callbacks and sends characteristic and descriptor operations through a
 * BleCommandQueue. A connect goes through connectGatt; the CONNECTED callback installs the base
 * info delegate and starts service discovery. Discovery hands the gatt to the base delegate and
 * queues reads. A read whose upgrade check names a protocol swaps in that protocol's delegate,
 * reads its characteristics and then, through a queued sync command, checks services, subscribes
 * to notifications and marks the device ready. Device properties and each BleSensor's values come
 * from baseDelegate or protocolDelegate, and updates reach clients only once clientNotificationsOn
 * is set.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import uk.co.galnorio.thermalib.ble.BluetoothLeUtils;
import uk.co.galnorio.thermalib.ble.ScanRecord;
import uk.co.galnorio.thermalib.util.CommandQueue;

/**
 * Describes the interface to a Bluetooth Low Energy device.
 */
class BluetoothLeDevice extends AbstractDevice
{
    /**
     * Shared by every instance and looked up once from the BluetoothManager system service by
     * isAdapterEnabled; if the manager is unavailable it stays null and is looked up again on the
     * next call.
     */
    private static BluetoothAdapter adapter;

    /**
     * Standard Bluetooth Client Characteristic Configuration Descriptor UUID (0x2902); writing it
     * switches notifications (bit 1) and indications (bit 2) on at the peripheral.
     */
    private static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice bluetoothDevice;

    /**
     * Current GATT client; replaced by connectGatt and set to null by closeGatt, so null means no
     * open link or connection attempt.
     */
    private BluetoothGatt gatt;

    /**
     * Command queue bound to the current gatt; connectGatt creates a new one each time, and it is
     * null until the first connect, which refresh and resetAsyncIO check for.
     */
    private BleCommandQueue asyncIO;

    /**
     * Last raw BluetoothGatt state from onConnectionStateChange, kept apart from the base class's
     * ConnectionState; requestConnection uses it to skip reconnecting while connecting or
     * connected.
     */
    private int connectionStatus = BluetoothGatt.STATE_DISCONNECTED;

    /**
     * Set by a SHUTDOWN device notification and consumed by resolveDisconnectState.
     */
    private boolean shutdownPending;

    private ScanRecord scanRecord;

    /**
     * Passed negated to notifyRefreshComplete when a queued refresh completes.
     */
    private boolean refreshPaused;

    /**
     * Gates device notifications in onCharacteristicChanged and the notifyUpdated override;
     * switched off on each new connection until finishInitialisation succeeds.
     */
    private boolean clientNotificationsOn = false;

    /**
     * Retries left for the current connection request and when that request started;
     * requestConnection grants two retries, and resolveDisconnectState uses them only within 5000
     * ms of the start.
     */
    private int retryCount = 0;
    private long retryStartTime = 0;

    /**
     * Placeholder used as both base and protocol delegate until setProtocol installs real ones, so
     * delegate calls made before any connection go to it rather than to null.
     */
    private NullProtocolBinder nullDelegate = new NullProtocolBinder();

    /**
     * The base delegate serves device information, battery level, required services and the
     * upgrade check; protocolDelegate serves sensors, settings and device notifications.
     */
    private BLEProtocolDelegate.BaseBinder baseDelegate = nullDelegate;

    private BLEProtocolDelegate.ProtocolBinder protocolDelegate = nullDelegate;

    /**
     * Bindings and service names added through registerCharacteristics; they feed lookups and log
     * text and, unlike the five sets below, are not cleared on close or reset.
     */
    private final Set<GattBinding> knownCharacteristics = new HashSet<>();

    private final HashMap<UUID, String> serviceNames = new HashMap<>();

    /**
     * Each characteristic found by findAndRegisterCharacteristic goes in allCharacteristics and in
     * whichever of the next four sets its binding's property bits select.
     */
    private final Set<BluetoothGattCharacteristic> allCharacteristics = new HashSet<>();

    private final Set<BluetoothGattCharacteristic> readCharacteristics = new HashSet<>();

    private final Set<BluetoothGattCharacteristic> writeCharacteristics = new HashSet<>();

    private final Set<BluetoothGattCharacteristic> notifyCharacteristics = new HashSet<>();

    private final Set<BluetoothGattCharacteristic> indicateCharacteristics = new HashSet<>();

    private final BluetoothGattCallback gattCallback;

    /**
     * Lets clearCharacteristicSets empty all five sets in one loop; a set left out of this array
     * keeps its contents across a close or protocol reset.
     */
    private final Collection<?>[] characteristicSets = new Collection<?>[]
    {
        allCharacteristics,
        readCharacteristics,
        writeCharacteristics,
        notifyCharacteristics,
        indicateCharacteristics,
    };

    /**
     * -1 before the first setProtocol, 0 after a connect resets the protocol, then the number of
     * the protocol chosen by an upgrade read.
     */
    private int protocolType = -1;

    /**
     * Filled by getDeviceType once the device is ready and kept from then on.
     */
    private DeviceType cachedDeviceType = null;

    //
    // Constructors

    BluetoothLeDevice(Context context, BluetoothDevice bluetoothDevice, ScanRecord scanRecord)
    {
        // A device created while the adapter is off starts UNAVAILABLE instead of DISCONNECTED.
        super(context, bluetoothDevice.getAddress(), ThermaLib.Transport.BLUETOOTH_LE,
                isAdapterEnabled(context) ? Device.ConnectionState.DISCONNECTED : Device.ConnectionState.UNAVAILABLE);
        this.bluetoothDevice = bluetoothDevice;
        this.scanRecord = scanRecord;
        gattCallback = new BleGattCallback();
    }

    /**
     * Receives every GATT event for this device, moves asyncIO on after each completed operation,
     * and turns connection, read and notification events into state changes and client
     * notifications.
     */
    private class BleGattCallback extends BluetoothGattCallback
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            // Stored first so requestConnection sees the new raw state.
            connectionStatus = newState;
            if (status != BluetoothGatt.GATT_SUCCESS)
            {
                Log.e("BLEDevice", String.format("Connection to device '%s' (Address: %s) failed", getDeviceName(), getIdentifier()));
            }
            // Resets the command queue on every state change, whatever the new state is.
            resetAsyncIO();
            Log.d("BLEDevice", "BLE STATE : " + newState);
            Device.ConnectionState connectionState;
            switch (newState)
            {
                case BluetoothGatt.STATE_DISCONNECTED:
                    DeviceLog.logEvent(BluetoothLeDevice.this, "BLE State -> disconnected");
                    // Chooses between a retry, which stays CONNECTING, and a reported disconnect;
                    // it reads the old ConnectionState, which is updated only at the end of this
                    // method.
                    connectionState = resolveDisconnectState();
                    break;
                case BluetoothGatt.STATE_CONNECTING:
                    DeviceLog.logEvent(BluetoothLeDevice.this, "BLE State -> connecting");
                    connectionState = Device.ConnectionState.CONNECTING;
                    break;
                case BluetoothGatt.STATE_CONNECTED:
                    DeviceLog.logEvent(BluetoothLeDevice.this, "BLE State -> connected - reset and start service discovery");
                    // Clears the characteristic sets and installs a fresh base info delegate
                    // before discovery, so the new connection registers its characteristics from
                    // scratch.
                    resetProtocol();
                    connectionState = Device.ConnectionState.CONNECTED;
                    // Client updates stay held back until finishInitialisation turns them on
                    // again.
                    setClientNotifications(false);
                    gatt.discoverServices();
                    break;
                case BluetoothGatt.STATE_DISCONNECTING:
                    DeviceLog.logEvent(BluetoothLeDevice.this, "BLE State -> disconnecting");
                    connectionState = Device.ConnectionState.DISCONNECTING;
                    break;
                default:
                    DeviceLog.logEvent(BluetoothLeDevice.this, "BLE State -> unknown"); connectionState = Device.ConnectionState.UNKNOWN;
            }

            // Any state other than CONNECTED, including a retry that stays CONNECTING, marks the
            // device not ready.
            if(connectionState != Device.ConnectionState.CONNECTED) setReady(false);

            setConnectionState(connectionState, System.currentTimeMillis());
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
        {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // A failed RSSI read is reported as RSSI_UNAVAIL instead of the stale value.
                rssi = RSSI_UNAVAIL;
            }

            setRssi(rssi);
            notifyRssiUpdated(rssi, System.currentTimeMillis());
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            DeviceLog.logEvent(BluetoothLeDevice.this, "Service discovery complete");
            List<BluetoothGattService> services = gatt.getServices();
            walkDescriptors(services);

            // Set base characteristics. Always include these.
            applyBaseCharacteristics(gatt);

            // Now we can say we are connected
            setConnectionState(Device.ConnectionState.CONNECTED, System.currentTimeMillis());

            // Kick off initial characteristic reading
            beginInitialRead();
        }

        /**
         * Runs when a read's upgrade check names a protocol. If it differs from protocolType, this
         * installs that protocol's delegate, lets it bind its characteristics on gatt and queues
         * reads of them. It then queues finishInitialisation behind those reads. A protocol equal
         * to the current one does nothing, so repeated upgrade reads do not restart
         * initialisation.
         */
        private void handleProtocolChange(BluetoothGatt gatt, int newProtocolType)
        {
            final int oldType = getProtocolType();
            if (newProtocolType != oldType)
            {
                setProtocol(newProtocolType);
                applyProtocolCharacteristics(gatt);
                Collection<BluetoothGattCharacteristic> charSet = ((BLEProtocolDelegate) protocolDelegate).getProtocolCharacteristics();
                DeviceLog.logEvent(BluetoothLeDevice.this, "Read protocol characteristics");
                readMatchingCharacteristics(charSet);
                asyncIO.submit(new CommandQueue.SyncCommand()
                {
                    @Override
                    public boolean execute()
                    {
                        finishInitialisation();
                        return true;
                    }

                    @Override
                    public void reportStatus(CommandQueue.Status status)
                    {

                    }
                });
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            logCharacteristicResult("read", characteristic, status);
            // Called on success and failure alike, so the queue moves on past a failed read as
            // well.
            asyncIO.submitNext();

            // The base delegate returns -1 for an ordinary characteristic, -2 for an upgrade that
            // cannot be used, and otherwise the protocol to switch to; for example, 2 leads to
            // setProtocol(2), which installs ThermaSensorProtocol.
            int result = getUpgradeStatus(characteristic);
            switch (result)
            {
                case -1:
                    // normal (not an upgrade)
                    break;
                case -2:
                    // upgrade required but not okay
                    handleUnsupported();
                    break;
                default:
                {
                    // upgrade required and okay
                    handleProtocolChange(gatt, result);
                    notifyUpdated(System.currentTimeMillis());
                    break;
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            logCharacteristicResult("write", characteristic, status);
            asyncIO.submitNext();
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            logDescriptorResult("read", descriptor, status);
            asyncIO.submitNext();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            logDescriptorResult("write", descriptor, status);
            asyncIO.submitNext();
            // Only a successful write of the configuration descriptor enables local delivery, and
            // only when its value agrees with the registered notify and indicate sets.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                if (descriptor.getUuid().equals(clientConfigUuid))
                {
                    if (isDescriptorConsistent(descriptor))
                    {
                        // Turns on Android's local delivery of onCharacteristicChanged for this
                        // characteristic; the descriptor write alone configures only the
                        // peripheral.
                        enableNotification(descriptor.getCharacteristic());
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            logChanged(characteristic);
            // Device notifications are dropped until initialisation has finished; battery and
            // reading changes still set timestamps, but their notifyUpdated is gated as well.
            if (isDeviceNotification(characteristic))
            {
                if (clientNotificationsOn)
                {
                    int notifyType = getDeviceNotificationType(characteristic);
                    notifyDeviceNotification(notifyType, getDeviceNotificationData(characteristic), System.currentTimeMillis());
                    // An invalid setting triggers a full re-read of the readable characteristics.
                    if (notifyType == NotificationType.INVALID_SETTING)
                    {
                        refresh();
                    }
                    if(notifyType == NotificationType.SHUTDOWN)
                    {
                        // Reported at the next disconnect
                        shutdownPending = true;
                    }
                }
            }
            else
            {
                long timeStamp = System.currentTimeMillis();
                if (baseDelegate.isBatteryNotificationCharacteristic(characteristic))
                {
                    // The level is taken from the base delegate, not decoded from the changed
                    // characteristic here.
                    notifyBatteryLevel(getBatteryLevel(), timeStamp);
                }
                else
                {
                    // Must be a sensor reading event
                    for (Sensor sensor : getSensors())
                    {
                        // Every sensor whose reading characteristic matches gets the same
                        // timestamp.
                        if (protocolDelegate.isReadingCharacteristicForSensor(characteristic, sensor.getIndex()))
                        {
                            ((BleSensor) sensor).setReadingTimestamp(timeStamp);
                        }
                    }
                }
                notifyUpdated(timeStamp);
            }
        }

        private void logChanged(BluetoothGattCharacteristic characteristic)
        {
            if (ThermaLib.VERBOSE_BLE_LOGGING_ENABLED)
            {
                Log.d("BLEDevice", String.format("Characteristic changed for %s", describeCharacteristic(characteristic)));
            }
        }

        /**
         * Logs only when verbose BLE logging is on; a failure goes to error level with its GATT
         * status code, a success to debug level with the characteristic description.
         */
        private void logCharacteristicResult(String operation, BluetoothGattCharacteristic characteristic, int status)
        {
            if (ThermaLib.VERBOSE_BLE_LOGGING_ENABLED)
            {
                if (status != BluetoothGatt.GATT_SUCCESS)
                {
                    Log.e("BLEDevice", String.format("Characteristic %s failed for %s: code %d", operation, describeCharacteristic(characteristic), status));
                }
                else
                {
                    Log.d("BLEDevice", String.format("Characteristic %s succeeded for %s", operation, describeCharacteristic(characteristic)));
                }
            }
        }

        /**
         * Same verbose-only logging as for characteristics, using the descriptor description.
         */
        private void logDescriptorResult(String operation, BluetoothGattDescriptor descriptor, int status)
        {
            if (ThermaLib.VERBOSE_BLE_LOGGING_ENABLED)
            {
                if (status != BluetoothGatt.GATT_SUCCESS)
                {
                    Log.e("BLEDevice", String.format("Descriptor %s failed for %s: code %d", operation, describeDescriptor(descriptor), status));
                }
                else
                {
                    Log.d("BLEDevice", String.format("Descriptor %s succeeded for %s", operation, describeDescriptor(descriptor)));
                }
            }
        }
    }

    private void clearCharacteristicSets()
    {
        for (Collection<?> set : characteristicSets)
            set.clear();
    }


    /*
    * Disconnected so work out reason:
    *
    * 1. Was trying to make connection so retry.
    * 2. The device announced a shutdown beforehand.
    * 3. Otherwise a communication issue, or Bluetooth is off.
    *
    * */
    private ConnectionState resolveDisconnectState()
    {
        final Device.ConnectionState connectionState;
        // Example: a request at t=0 sets retryCount to 2. A drop at 3000 ms while CONNECTING
        // retries with 1 left, and a drop at 4500 ms retries with 0 left. A third drop, or any
        // drop after 5000 ms, is reported as a disconnect.
        if (getConnectionState() == Device.ConnectionState.CONNECTING && retryCount > 0 && (System.currentTimeMillis() - retryStartTime) < 5000)
        {
            retryCount--;
            connectGatt();
            connectionState = Device.ConnectionState.CONNECTING;
            Log.i("BLEDevice", String.format("Retrying connection to device: %s", getDeviceName()));
        }
        else
        {
            // shutdownPending is set by a SHUTDOWN device notification. It is consumed here, so
            // only the next disconnect is reported as a shutdown.
            if (this.shutdownPending)
            {
                connectionState = Device.ConnectionState.DISCONNECTED;
                notifyUnexpectedDisconnection("Device Shutdown", ThermaLib.ClientCallbacks.DeviceDisconnectionReason.SHUTDOWN);
                this.shutdownPending = false;
                Log.i("BLEDevice", String.format("Device Shutdown: %s", getDeviceName()));
            }
            else if (isBluetoothOn())
            {
                // Bluetooth is still on, so the link itself failed; with Bluetooth off the device
                // becomes UNAVAILABLE instead.
                connectionState = Device.ConnectionState.DISCONNECTED;
                notifyUnexpectedDisconnection("Communication issue", ThermaLib.ClientCallbacks.DeviceDisconnectionReason.UNKNOWN);
                Log.i("BLEDevice", String.format("Communication issue: %s", getDeviceName()));
            }
            else
            {
                connectionState = Device.ConnectionState.UNAVAILABLE;
                notifyUnexpectedDisconnection("Bluetooth disabled.", ThermaLib.ClientCallbacks.DeviceDisconnectionReason.NO_BLUETOOTH);
                Log.i("BLEDevice", String.format("Bluetooth disabled: %s", getDeviceName()));
            }
            // Each reported disconnect closes the gatt, clearing the characteristic sets and the
            // scan record; a retry does the same inside connectGatt.
            closeGatt();
        }

        return connectionState;
    }

    private void handleUnsupported()
    {
        // Closes the link first, then reports incompatibility with the library's string resource
        // text.
        closeGatt();
        notifyUnsupported(getContext().getString(R.string.device_not_compatible), System.currentTimeMillis());
    }
    /*
    * Enable notifications for characteristic.
    *
    * */
    private void enableNotification(BluetoothGattCharacteristic characteristic)
    {
        gatt.setCharacteristicNotification(characteristic, true);
    }

    private void resetProtocol()
    {
        clearCharacteristicSets();
        // Installs a new base delegate and sets protocolType to 0; protocolDelegate keeps whatever
        // it held until an upgrade read selects a protocol.
        setProtocol(0);
    }

    private void resetAsyncIO()
    {
        // Null before the first connect.
        if (asyncIO != null) asyncIO.reset();
    }
    /*
    * Request connection to device.
    * */
    @Override
    public void requestConnection() throws IllegalStateException, ThermaLibException
    {
        if(bluetoothDevice == null)
        {
            throw new IllegalStateException("BLEDevice: bad call to requestConnection");
        }
        else
        {
            DeviceLog.logEvent(this, "Connection requested");
            // Example: an existing gatt with status DISCONNECTED gives true, while CONNECTING or
            // CONNECTED with a gatt gives false, so repeated requests during a connect are
            // ignored.
            boolean needsConnect = (gatt == null || !(connectionStatus == BluetoothGatt.STATE_CONNECTING || connectionStatus == BluetoothGatt.STATE_CONNECTED));
            if (needsConnect)
            {
                // Each accepted request restarts the retry budget: two retries within 5000 ms from
                // now.
                retryCount = 2;
                retryStartTime = System.currentTimeMillis();
                connectGatt();
            }
        }
    }

    private void connectGatt()
    {
        // Closing first drops any earlier gatt and its registered characteristics, so each device
        // holds at most one client.
        closeGatt();
        // Don't do anything if bluetooth is not enabled
        if (isBluetoothOn())
        {
            DeviceLog.logEvent(this, "New Gatt");
            // autoConnect false asks Android for a direct connection attempt; all results arrive
            // on gattCallback.
            gatt = bluetoothDevice.connectGatt(getContext(), false, gattCallback);
            // A new queue for the new gatt; the previous queue is dropped along with its gatt.
            asyncIO = new BleCommandQueue(gatt, this);
            setConnectionState(Device.ConnectionState.CONNECTING, System.currentTimeMillis());
        }
        else
        {
            Log.d("BLEDevice", "Bluetooth not enabled so NOT connecting " + this.getDeviceName());
            setConnectionState(Device.ConnectionState.UNAVAILABLE, System.currentTimeMillis());
        }
    }

    private void closeGatt()
    {
        clearCharacteristicSets();
        if (gatt != null) gatt.close();
        gatt = null;
        // Dropping the scan record makes description report it as absent from then on.
        scanRecord = null;
    }
    /*
    * Disconnect from device.
    * */
    @Override
    public void requestDisconnection() throws IllegalStateException
    {
        // Ignore bad disconnection requests
        if (gatt == null || !isConnected())
        {
            Log.d("BLEDevice", "Ignoring disconnection request: not connected");
        }
        else
        {
            if (gatt != null)
            {
                DeviceLog.logEvent(this, "Disconnection requested");
                closeGatt();
            }
        }
        // The device ends DISCONNECTED and not ready even when the request was ignored.
        setReady(false);
        setConnectionState(Device.ConnectionState.DISCONNECTED, System.currentTimeMillis());
    }

    /**
     * Set the protocol type based upon the protocol characteristic.
     *
     * Creates a new protocol delegate object appropriate to the given type.
     *
     * @param type protocol type of this device
     */
    void setProtocol(int type)
    {
        // Example: setProtocol(0) replaces only the base delegate, 2 and 3 both use
        // ThermaSensorProtocol, and 7 falls to default, which keeps the previous protocolType and
        // both delegates.
        switch (type)
        {
            case 0:
                baseDelegate = new DeviceInfoProtocol(this);
                break;
            case 1:
                protocolDelegate = new InstrumentProtocol(this);
                break;
            case 2:
            case 3:
                protocolDelegate = new ThermaSensorProtocol(this);
                break;
            case 4:
                protocolDelegate = new RemoteSettingsProtocol(this);
                break;
            default:
                type = this.protocolType;
        }
        protocolType = type;
    }

    /**
     * Query the set of characteristics that support notifications for this device.
     *
     * @return a non-null but possibly empty set of characteristics
     */
    Set<BluetoothGattCharacteristic> getNotifyCharacteristics()
    {
        // Returns the live set, not a copy, so callers see it emptied by closeGatt and
        // resetProtocol.
        return notifyCharacteristics;
    }

    /**
     * Query the set of characteristics that support indications for this device.
     *
     * @return a non-null but possibly empty set of characteristics
     */
    Set<BluetoothGattCharacteristic> getIndicateCharacteristics()
    {
        return indicateCharacteristics;
    }

    /**
     * Register the given known characteristics and service names
     *
     * @param characteristics the set of characteristics to register
     * @param services the services mapping from UUID to human-readable name
     */
    void registerCharacteristics(List<GattBinding> characteristics, Map<UUID, String> services)
    {
        // Bindings accumulate across calls, and a service UUID given twice keeps the last name.
        for (GattBinding c : characteristics)
        {
            knownCharacteristics.add(c);
        }
        for (Map.Entry<UUID, String> serviceName : services.entrySet())
        {
            serviceNames.put(serviceName.getKey(), serviceName.getValue());
        }
    }

    private String lookupServiceName(UUID uuid)
    {
        final String name = serviceNames.get(uuid);
        // Also used for descriptor and advertised UUIDs, which print as unknown unless they are
        // registered as services.
        return (name == null) ? "unknown" : name;
    }

    /**
     * Lookup a characteristic on the GATT service this class attaches to.
     *
     * Places the discovered characteristic on appropriate sets for later writing, reading, or enabling notification or indication.
     *
     * @param gatt the GATT service to attach to
     * @param c the description of the characteristic to discover
     */
    protected BluetoothGattCharacteristic findAndRegisterCharacteristic(BluetoothGatt gatt, GattBinding c)
    {
        BluetoothGattCharacteristic characteristic = null;

        // A null gatt or a missing service leaves characteristic null, so nothing is registered
        // and null is returned.
        BluetoothGattService svc = gatt != null ? gatt.getService(c.getServiceUuid()) : null;

        if (svc != null)
        {
            for (BluetoothGattCharacteristic chr : svc.getCharacteristics())
            {
                // Takes the first characteristic in the service with the matching UUID.
                if (c.getCharacteristicUuid().equals(chr.getUuid()))
                {
                    characteristic = chr;
                    break;
                }
            }
        }

        if (characteristic != null)
        {
            allCharacteristics.add(characteristic);
            // The property bits come from the binding, not from the characteristic's own
            // properties; a binding with READ and NOTIFY lands in allCharacteristics,
            // readCharacteristics and notifyCharacteristics.
            int properties = c.getProperties();
            if ((properties & GattBinding.READ) != 0) readCharacteristics.add(characteristic);
            if ((properties & GattBinding.WRITE) != 0) writeCharacteristics.add(characteristic);
            if ((properties & GattBinding.NOTIFY) != 0) notifyCharacteristics.add(characteristic);
            if ((properties & GattBinding.INDICATE) != 0) indicateCharacteristics.add(characteristic);
        }

        return characteristic;
    }

    /**
     * True when the descriptor's first byte has bit 1 set exactly when the characteristic is
     * registered for notify, and bit 2 set exactly when it is registered for indicate. Example: a
     * notify-only characteristic with value {1, 0} passes, while {3, 0} fails the indicate check.
     */
    boolean isDescriptorConsistent(BluetoothGattDescriptor descriptor)
    {
        return checkDescriptorBit(descriptor, 1, notifyCharacteristics) &&
               checkDescriptorBit(descriptor, 2, indicateCharacteristics);
    }

    private boolean checkDescriptorBit(BluetoothGattDescriptor descriptor, int bit, Set<BluetoothGattCharacteristic> registered)
    {
        byte[] bytes = (descriptor != null) ? descriptor.getValue() : null;
        // A missing value counts as 0, which is consistent only for a characteristic in neither
        // set.
        byte value = (bytes != null) ? bytes[0] : 0;
        return ((value & bit) == bit) == registered.contains(descriptor.getCharacteristic());
    }

    String describeCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        UUID chrUuid = characteristic.getUuid();
        UUID svcUuid = characteristic.getService().getUuid();
        String svcName = lookupServiceName(svcUuid);
        byte[] rawValue = characteristic.getValue();
        String hexValue = "-", charValue = "-";
        if (rawValue != null)
        {
            // Shows the bytes both as a decimal list and as text in the platform default charset;
            // a characteristic with no value shows -/-.
            hexValue = Arrays.toString(rawValue);
            charValue = new String(rawValue);
        }
        GattBinding c = findDefinition(characteristic);
        String chrName = (c != null) ? c.getName() : "unknown";
        return String.format("%s:%s (%s:%s) value %s/%s", svcUuid.toString(), chrUuid.toString(), svcName, chrName, hexValue, charValue);
    }

    String describeDescriptor(BluetoothGattDescriptor desc)
    {
        UUID descUuid = desc.getUuid();
        BluetoothGattCharacteristic chr = desc.getCharacteristic();
        UUID chrUuid =  chr.getUuid();
        UUID svcUuid = chr.getService().getUuid();
        // The descriptor UUID is looked up in the service-name map, so it prints unknown unless it
        // was registered there.
        String defaultName = lookupServiceName(descUuid);
        String svcName = lookupServiceName(svcUuid);
        GattBinding c = findDefinition(chr);
        String chrName = (c != null) ? c.getName() : "unknown";
        // The instance id tells apart characteristics that share a UUID.
        int chrInstance = chr.getInstanceId();
        return String.format("%s:%s:%s (%s:%s[%d]:%s)", svcUuid.toString(), chrUuid.toString(), descUuid.toString(), svcName, chrName, chrInstance, defaultName);
    }

    /**
     * Linear search that must match both the service and the characteristic UUID; returns null
     * when no registered binding matches.
     */
    private GattBinding findDefinition(BluetoothGattCharacteristic characteristic)
    {
        GattBinding found = null;
        for (GattBinding c : knownCharacteristics)
        {
            if (c.getServiceUuid().equals(characteristic.getService().getUuid()) && c.getCharacteristicUuid().equals(characteristic.getUuid()))
            {
                found = c;
                break;
            }
        }
        return found;
    }

    /**
     * Checks each required UUID against the service list by string form and stops at the first
     * missing one; an empty required array gives true, and an empty service list with any required
     * UUID gives false.
     */
    boolean hasAllServices(List<BluetoothGattService> services, UUID[] required)
    {
        boolean all = true;
        for (UUID uuid : required)
        {
            boolean found = false;
            for (BluetoothGattService svc : services)
            {
                if (svc.getUuid().toString().equals(uuid.toString()))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                all = false;
                break;
            }
        }
        return all;
    }

    Set<BluetoothGattCharacteristic> getReadCharacteristics()
    {
        return readCharacteristics;
    }

    /**
     * True only when the characteristic holds a value of at least the given number of bytes; a
     * null characteristic or one with no value gives false.
     */
    protected boolean hasMinLength(BluetoothGattCharacteristic characteristic, int value)
    {
        boolean okay = false;
        if (characteristic != null)
        {
            byte[] data = characteristic.getValue();
            okay = (data != null) && data.length >= value;
        }
        else
        {
            new IllegalArgumentException("checkMinLength called for null characteristic").printStackTrace();
        }
        return okay;
    }

    int getProtocolType()
    {
        return protocolType;
    }

    boolean isDeviceNotification(BluetoothGattCharacteristic characteristic)
    {
        return protocolDelegate.isDeviceNotificationCharacteristic(characteristic);
    }

    int getDeviceNotificationType(BluetoothGattCharacteristic characteristic)
    {
        return protocolDelegate.getDeviceNotificationType(characteristic);
    }

    byte[] getDeviceNotificationData(BluetoothGattCharacteristic characteristic)
    {
        return protocolDelegate.getDeviceNotificationData(characteristic);
    }

    void applyBaseCharacteristics(BluetoothGatt gatt)
    {
        baseDelegate.setCharacteristics(gatt);
    }

    /**
     * Only queues the reads; their values arrive later through onCharacteristicRead.
     */
    void readAllCharacteristics()
    {
        for (BluetoothGattCharacteristic characteristic : getReadCharacteristics())
        {
            readCharacteristic(characteristic);
        }
    }
    /*
    * Read a subset of characteristics.
    * */
    void readMatchingCharacteristics(Collection<BluetoothGattCharacteristic> filter)
    {
        // Reads only characteristics that are both in the filter and in readCharacteristics, in
        // the filter's iteration order; the others are skipped.
        Set<BluetoothGattCharacteristic> input = getReadCharacteristics();
        for (BluetoothGattCharacteristic characteristic : filter)
        {
            if (input.contains(characteristic))
            {
                readCharacteristic(characteristic);
            }
        }
    }

    @Override
    public final String getDeviceName()
    {
        return bluetoothDevice.getName();
    }

    @Override
    public int getBatteryLevel()
    {
        return baseDelegate.getBatteryLevel();
    }

    @Override
    public String getManufacturerName()
    {
        return baseDelegate.getManufacturerName();
    }

    @Override
    public String getSerialNumber()
    {
        return baseDelegate.getSerialNumber();
    }

    @Override
    public String getModelNumber()
    {
        return baseDelegate.getModelNumber();
    }

    @Override
    public String getProtocolVersion()
    {
        return baseDelegate.getHardwareRevision();
    }

    @Override
    public String getHardwareRevision()
    {
        return baseDelegate.getHardwareRevision();
    }

    @Override
    public String getFirmwareRevision()
    {
        return baseDelegate.getFirmwareRevision();
    }

    @Override
    public String getSoftwareRevision()
    {
        return baseDelegate.getSoftwareRevision();
    }

    @Override
    public Device.BatteryWarningLevel getBatteryWarningLevel()
    {
        BatteryWarningLevel warningLevel = BatteryWarningLevel.FULL;
        // Example: 35 percent is HALF, 20 is LOW, 0 or any negative level is CRITICAL, and
        // anything above 50 is FULL.
        int percent = getBatteryLevel();
        if (percent > 50)
            warningLevel = Device.BatteryWarningLevel.FULL;
        else if (percent > 20)
            warningLevel = Device.BatteryWarningLevel.HALF;
        else if (percent > 0)
            warningLevel = Device.BatteryWarningLevel.LOW;
        else
            warningLevel = Device.BatteryWarningLevel.CRITICAL;

        return warningLevel;
    }

    @Override
    public Unit getDisplayedUnitForGenericSensorType(Sensor.GenericType sensorType)
    {
        // The sensor type is not used; every sensor shares the protocol's temperature display
        // unit.
        return protocolDelegate.getTemperatureDisplayUnit();
    }

    @Override
    public void setDisplayedUnitForGenericSensorType(Sensor.GenericType sensorType, Unit displayedUnit)
    {
        protocolDelegate.setTemperatureDisplayUnit(displayedUnit);
    }

    @Override
    public int getMeasurementInterval()
    {
        return protocolDelegate.getMeasurementInterval();
    }

    @Override
    public void setMeasurementInterval(int sec)
    {
        protocolDelegate.setMeasurementInterval(sec);
    }

    @Override
    public int getAutoOffInterval()
    {
        return protocolDelegate.getAutoOffInterval();
    }

    @Override
    public void setAutoOffInterval(int autoOffInterval)
    {
        protocolDelegate.setAutoOffInterval(autoOffInterval);
    }

    @Override
    public boolean isSensorEnabled(int index)
    {
        return protocolDelegate.isSensorEnabled(index);
    }

    @Override
    public int getMaxSensorCount()
    {
        return protocolDelegate.getMaxSensorCount();
    }
    /*
    * Request refresh of device values.
    * */
    @Override
    public void refresh()
    {
        // A device that has never connected has nothing to read and no queue yet.
        if (asyncIO == null) return;
        // The reads are queued first and the completion command after them, so
        // notifyRefreshComplete sits behind every read in the queue.
        readAllCharacteristics();
        asyncIO.submit(new CommandQueue.SyncCommand()
        {
            @Override
            public boolean execute()
            {
                notifyRefreshComplete(! refreshPaused);
                return true;
            }

            @Override
            public void reportStatus(CommandQueue.Status status)
            {
            }
        });
    }

    @Override
    public void updateRssi()
    {
        // The result arrives in onReadRemoteRssi; nothing happens while no gatt is open.
        if (gatt != null)
        {
            gatt.readRemoteRssi();
        }
    }

    @Override
    public void sendCommand(int deviceCommand, byte[] data)
    {
        protocolDelegate.sendCommand(deviceCommand, data);
    }

    @Override
    protected Sensor createSensor(int index)
    {
        // Sensors are created as BleSensor so onCharacteristicChanged can cast them to set reading
        // timestamps.
        return new BleSensor(index);
    }

    /*
     * Sensor whose values are served by the current protocol delegate.
     */
    private class BleSensor extends BaseSensor
    {
        /**
         * Set from onCharacteristicChanged when a notification matches this sensor's reading
         * characteristic; 0 until the first one arrives.
         */
        private long lastReadingTime = 0;

        private BleSensor(int index)
        {
            super(index);
        }

        @Override
        public void setTrimSetDate(Device.DateStamp date)
        {
            protocolDelegate.setTrimSetDate(getIndex(), date);
        }

        @Override
        public float getReading()
        {
            // A disabled sensor reports NO_VALUE without asking the delegate for a reading.
            return isEnabled() ? protocolDelegate.getSensorReading(getIndex()) : NO_VALUE;
        }

        @Override
        public float getHighAlarm()
        {
            return protocolDelegate.getHighAlarm(getIndex());
        }

        @Override
        public void setHighAlarm(float value)
        {
            protocolDelegate.setHighAlarm(getIndex(), value);
        }

        @Override
        public float getLowAlarm()
        {
            return protocolDelegate.getLowAlarm(getIndex());
        }

        @Override
        public void setLowAlarm(float value)
        {
            protocolDelegate.setLowAlarm(getIndex(), value);
        }

        @Override
        public float getTrimValue()
        {
            return protocolDelegate.getTrimValue(getIndex());
        }

        @Override
        public void getTrimSetDate(DateStamp date)
        {
            protocolDelegate.getTrimSetDate(getIndex(), date);
        }

        @Override
        public void setTrimValue(float value)
        {
            protocolDelegate.setTrimValue(getIndex(), value);
        }

        @Override
        public boolean isEnabled()
        {
            return protocolDelegate.isSensorEnabled(getIndex());
        }

        @Override
        public void setEnabled(boolean enabled)
        {
            protocolDelegate.setSensorEnabled(getIndex(), enabled);
        }

        @Override
        public String getName()
        {
            return protocolDelegate.getSensorName(getIndex());
        }

        @Override
        public boolean setName(String value)
        {
            // Always reports success; the delegate's own outcome is not passed back.
            protocolDelegate.setSensorName(getIndex(), value);
            return true;
        }

        @Override
        public Device getDevice()
        {
            return BluetoothLeDevice.this;
        }

        @Override
        public Type getType()
        {
            return protocolDelegate.getType(getIndex());
        }

        @Override
        public long getReadingTimestamp()
        {
            return lastReadingTime;
        }

        private void setReadingTimestamp(long time)
        {
            this.lastReadingTime = time;
        }
    }

    void beginInitialRead()
    {
        DeviceLog.logEvent(this, "Start initial characteristic read");

        // The results are handled by the onCharacteristicRead() callback
        readAllCharacteristics();
    }

    /**
     * Runs from the sync command queued by handleProtocolChange. Only when both delegates'
     * required services are present does it enable client updates, subscribe to notifications and
     * set the device ready. Otherwise it reports the device as not compatible and leaves it not
     * ready.
     */
    private void finishInitialisation()
    {
        DeviceLog.logEvent(this, "Start final initialisation");

        if ( hasRequiredServices() )
        {
            setClientNotifications(true);
            enableProtocolNotifications();
            setReady(true);
            DeviceLog.logEvent(this, "Ready");
            notifyUpdated(System.currentTimeMillis());
        }
        else
        {
            notifyUnsupported(getContext().getString(R.string.device_not_compatible), System.currentTimeMillis());
        }
    }

    private boolean hasRequiredServices()
    {
        boolean allPresent = false;
        // Copied to a local so the null check and the use see the same object even if closeGatt
        // replaces the field in between.
        BluetoothGatt g = gatt;
        if (g != null)
        {
            List<BluetoothGattService> services = g.getServices();
            allPresent = hasAllServices(services, baseDelegate.getRequiredServices()) &&
                       hasAllServices(services, protocolDelegate.getRequiredServices());
        }
        return allPresent;
    }

    void applyProtocolCharacteristics(BluetoothGatt gatt)
    {
        protocolDelegate.setCharacteristics(gatt);
    }

    /**
     * Creates the protocol's sensors and switches on the notifications and indications that it
     * registered, by writing each characteristic's client configuration descriptor (bit 1
     * notify, bit 2 indicate).
     */
    private void enableProtocolNotifications()
    {
        syncSensors();
        // A union, so a characteristic that both notifies and indicates gets a single descriptor
        // write.
        Set<BluetoothGattCharacteristic> subscribed = new HashSet<>(getNotifyCharacteristics());
        subscribed.addAll(getIndicateCharacteristics());
        for (BluetoothGattCharacteristic characteristic : subscribed)
        {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(clientConfigUuid);
            if (descriptor != null)
            {
                // Example: notify only gives {1, 0}, indicate only gives {2, 0}, and both give {3,
                // 0}; characteristics without a configuration descriptor are skipped.
                int value = (notifyCharacteristics.contains(characteristic) ? 1 : 0)
                        | (indicateCharacteristics.contains(characteristic) ? 2 : 0);
                descriptor.setValue(new byte[] {(byte) value, 0});
                // Queued; on success, onDescriptorWrite checks the written value and enables local
                // delivery.
                asyncIO.writeDescriptor(descriptor);
            }
        }
    }

    private void readCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        asyncIO.readCharacteristic(characteristic);
    }

    // Walks every descriptor without acting on it
    private void walkDescriptors(List<BluetoothGattService> services)
    {
        for (BluetoothGattService svc : services)
        {
            for (BluetoothGattCharacteristic chr : svc.getCharacteristics())
            {
                for (BluetoothGattDescriptor desc : chr.getDescriptors())
                {
                }
            }
        }
    }


    @Override
    public String toString()
    {
        return "BLEDevice{" +
                "mName='" + getDeviceName() + '\'' +
                ", mAddress='" + getIdentifier() + '\'' +
                ", mConnectionState=" + DeviceLog.stringOrNull(getConnectionState()) +
                ", mBatteryLevel=" + getBatteryLevel() +
                ", mRSSI=" + getRssi() +
                ", mSensorList=" + getSensors().toString() +
                ", mBluetoothDevice=" + DeviceLog.stringOrNull(bluetoothDevice) +
                ", mGattCallback=" + DeviceLog.stringOrNull(gattCallback) +
                ", mGatt=" + DeviceLog.stringOrNull(gatt) +
                '}';
    }

    @Override
    public String description()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("Bluetooth LE Device{");
        appendDetails(builder);
        // Read into a local once, so the null check and the use see the same record.
        ScanRecord record = scanRecord;
        if (record != null)
        {
            appendScanRecord(record, builder);
        }
        else
        {
            builder.append("\nSCAN RECORD IS ABSENT");
        }
        builder.append("\n}");

        return builder.toString();
    }

    private void appendScanRecord(ScanRecord scanRecord, StringBuilder builder)
    {
        builder.append("\nSCAN RECORD:");
        builder.append("\n\tNAME:               ");  builder.append(scanRecord.getDeviceName());
        builder.append("\n\tADVERTISE FLAGS:    ");  builder.append(scanRecord.getAdvertiseFlags());
        builder.append("\n\tSERVICE UIDS:");
        // A null UUID list is printed as a placeholder rather than iterated.
        if (scanRecord.getServiceUuids() == null)
        {
            builder.append("\n\t\t(No service UUIDs advertised)");
        }
        else
        {
            for (ParcelUuid uuid : scanRecord.getServiceUuids())
            {
                builder.append("\n\t\t");
                // Advertised UUIDs are shown by their registered service name, or unknown.
                builder.append(lookupServiceName(uuid.getUuid()));
            }
        }
        builder.append("\n\tMANUFACTURER DATA:  ");
        builder.append(BluetoothLeUtils.toString(scanRecord.getManufacturerSpecificData()));
        builder.append("\n\tSERVICE DATA:       ");
        builder.append(BluetoothLeUtils.toString(scanRecord.getServiceData()));
        builder.append("\n\tTX POWER LEVEL:     ");  builder.append(scanRecord.getTxPowerLevel());
    }

    @Override
    public float getEmissivity()
    {
        return protocolDelegate.getEmissivity();
    }

    @Override
    public void setEmissivity(float emissivity) throws ThermaLibException
    {
        // Only devices whose feature bits include EMISSIVITY accept the setter; any other device
        // throws with its serial number and device type.
        if ((getFeatures() & Feature.EMISSIVITY) == 0)
        {
            throw new ThermaLibException(String.format("cannot set emissivity on device %s (type %s)",
                    getSerialNumber(), this.getDeviceType().toString()));
        }
        else
        {
            protocolDelegate.setEmissivity(emissivity);
        }
    }

    BLEAsyncIO getAsyncIO()
    {
        return asyncIO;
    }

    int getUpgradeStatus(BluetoothGattCharacteristic characteristic)
    {
        return baseDelegate.checkUpgrade(characteristic);
    }

    // Updates only reach clients once client notifications are on
    @Override
    protected void notifyUpdated(long timeStamp)
    {
        if (clientNotificationsOn)
        {
            super.notifyUpdated(timeStamp);
        }
    }

    private void setClientNotifications(boolean state)
    {
        clientNotificationsOn = state;
        DeviceLog.logEvent(this, state ? "Client Notifications ON" : "Client Notifications OFF");
    }

    @Override
    public DeviceType getDeviceType()
    {
        DeviceType type = DeviceType.UNKNOWN;
        // Detection runs only once the device is ready; before that UNKNOWN is returned and
        // nothing is cached. Once ready, the result is cached even when it is UNKNOWN.
        if (cachedDeviceType == null)
        {
            if(isReady())
            {
                String deviceName = getDeviceName().toUpperCase();
                // The name is uppercased and checked in this order, so the first match wins; for
                // example, a name containing raytemp in any case gives RT_BLUE unless it also
                // contains one of the earlier words.
                if      (deviceName.contains("THERMAPEN")) type = DeviceType.PEN_BLUE;
                else if (deviceName.contains("BLUETHERM")) type = DeviceType.BT_ONE;
                else if (deviceName.contains("THERMAQ"))   type = DeviceType.Q_BLUE;
                else if (deviceName.contains("RAYTEMP"))   type = DeviceType.RT_BLUE;
                cachedDeviceType = type;
            }
        }
        return cachedDeviceType == null ? DeviceType.UNKNOWN : cachedDeviceType;
    }

    private static boolean isAdapterEnabled(Context context)
    {
        if (adapter == null)
        {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            adapter = (bluetoothManager == null) ? null : bluetoothManager.getAdapter();
        }
        // False when no adapter exists as well as when it is switched off.
        return adapter != null && adapter.isEnabled();
    }

    private boolean isBluetoothOn()
    {
        return isAdapterEnabled(getContext());
    }
}
