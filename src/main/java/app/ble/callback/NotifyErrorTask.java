package app.ble.callback;

import com.galvovel.ndk_sc.ble.LV_BLEError;

public class NotifyErrorTask implements Runnable {

    public final BleDoorLock state;

    public NotifyErrorTask(BleDoorLock state) {
        this.state = state;
    }

    @Override
    public void run() {
        // lastError is set before either callback runs, so listeners that read state.lastError see
        // the notify error.
        state.m_LastError = LV_BLEError.ENABLE_NOTIFY_ERORR;
        // A disconnect is reported ahead of the open failure, so listeners see the link dropped
        // before the attempt fails.
        state.m_Callback.onDeviceDisconnected(state.m_Device);
        state.m_Callback.onDoorOpenFail(state.m_Device, state.m_LastError, 0);
    }
}
