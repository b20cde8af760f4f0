/*
 * Drives one phone-to-lock opening session over Bluetooth LE. handleScanResult and parseDoorDevice
 * check and parse advertised devices; after a connection, gattCallback discovers services and
 * delayHandler enables notifications and sends the first 20-byte packet. notifyCallback then steps
 * through the lock's replies, sending further packets through sendPacket or sendPacketWithData
 * until a final frame is decoded into an LV_KeyOpenRecord or a refusal. The session lives in
 * shared fields: m_nRevCount counts accepted replies against m_nAckIndex, m_arrAuthCode holds the
 * code the next reply must echo, and m_bNewLevel selects one of two reply schemes. Timeouts are
 * delayed callbackHandler messages that the matching GATT event removes, and closeGatt ends a
 * session by clearing them and closing the connection.
 */
package app.ble.callback;

import app.doorkey.DoorKeyUtils;
import app.ble.exception.BleConnectException;
import app.ble.exception.BleException;
import app.ble.exception.BleInitiatedException;
import app.ble.exception.BleOtherException;
import app.ble.exception.BleTimeoutException;
import app.ble.listener.GattCallback;
import app.ble.listener.OperationCallback;
import app.ble.state.BleProcessState;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galvovel.ndk_sc.EncFactory;
import com.galvovel.ndk_sc.LV_KeyOpenRecord;
import com.galvovel.ndk_sc.LV_PhoneKey;
import com.galvovel.ndk_sc.base.LV_BluetoothLeDevice;
import com.galvovel.ndk_sc.ble.LV_BLEError;
import com.galvovel.ndk_sc.ble.LV_BleCallback;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BleDoorLock {
    public static final String TAG = "a";
    /**
     * A device is accepted only when its advertised name equals this prefix followed by its
     * address with the colons removed; address AA:BB:CC:DD:EE:FF must advertise as
     * LEVEL-AABBCCDDEEFF.
     */
    public String m_namePrefix = "LEVEL-";
    /**
     * Compared with the first five bytes of the unpacked beacon frame, read as a string, in
     * handleScanResult.
     */
    public String m_dataPrefix = "LEVEL";
    /**
     * Reason handed to onDoorOpenFail. The failure paths assign it first, and the reporting tasks
     * read this field rather than a copy taken at the time of failure.
     */
    public LV_BLEError m_LastError = LV_BLEError.SUCCESS;
    public Context context;
    public LV_BluetoothLeDevice m_Device;
    /**
     * Write callbacks registered by writeData and removed on timeout, on a write that could not
     * start, or by closeGatt; several gattCallback methods return early when it is null.
     */
    public volatile Set<OperationCallback> pendingCallbacks = new LinkedHashSet<>();
    public int maxRetries = -1;
    public int connectTimeout = 9 * 1000;
    /**
     * Delay for the what-1 write timeout armed in writeData and for the what-3 final-reply timeout
     * armed in notifyCallback.
     */
    public int messageTimeout = 5 * 1000;// 数据无应答异常5s
    /**
     * The callback passed to the most recent writeData call that reached the registration step.
     */
    public OperationCallback pendingCallback;
    /**
     * Updated from gattCallback; a what-6 timeout reports onScanFailure only while this is not
     * CONNECT_SUCCESS.
     */
    public BleProcessState connectState = BleProcessState.DISCONNECT;
    public LV_BleCallback m_Callback;
    /**
     * The service m_serviceUuid holds both characteristics used here: replies arrive as
     * notifications on m_notifyUuid and packets are written to m_writeUuid.
     */
    public UUID m_notifyUuid = UUID.fromString(
            "0000fff1-0000-1000-8000-00805f9b34fb");
    public UUID m_writeUuid = UUID.fromString(
            "0000fff2-0000-1000-8000-00805f9b34fb");
    public UUID m_serviceUuid = UUID.fromString(
            "0000fff0-0000-1000-8000-00805f9b34fb");
    // 锁特征
    public BluetoothGattCharacteristic m_writeCharacteristic;
    // Gatt服务
    public BluetoothGattService m_gattService;
    public BluetoothGatt bluetoothGatt;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothManager bluetoothManager;
    public int m_nPacketIndex = 0;
    /**
     * Number of 19-byte payload chunks the lock acknowledges before its final frame. With N
     * chunks, the old scheme treats the reply after m_nRevCount reaches N + 1 as final; the new
     * scheme, whose recv_new reply adds one to the count, waits for N + 2. For N = 1 the old
     * scheme runs packet 1, recv_ok0, chunk 1, recv_ok1, then the final frame.
     */
    public int m_nAckIndex = 0;
    /**
     * Counts replies accepted by notifyCallback; the index expected after "recv_ok" and the type
     * of the next packet are both derived from it.
     */
    public int m_nRevCount = 0;
    /**
     * Sent in bytes 1..4 of packet 1 and used, with the device's temporary MAC address, to compute
     * the auth code that the lock's first reply must echo.
     */
    public byte[] m_arrKey = new byte[]{0x00, 0x00, 0x00, 0x00};
    /**
     * Copied into bytes 5..8 of packet 1.
     */
    public byte[] m_arrLockKey = new byte[]{0x00, 0x00, 0x00, 0x00};
    /**
     * Replaced each time a packet is built. The lock's next reply must carry the same four bytes:
     * bytes 12..15 of a recv_new frame, or bytes 8..11 of a new-scheme recv_ok frame.
     */
    public byte[] m_arrAuthCode = new byte[]{0x00, 0x00, 0x00, 0x00};
    /**
     * Split into 19-byte chunks, one per packet after the handshake; it must be set before a chunk
     * packet is built, or building throws and the send returns false.
     */
    public byte[] m_arrPayload;
    /**
     * Set when the lock answers with "recv_new". It shifts the expected reply index by one,
     * because the key-exchange packet (type 2) takes a slot in the count.
     */
    public boolean m_bNewLevel = false;
    public String m_sEmailAddr = "";
    public LV_PhoneKey m_PhoneKey;
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructs this object.
     */
    public final Handler delayHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 0 is sent after service discovery succeeds. It enables notifications on the
            // characteristic for m_notifyUuid and writes to the one for m_writeUuid; both come
            // from service m_serviceUuid.
            if (msg.what == 0) {
                try {
                    // getService or getCharacteristic can return null; the resulting
                    // NullPointerException lands in the catch below and is reported as
                    // ENABLE_NOTIFY_ERORR.
                    m_gattService = bluetoothGatt.getService(m_serviceUuid);
                    BluetoothGattCharacteristic characteristic = m_gattService.getCharacteristic(m_notifyUuid);
                    m_writeCharacteristic = m_gattService.getCharacteristic(m_writeUuid);
                    OperationCallback notify = notifyCallback;
                    boolean success = false;
                    // OR-ing with PROPERTY_NOTIFY is always non-zero, so this branch runs whenever
                    // gatt and characteristic are present.
                    if (bluetoothGatt != null && characteristic != null && ((characteristic.getProperties() | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)) {
                        success = setNotify(bluetoothGatt, characteristic, true);
                    } else if (notify != null) {
                        // Without a gatt or characteristic, CharacteristicReadTask is run with
                        // notifyCallback, and no packet is sent because success stays false.
                        runOnMainThread(new CharacteristicReadTask(BleDoorLock.this, notify));
                    }

                    // Packet 1 follows 210 ms after the notification setup, leaving a gap after
                    // the descriptor writes issued by setNotify. A false return from sendPacket,
                    // which includes any exception caught inside it, closes the session and
                    // reports WRITER_CHARACTERISTIC_ERROR.
                    if (success) {
                        delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                boolean success = sendPacket(BleDoorLock.this, 1);
                                if (!success) {
                                    closeGatt();
                                    if (m_Callback != null) {
                                        m_LastError = LV_BLEError.WRITER_CHARACTERISTIC_ERROR;
                                        m_Callback.onDeviceDisconnected(m_Device);
                                        m_Callback.onDoorOpenFail(m_Device, m_LastError, 0);
                                    }
                                }
                            }
                        }, 210);
                    }
                } catch (Exception e) {
                    // Any failure while looking up the service or characteristics, or while
                    // enabling notifications, ends the session here.
                    closeGatt();
                    if (m_Callback != null) {
                        m_LastError = LV_BLEError.ENABLE_NOTIFY_ERORR;
                        m_Callback.onDeviceDisconnected(m_Device);
                        m_Callback.onDoorOpenFail(m_Device, m_LastError, 0);
                    }
                }
            }
        }
    };

    //数据应答异常 超时数据
    public Handler callbackHandler = new Handler(Looper.getMainLooper()) {
        // Dispatches timeouts by what code. Code 6 is a connect timeout and code 3 a missing final
        // reply; any other code (1 from writeData, or the 2, 4 and 5 codes that the descriptor and
        // RSSI callbacks cancel) is treated as an operation timeout whose obj is an
        // OperationCallback. Each branch closes the session first, which also removes every other
        // queued timeout and posted task.
        public void handleMessage(Message message) {
            if (message.what == 6) {
                closeGatt();
                GattCallback callback = (GattCallback) message.obj;

                // onScanFailure fires only if the connection never reached CONNECT_SUCCESS; the
                // door-open failure is reported either way.
                if (callback != null && connectState != BleProcessState.CONNECT_SUCCESS) {
                    callback.onScanFailure(new BleTimeoutException());
                }
                m_LastError = LV_BLEError.CONNECT_TIMEOUT;
                m_Callback.onDoorOpenFail(m_Device, m_LastError, 0);
            } else if (message.what == 3) {
                closeGatt();
                m_LastError = LV_BLEError.COMMUNICATION_TIMEOUTS;
                m_Callback.onDoorOpenFail(m_Device, m_LastError, 0);
            } else {
                closeGatt();
                // The cast relies on obj being an OperationCallback, as writeData supplies it
                // through obtainMessage(1, callback); a message without obj skips the callback but
                // still reports the failure.
                OperationCallback callback = (OperationCallback) message.obj;
                if (callback != null) {
                    callback.onFailure(new BleTimeoutException());
                    removePendingCallback(callback);
                }
                m_LastError = LV_BLEError.COMMUNICATION_TIMEOUTS;
                m_Callback.onDoorOpenFail(m_Device, m_LastError, 0);
            }
            // Clearing obj drops the message's reference to the callback once it has been handled.
            message.obj = null;
        }
    };
    /**
     * Listener reports from these GATT events go through runOnMainThread, which posts them to
     * callbackHandler unless the event already arrives on the main looper.
     */
    public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Service discovery starts right away; its result arrives in onServicesDiscovered,
            // which continues the session.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // 连接成功
                // discovering services after a successful connection
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (m_Callback != null) {
                            m_Callback.onDeviceConnected(m_Device);
                        }
                    }
                });
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect first cancels the pending what-6 connect timeout, so that timeout
                // cannot report a second failure for the same session.
                connectState = BleProcessState.DISCONNECT;
                if (callbackHandler != null) {
                    // close timeout callback
                    callbackHandler.removeMessages(6);
                }
                if (connectCallback != null) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // A non-success status reaches connectCallback as a
                            // BleConnectException; a clean disconnect calls onStart instead.
                            if (status != BluetoothGatt.GATT_SUCCESS) {
                                connectCallback.onScanFailure(new BleConnectException(gatt, status));
                                Log.d(TAG, "onConnectionStateChange  status: " + status + " ,newState: " + newState);
                            } else {
                                connectCallback.onStart();
                            }
                        }
                    });
                }
                // closeGatt runs on every disconnect. CONNECT_FAILURE is reported only for a
                // non-success status, so a clean disconnect produces just onDeviceDisconnected.
                closeGatt();
                if (m_Callback != null) {
                    m_Callback.onDeviceDisconnected(m_Device);
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        m_LastError = LV_BLEError.CONNECT_FAILURE;
                        m_Callback.onDoorOpenFail(m_Device, m_LastError, 0);
                    }
                }
            } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                connectState = BleProcessState.CONNECT_PROCESS;
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            Log.d(TAG, "onServicesDiscovered  status: " + status);
            // Discovery ends the connect phase, so the what-6 timeout is cancelled whatever the
            // status.
            if (callbackHandler != null) {
                callbackHandler.removeMessages(6);
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                bluetoothGatt = gatt;
                connectState = BleProcessState.CONNECT_SUCCESS;
                if (connectCallback != null) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            connectCallback.onGattResult(gatt, status);
                        }
                    });
                }
                // Message 0 hands control to delayHandler, which enables notifications and
                // schedules packet 1.
                Message message = delayHandler.obtainMessage(0);
                delayHandler.sendMessage(message);
            } else {
                connectState = BleProcessState.CONNECT_FAILURE;
                // The failed gatt is still stored so that the closeGatt call below closes it.
                bluetoothGatt = gatt;

                if (connectCallback != null) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            connectCallback.onError(new BleConnectException(gatt, status));
                        }
                    });
                }
                // The failure report is posted as one task so that the services error, the
                // disconnect and onDoorOpenFail reach m_Callback in that order.
                closeGatt();
                if (m_Callback != null) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            m_Callback.onDeviceServicesDiscoveredFailure(m_Device, status);
                            m_Callback.onDeviceDisconnected(m_Device);
                            m_LastError = LV_BLEError.DISCOVER_SERVICES_FAILURE;
                            m_Callback.onDoorOpenFail(m_Device, m_LastError, 0);
                        }
                    });
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The read, descriptor and RSSI callbacks only cancel the timeout that carries their
            // what code: 3 for a characteristic read, 4 for a descriptor read, 2 for a descriptor
            // write and 5 for RSSI. They do not look at the status.
            if (pendingCallbacks == null) return;
            //Handle the message of didn't reply
            if (callbackHandler != null) {
                callbackHandler.removeMessages(3);
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            if (pendingCallbacks == null) return;
            //Handle the message of didn't reply
            if (callbackHandler != null) {
                // Cancels the what-1 timeout armed by writeData. A write with an error status
                // still counts as answered, and the error is then reported as
                // WRITER_CHARACTERISTIC_ERROR.
                callbackHandler.removeMessages(1);
            }
            Log.d(TAG, "onCharacteristicWrite data:" + Arrays.toString(characteristic.getValue()));

            // The success path does nothing more here; the session only advances when the lock's
            // reply arrives in onCharacteristicChanged.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (m_Callback != null) {
                            closeGatt();
                            m_LastError = LV_BLEError.WRITER_CHARACTERISTIC_ERROR;
                            m_Callback.onDoorOpenFail(m_Device, m_LastError, 0);
                            m_Callback.onDeviceDisconnected(m_Device);
                        }
                    }
                });
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Each notification is forwarded to notifyCallback on the main thread. Because the
            // state machine then runs on the main looper, the runOnMainThread calls inside it
            // execute immediately instead of being posted.
            Log.d(TAG, "onCharacteristicChanged data:" + Arrays.toString(characteristic.getValue()));
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (notifyCallback != null) {
                        notifyCallback.onSuccess(characteristic, 0);
                    }
                }
            });
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            if (pendingCallbacks == null) return;
            if (callbackHandler != null) {
                callbackHandler.removeMessages(4);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            // Descriptor writes come from setNotify; their status is not checked, and only the
            // what-2 timeout is cancelled.
            if (pendingCallbacks == null) return;
            if (callbackHandler != null) {
                callbackHandler.removeMessages(2);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (pendingCallbacks == null) return;
            if (callbackHandler != null) {
                callbackHandler.removeMessages(5);
            }
        }
    };
    /**
     * Reset to false by closeGatt.
     */
    public boolean connected = false;
    /**
     * Default GattCallback with empty bodies. gattCallback calls it on connect, disconnect,
     * discovery success and discovery failure, so assigning a different instance lets a caller
     * observe those events.
     */
    public GattCallback connectCallback = new GattCallback() {
        @Override
        public void onScanFailure(BleException exception) {

        }

        @Override
        public void onError(BleException exception) {
        }

        @Override
        public void onGattResult(BluetoothGatt gatt, int status) {
        }

        @Override
        public void onStart() {
        }
    };
    /**
     * Passed to writeData for every packet so that a what-1 write timeout has a callback to fail;
     * its onFailure does nothing, and callbackHandler then reports COMMUNICATION_TIMEOUTS itself.
     */
    public OperationCallback<BluetoothGattCharacteristic> writeCallback = new OperationCallback<BluetoothGattCharacteristic>() {
        @Override
        public void onSuccess(final BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic == null) return;
            if (characteristic instanceof BluetoothGattCharacteristic) {
                if (characteristic.getValue() == null) return;
            }

        }

        @Override
        public void onFailure(BleException exception) {
        }
    };
    /**
     * Scanner whose owner is this lock; startScan and stopScan drive it through its handler,
     * scanning and enabled fields.
     */
    public LeScanner periodScanCallback = new LeScanner() {
        @Override
        protected BleDoorLock getOwner() {
            return BleDoorLock.this;
        }
    };
    // handles the notifications sent by the lock
    public OperationCallback<BluetoothGattCharacteristic> notifyCallback = new OperationCallback<BluetoothGattCharacteristic>() {
        @Override
        public void onSuccess(final BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic == null) return;
            if (characteristic instanceof BluetoothGattCharacteristic) {
                if (characteristic.getValue() == null) return;
            } else {
                return;
            }
            final byte[] data = characteristic.getValue();
            // The count is read once, so the expected index and the next packet type are based on
            // the count before this reply is accepted.
            int nRevCount = m_nRevCount;
            int nNextCount = nRevCount + 1;
            // Among short frames, only a 3-byte frame at the new-scheme final step can be a door
            // result; any other frame under 8 bytes ends the session with REV_MESSAGE_ERROR.
            if (data.length < 8) {
                if (m_nAckIndex == nRevCount - 2 && data.length == 3) {
                    if (callbackHandler != null) {
                        callbackHandler.removeMessages(3);
                    }
                    // A 0xAA 0x02 header marks a refusal, and the third byte is the lock's reason
                    // code. It is mapped to an LV_BLEError and also passed raw as the last
                    // argument of onDoorOpenFail: AA 02 03 gives KEY_ROOM_ERROR with code 3, and
                    // AA 02 05 gives KEY_OTHER_ERROR with code 5.
                    if (data[0] == (byte) 0xAA &&
                            data[1] == (byte) 0x02) {
                        // door error
                        if (data[2] == 1) {
                            m_LastError = LV_BLEError.KEY_DOUBLELOCK;
                        } else if (data[2] == 2) {
                            m_LastError = LV_BLEError.KEY_TIME_ERROR;
                        } else if (data[2] == 3) {
                            m_LastError = LV_BLEError.KEY_ROOM_ERROR;
                        } else if (data[2] == 4) {
                            m_LastError = LV_BLEError.KEY_REPLACE_ERROR;
                        } else if (data[2] == 8) {
                            m_LastError = LV_BLEError.KEY_FORBIDDEN_ERROR;
                        } else {
                            m_LastError = LV_BLEError.KEY_OTHER_ERROR;
                        }
                        // Copied into a final local so that the posted task can read it.
                        final byte errorCode = data[2];
                        closeGatt();
                        // open door fail
                        if (m_Callback != null) {
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    m_Callback.onDoorOpenFail(m_Device, m_LastError, (int) errorCode);
                                    m_Callback.onDeviceDisconnected(m_Device);
                                }
                            });
                        }
                        return;
                    }

                }

                // Reached by a short frame before the final step, or by a 3-byte frame without the
                // refusal header.
                closeGatt();
                m_LastError = LV_BLEError.REV_MESSAGE_ERROR;
                if (m_Callback != null) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            m_Callback.onDoorOpenFail(m_Device, m_LastError, 0);
                            m_Callback.onDeviceDisconnected(m_Device);
                        }
                    });
                }
                return;
            }

            String strValued = new String(data);
            // "recv_new" switches the session to the new scheme. m_bNewLevel is set before the
            // frame is checked, so it stays true even when the checks below reject the frame.
            if (strValued.startsWith("recv_new")) {
                setNewLevel(BleDoorLock.this, true);
                byte[] arrCurKey = {0x00, 0x00, 0x00, 0x00};
                if (data.length < 16) {
                    closeGatt();
                    m_LastError = LV_BLEError.REV_MESSAGE_ERROR;
                    if (m_Callback != null) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                m_Callback.onDoorOpenFail(m_Device, m_LastError, 0);
                                m_Callback.onDeviceDisconnected(m_Device);
                            }
                        });
                    }
                    return;
                }
                // Bytes 8..11 carry the lock's current key, which becomes the input of the type-2
                // key-exchange packet.
                arrCurKey[0] = data[8];
                arrCurKey[1] = data[9];
                arrCurKey[2] = data[10];
                arrCurKey[3] = data[11];

                // Bytes 12..15 must match m_arrAuthCode, which at this point holds the code
                // computed when packet 1 was built.
                boolean bValid = (m_arrAuthCode[0] == data[12]) &&
                        (m_arrAuthCode[1] == data[13]) &&
                        (m_arrAuthCode[2] == data[14]) &&
                        (m_arrAuthCode[3] == data[15]);
                if (!bValid) {
                    closeGatt();
                    m_LastError = LV_BLEError.REV_MESSAGE_ERROR;
                    if (m_Callback != null) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                m_Callback.onDoorOpenFail(m_Device, m_LastError, 0);
                                m_Callback.onDeviceDisconnected(m_Device);
                            }
                        });
                    }
                    return;
                }

                // The recv_new reply counts as one accepted reply. Type 2 then sends key material
                // derived from the lock's current key and replaces m_arrAuthCode for the next
                // check.
                m_nRevCount++;
                boolean bSent = sendPacketWithData(BleDoorLock.this, 2, arrCurKey);
                if (!bSent) {
                    closeGatt();
                    m_LastError = LV_BLEError.WRITER_CHARACTERISTIC_ERROR;
                    if (m_Callback != null) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                m_Callback.onDoorOpenFail(m_Device, m_LastError, 0);
                                m_Callback.onDeviceDisconnected(m_Device);
                            }
                        });
                    }
                }
                return;
            }


            if (m_bNewLevel) {
                // New-scheme final step: the count has reached m_nAckIndex + 2 (recv_new plus one
                // reply per packet). The frame is taken as a successful opening without further
                // checks on its content.
                if (m_nAckIndex == m_nRevCount - 2) {
                    if (callbackHandler != null) {
                        callbackHandler.removeMessages(3);
                    }
                    closeGatt();
                    if (m_Callback != null) {

                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {

                                // The record combines the session's e-mail address, the phone-key
                                // fields and card type 15 with the door fields that fillOpenRecord
                                // reads from the advertised beacon frame.
                                byte[] arrManufacturer = null;
                                byte[] arrBeaconData = null;
                                arrManufacturer = m_Device.getScanRecord();
                                arrBeaconData = DoorKeyUtils.unpackLevelFrame(arrManufacturer);

                                LV_KeyOpenRecord openrecord = new LV_KeyOpenRecord();
                                openrecord.setEmailAddress(m_sEmailAddr);
                                openrecord.setHotelName(m_PhoneKey.getHotelName());
                                openrecord.setHotelCode(m_PhoneKey.getHotelCode());
                                openrecord.setCardType(15);
                                openrecord.setKid(m_PhoneKey.getKid());

                                if (m_PhoneKey.getDoorDetailInfo() == null)
                                    openrecord.setDoorInstallInfo("");
                                else
                                    openrecord.setDoorInstallInfo(m_PhoneKey.getDoorDetailInfo());

                                // Only a 10-byte frame carries a timestamp: the low 7 bits of byte
                                // 5 plus 2000 are the year, byte 6 holds the month in its low
                                // nibble and the low-power flag in bit 7, and bytes 7, 8 and 9
                                // give day, hour and minute. A byte 6 of 0x85 gives month 5 with
                                // low power 1.
                                if (data.length == 10) {
                                    int year = (0x7f & (int) data[5]) + 2000;
                                    int month = 0x0f & (int) data[6];
                                    int day = 0x1f & (int) data[7];
                                    int hour = 0x1f & (int) data[8];
                                    int minute = 0x3f & (int) data[9];
                                    int power = (0x0080 & (int) data[6]) >> 7;

                                    openrecord.setLowPower(power);

                                    try {
                                        Calendar cal = Calendar.getInstance();
                                        // Calendar months are zero-based, hence month - 1, and
                                        // seconds are fixed at 0; Calendar is lenient by default,
                                        // so an out-of-range field rolls over instead of throwing.
                                        cal.set(year, month - 1, day, hour, minute, 0);
                                        Date date = cal.getTime();
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                                        String newDate = sdf.format(date);
                                        openrecord.setOpenTime(newDate);
                                    } catch (Exception e) {
                                    }
                                }

                                openrecord = fillOpenRecord(BleDoorLock.this, openrecord, arrBeaconData);
                                // open door succeed
                                m_Callback.onDoorOpened(m_Device, openrecord);
                                // post disconnect message
                                m_Callback.onDeviceDisconnected(m_Device);
                            }
                        });
                    }
                } else {
                    // The new scheme expects "recv_ok" plus m_nRevCount - 1, one less than the old
                    // scheme because recv_new was counted: after recv_new the count is 1 and the
                    // first expected reply is "recv_ok0".
                    String strMsg = "recv_ok" + Integer.toString(nNextCount - 2);
                    Log.d("BleDebug", strMsg);
                    if (strValued.startsWith(strMsg)) {
                        if (data.length < 12) {
                            closeGatt();
                            m_LastError = LV_BLEError.REV_MESSAGE_ERROR;
                            if (m_Callback != null) {
                                runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        m_Callback.onDoorOpenFail(m_Device, m_LastError, 0);
                                        m_Callback.onDeviceDisconnected(m_Device);
                                    }
                                });
                            }
                            return;
                        }
                        // Bytes 8..11 must echo m_arrAuthCode, the code stored when the
                        // acknowledged packet was built.
                        boolean bValid = (m_arrAuthCode[0] == data[8]) &&
                                (m_arrAuthCode[1] == data[9]) &&
                                (m_arrAuthCode[2] == data[10]) &&
                                (m_arrAuthCode[3] == data[11]);

                        if (bValid) {
                            m_nRevCount++;
                            // The last chunk has been acknowledged, so nothing more is sent: the
                            // what-3 timeout is armed and the session waits for the final frame.
                            if (m_nAckIndex == m_nRevCount - 2) {
                                if (callbackHandler != null) {
                                    Message message = callbackHandler.obtainMessage(3);
                                    callbackHandler.sendMessageDelayed(message, messageTimeout);
                                }
                            } else {
                                // The next type is the pre-reply count + 2, which is the new count
                                // + 1. After recv_new and "recv_ok0" the count goes from 1 to 2,
                                // and type 3 (payload chunk 1) is sent.
                                int nNextType = nNextCount + 1;
                                Log.d("BleDebug", "revCount+1:" + Integer.toString(nNextType));
                                if (!sendPacketWithData(BleDoorLock.this, nNextType, null)) {
                                    closeGatt();
                                    m_LastError = LV_BLEError.WRITER_CHARACTERISTIC_ERROR;
                                    if (m_Callback != null) {
                                        runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                m_Callback.onDoorOpenFail(m_Device, m_LastError, 0);
                                                m_Callback.onDeviceDisconnected(m_Device);
                                            }
                                        });
                                    }
                                }
                            }
                        } else {
                            closeGatt();
                            m_LastError = LV_BLEError.REV_MESSAGE_ERROR;
                            if (m_Callback != null) {
                                runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        m_Callback.onDoorOpenFail(m_Device, m_LastError, 0);
                                        m_Callback.onDeviceDisconnected(m_Device);
                                    }
                                });
                            }
                        }
                    } else {
                        closeGatt();
                        m_LastError = LV_BLEError.REV_MESSAGE_ERROR;
                        if (m_Callback != null) {
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    m_Callback.onDoorOpenFail(m_Device, m_LastError, 0);
                                    m_Callback.onDeviceDisconnected(m_Device);
                                }
                            });
                        }
                    }
                }
            } else {
                // Old-scheme final step at m_nAckIndex + 1 accepted replies. closeGatt runs before
                // the result is decoded, and the what-3 timeout is removed in any case.
                if (m_nAckIndex == m_nRevCount - 1) {
                    if (callbackHandler != null) {
                        callbackHandler.removeMessages(3);
                    }
                    closeGatt();
                    if (m_Callback != null) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // A 10-byte frame that starts 0xAA 0x02 and whose bytes 3..9 sum
                                // to 0 as signed values is a refusal. Any other final frame,
                                // including a 10-byte frame without that pattern, counts as an
                                // opened door.
                                if (data.length == 10) {
                                    //open error
                                    int sum = 0;
                                    // Java bytes are signed, so the sum adds values from -128 to
                                    // 127.
                                    for (int i = 3; i < 10; i++) {
                                        sum += data[i];
                                    }
                                    if (data[0] == (byte) 0xAA &&
                                            data[1] == (byte) 0x02 && sum == 0) {
                                        // door error
                                        if (data[2] == 1) {
                                            m_LastError = LV_BLEError.KEY_DOUBLELOCK;
                                        } else if (data[2] == 2) {
                                            m_LastError = LV_BLEError.KEY_TIME_ERROR;
                                        } else if (data[2] == 3) {
                                            m_LastError = LV_BLEError.KEY_ROOM_ERROR;
                                        } else if (data[2] == 4) {
                                            m_LastError = LV_BLEError.KEY_REPLACE_ERROR;
                                        } else if (data[2] == 8) {
                                            m_LastError = LV_BLEError.KEY_FORBIDDEN_ERROR;
                                        } else {
                                            m_LastError = LV_BLEError.KEY_OTHER_ERROR;
                                        }
                                        final byte errorCode = data[2];
                                        // open door fail
                                        if (m_Callback != null) {
                                            runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    m_Callback.onDoorOpenFail(m_Device, m_LastError, (int) errorCode);
                                                    m_Callback.onDeviceDisconnected(m_Device);
                                                }
                                            });
                                        }
                                        return;
                                    }
                                }
                                // The success record is built as in the new scheme from the scan
                                // record, the phone key and the beacon frame's door fields.
                                byte[] arrManufacturer = null;
                                byte[] arrBeaconData = null;
                                arrManufacturer = m_Device.getScanRecord();
                                arrBeaconData = DoorKeyUtils.unpackLevelFrame(arrManufacturer);

                                LV_KeyOpenRecord openrecord = new LV_KeyOpenRecord();
                                openrecord.setEmailAddress(m_sEmailAddr);
                                openrecord.setHotelName(m_PhoneKey.getHotelName());
                                openrecord.setHotelCode(m_PhoneKey.getHotelCode());
                                openrecord.setCardType(15);
                                openrecord.setKid(m_PhoneKey.getKid());
                                if (m_PhoneKey.getDoorDetailInfo() == null)
                                    openrecord.setDoorInstallInfo("");
                                else
                                    openrecord.setDoorInstallInfo(m_PhoneKey.getDoorDetailInfo());

                                // The timestamp and low-power flag use the same layout as in the
                                // new scheme.
                                if (data.length == 10) {
                                    int year = (0x7f & (int) data[5]) + 2000;
                                    int month = 0x0f & (int) data[6];
                                    int day = 0x1f & (int) data[7];
                                    int hour = 0x1f & (int) data[8];
                                    int minute = 0x3f & (int) data[9];
                                    int power = (0x0080 & (int) data[6]) >> 7;

                                    openrecord.setLowPower(power);

                                    try {
                                        Calendar cal = Calendar.getInstance();
                                        cal.set(year, month - 1, day, hour, minute, 0);
                                        Date date = cal.getTime();
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                                        String newDate = sdf.format(date);
                                        openrecord.setOpenTime(newDate);
                                    } catch (Exception e) {
                                    }

                                } else {
                                    // A final frame that is not 10 bytes long gets the phone's
                                    // current time as the open time and low power 0.
                                    int power = 0;
                                    openrecord.setLowPower(power);
                                    try {
                                        Calendar c = Calendar.getInstance();
                                        Date date = c.getTime();
                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                                        String newDate = sdf.format(date);
                                        openrecord.setOpenTime(newDate);
                                    } catch (Exception e) {
                                    }
                                }

                                openrecord = fillOpenRecord(BleDoorLock.this, openrecord, arrBeaconData);
                                // open door succeed
                                m_Callback.onDoorOpened(m_Device, openrecord);
                                // post disconnect message
                                m_Callback.onDeviceDisconnected(m_Device);
                            }
                        });
                    }
                } else {
                    // The old scheme expects "recv_ok" followed by m_nRevCount, so the reply to
                    // packet 1 must start with "recv_ok0"; unlike the new scheme, no auth-code
                    // bytes are compared.
                    String strMsg = "recv_ok" + Integer.toString(nNextCount - 1);
                    if (strValued.startsWith(strMsg)) {
                        m_nRevCount++;
                        if (m_nAckIndex == m_nRevCount - 1) {
                            if (callbackHandler != null) {
                                Message message = callbackHandler.obtainMessage(3);
                                callbackHandler.sendMessageDelayed(message, messageTimeout);
                            }
                        } else {
                            // The next packet type is the new count + 1: after "recv_ok0" the
                            // count is 1 and packet 2, which is payload chunk 1, is sent.
                            if (!sendPacket(BleDoorLock.this, nNextCount + 1)) {
                                closeGatt();
                                m_LastError = LV_BLEError.WRITER_CHARACTERISTIC_ERROR;
                                if (m_Callback != null) {
                                    runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            m_Callback.onDoorOpenFail(m_Device, m_LastError, 0);
                                            m_Callback.onDeviceDisconnected(m_Device);
                                        }
                                    });
                                }
                            }
                        }
                    } else {
                        // error
                        closeGatt();
                        m_LastError = LV_BLEError.REV_MESSAGE_ERROR;
                        if (m_Callback != null) {
                            runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    m_Callback.onDoorOpenFail(m_Device, m_LastError, 0);
                                    m_Callback.onDeviceDisconnected(m_Device);
                                }
                            });
                        }
                    }
                }
            }
        }

        @Override
        public void onFailure(BleException exception) {
        }
    };

    public BleDoorLock() {
        new BleScanCallback() {
            @Override
            protected BleDoorLock getOwner() {
                return BleDoorLock.this;
            }
        };
    }

    // checks an advertised device (name, header and checksum of the beacon frame) and reports it when valid
    public static void handleScanResult(BleDoorLock doorLock, LV_BluetoothLeDevice device) {
        if (device == null) {
            return;
        }
        String strAddress;
        try {
            if (device.getName() == null) {
                return;
            }
            String address = device.getAddress();
            try {
                // Colons are dropped from the address, so AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF
                // for the name comparison.
                String[] temp = address.split(":");
                strAddress = "";
                for (String value : temp) {
                    strAddress += value;
                }
            } catch (Exception e) {
                strAddress = null;
            }
        } catch (Exception e) {
            return;
        }
        if (strAddress == null) {
            return;
        }
        // Any exception in the checks below, such as a frame that fails to unpack or a null
        // m_Callback, drops this device without a report.
        try {
            String strDeviceName = doorLock.m_namePrefix + strAddress;
            if (device.getName().equals(strDeviceName)) {
                byte[] arrBeaconData = DoorKeyUtils.unpackLevelFrame(device.getScanRecord());
                // The frame must unpack to exactly 22 bytes: a 5-byte prefix, the door data, and a
                // two-byte checksum in bytes 20..21.
                boolean bValid = (arrBeaconData != null) & (arrBeaconData.length == 22);
                if (bValid) {
                    byte[] arrHeader = new byte[5];
                    for (int i = 0; i < 5; i++) {
                        arrHeader[i] = arrBeaconData[i];
                    }
                    String strHeader = new String(arrHeader);
                    bValid = strHeader.equals(doorLock.m_dataPrefix);
                    if (bValid) {
                        // The unsigned sum of bytes 0..19 must equal bytes 20 and 21 read
                        // big-endian; a sum of 1000 is carried as 0x03 0xE8.
                        int sum = 0;
                        for (int i = 0; i < 20; i++) {
                            sum += (0xff & (int) arrBeaconData[i]);
                        }
                        int nChecksum = (0xff & (int) arrBeaconData[20]) * 256
                                + (0xff & (int) arrBeaconData[21]);
                        bValid = sum == nChecksum;
                        if (bValid) {
                            LV_BluetoothLeDevice lvbdevice = doorLock.parseDoorDevice(device);
                            // parseDoorDevice returns null for unknown door types and on errors,
                            // so such devices are not reported.
                            if (lvbdevice != null) {
                                doorLock.m_Callback.onDeviceFound(lvbdevice);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Points the scanner at this lock, resets its scanning flag and drops any queued messages from
     * an earlier scan before starting.
     */
    public synchronized void startScan() {
        if (periodScanCallback == null) {
            throw new IllegalArgumentException("this PeriodScanCallback is Null!");
        }
        periodScanCallback.doorLock = this;
        periodScanCallback.scanning = false;
        periodScanCallback.handler.removeCallbacksAndMessages(null);
        periodScanCallback.startScan();
    }

    /**
     * Stops through periodScanCallback's stop path (enabled false) and drops its pending timeout;
     * enabled is set again so that the next startScan scans.
     */
    public synchronized void stopScan() {
        periodScanCallback.handler.removeCallbacksAndMessages(null);
        periodScanCallback.enabled = false;
        periodScanCallback.startScan();
        periodScanCallback.enabled = true;
    }

    @Override
    public void finalize() throws Throwable {
        try {
            stopScan();
        } catch (Exception ex) {

        }
        try {
            closeGatt();
        } catch (Exception ex) {

        }
        super.finalize();
    }

    /**
     * Builds one 20-byte frame with 0x3c in byte 0 and writes it through writeData; this is the
     * new-scheme sender. Type 1 is the handshake, type 2 the key exchange, and types above 2 carry
     * payload chunk nType - 2. Any exception, such as a missing device or a hex string too short
     * to fill the frame, makes it return false.
     */
    public static boolean sendPacketWithData(BleDoorLock doorLock, int nType, byte[] arrData) {
        boolean bRet = false;
        try {
            byte[] arrData20 = new byte[20];
            for (int i = 0; i < 20; i++)
                arrData20[i] = 0x00;
            arrData20[0] = 0x3c;
            if (nType == 1) {
                // Same handshake as sendPacket type 1: key, lock key and the auth code computed
                // from m_arrKey, which is stored for checking the lock's reply.
                String authCode = EncFactory.encAuthCode(doorLock.m_arrKey, doorLock.m_Device.getMacTempAddress());
                doorLock.m_arrAuthCode = DoorKeyUtils.hexToBytes(authCode);
                arrData20[1] = doorLock.m_arrKey[0];
                arrData20[2] = doorLock.m_arrKey[1];
                arrData20[3] = doorLock.m_arrKey[2];
                arrData20[4] = doorLock.m_arrKey[3];
                arrData20[5] = doorLock.m_arrLockKey[0];
                arrData20[6] = doorLock.m_arrLockKey[1];
                arrData20[7] = doorLock.m_arrLockKey[2];
                arrData20[8] = doorLock.m_arrLockKey[3];
                arrData20[9] = doorLock.m_arrAuthCode[0];
                arrData20[10] = doorLock.m_arrAuthCode[1];
                arrData20[11] = doorLock.m_arrAuthCode[2];
                arrData20[12] = doorLock.m_arrAuthCode[3];
            } else if (nType == 2) {
                // arrData is the lock's current key from the recv_new frame. newCheck's hex result
                // fills frame bytes 1..6, and the auth code of arrData fills bytes 7..10.
                String authCode = EncFactory.newCheck(arrData);
                byte[] arrServerCode = DoorKeyUtils.hexToBytes(authCode);
                arrData20[1] = arrServerCode[0];
                arrData20[2] = arrServerCode[1];
                arrData20[3] = arrServerCode[2];
                arrData20[4] = arrServerCode[3];
                arrData20[5] = arrServerCode[4];
                arrData20[6] = arrServerCode[5];
                // The first four bytes of the newCheck result are treated as the new key.
                byte[] arrNewKey = new byte[]{arrData20[1], arrData20[2], arrData20[3], arrData20[4]};
                authCode = EncFactory.encAuthCode(arrData, doorLock.m_Device.getMacTempAddress());
                byte[] arrNewAuthCode = DoorKeyUtils.hexToBytes(authCode);
                arrData20[7] = arrNewAuthCode[0];
                arrData20[8] = arrNewAuthCode[1];
                arrData20[9] = arrNewAuthCode[2];
                arrData20[10] = arrNewAuthCode[3];
                // The code the next reply must echo is derived from the new key, not from the key
                // the lock sent.
                authCode = EncFactory.encAuthCode(arrNewKey, doorLock.m_Device.getMacTempAddress());
                doorLock.m_arrAuthCode = DoorKeyUtils.hexToBytes(authCode);
            } else if (nType > 2) {
                // nType 4 is chunk 2, so payload bytes 19..37 go into frame bytes 1..19; a short
                // last chunk leaves the remaining bytes as zero.
                int nPacketNum = nType - 2;
                int nStartPos = (nPacketNum - 1) * 19;
                int nEndPos = nPacketNum * 19;
                // nEndPos minus the payload length being at least 19 is the same as nStartPos
                // being at or past the end, so a chunk with no payload bytes returns false without
                // writing.
                if (nEndPos - doorLock.m_arrPayload.length >= 19)
                    return bRet;

                for (int i = nStartPos; i < nEndPos; i++) {
                    if (i >= doorLock.m_arrPayload.length)
                        break;
                    arrData20[i - nStartPos + 1] = doorLock.m_arrPayload[i];
                }
                // The auth code for the next reply comes from the first four bytes of this chunk.
                byte[] arrNewKey = new byte[]{arrData20[1], arrData20[2], arrData20[3], arrData20[4]};
                String authCode = EncFactory.encAuthCode(arrNewKey, doorLock.m_Device.getMacTempAddress());
                doorLock.m_arrAuthCode = DoorKeyUtils.hexToBytes(authCode);
            }
            bRet = doorLock.writeData(doorLock.m_writeCharacteristic, arrData20, doorLock.writeCallback);
        } catch (Exception e) {
        }
        return bRet;
    }

    /**
     * Copies door-location fields from the beacon frame into the record, using the same byte
     * positions as parseDoorDevice. Unknown types set only the door type, and an exception leaves
     * whatever was set before it; the record passed in is returned.
     */
    public static LV_KeyOpenRecord fillOpenRecord(BleDoorLock doorLock, LV_KeyOpenRecord openRecord, byte[] arrBeaconData) {
        try {
            // Byte 9 selects the door type. Types 5 and 6 read building, floor and room from bytes
            // 11..13 (type 6 also reads suite from byte 14) and do not set an area here.
            int nDoorType = 0xff & (int) arrBeaconData[9];
            openRecord.setDoorType(nDoorType);
            if (nDoorType == 5) {
                // 单元门
                int buildingID = 0xff & (int) arrBeaconData[11];
                int floorID = 0xff & (int) arrBeaconData[12];
                int roomID = 0xff & (int) arrBeaconData[13];

                openRecord.setBuildingNum(buildingID);
                openRecord.setFloorNum(floorID);
                openRecord.setRoomNum(roomID);
                openRecord.setRoomName(doorLock.m_PhoneKey.getDoorName());
            } else if (nDoorType == 6) {
                // 单元门
                int buildingID = 0xff & (int) arrBeaconData[11];
                int floorID = 0xff & (int) arrBeaconData[12];
                int roomID = 0xff & (int) arrBeaconData[13];
                int suiteID = 0xff & (int) arrBeaconData[14];

                openRecord.setBuildingNum(buildingID);
                openRecord.setFloorNum(floorID);
                openRecord.setRoomNum(roomID);
                openRecord.setSuiteNum(suiteID);
                openRecord.setRoomName(doorLock.m_PhoneKey.getDoorName());
            } else if (nDoorType == 2) {
                // 地区门
                int areaID = 0xff & (int) arrBeaconData[10];
                openRecord.setAreaNum(areaID);
                openRecord.setRoomName(doorLock.m_PhoneKey.getDoorName());
            } else if (nDoorType == 3) {
                int buildingID = 0xff & (int) arrBeaconData[11];
                openRecord.setBuildingNum(buildingID);
                openRecord.setRoomName(doorLock.m_PhoneKey.getDoorName());
            } else if (nDoorType == 4) {
                int buildingID = 0xff & (int) arrBeaconData[11];
                int floorID = 0xff & (int) arrBeaconData[12];
                openRecord.setBuildingNum(buildingID);
                openRecord.setFloorNum(floorID);
                openRecord.setRoomName(doorLock.m_PhoneKey.getDoorName());
            } else if (nDoorType == 1 || nDoorType == 13) {
                // 公共门
                int totalID = (0xff & (int) arrBeaconData[10]) * 256
                        + (0xff & (int) arrBeaconData[11]);
                // The public door number is bytes 10 and 11 big-endian: 0x01 0x02 gives 258.
                openRecord.setPublicDoorNum(totalID);
                openRecord.setRoomName(doorLock.m_PhoneKey.getDoorName());
            }
        } catch (Exception ex) {
        }
        return openRecord;
    }

    /**
     * Old-scheme sender with the same frame layout as sendPacketWithData, but without a key
     * exchange: type 1 is the handshake and types above 1 carry payload chunk nType - 1.
     */
    public static boolean sendPacket(BleDoorLock doorLock, int nType) {
        boolean bRet = false;
        try {
            byte[] arrData20 = new byte[20];
            for (int i = 0; i < 20; i++)
                arrData20[i] = 0x00;
            arrData20[0] = 0x3c;
            if (nType == 1) {
                String authCode = EncFactory.encAuthCode(doorLock.m_arrKey, doorLock.m_Device.getMacTempAddress());
                doorLock.m_arrAuthCode = DoorKeyUtils.hexToBytes(authCode);
                arrData20[1] = doorLock.m_arrKey[0];
                arrData20[2] = doorLock.m_arrKey[1];
                arrData20[3] = doorLock.m_arrKey[2];
                arrData20[4] = doorLock.m_arrKey[3];
                arrData20[5] = doorLock.m_arrLockKey[0];
                arrData20[6] = doorLock.m_arrLockKey[1];
                arrData20[7] = doorLock.m_arrLockKey[2];
                arrData20[8] = doorLock.m_arrLockKey[3];
                arrData20[9] = doorLock.m_arrAuthCode[0];
                arrData20[10] = doorLock.m_arrAuthCode[1];
                arrData20[11] = doorLock.m_arrAuthCode[2];
                arrData20[12] = doorLock.m_arrAuthCode[3];

            } else if (nType > 1) {
                // nType 2 is chunk 1, which is payload bytes 0..18.
                int nPacketNum = nType - 1;
                int nStartPos = (nPacketNum - 1) * 19;
                int nEndPos = nPacketNum * 19;
                // Returns false when the chunk would start at or past the end of m_arrPayload.
                if (nEndPos - doorLock.m_arrPayload.length >= 19)
                    return bRet;

                for (int i = nStartPos; i < nEndPos; i++) {
                    if (i >= doorLock.m_arrPayload.length)
                        break;
                    arrData20[i - nStartPos + 1] = doorLock.m_arrPayload[i];
                }
                // As in sendPacketWithData, the next reply's auth code is derived from the chunk's
                // first four bytes.
                byte[] arrNewKey = new byte[]{arrData20[1], arrData20[2], arrData20[3], arrData20[4]};
                String authCode = EncFactory.encAuthCode(arrNewKey, doorLock.m_Device.getMacTempAddress());
                doorLock.m_arrAuthCode = DoorKeyUtils.hexToBytes(authCode);
            }
            bRet = doorLock.writeData(doorLock.m_writeCharacteristic, arrData20, doorLock.writeCallback);
        } catch (Exception e) {
        }
        return bRet;
    }

    /**
     * Sets the scheme flag and returns the same value it was given.
     */
    public static boolean setNewLevel(BleDoorLock doorLock, boolean newLevel) {
        doorLock.m_bNewLevel = newLevel;
        return newLevel;
    }

    /**
     * Fills the passed device from its beacon frame and returns that same object. It returns null
     * for an unrecognised door type or when parsing throws, for instance on a frame too short for
     * the bytes read.
     */
    public final LV_BluetoothLeDevice parseDoorDevice(LV_BluetoothLeDevice device) {
        byte[] arrManufacturer = null;
        byte[] arrBeaconData = null;
        try {
            String strTmp = "";
            arrManufacturer = device.getScanRecord();
            arrBeaconData = DoorKeyUtils.unpackLevelFrame(arrManufacturer);

            byte[] arrKeysA = new byte[4];
            arrKeysA[0] = arrBeaconData[5];
            arrKeysA[1] = arrBeaconData[6];
            arrKeysA[2] = arrBeaconData[7];
            arrKeysA[3] = arrBeaconData[8];
            // Bytes 5..8 are turned, together with the temporary MAC address, into an auth-code
            // string, which is stored upper-cased on the device.
            String strAuthCode = EncFactory.decAuthCode(arrKeysA, device.getMacTempAddress());
            strAuthCode = strAuthCode.toUpperCase();
            // Fields that a door type does not carry are set to 0, so a device reused from an
            // earlier parse keeps no stale values.
            int nDoorType = 0xff & (int) arrBeaconData[9];
            if (nDoorType == 5) {
                // 单元门
                int areaID = 0xff & (int) arrBeaconData[10];
                int buildingID = 0xff & (int) arrBeaconData[11];
                int floorID = 0xff & (int) arrBeaconData[12];
                int roomID = 0xff & (int) arrBeaconData[13];
                strTmp = strTmp + Integer.toString(areaID) + "-";
                strTmp = strTmp + Integer.toString(buildingID) + "-";
                strTmp = strTmp + Integer.toString(floorID) + "-";
                strTmp = strTmp + Integer.toString(roomID) + "-";
                device.setAuthCode(strAuthCode);
                device.setDoorType(nDoorType);
                device.setAreaID(areaID);
                device.setBuildingID(buildingID);
                device.setFloorID(floorID);
                device.setRoomID(roomID);
                device.setSuiteID(0);
                device.setPublicDoorID(0);
                device.setLiftID(0);

            } else if (nDoorType == 6) {
                // 单元门
                int areaID = 0xff & (int) arrBeaconData[10];
                int buildingID = 0xff & (int) arrBeaconData[11];
                int floorID = 0xff & (int) arrBeaconData[12];
                int roomID = 0xff & (int) arrBeaconData[13];
                int suiteID = 0xff & (int) arrBeaconData[14];
                strTmp = strTmp + Integer.toString(areaID) + "-";
                strTmp = strTmp + Integer.toString(buildingID) + "-";
                strTmp = strTmp + Integer.toString(floorID) + "-";
                strTmp = strTmp + Integer.toString(roomID) + "-";
                for (int i = 0; i < 8; i++) {
                    if (i == suiteID)
                        strTmp = strTmp + "1";
                    else
                        strTmp = strTmp + "_";
                }
                device.setAuthCode(strAuthCode);
                device.setDoorType(nDoorType);
                device.setAreaID(areaID);
                device.setBuildingID(buildingID);
                device.setFloorID(floorID);
                device.setRoomID(roomID);
                device.setSuiteID(suiteID);
                device.setPublicDoorID(0);
                device.setLiftID(0);

            } else if (nDoorType == 2) {
                // 地区门
                int areaID = 0xff & (int) arrBeaconData[10];
                strTmp = strTmp + Integer.toString(areaID) + "-";
                device.setAuthCode(strAuthCode);
                device.setDoorType(nDoorType);
                device.setAreaID(areaID);
                device.setBuildingID(0);
                device.setFloorID(0);
                device.setRoomID(0);
                device.setSuiteID(0);
                device.setPublicDoorID(0);
                device.setLiftID(0);

            } else if (nDoorType == 3) {
                int buildingID = 0xff & (int) arrBeaconData[11];
                strTmp += Integer.toString(buildingID);
                device.setAuthCode(strAuthCode);
                device.setDoorType(nDoorType);
                device.setAreaID(0);
                device.setBuildingID(buildingID);
                device.setFloorID(0);
                device.setRoomID(0);
                device.setSuiteID(0);
                device.setPublicDoorID(0);
                device.setLiftID(0);

            } else if (nDoorType == 4) {
                int buildingID = 0xff & (int) arrBeaconData[11];
                int floorID = 0xff & (int) arrBeaconData[12];
                strTmp += Integer.toString(buildingID) + "-";
                strTmp += Integer.toString(floorID) + "-";
                device.setAuthCode(strAuthCode);
                device.setDoorType(nDoorType);
                device.setAreaID(0);
                device.setBuildingID(buildingID);
                device.setFloorID(floorID);
                device.setRoomID(0);
                device.setSuiteID(0);
                device.setPublicDoorID(0);
                device.setLiftID(0);

            } else if (nDoorType == 1 || nDoorType == 13) {
                // 公共门
                int publicID = (0xff & (int) arrBeaconData[10]) * 256
                        + (0xff & (int) arrBeaconData[11]);
                // Same two-byte big-endian number as in fillOpenRecord, stored as the public door
                // ID.
                strTmp += Integer.toString(publicID);
                device.setAuthCode(strAuthCode);
                device.setDoorType(nDoorType);
                device.setAreaID(0);
                device.setBuildingID(0);
                device.setFloorID(0);
                device.setRoomID(0);
                device.setSuiteID(0);
                device.setPublicDoorID(publicID);
                device.setLiftID(0);

            } else {
                // Door types other than 1 through 6 and 13 are not reported.
                return null;
            }
            return device;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Runs the task inline on the main looper and otherwise posts it to callbackHandler. closeGatt
     * clears that handler's queue, so a task posted before a later closeGatt call may never run.
     */
    public void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            if (callbackHandler != null) {
                callbackHandler.post(runnable);
            }
        }
    }

    /**
     * Ends a session: it forgets pending callbacks, removes every queued timeout and posted task
     * on callbackHandler, closes the GATT connection and clears the reference. Calling it again is
     * harmless because each step checks for null.
     */
    public synchronized void closeGatt() {
        if (pendingCallbacks != null) {
            pendingCallbacks.clear();
        }
        if (callbackHandler != null) {
            callbackHandler.removeCallbacksAndMessages(null);
        }
        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.close();
                bluetoothGatt = null;
            } catch (Exception e) {
            }

            Log.d(TAG, "BluetoothGatt close ");
        }
        connected = false;
    }

    /**
     * When enabling, returns the result of setCharacteristicNotification; the descriptor writes
     * are started, but their results are not checked. When disabling, it closes the session and
     * reports through NotifyErrorTask.
     */
    public boolean setNotify(BluetoothGatt bluetoothGatt,
                             BluetoothGattCharacteristic characteristic, boolean enable) {
        if (bluetoothGatt != null && characteristic != null) {
            Log.i(TAG, "Characteristic set notification value: " + enable);
            boolean success = bluetoothGatt.setCharacteristicNotification(characteristic, enable);
            if (enable) {
                List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                for (BluetoothGattDescriptor descriptor : descriptors) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // Each descriptor of the characteristic gets ENABLE_NOTIFICATION_VALUE. The
                    // write goes through the field this.bluetoothGatt, not the parameter, and the
                    // delayHandler caller passes that same object.
                    this.bluetoothGatt.writeDescriptor(descriptor);
                }
            } else {
                closeGatt();
                if (m_Callback != null) {
                    runOnMainThread(new NotifyErrorTask(this));
                }
            }
            return success;

        }
        return false;
    }

    /**
     * Sends one frame. The callback is registered and a what-1 timeout is armed before the write
     * is started, and finishWrite handles a write that could not start. A null characteristic ends
     * the session straight away with WRITER_CHARACTERISTIC_ERROR.
     */
    public boolean writeData(BluetoothGattCharacteristic characteristic, byte[] data,
                             final OperationCallback<BluetoothGattCharacteristic> callback) {
        // The callback's failure is posted, while the listener report below runs on the calling
        // thread.
        if (characteristic == null) {
            if (callback != null) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(new BleOtherException("this characteristic is null!"));
                        removePendingCallback(callback);
                    }
                });
            }
            closeGatt();
            if (m_Callback != null) {
                m_LastError = LV_BLEError.WRITER_CHARACTERISTIC_ERROR;
                m_Callback.onDeviceDisconnected(m_Device);
                m_Callback.onDoorOpenFail(m_Device, m_LastError, 0);
            }
            return false;
        }

        Log.d(TAG, characteristic.getUuid() + " characteristic write bytes: " + Arrays.toString(data));
        synchronized (this) {
            // The timeout message carries the callback as obj, so callbackHandler's default branch
            // can fail that callback if onCharacteristicWrite does not arrive within
            // messageTimeout.
            if (pendingCallbacks != null && callbackHandler != null) {

                pendingCallback = callback;
                pendingCallbacks.add(callback);
                Message message = callbackHandler.obtainMessage(1, callback);
                callbackHandler.sendMessageDelayed(message, messageTimeout);
            }
        }
        characteristic.setValue(data);
        // writeCharacteristic reports only whether the write was started; the outcome arrives
        // later in onCharacteristicWrite.
        return finishWrite(bluetoothGatt.writeCharacteristic(characteristic), callback);
    }

    /**
     * Removes one callback from the pending set; an empty set is left untouched.
     */
    public synchronized void removePendingCallback(OperationCallback callback) {
        if (pendingCallbacks != null && pendingCallbacks.size() > 0) {
            pendingCallbacks.remove(callback);
        }
    }

    /**
     * Returns operateResult unchanged. When the write did not start and a callback was given,
     * every queued message on callbackHandler is removed, including the what-1 timeout just armed,
     * before the callback receives a BleInitiatedException on the main thread.
     */
    public final boolean finishWrite(boolean operateResult, final OperationCallback callback) {
        if (callback != null && !operateResult) {
            if (callbackHandler != null) {
                callbackHandler.removeCallbacksAndMessages(null);
            }
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(new BleInitiatedException());
                    removePendingCallback(callback);
                }
            });
        }
        return operateResult;
    }


}
