/*
 * Holds one scanned BLE lock: the platform BluetoothDevice, its address, scan record, a
 * time-windowed log of RSSI readings, and door and location fields that callers set after
 * construction. Each new reading goes through updateRssiReading into addToRssiLog, which updates
 * the current RSSI and timestamp and empties the log when readings are too far apart;
 * getRunningAverageRssi averages whatever remains. As a Parcelable, it packs every field into one
 * Bundle under the PARCEL_EXTRA keys. equals and hashCode identify a device by its
 * BluetoothDevice, name, door type, auth code and location IDs, ignoring RSSI and timing.
 */
package com.galvovel.ndk_sc.base;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LV_BluetoothLeDevice implements Parcelable {
	/**
	 * Largest allowed gap between consecutive readings, in the same units as the timestamps passed
	 * in, before the RSSI log is cleared.
	 */
	private static final long LOG_INVALIDATION_THRESHOLD = 10000L;
	public static final int MAX_RSSI_LOG_SIZE = 10;

	/**
	 * createFromParcel hands off to the Parcel constructor, which reads back the single Bundle
	 * that writeToParcel writes.
	 */
	public static final Parcelable.Creator<LV_BluetoothLeDevice> CREATOR = new Parcelable.Creator() {
		public LV_BluetoothLeDevice createFromParcel(Parcel input) {
			return new LV_BluetoothLeDevice(input);
		}

		public LV_BluetoothLeDevice[] newArray(int size) {
			return new LV_BluetoothLeDevice[size];
		}
	};

	/**
	 * Keys shared by writeToParcel and the Parcel constructor; a key changed on only one side
	 * makes the reader fall back to its default of 0 or null.
	 */
	private static final String PARCEL_EXTRA_CURRENT_RSSI = "current_rssi";
	private static final String PARCEL_EXTRA_CURRENT_TIMESTAMP = "current_timestamp";
	private static final String PARCEL_EXTRA_BLUETOOTH_DEVICE = "bluetooth_device";
	private static final String PARCEL_EXTRA_DEVICE_RSSI_LOG = "device_rssi_log";
	private static final String PARCEL_EXTRA_DEVICE_SCANRECORD = "device_scanrecord";
	private static final String PARCEL_EXTRA_MAC_ADDRESS = "device_address";
	private static final String PARCEL_EXTRA_DOORTYPE = "door_type";	
	private static final String PARCEL_EXTRA_AUTHCODE = "authcode";	
	private static final String PARCEL_EXTRA_AREAID = "area_id";	
	private static final String PARCEL_EXTRA_BUILDINGID = "building_id";	
	private static final String PARCEL_EXTRA_FLOORID = "floor_id";	
	private static final String PARCEL_EXTRA_ROOMID = "room_id";	
	private static final String PARCEL_EXTRA_SUITEID = "suite_id";	
	private static final String PARCEL_EXTRA_PUBLICDOORID = "public_door_id";	
	private static final String PARCEL_EXTRA_LIFTID = "lift_id";
    /**
     * Timestamp-to-RSSI entries in insertion order; the map is also the lock for all access to the
     * log.
     */
    private final Map<Long, Integer> mRssiLog;
    private final BluetoothDevice mDevice;
	private String mAddress;
	private String authCode;	
	private int doorType;
	private int areaID;
	private int buildingID;
	private int floorID;
	private int roomID;
	private int suiteID;
	private int publicDoorID;
	private int liftID;
	private byte[] mScanRecord;
	private int mCurrentRssi;
	private long mCurrentTimestamp;

	public LV_BluetoothLeDevice(BluetoothDevice device, int rssi,
			byte[] scanRecord, long timestamp) {
		mDevice = device;
		// A null scanRecord throws at scanRecord.length and is stored as null instead of failing
		// construction; otherwise a copy is kept, so later changes to the caller's array do not
		// reach this object.
		try {
			mScanRecord = Arrays.copyOf(scanRecord, scanRecord.length);
		} catch (Exception e) {
			mScanRecord = null;
		}
		mAddress = device.getAddress();
		// MAX_RSSI_LOG_SIZE is only the initial capacity. The log's size is limited by the time
		// reset in addToRssiLog, not by a count.
		mRssiLog = new LinkedHashMap(MAX_RSSI_LOG_SIZE);
		// Must run after mRssiLog is created, because addToRssiLog synchronizes on it.
		// mCurrentTimestamp is still 0 here, so a first timestamp above 10000 only clears the
		// already empty log.
		updateRssiReading(timestamp, rssi);
	}

	public LV_BluetoothLeDevice(final Parcel input) {
		// Reads with this class's loader so the BluetoothDevice and the serialized map can be
		// rebuilt; missing ints become 0 and missing objects null.
		Bundle bundle = input.readBundle(this.getClass().getClassLoader());
		mCurrentRssi = bundle.getInt(PARCEL_EXTRA_CURRENT_RSSI, 0);
		mCurrentTimestamp = bundle.getLong(PARCEL_EXTRA_CURRENT_TIMESTAMP, 0L);
		mDevice = (BluetoothDevice)bundle.getParcelable(PARCEL_EXTRA_BLUETOOTH_DEVICE);
		mRssiLog = (Map<Long, Integer>)bundle.getSerializable(PARCEL_EXTRA_DEVICE_RSSI_LOG);
		mScanRecord = bundle.getByteArray(PARCEL_EXTRA_DEVICE_SCANRECORD);
		mAddress = bundle.getString(PARCEL_EXTRA_MAC_ADDRESS);		
		doorType = bundle.getInt(PARCEL_EXTRA_DOORTYPE, 0);	
		areaID = bundle.getInt(PARCEL_EXTRA_AREAID, 0);	
		buildingID = bundle.getInt(PARCEL_EXTRA_BUILDINGID, 0);	
		floorID = bundle.getInt(PARCEL_EXTRA_FLOORID, 0);	
		roomID = bundle.getInt(PARCEL_EXTRA_ROOMID, 0);	
		suiteID = bundle.getInt(PARCEL_EXTRA_SUITEID, 0);	
		publicDoorID = bundle.getInt(PARCEL_EXTRA_PUBLICDOORID, 0);	
		liftID = bundle.getInt(PARCEL_EXTRA_LIFTID, 0);
		authCode = bundle.getString(PARCEL_EXTRA_AUTHCODE);		
	}
	/**
	 * Fields are copied through the getters, so the RSSI log is the same map object and readings
	 * added through either instance appear in both; mCurrentTimestamp is not copied and stays 0.
	 */
	public LV_BluetoothLeDevice(LV_BluetoothLeDevice copySrc){
		mCurrentRssi = copySrc.getRssi();
		mDevice = copySrc.getDevice();
		mRssiLog = copySrc.getRssiLog();
		mScanRecord = copySrc.getScanRecord();
		mAddress = copySrc.getAddress();
		doorType = copySrc.getDoorType();
		areaID = copySrc.getAreaID();
		buildingID = copySrc.getBuildingID();
		floorID = copySrc.getFloorID();
		roomID = copySrc.getRoomID();
		suiteID = copySrc.getSuiteID();
		publicDoorID = copySrc.getPublicDoorID();
		liftID = copySrc.getLiftID();
		authCode = copySrc.getAuthCode();
	}

	/**
	 * With the 10000 threshold: last reading at 5000 and a new one at 15000 is a gap of 10000, not
	 * greater, so the log keeps its entries; a new one at 15001 clears it first. The gap is
	 * measured before mCurrentTimestamp is overwritten, and a repeated timestamp replaces its
	 * entry instead of adding one.
	 */
	private void addToRssiLog(long timestamp, int rssi) {
		synchronized (mRssiLog) {
			if (timestamp - mCurrentTimestamp > LOG_INVALIDATION_THRESHOLD){
				mRssiLog.clear();
			}
				
			mCurrentRssi = rssi;
			mCurrentTimestamp = timestamp;
			
			mRssiLog.put(timestamp, rssi);
		}
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Equal when both BluetoothDevice objects are equal or both null, the device names match (both
	 * null counts as a match), and door type, auth code and all six location IDs match.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LV_BluetoothLeDevice other = (LV_BluetoothLeDevice) obj;
		if (this.mDevice == null) {
			if (other.mDevice != null)
				return false;
		} else {
			if (other.mDevice == null)
				return false;
			if (!this.mDevice.equals(other.mDevice))
				return false;
			if (mDevice.getName() != null && (other.mDevice.getName() == null
					|| !this.mDevice.getName().equals(other.mDevice.getName())))
				return false;
			if (mDevice.getName() == null && other.mDevice.getName() != null)
				return false;
		}
		
		if (doorType != other.doorType)
			return false;
		if(authCode == null ? other.authCode != null : !authCode.equals(other.authCode))
			return false;
		if(areaID != other.areaID)
			return false;
		if (buildingID != other.buildingID)
			return false;
		if (floorID != other.floorID)
			return false;
		if (roomID != other.roomID)
			return false;
		if (suiteID != other.suiteID)
			return false;
		if (publicDoorID != other.publicDoorID)
			return false;
		if (liftID != other.liftID)
			return false;
		return true;
	}

	public String getAddress() {
		return mAddress;
	}

	public int getAreaID() {
		return areaID;
	}

	public String getAuthCode() {
		return authCode;
	}

	public int getBuildingID() {
		return buildingID;
	}

	public BluetoothDevice getDevice() {
		return mDevice;
	}

	public int getDoorType() {
		return doorType;
	}

	public int getFloorID() {
		return floorID;
	}

	public int getLiftID() {
		return liftID;
	}
	
	/**
	 * Removes the colons from the device address, so "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF",
	 * the hex string LV_BLELock decodes for the lock MAC. Any exception, such as a null mDevice,
	 * yields null.
	 */
	public String getMacTempAddress(){
        try {
            String[] adds = mDevice.getAddress().split(":");
            String add = "";
            for (int i = 0; i < adds.length; i++) {
                add = add + adds[i];
            }
            return add;
        } catch (Exception e) {
            return null;
        }
    }

	public String getName() {
        try {
            return mDevice.getName();
        } catch (Exception e) {
            return null;
        }
    }

	public int getPublicDoorID() {
		return publicDoorID;
	}

	public int getRoomID() {
		return roomID;
	}

	public int getRssi() {
		return mCurrentRssi;
	}
	
	/**
	 * Returns the internal map itself, not a snapshot, and releases the lock on return, so
	 * iterating it stays consistent with addToRssiLog only while the caller holds the map's own
	 * lock.
	 */
	public Map<Long, Integer> getRssiLog(){
		synchronized (mRssiLog) {
			return mRssiLog;
        }
	}

	/**
	 * Averages every logged reading in int arithmetic and then widens the result: readings -60 and
	 * -61 give -121 / 2 = -60, because Java int division truncates toward zero, so the method
	 * returns -60.0. An empty log returns 0.0.
	 */
	public double getRunningAverageRssi() {
		int sum = 0;
		int count = 0;
		synchronized (mRssiLog) {
			Iterator<Long> iterator = mRssiLog.keySet().iterator();
			while (iterator.hasNext()) {
				Long timestamp = iterator.next();
				count++;
				sum += mRssiLog.get(timestamp).intValue();
			}
		}
		if (count > 0){
			return sum / count;
		}
		
		return 0.0D;
	}

	public byte[] getScanRecord() {
		return mScanRecord;
	}

	public int getSuiteID() {
		return suiteID;
	}

	public long getTimestamp() {
		return mCurrentTimestamp;
	}

	/**
	 * Uses the same fields that equals compares, so equal devices get equal hashes; the name term
	 * is added only when mDevice is non-null, which is also the only case in which equals compares
	 * names.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mDevice == null) ? 0 : mDevice.hashCode());
		result = prime * result + doorType;
		result = prime * result + areaID;
		result = prime * result + buildingID;
		result = prime * result + floorID;
		result = prime * result + roomID;
		result = prime * result + suiteID;
		result = prime * result + publicDoorID;
		result = prime * result + liftID;
		result = prime * result
				+ ((authCode == null) ? 0 : authCode.hashCode());
		
		if(null != mDevice){
		    result = prime * result + ((mDevice.getName() == null) ? 0 : mDevice.getName().hashCode());
		}
		return result;
	}

	public void setAreaID(int areaID) {
		this.areaID = areaID;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public void setBuildingID(int buildingID) {
		this.buildingID = buildingID;
	}

	public void setDoorType(int doorType) {
		this.doorType = doorType;
	}

	public void setFloorID(int floorID) {
		this.floorID = floorID;
	}

	public void setLiftID(int liftID) {
		this.liftID = liftID;
	}
	
	public void setPublicDoorID(int publicDoorID) {
		this.publicDoorID = publicDoorID;
	}

	public void setRoomID(int roomID) {
		this.roomID = roomID;
	}

	public void setScanRecord(byte[] scanRecord) {
		mScanRecord = scanRecord;
	}
	
	public void setSuiteID(int suiteID) {
		this.suiteID = suiteID;
	}

	public void setTimestamp(long timestamp) {
		mCurrentTimestamp = timestamp;
	}

	public String toString() {
		return "LV_BluetoothLeDevice [mDevice=" + mDevice + "]";
	}

	/**
	 * 更新rssi
	 */
	public void updateRssiReading(long timestamp, int rssi) {
        addToRssiLog(timestamp, rssi);
    }

	/**
	 * Puts everything into one Bundle so the Parcel constructor can read fields by key; the cast
	 * to Serializable holds for the LinkedHashMap that the first constructor creates.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		Bundle bundle = new Bundle(getClass().getClassLoader());
		bundle.putByteArray(PARCEL_EXTRA_DEVICE_SCANRECORD, mScanRecord);
		bundle.putInt(PARCEL_EXTRA_CURRENT_RSSI, mCurrentRssi);
		bundle.putLong(PARCEL_EXTRA_CURRENT_TIMESTAMP, mCurrentTimestamp);
		bundle.putParcelable(PARCEL_EXTRA_BLUETOOTH_DEVICE, mDevice);
		bundle.putSerializable(PARCEL_EXTRA_DEVICE_RSSI_LOG, (Serializable) mRssiLog);
		bundle.putString(PARCEL_EXTRA_MAC_ADDRESS, mAddress);
		bundle.putInt(PARCEL_EXTRA_DOORTYPE, doorType);
		bundle.putInt(PARCEL_EXTRA_AREAID, areaID);
		bundle.putInt(PARCEL_EXTRA_BUILDINGID, buildingID);
		bundle.putInt(PARCEL_EXTRA_FLOORID, floorID);
		bundle.putInt(PARCEL_EXTRA_ROOMID, roomID);
		bundle.putInt(PARCEL_EXTRA_SUITEID, suiteID);
		bundle.putInt(PARCEL_EXTRA_PUBLICDOORID, publicDoorID);
		bundle.putInt(PARCEL_EXTRA_LIFTID, liftID);
		bundle.putString(PARCEL_EXTRA_AUTHCODE, authCode);
		dest.writeBundle(bundle);
	}
}
