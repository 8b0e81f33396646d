/*
 * Rounds and formats numbers to two decimals, and converts byte counts to megabytes.
 */
package com.jalnolio.hive.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

public class DigitalUtil {

    /** Rounded to two decimals. */
    public static double getDouble(double value) {
        // Goes through the decimal string, so 2.675 becomes 2.68 instead of following its slightly
        // lower binary value down.
        return new BigDecimal(Double.toString(value)).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    public static double left2Count(double value) {
        return getDouble(value);
    }

    public static String formatDouble(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    public static double byte2Mb(long bytes) {
        return bytes / 1024.0 / 1024.0;
    }
}
