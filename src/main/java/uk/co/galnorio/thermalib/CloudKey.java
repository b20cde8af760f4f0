/*
 * Holds a cloud connection key as two UUIDs, an id and a token, which are set and cleared together
 * and read from or written to an "id:token" string.
 */
package uk.co.galnorio.thermalib;

import android.util.Log;

import java.util.UUID;

class CloudKey {
    UUID keyId = null;
    UUID keyToken = null;

    CloudKey() {
        Log.d("CloudKey", "Cloud Key Created");
    }

    /* package */ boolean isComplete()
    {
        return keyId != null && keyToken != null;
    }


    /* package */ boolean applyKeyString( String k ) {
        boolean changed = false;
        Log.d("CloudKey", "SETTING FROM (hidden)");
        // Null or empty input, or an id equal to the current one, leaves the key as it is and
        // returns false. A malformed UUID throws IllegalArgumentException.
        if(k != null && k.length() != 0 && !UUID.fromString(k.split(":")[0]).equals(keyId))
        {
            String parts[] = k.split(":");

            this.setIds(UUID.fromString(parts[0]),UUID.fromString(parts[1]));
            changed = true;
        }
        return changed;
    }

    /* package */ void setIds(UUID keyId, UUID keyToken) {
        // Clearing first makes the pair change as one unit.
        this.clearIds();
        this.keyId = keyId;
        this.keyToken = keyToken;
    }

    /* package */ void clearIds() {
        keyToken = null;
        keyId = null;
    }

    /* package */ String toKeyString() {
        String keyString = null;

        if(keyId != null && keyToken != null)
        {
            keyString = keyId.toString() + ":" + keyToken.toString();
        }

        return keyString;
    }


}
