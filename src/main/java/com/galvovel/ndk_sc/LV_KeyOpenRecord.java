/*
 * Mutable data holder for one record: account and hotel identity, a room address made of building,
 * floor, room, suite, public door and area numbers, several ids, and lock state values. Each field
 * is private and is reached through a plain getter and setter that store or return it unchanged.
 * equals and hashCode are not overridden, so two records with identical fields still compare by
 * identity.
 */
package com.galvovel.ndk_sc;

public class LV_KeyOpenRecord {
    /**
     * The three account and hotel strings start empty rather than null, so callers can read them
     * before any setter runs.
     */
    private String emailAddress = ""; //登录邮箱相关
    private String hotelName = "";    //酒店名相关
    private String hotelCode = "";    //酒店编码相关
    
    /**
     * Starts as null, unlike the empty-string fields above, and no setter here checks or converts
     * its format.
     */
    private String buTime; //下发蓝牙授权码的时间
    
    private String roomName = ""; //房间名称
    /**
     * The room address numbers default to zero, and their setters accept any int, including
     * negatives.
     */
    private int buildingNum = 0;    //楼栋号
    private int floorNum = 0;       //楼层号
    private int roomNum = 0;       //房间号
    private int suiteNum = 0;      //套房号
    private int publicDoorNum = 0; //公共门号

    
    /**
     * The three ids are long values that default to zero, so an id of zero cannot be told apart
     * from one that was never set.
     */
    private long id = 0;		 //钥匙id
    private long kid = 0;		 //开锁数据包里的一个参数，用于辨别数据包
    private long koid = 0; //操作的锁ID

    private String doorInstallInfo; //门安装信息

    /**
     * Starts as null and is stored exactly as given text.
     */
    private String openTime;
    /**
     * These four int values default to zero and are stored without range checks.
     */
    private int cardType = 0;
    private int doorType = 0;
    private int lowPower = 0;
    private int av = 0;

    
    
    /**
     * areaNum is declared just below this getter; field position does not affect access, and it
     * starts at zero like the other numbers.
     */
    public int getAreaNum() {
        return areaNum;
    }

    private int areaNum = 0;

    public int getLowPower() {
        return lowPower;
    }

    public void setLowPower(int lowPower) {
        this.lowPower = lowPower;
    }

    public int getAv() {
        return av;
    }

    public void setAv(int av) {
        this.av = av;
    }
	

    public void setAreaNum(int areaNum) {
        this.areaNum = areaNum;
    }

    public String getDoorInstallInfo() {
        return doorInstallInfo;
    }

    public String getOpenTime() {
        return openTime;
    }

    public void setOpenTime(String openTime) {
        this.openTime = openTime;
    }


    public void setDoorInstallInfo(String doorInstallInfo) {
        this.doorInstallInfo = doorInstallInfo;
    }

    public long getKoid() {
        return koid;
    }

    public void setKoid(long koid) {
        this.koid = koid;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getBuTime() {
        return buTime;
    }

    public void setBuTime(String buTime) {
        this.buTime = buTime;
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

    public long getKid() {
        return kid;
    }

    public void setKid(long kid) {
        this.kid = kid;
    }


    public String getRoomName() {
        return roomName;
    }


    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }


    public int getBuildingNum() {
        return buildingNum;
    }


    public void setBuildingNum(int buildingNum) {
        this.buildingNum = buildingNum;
    }


    public int getFloorNum() {
        return floorNum;
    }


    public void setFloorNum(int floorNum) {
        this.floorNum = floorNum;
    }


    public int getRoomNum() {
        return roomNum;
    }


    public void setRoomNum(int roomNum) {
        this.roomNum = roomNum;
    }


    public int getSuiteNum() {
        return suiteNum;
    }


    public void setSuiteNum(int suiteNum) {
        this.suiteNum = suiteNum;
    }


    public int getPublicDoorNum() {
        return publicDoorNum;
    }


    public void setPublicDoorNum(int publicDoorNum) {
        this.publicDoorNum = publicDoorNum;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
    public void setCardType(int cardType) {
        this.cardType = cardType;
    }
    public int getCardType() {
        return cardType;
    }


    public int getDoorType() {
        return doorType;
    }

    public void setDoorType(int doorType) {
        this.doorType = doorType;
    }
}
