package app.ble.callback;

import com.galvovel.ndk_sc.ble.LV_BLEError;

public class NotifyErrorTask implements Runnable {

    public final BleDoorLock doorLock;

    public NotifyErrorTask(BleDoorLock doorLock) {
        this.doorLock = doorLock;
    }

    @Override
    public void run() {
        // m_LastError is set before either callback runs, so listeners that read
        // doorLock.m_LastError see the notify error.
        doorLock.m_LastError = LV_BLEError.ENABLE_NOTIFY_ERORR;
        // A disconnect is reported ahead of the open failure, so listeners see the link dropped
        // before the attempt fails.
        doorLock.m_Callback.onDeviceDisconnected(doorLock.m_Device);
        doorLock.m_Callback.onDoorOpenFail(doorLock.m_Device, doorLock.m_LastError, 0);
    }
}
