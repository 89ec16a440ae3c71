/*
 * Number helpers: unwrap boxed values or parse strings with a default fallback, and format longs
 * with thousands separators.
 */
package common.utils;

public class SNumberUtils {

    public static long getLong(Long v, long defaultValue) {
        if (v != null) {
            return v;
        }

        return defaultValue;
    }

    public static int getInt(Integer v, int defaultValue) {
        if (v != null) {
            return v;
        }

        return defaultValue;
    }

    public static long getLong(String v, long defaultValue) {
        if (v != null) {
            // Text that is not a number or is out of range, such as "12a", gives the default.
            try {
                return Long.parseLong(v);
            } catch (Exception ex) {
                return defaultValue;
            }
        }

        return defaultValue;
    }

    public static int getInt(String v, int defaultValue) {
        if (v != null) {
            try {
                return Integer.parseInt(v);
            } catch (Exception ex) {
                return defaultValue;
            }
        }

        return defaultValue;
    }

    /**
     * Builds the string right to left one digit at a time. Example: 1234567 gives 1,234,567.
     */
    public static String normalize(long value) {
        if (value == 0) {
            return "0";
        }

        String s = "";
        while (value >= 1) {
            // The length plus one is a multiple of four when the string already holds 3, 7, 11...
            // characters, so a comma goes in before every third new digit.
            if ((s.length() + 1) % 4 == 0) {
                s = "," + s;
            }
            s = value % 10 + s;
            value /= 10;
        }
        return s;
    }
}
