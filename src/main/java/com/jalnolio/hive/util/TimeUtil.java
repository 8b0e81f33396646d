package com.jalnolio.hive.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    public static String getCurrentDateWithoutTime() {
        // A fixed locale keeps digits and pattern the same on every device; the time zone is still
        // the device's.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }

    /** The local midnight that starts the day of the given time. */
    public static long day2Millis(long millis) {
        // Uses the default time zone, so midnight is the local one.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static String getTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(millis));
    }

    /** Today's messages show the time only, this year's the date and time, older ones the year too. */
    public static String getChatTime(long millis) {
        return format(millis, "HH:mm", "MM-dd HH:mm", "yyyy-MM-dd HH:mm");
    }

    /** A message list shows today's last message by its time, older ones by their date. */
    public static String getMessageTime(long millis) {
        return format(millis, "HH:mm", "MM-dd", "yyyy-MM-dd");
    }

    private static String format(long millis, String today, String thisYear, String older) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        String pattern;
        // Same calendar day, not the last 24 hours: a message from 23:59 yesterday takes the
        // this-year pattern a minute later; one from last year's 31 December takes the older
        // pattern.
        if (day2Millis(millis) == day2Millis(now.getTimeInMillis())) {
            pattern = today;
        } else if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            pattern = thisYear;
        } else {
            pattern = older;
        }
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }
}
