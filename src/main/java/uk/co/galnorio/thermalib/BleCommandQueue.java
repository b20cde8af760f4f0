/*
 * Serialises BLE reads and writes: each public read or write call wraps its characteristic or
 * descriptor in a small command object and hands it to the inherited submit method instead of
 * calling the GATT directly. When the parent queue runs a command, execute issues the one matching
 * BluetoothGatt call and returns whether the stack accepted it, and reportStatus turns the
 * resulting Status into a log line. The gatt and device references are fixed at construction, and
 * the device only supplies readable names for those log lines.
 */
package uk.co.galnorio.thermalib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import java.util.Arrays;

import uk.co.galnorio.thermalib.util.CommandQueue;

/**
 * Connects the {@link BluetoothLeDevice} class with the generic {@link CommandQueue} class. Implements {@link BLEAsyncIO}
 * and issues commands to a {@link BluetoothGatt} instance which are called by the CommandQueue parent class.
 */

class BleCommandQueue extends CommandQueue implements BLEAsyncIO {
    /**
     * Shared by every queue in the process; the synchronized allocator hands out 0, 1, 2 and so
     * on, so each queue's log lines carry a distinct qid.
     */
    private static int _nextQueueId = 0;

    private static synchronized int allocateQueueId() {

        return _nextQueueId++;
    }

    private final BluetoothGatt gatt;

    private final BluetoothLeDevice device;

    private final int queueId;

    BleCommandQueue(BluetoothGatt gatt, BluetoothLeDevice device) {

        this.gatt = gatt;
        this.device = device;
        this.queueId = allocateQueueId();
    }

    private void logCharacteristicStatus(String verb, BluetoothGattCharacteristic characteristic, Status s) {
        logStatus("characteristic " + verb, describeCharacteristic(characteristic), s);
    }

    private String describeCharacteristic(BluetoothGattCharacteristic c) {

        return device.describeCharacteristic(c);
    }

    private void logDescriptorStatus(String verb, BluetoothGattDescriptor descriptor, Status s) {
        logStatus("descriptor " + verb, describeDescriptor(descriptor), s);
    }

    private String describeDescriptor(BluetoothGattDescriptor d) {

        return device.describeDescriptor(d);
    }

    /**
     * Does nothing unless verbose BLE logging is on. FAILED and QUEUE_REJECTED are logged at error
     * level and every other status at debug level; for example a queued write on a queue holding
     * two commands logs "qid=0, qsiz=2, characteristic write:QUEUED:" followed by the device's
     * description of the target.
     */
    private void logStatus(String verb, String descriptionOfTarget, Status s) {

        if (ThermaLib.VERBOSE_BLE_LOGGING_ENABLED) {

            boolean error = false;
            String statusText = "";

            switch (s) {
                case FAILED: {
                    statusText = "REJECTED";
                    error = true;
                    break;
                }
                case SUCCEEDED: {
                    statusText = "ACCEPTED";
                    break;
                }
                case QUEUE_ACCEPTED: {
                    statusText = "QUEUED";
                    break;
                }
                case QUEUE_REJECTED: {
                    statusText = "Q REJECTED";
                    error = true;
                    break;
                }
                default: {
                    statusText = "NONE STATUS";
                    break;
                }
            }

            // size() is read when the status is reported, so qsiz shows the queue length at that
            // moment, not at submission time.
            final String message = String.format("qid=%d, qsiz=%d, %s:%s:%s", queueId, size(), verb,
                    statusText, descriptionOfTarget);

            if (error) {

                Log.e("BLECommandQueue", message);

            } else {

                Log.d("BLECommandQueue", message);
            }


        }
    }

    @Override
    public void writeCharacteristic(BluetoothGattCharacteristic c) {
        // Returns at once; the write runs later when the queue executes the command, and the
        // caller may change the characteristic's value before then.
        submit(new WriteCharacteristicCommand(c));
    }

    @Override
    public void writeDescriptor(BluetoothGattDescriptor d) {

        submit(new WriteDescriptorCommand(d));
    }

    @Override
    public void readCharacteristic(BluetoothGattCharacteristic c) {

        submit(new ReadCharacteristicCommand(c));
    }

    @Override
    public void readDescriptor(BluetoothGattDescriptor d) {

        submit(new ReadDescriptorCommand(d));
    }

    @Override
    public int queueSize() {

        return size();
    }


    /**
     * The value is copied when the write is queued, not when it runs, so later setValue calls on
     * the same characteristic object cannot change what this command sends.
     */
    private class WriteCharacteristicCommand extends AsyncCommand {

        private final BluetoothGattCharacteristic characteristic;

        private final byte[] valueCopy;

        WriteCharacteristicCommand(BluetoothGattCharacteristic characteristic) {

            this.characteristic = characteristic;
            // The characteristic must already hold a value when the write is queued, because its
            // length is read here.
            byte[] original = characteristic.getValue();
            this.valueCopy = Arrays.copyOf(original, original.length);
        }

        @Override
        public boolean execute() {

            // Restores the snapshot just before the write, because
            // BluetoothGatt.writeCharacteristic sends whatever value the characteristic object
            // holds at that moment.
            characteristic.setValue(valueCopy);

            // The boolean goes back to the queue unchanged; this method only adds an error log
            // when the stack refuses the write.
            boolean result = gatt.writeCharacteristic(characteristic);
            if (!result) {
                Log.e("BLECommandQueue", "Gatt.writeCharacteristic failed");
            }

            return result;
        }

        @Override
        public void reportStatus(Status s) {
            logCharacteristicStatus("write", this.characteristic, s);
        }

    }

    private class WriteDescriptorCommand extends AsyncCommand {

        private final BluetoothGattDescriptor descriptor;

        WriteDescriptorCommand(BluetoothGattDescriptor descriptor) {

            this.descriptor = descriptor;
        }

        /**
         * No snapshot is taken here, so the descriptor is written with whatever value it holds
         * when the queue runs this command.
         */
        @Override
        public boolean execute() {
            return gatt.writeDescriptor(descriptor);
        }

        @Override
        public void reportStatus(Status s) {
            logDescriptorStatus("write", this.descriptor, s);
        }
    }

    private class ReadCharacteristicCommand extends AsyncCommand {

        private final BluetoothGattCharacteristic characteristic;

        ReadCharacteristicCommand(BluetoothGattCharacteristic characteristic) {

            this.characteristic = characteristic;
        }

        @Override
        public boolean execute() {
            return gatt.readCharacteristic(characteristic);
        }

        @Override
        public void reportStatus(Status s) {
            logCharacteristicStatus("read", this.characteristic, s);
        }
    }

    private class ReadDescriptorCommand extends AsyncCommand {

        private final BluetoothGattDescriptor descriptor;

        ReadDescriptorCommand(BluetoothGattDescriptor descriptor) {

            this.descriptor = descriptor;
        }

        @Override
        public boolean execute() {
            return gatt.readDescriptor(descriptor);
        }

        @Override
        public void reportStatus(Status s) {
            logDescriptorStatus("read", this.descriptor, s);
        }
    }
}
