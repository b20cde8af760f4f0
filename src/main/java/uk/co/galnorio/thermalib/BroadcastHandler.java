package uk.co.galnorio.thermalib;

import android.util.Log;

import java.text.ParseException;

class BroadcastHandler {
    /**
     * The record count is an unsigned 16-bit value at offset 5 of v. Each sensor with readings
     * gets one notification carrying its count. A checkpoint record adds an event instead and is
     * not counted.
     */
    static void handleBroadcast(byte[] v, CloudDevice cdev) {
        // Number of records available
        int readings = CloudSoap.readUnsignedShort(v, 5);


        //  Initialise a read count to be populated for each sensor
        //  Also used to loop through eligible sensors to notify cache updated
        int sensorCount = cdev.getSensors().size();

        int[] batchCount = new int[sensorCount];
        for( int r=0; r<readings; ++r ) {
            try {
                BaseSensor.Reading rd = CloudSoap.parseReading(v, r, 61);
                if (rd != null) {
                    // A value of 8888 on sensor 0 marks a checkpoint
                    if ( rd.getValue() == 8888f && rd.getSensorIndex() == 0) {
                        // Checkpoint read
                        cdev.notifyDeviceNotification(Device.NotificationType.CHECKPOINT, null, rd.getTimeStamp());
                        Log.e( "handleBroadcast()", "Checkpoint added for " + rd.getTimeStamp() );
                    }
                    else if (cdev.getSensor(rd.getSensorIndex()) != null) {
                        batchCount[rd.getSensorIndex()]++;
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Now mark any applicable sensors as having new information
        for( int i = 0; i < sensorCount; ++i ) {
            if (batchCount[i] > 0)
                cdev.notifyCacheUpdated(cdev.getSensor(i), ReadingHistory.ReadingCacheUpdateType.NEW, batchCount[i], System.currentTimeMillis());
        }
    }
}
