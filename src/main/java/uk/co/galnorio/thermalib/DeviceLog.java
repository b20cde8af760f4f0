/*
 * Static helpers with no shared state: device-tagged debug logging, packing strings into
 * fixed-width byte fields and reading them back, Celsius and Fahrenheit conversion, building
 * DateStamps, and turning transport constants into display names. writeStringBytes and readString
 * form the pair for fixed-length text fields: one trims and zero-pads to an exact byte width, the
 * other decodes an exact byte range.
 */
package uk.co.galnorio.thermalib;

import android.util.Log;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Simple logging, text processing and temperature utility methods.
 */

class DeviceLog {

    /**
     * Logs under the TIMING tag, with the device name and a colon before the text.
     */
    static void logEvent(Device device, String text) {

        logDebug("TIMING", device.getDeviceName(), text);
    }

    public static String stringOrNull(Object o) {
        return o == null ? "<null>" : o.toString();
    }

    private static void logDebug(String tag, String device, String text) {

        StringBuilder sb = new StringBuilder().append(device).append(":").append(text);
        Log.d(tag, sb.toString());
    }

    /**
     * Compares length bytes of a from index i with b from index j, stopping at the first
     * difference or when either array runs out; true only when all length bytes matched. For a =
     * {1,2,3}, i = 1, b = {2,3}, j = 0: length 2 gives true, length 3 gives false because b ends
     * after two bytes, and length 0 is always true.
     */
    static boolean regionMatches(byte[] a, int i, byte[] b, int j, int length) {
        int n = 0;

        while ((n < length)
                && (i < a.length)
                && (j < b.length)
                && (a[i] == b[j])) {
            n++;
            i++;
            j++;
        }

        return n == length;
    }

    static byte[] writeStringBytes(String s, byte[] array, int offset, int length,
                                   Charset charset) {
        // Characters are dropped from the end and the string is re-encoded until it fits, so
        // trimming works by characters rather than bytes: in UTF-8 "aé" is 3 bytes, and with
        // length 2 it becomes "a".
        byte[] bytes = s.getBytes(charset);
        while (bytes.length > length) {
            s = s.substring(0, s.length() - 1);
            bytes = s.getBytes(charset);
        }

        // Shorter encodings are zero-padded to exactly length bytes, so "ab" in a 4-byte field
        // writes a, b, 0, 0 and overwrites any older text there.
        if (bytes.length < length) {
            bytes = Arrays.copyOf(bytes, length);
        }

        byte[] ar = array;
        final int newLength = offset + bytes.length;
        // If the field would run past the end, a larger copy is written and returned instead of
        // the caller's array: a 3-byte array with offset 2 and length 4 gives a new 6-byte array,
        // so callers must keep the returned array.
        if (ar.length < newLength) {
            ar = Arrays.copyOf(ar, newLength);
        }

        System.arraycopy(bytes, 0, ar, offset, bytes.length);

        return ar;
    }

    static String readString(byte[] array, int offset, int length, Charset charset) {
        String result;
        // A null array, negative offset or non-positive length gives an empty string; otherwise
        // exactly length bytes are decoded, padding included, and a range past the array's end
        // throws from System.arraycopy.
        if (array != null && offset >= 0 && length > 0) {
            byte[] bytes = new byte[length];
            System.arraycopy(array, offset, bytes, 0, length);
            result = new String(bytes, charset);
        } else {
            result = "";
        }
        return result;
    }

    /**
     * The input is taken as Celsius; only FAHRENHEIT converts it (100 gives 212), and any other
     * unit returns it unchanged.
     */
    static float applyUnit(float temperature, Device.Unit unit) {
        // -9999 marks an invalid temperature and is passed through unchanged
        if (temperature != Sensor.NO_VALUE) {
            switch (unit) {
                case CELSIUS:
                    break;
                case FAHRENHEIT:
                    temperature = convertTemperature(temperature, Device.Unit.CELSIUS,
                            Device.Unit.FAHRENHEIT);
                    break;
            }
        }

        return temperature;
    }

    static float convertTemperature(float temperature, Device.Unit fromUnit, Device.Unit toUnit) {

        // Equal units return the value untouched whatever the unit; any differing pair other than
        // Celsius and Fahrenheit throws.
        if (fromUnit != toUnit) {
            if (fromUnit == Device.Unit.CELSIUS && toUnit == Device.Unit.FAHRENHEIT) {
                temperature = celsiusToFahrenheit(temperature);

            } else if (fromUnit == Device.Unit.FAHRENHEIT && toUnit == Device.Unit.CELSIUS) {
                temperature = fahrenheitToCelsius(temperature);

            } else {
                throw new IllegalArgumentException("can only convert between celsius and fahrenheit");
            }
        }

        return temperature;
    }

    static float celsiusToFahrenheit(float celsius) {

        // 37 gives 37 * 9 / 5 + 32, about 98.6 in float arithmetic.
        return (celsius * 9 / 5) + 32;
    }

    static float fahrenheitToCelsius(float fahrenheit) {

        // 212 gives (212 - 32) * 5 / 9 = 100.
        return ((fahrenheit - 32) * 5) / 9;
    }

    /**
     * Tests whether a string is neither null nor empty.
     *
     * @param value The string value to be tested.
     * @return true if the string is not null and non-empty, otherwise false.
     */

    static boolean isNotEmpty(String value) {
        return value != null && value.length() > 0;
    }

    static Device.DateStamp toDateStamp(Date date, TimeZone timeZone) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        calendar.setTime(date);

        // The year is stored as an offset from 2000 in a byte, so 2000 to 2127 map to 0 to 127,
        // and Calendar's zero-based month is shifted to 1 to 12; all three fields are read in the
        // given time zone.
        return new Device.DateStamp((byte) (calendar.get(Calendar.YEAR) - 2000),
                (byte) (calendar.get(Calendar.MONTH) + 1),
                (byte) (calendar.get(Calendar.DAY_OF_MONTH)));
    }

    static void logUnimplemented(Device device, String functionName) {
        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append("Call to method ").append(functionName).append(": unimplemented - ");
        // A null device is accepted and reported as having no associated device.
        messageBuilder.append(device == null ? "No associated device" : "Device: " + device.getDeviceName());

        Log.d("UNIMPLEMENTED", messageBuilder.toString());
    }

    static String transportName(int t) {
        String result;

        // Labels used in log messages; any value other than the three transport constants gives
        // "Unknown Transport".
        switch (t) {

            case ThermaLib.Transport.BLUETOOTH_LE:
                result = "Bluetooth LE";
                break;

            case ThermaLib.Transport.WS_THERMACLOUD:
                result = "Cloud Service";
                break;

            case ThermaLib.Transport.SIMULATED:
                result = "Simulated";
                break;

            default:
                result = "Unknown Transport";
                break;
        }

        return result;
    }
}
