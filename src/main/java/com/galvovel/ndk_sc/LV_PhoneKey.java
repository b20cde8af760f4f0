/*
 * Serializable value object for one phone key: hotel and door identity, start and end time
 * strings, key content and auth code, location ids, feature flags and the most recent opening.
 * Setters store values as given. equals requires every field to match. hashCode mixes all fields
 * except publicDoorId, and equal keys still hash alike. Both depend on mutable fields, so a key
 * must not be changed while it is stored in a hash-based set or map.
 */
package com.galvovel.ndk_sc;

import java.io.Serializable;

public class LV_PhoneKey implements Serializable {

	/**
	 * Fixed at 1 so that keys serialized earlier stay readable after compatible field changes. A
	 * field missing from the stream is left at null or zero, not at the empty-string initializers
	 * below, because deserialization does not run them.
	 */
	private static final long serialVersionUID = 1L;

	private String hotelName = "";//酒店名相关
	private String hotelCode = "";//酒店编码相关
	private String doorName = "";
	private String keyStartTime = "";
	private String keyEndTime = "";
	private String keyContent = "";
	private String authCode = "";

	private String doorDetailInfo = "";
	/**
	 * A long; hashCode folds both of its 32-bit halves into the result.
	 */
	private long kid = 0;		 //钥匙id
	private int doorType = 0;
	/**
	 * The location ids default to zero, and their setters, which take a parameter named r, store
	 * any int without range checks.
	 */
	private int areaId = 0;		 //区域id
	private int buildingId = 0;   //楼栋id
	private int floorId = 0;      //楼层id
	private int roomId = 0;       //房间id
	private int suiteId = 0;	     //套房id
	private int publicDoorId = 0;		//公共房间id
	public void setAreaId(int r) {
		this.areaId = r;
	}
	public int getAreaId() {
		return areaId;
	}
	public void setBuildingId(int r) {
		this.buildingId = r;
	}
	public int getBuildingId() {
		return buildingId;
	}
	public void setFloorId(int r) {
		this.floorId = r;
	}
	public int getFloorId() {
		return floorId;
	}

	public void setRoomId(int r) {
		this.roomId = r;
	}
	public int getRoomId() {
		return roomId;
	}

	public void setSuiteId(int r) {
		this.suiteId = r;
	}
	public int getSuiteId() {
		return suiteId;
	}
	public String getHotelName() {
		return hotelName;
	}
	public void setHotelName(String hotelName) {
		this.hotelName = hotelName;
	}
	public String getHotelCode() {
		return hotelCode;
	}
	public void setHotelCode(String hotelCode) {
		this.hotelCode = hotelCode;
	}
	public String getDoorName() {
		return doorName;
	}
	public void setDoorName(String doorName) {
		this.doorName = doorName;
	}
	public String getKeyStartTime() {
		return keyStartTime;
	}
	public void setKeyStartTime(String keyStartTime) {
		this.keyStartTime = keyStartTime;
	}
	public String getKeyEndTime() {
		return keyEndTime;
	}
	public void setKeyEndTime(String keyEndTime) {
		this.keyEndTime = keyEndTime;
	}

	public String getKeyContent() {
		return keyContent;
	}
	public void setKeyContent(String keyContent) {
		this.keyContent = keyContent;
	}
	public String getAuthCode() {
		return authCode;
	}
	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public String getDoorDetailInfo() {
		return doorDetailInfo;
	}
	public void setDoorDetailInfo(String doorDetailInfo) {
		this.doorDetailInfo = doorDetailInfo;
	}
	public int getDoorType() {
		return doorType;
	}
	public void setDoorType(int doorType) {
		this.doorType = doorType;
	}
	public long getKid() {
		return kid;
	}

	public void setKid(long kid) {
		this.kid = kid;
	}

	public void setPublicDoorId(int publicDoorId) {
		this.publicDoorId = publicDoorId;
	}
	public int getPublicDoorId() {
		return publicDoorId;
	}
	
	private int 	handsFreeState = 0;//是否支持免密开锁功能的状态。0：不支持，1：支持。
	/**
	 * The flags are documented as 0 or 1, but the setters accept any int, and equals and hashCode
	 * use the raw value.
	 */
	public void setHandsFreeState(int r){this.handsFreeState = r;}
	public int getHandsFreeState(){return this.handsFreeState;}

	private int 	semiHandsFreeState = 0;//是否支持半免密开锁功能。0：不支持，1：支持。
	public void setSemiHandsFreeState(int r){this.semiHandsFreeState=r;}
	public int getSemiHandsFreeState(){return this.semiHandsFreeState;}

	private int 	doubleLockState = 0;//是否支持双反锁功能的状态。0：不支持，1：支持。
	public void setDoubleLockState(int r){this.doubleLockState=r;}
	public int getDoubleLockState(){return this.doubleLockState;}
	
	private int 	lockStayOpenState = 0;//是否支持锁舌常开功能的状态。0：不支持，1：支持。
	public void setLockStayOpenState(int r){this.lockStayOpenState=r;}
	public int getLockStayOpenState(){return this.lockStayOpenState;}
	
	/*
	 * 最后一次开锁信息
	 */
	private String lastOpenTime = "";
	/**
	 * The last-opening fields take part in equals and hashCode, so recording a new opening changes
	 * which keys this one equals.
	 */
	public void setLastOpenTime(String r){this.lastOpenTime = r;}
	public String getLastOpenTime(){return this.lastOpenTime;}
	private String lastOpenDoorName = "";
	public void setLastOpenDoorName(String r){this.lastOpenDoorName = r;}
	public String getLastOpenDoorName(){return this.lastOpenDoorName;}

