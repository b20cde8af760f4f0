package app.ble.callback;

import app.ble.exception.BleOtherException;
import app.ble.listener.OperationCallback;

/**
 * 特征不可读时通知失败并关闭连接
 */
public class CharacteristicReadTask implements Runnable {

    public final BleDoorLock doorLock;
    public final OperationCallback callback;

    /**
     * Keeps the door lock and the callback so that run can notify it and then clean up.
     */
    public CharacteristicReadTask(BleDoorLock doorLock, OperationCallback callback) {
        this.doorLock = doorLock;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The failure goes to the caller first, and only then is the callback dropped from the
        // pending list and the GATT closed.
        callback.onFailure(new BleOtherException("Characteristic [not supports] readable!"));
        doorLock.removePendingCallback(callback);
        doorLock.closeGatt();
    }
}
