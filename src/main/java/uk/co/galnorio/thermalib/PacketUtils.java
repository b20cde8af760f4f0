/*
 * Small static helpers: an in-place byte reordering, and adding or removing a leading D on a
 * string.
 */
package uk.co.galnorio.thermalib;

final class PacketUtils {
    static void reorderBytes(byte[] data) {
        // Needs at least 8 bytes; bytes A B C D E F G H become D C B A F E H G.
        swapBytes(data, 0, 3);
        swapBytes(data, 1, 2);
        swapBytes(data, 4, 5);
        swapBytes(data, 6, 7);
    }

    private static void swapBytes(byte[] data, int iFrom, int iTo) {
        byte t = data[iTo];
        data[iTo] = data[iFrom];
        data[iFrom] = t;
    }

    // Adds a "D" prefix if it is missing
    static String addPrefix(String input) {
        // For example, "123" becomes "D123", while "D123" is returned unchanged.
        if (!input.startsWith("D")) {
            return "D" + input;
        }
        return input;
    }

    // Removes the "D" prefix if present
    static String removePrefix(String input) {
        if (input.startsWith("D")) {
            return input.substring(1);
        }
        return input;
    }
}
