package app.ble.callback;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.galvovel.ndk_sc.base.LV_BluetoothLeDevice;

public abstract class BleScanCallback extends ScanCallback {
    /**
     * This handler is bound to the main looper and is not used.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    // 接收扫描结果的BleDoorLock
    protected abstract BleDoorLock getOwner();

    @Override
    public void onScanResult(int callbackType, final ScanResult result) {
        // A null result is ignored, so no device object gets built from it.
        if (result == null) {
            return;
        }
        BluetoothDevice device = result.getDevice();

        // A result without a scan record gives a device without one. Each result is stamped with
        // the wall-clock time at which it arrived.
        final LV_BluetoothLeDevice leDevice = new LV_BluetoothLeDevice(device, result.getRssi(), result.getScanRecord() == null ? null : result.getScanRecord().getBytes(), System.currentTimeMillis());

        // Results go to whichever BleDoorLock the subclass returns, which is not necessarily the
        // state of this callback.
        BleDoorLock.handleScanResult(getOwner(), leDevice);
    }
}
