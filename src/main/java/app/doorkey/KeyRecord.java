/*
 * Holds one stored door key: its id, hotel, validity times, key content, auth code, door JSON,
 * four lock-state values and last-opening details. DoorKeyUtils.buildDoorKeys reads the public
 * fields directly. It copies all of them except keyName and keyRemark into every LV_PhoneKey it
 * builds, and it parses doorDetailInfo as JSON. equals and hashCode cover the same sixteen fields,
 * so a record used as a map key or set member must not change while stored.
 */
package app.doorkey;

import java.io.Serializable;

public class KeyRecord implements Serializable {
    /**
     * Stays null after construction, unlike the string fields; equals and hashCode treat null as a
     * value of its own.
     */
    public Long kid; // key id
    public String hotelCode; // hotel code
    public String hotelName; // hotel name
    public String keyName; // key name
    public String keyStartTime; // key start time
    public String keyEndTime; // key end time
    public String keyContent; // key content
    /**
     * Parsed by buildDoorKeys as JSON with optional "room" and "accessControl" arrays. An empty
     * value makes that method return result 2000 with no keys.
     */
    public String doorDetailInfo; // door detail info
    public String authCode; // auth code
    public String keyRemark; // key remark
    public int handsFreeState; // hands free
    public int semiHandsFreeState; // semi hand free
    public int doubleLockState; // double lock
    public int lockStayOpenState; // door lock status
    public String lastOpenTime; // last open door time
    public String lastOpenDoorName; // last open door name

    /**
     * Starts every string at "", so buildDoorKeys and equals meet empty values rather than null.
     * kid is left null and the int states start at 0.
     */
    public KeyRecord() {
        hotelCode = "";
        hotelName = "";
        keyName = "";
        keyStartTime = "";
        keyEndTime = "";
        keyContent = "";
        doorDetailInfo = "";
        authCode = "";
        keyRemark = "";
        handsFreeState = 0;
        semiHandsFreeState = 0;
        doubleLockState = 0;
        lockStayOpenState = 0;
        lastOpenTime = "";
        lastOpenDoorName = "";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Comparing exact classes rather than using instanceof keeps equals symmetric: a subclass
        // instance is never equal to a KeyRecord.
        if (KeyRecord.class != obj.getClass()) {
            return false;
        }

        KeyRecord other = (KeyRecord) obj;

        // Each reference field is compared null-safely: two nulls match, and null against a value
        // does not.
        if (kid == null ? other.kid != null : !kid.equals(other.kid)) {
            return false;
        }

        if (hotelName == null) {
            if (other.hotelName != null) {
                return false;
            }
        } else if (!hotelName.equals(other.hotelName)) {
            return false;
        }

        if (hotelCode == null) {
            if (other.hotelCode != null) {
                return false;
            }
        } else if (!hotelCode.equals(other.hotelCode)) {
            return false;
        }


        if (keyName == null) {
            if (other.keyName != null) {
                return false;
            }
        } else if (!keyName.equals(other.keyName)) {
            return false;
        }


        if (keyStartTime == null) {
            if (other.keyStartTime != null) {
                return false;
            }
        } else if (!keyStartTime.equals(other.keyStartTime)) {
            return false;
        }

        if (keyEndTime == null) {
            if (other.keyEndTime != null) {
                return false;
            }
        } else if (!keyEndTime.equals(other.keyEndTime)) {
            return false;
        }

        if (keyContent == null) {
            if (other.keyContent != null) {
                return false;
            }
        } else if (!keyContent.equals(other.keyContent)) {
            return false;
        }

        if (authCode == null) {
            if (other.authCode != null) {
                return false;
            }
        } else if (!authCode.equals(other.authCode)) {
            return false;
        }

        if (keyRemark == null) {
            if (other.keyRemark != null) {
                return false;
            }
        } else if (!keyRemark.equals(other.keyRemark)) {
            return false;
        }

        if (doorDetailInfo == null) {
            if (other.doorDetailInfo != null) {
                return false;
            }
        } else if (!doorDetailInfo.equals(other.doorDetailInfo)) {
            return false;
        }

        if (handsFreeState != other.handsFreeState) {
            return false;
        }

        if (semiHandsFreeState != other.semiHandsFreeState) {
            return false;
        }

        if (doubleLockState != other.doubleLockState) {
            return false;
        }

        if (lockStayOpenState != other.lockStayOpenState) {
            return false;
        }

        if (lastOpenTime == null) {
            if (other.lastOpenTime != null) {
                return false;
            }
        } else if (!lastOpenTime.equals(other.lastOpenTime)) {
            return false;
        }

        if (lastOpenDoorName == null) {
            if (other.lastOpenDoorName != null) {
                return false;
            }
        } else if (!lastOpenDoorName.equals(other.lastOpenDoorName)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with the usual multiply-by-31 scheme, with null
        // adding 0, so equal records always give equal hashes. Overflow simply wraps around.
        final int prime = 31;
        int result = 1;

        result = prime * result + ((kid == null) ? 0 : kid.hashCode());
        result = prime * result + ((hotelName == null) ? 0 : hotelName.hashCode());
        result = prime * result + ((hotelCode == null) ? 0 : hotelCode.hashCode());
        result = prime * result + ((keyName == null) ? 0 : keyName.hashCode());
        result = prime * result + ((keyStartTime == null) ? 0 : keyStartTime.hashCode());
        result = prime * result + ((keyEndTime == null) ? 0 : keyEndTime.hashCode());
        result = prime * result + ((keyContent == null) ? 0 : keyContent.hashCode());
        result = prime * result + ((authCode == null) ? 0 : authCode.hashCode());
        result = prime * result + ((keyRemark == null) ? 0 : keyRemark.hashCode());
        result = prime * result + ((doorDetailInfo == null) ? 0 : doorDetailInfo.hashCode());
        result = prime * result + (handsFreeState);
        result = prime * result + (semiHandsFreeState);
        result = prime * result + (doubleLockState);
        result = prime * result + (lockStayOpenState);
        result = prime * result + ((lastOpenTime == null) ? 0 : lastOpenTime.hashCode());
        result = prime * result + ((lastOpenDoorName == null) ? 0 : lastOpenDoorName.hashCode());

        return result;
    }
}
