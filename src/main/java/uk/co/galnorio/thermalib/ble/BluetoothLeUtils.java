/*
 * Turns keyed byte arrays into one line of text. Each entry becomes key=[b0, b1, ...] via
 * Arrays.toString, entries are joined by ", " inside braces, and a null container yields the word
 * null instead of an exception.
 */
package uk.co.galnorio.thermalib.ble;

import android.util.SparseArray;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Text forms of the keyed byte arrays of a ScanRecord, e.g. "{886=[1, 2]}".
 */
public class BluetoothLeUtils {

    /**
     * Entries come out in the SparseArray's index order, which is ascending key order. An empty
     * array gives {}.
     */
    public static String toString(SparseArray<byte[]> array) {
        if (array == null) {
            return "null";
        }
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < array.size(); i++) {
            if (i > 0) {
                b.append(", ");
            }
            b.append(array.keyAt(i)).append('=').append(Arrays.toString(array.valueAt(i)));
        }
        return b.append('}').toString();
    }

    public static <T> String toString(Map<T, byte[]> map) {
        if (map == null) {
            return "null";
        }
        StringBuilder b = new StringBuilder("{");
        Iterator<Map.Entry<T, byte[]>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<T, byte[]> e = it.next();
            // A null value prints as null, since Arrays.toString accepts a null array.
            b.append(e.getKey()).append('=').append(Arrays.toString(e.getValue()));
            if (it.hasNext()) {
                b.append(", ");
            }
        }
        return b.append('}').toString();
    }
}
