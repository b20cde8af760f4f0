package app.ble.callback;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galvovel.ndk_sc.base.LV_BluetoothLeDevice;

public abstract class LeScanner implements BluetoothAdapter.LeScanCallback {

    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A value of zero or less means no timeout is scheduled, so the scan runs until it is stopped.
     */
    public int scanTimeout = -1;
    public boolean enabled = true;
    public boolean scanning = false;
    public BleDoorLock doorLock;

    // 接收扫描结果的BleDoorLock
    protected abstract BleDoorLock getOwner();

    // enabled为true时开始扫描，否则停止扫描
    public void startScan() {
        // Calling with enabled false stops the scan, so the same method both starts and stops
        // scanning.
        if (!enabled) {
            scanning = false;
            if (doorLock != null && doorLock.bluetoothAdapter != null) {
                doorLock.bluetoothAdapter.stopLeScan(this);
            }
            return;
        }

        // A second start while already scanning does nothing, which avoids posting a duplicate
        // timeout.
        if (scanning) {
            return;
        }
        if (scanTimeout > 0) {
            // The timeout is posted to the main thread. BleDoorLock.stopScan cancels it when the
            // scan stops early.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanning = false;
                    if (doorLock != null && doorLock.bluetoothAdapter != null) {
                        doorLock.bluetoothAdapter.stopLeScan(LeScanner.this);
                    }
                    // The timeout is reported to getOwner(), while the stop above goes through
                    // doorLock, and the two may be different objects.
                    getOwner().m_Callback.onScanTimeOut();
                    Log.d(BleDoorLock.TAG, "scan timeout");
                }
            }, scanTimeout);
        }
        // scanning is set to true even when doorLock or its adapter is null and no scan
        // actually starts.
        scanning = true;
        if (doorLock != null && doorLock.bluetoothAdapter != null) {
            doorLock.bluetoothAdapter.startLeScan(this);
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Each result is stamped with the time it was received in this app, not the time the radio
        // saw it.
        LV_BluetoothLeDevice leDevice = new LV_BluetoothLeDevice(device, rssi, scanRecord, System.currentTimeMillis());
        BleDoorLock.handleScanResult(getOwner(), leDevice);
    }
}