	/**
	 * Returns true only for another object of exactly this class whose every field matches.
	 * Because of the getClass check, a subclass instance is never equal to a plain key. Primitive
	 * fields compare by value. Each string compares with equals after a null check: two nulls
	 * match, but null never matches a non-null string.
	 */
	@Override
	public boolean equals(Object obj){
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		if(getClass() != obj.getClass())
			return false;
		LV_PhoneKey other = (LV_PhoneKey) obj;
		// kid is compared first, so keys with different ids return false before any string
		// comparison.
		if(this.kid != other.kid)
			return false;

		if(this.hotelName == null){
			if(other.hotelName != null)
				return false;
		}else if(!this.hotelName.equals(other.hotelName))
			return false;

		if(this.hotelCode == null){
			if(other.hotelCode != null)
				return false;
		}else if(!this.hotelCode.equals(other.hotelCode))
			return false;

		if(this.doorName == null){
			if(other.doorName != null)
				return false;
		}else if(!this.doorName.equals(other.doorName)){
			return false;
		}

		if(this.keyStartTime == null){
			if(other.keyStartTime != null)
				return false;
		}else if(!this.keyStartTime.equals(other.keyStartTime)){
			return false;
		}

		if(this.keyEndTime == null){
			if(other.keyEndTime != null)
				return false;
		}else if(!this.keyEndTime.equals(other.keyEndTime)){
			return false;
		}

		if(this.keyContent == null){
			if(other.keyContent != null)
				return false;
		}else if(!this.keyContent.equals(other.keyContent)){
			return false;
		}

		if(this.authCode == null){
			if(other.authCode != null)
				return false;
		}else if(!this.authCode.equals(other.authCode)){
			return false;
		}

		if(this.doorDetailInfo == null){//钥匙的房间信息
			if(other.doorDetailInfo != null)
				return false;
		}else if(!this.doorDetailInfo.equals(other.doorDetailInfo)){
			return false;
		}

		// After the strings, every int field is compared by value, including publicDoorId.
		if(this.doorType != other.doorType)
			return false;
		if(this.areaId != other.areaId)
			return false;
		if(this.buildingId != other.buildingId)
			return false;
		if(this.floorId != other.floorId)
			return false;
		if(this.roomId != other.roomId)
			return false;
		if(this.suiteId != other.suiteId)
			return false;
		if(this.publicDoorId != other.publicDoorId)
			return false;
		
		if(this.handsFreeState != other.handsFreeState)
			return false;
		if(this.semiHandsFreeState != other.semiHandsFreeState)
			return false;
		if(this.doubleLockState != other.doubleLockState)
			return false;
		if(this.lockStayOpenState != other.lockStayOpenState)
			return false;
		
		if(this.lastOpenTime == null){
			if(other.lastOpenTime != null)
				return false;
		}else if(!this.lastOpenTime.equals(other.lastOpenTime)){
			return false;
		}
		
		if(this.lastOpenDoorName == null){
			if(other.lastOpenDoorName != null)
				return false;
		}else if(!this.lastOpenDoorName.equals(other.lastOpenDoorName)){
			return false;
		}

		return true;
	}

	/**
	 * Folds the fields with multiplier 31, starting from 1; int overflow wraps silently, which
	 * does no harm to a hash. Worked example of the first two steps with kid = 5: the high half, 5
	 * >> 32, is 0, giving 31 * 1 + 0 = 31; the low half then adds 5, giving 31 * 31 + 5 = 966.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// kid >> 32 is an arithmetic shift, so a negative kid such as -1 contributes -1 for its
		// high half.
		result = prime * result + (int) (this.kid >> 32);
		result = prime * result + (int) this.kid;
		// Each string adds its hashCode, or 0 when null, which follows the null handling in equals
		// so that equal keys get equal hashes.
		result = prime * result
				+ ((this.hotelName  == null) ? 0: this.hotelName .hashCode());
		result = prime * result
				+ ((this.hotelCode  == null) ? 0: this.hotelCode .hashCode());
		result = prime * result
				+ ((this.doorName  == null) ? 0: this.doorName .hashCode());
		result = prime * result
				+ ((this.keyStartTime  == null) ? 0: this.keyStartTime .hashCode());
		result = prime * result
				+ ((this.keyEndTime  == null) ? 0: this.keyEndTime .hashCode());
		result = prime * result
				+ ((this.keyContent  == null) ? 0: this.keyContent .hashCode());
		result = prime * result
				+ ((this.authCode  == null) ? 0: this.authCode .hashCode());
		result = prime * result
				+ ((this.doorDetailInfo  == null) ? 0: this.doorDetailInfo .hashCode());
		result = prime * result
				+ ((this.lastOpenTime == null) ? 0:this.lastOpenTime.hashCode());
		result = prime * result + 
				((this.lastOpenDoorName == null)?0:this.lastOpenDoorName.hashCode());
		// The order of these terms changes the value but not its correctness. publicDoorId is not
		// among them, so keys that differ only there share a hash, which the equals contract
		// allows.
		result = prime * result + this.doorType;
		result = prime * result + this.areaId;
		result = prime * result + this.buildingId;
		result = prime * result + this.floorId;
		result = prime * result + this.roomId;
		result = prime * result + this.suiteId;
		result = prime * result + this.handsFreeState;
		result = prime * result + this.semiHandsFreeState;
		result = prime * result + this.doubleLockState;
		result = prime * result + this.lockStayOpenState;
		
		
		return result;
	}
}
