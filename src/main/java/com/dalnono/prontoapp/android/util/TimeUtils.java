/*
 * Converts between Date and the XIMSS calendar and ISO 8601 text forms in GMT, and formats call
 * durations. Both parsers log bad input and return null instead of throwing.
 */
package com.dalnono.prontoapp.android.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {

    // the XIMSS calendar time: yyyyMMddTHHmmss in GMT, in XML objects with a trailing Z
    private static final String calendarFormat = "yyyyMMdd'T'HHmmss";

    private static SimpleDateFormat gmtFormat(String pattern) {
        // A new formatter is made on each call because SimpleDateFormat holds mutable state.
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    public static Date parseCalendarTime(String text) {
        try {
            if (text.endsWith("Z")) {
                text = text.substring(0, text.length() - 1);
            }
            // An 8-character text holds only a date and is read as midnight GMT.
            return gmtFormat(text.length() == 8 ? "yyyyMMdd" : calendarFormat).parse(text);
        } catch (Exception err) {
            DebugLog.err("bad calendar time: " + text, err);
            return null;
        }
    }

    public static String composeCalendarTime(Date date) {
        return gmtFormat(calendarFormat).format(date);
    }

    public static String composeCalendarTimeZ(Date date) {
        return composeCalendarTime(date) + "Z";
    }

    // ISO 8601 (XEP-0082): yyyy-MM-ddTHH:mm:ss[.sss](Z|+hh:mm|-hh:mm)
    public static Date parseISOTime(String text) {
        try {
            String time = text.substring(0, 19);
            // Fractional seconds are dropped before the zone, so ".250+02:00" leaves "+02:00".
            String zone = text.substring(19).replaceFirst("^\\.[0-9]+", "");
            // "Z" becomes "+0000" and the colon is removed, giving "+0200", the form the Z pattern
            // letter parses.
            zone = zone.equals("Z") ? "+0000" : zone.replace(":", "");
            return gmtFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(time + zone);
        } catch (Exception err) {
            DebugLog.err("bad ISO time: " + text, err);
            return null;
        }
    }

    // h:mm:ss, or m:ss under an hour
    public static String getPrintableCallDuration(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        // 3725000 ms is 3725 s: 1 hour, 62 % 60 = 2 minutes and 5 seconds, so "1:02:05"; 65000 ms
        // gives "1:05".
        return hours > 0 ? String.format("%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60) : String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
