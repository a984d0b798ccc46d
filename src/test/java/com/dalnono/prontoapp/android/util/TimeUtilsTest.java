/*
 * Checks TimeUtils conversions between Date and the compact and ISO text forms, all read and
 * written in GMT, and the text shown for call durations.
 */
package com.dalnono.prontoapp.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilsTest {

    @Test
    public void calendarTimeRoundTripsInGMT() {
        assertEquals("19700101T000000Z", TimeUtils.composeCalendarTimeZ(new Date(0)));
        Date date = TimeUtils.parseCalendarTime("20070502T083313");
        // 1178094793000 ms is 13635 days and 08:33:13 past the epoch, that is 2007-05-02T08:33:13
        // GMT, so text without Z is read as GMT.
        assertEquals(1178094793000L, date.getTime());
        assertEquals(date, TimeUtils.parseCalendarTime("20070502T083313Z"));
        assertEquals("20070502T083313", TimeUtils.composeCalendarTime(date));
    }

    @Test
    public void isoTimeWithZoneAndFraction() {
        Date date = TimeUtils.parseCalendarTime("20110305T082030");
        assertEquals(date, TimeUtils.parseISOTime("2011-03-05T08:20:30Z"));
        // 10:20:30 at +02:00 is 08:20:30 GMT. The result equals a whole-second time, so the .123
        // fraction is dropped.
        assertEquals(date, TimeUtils.parseISOTime("2011-03-05T10:20:30.123+02:00"));
    }

    @Test
    public void unparsableTimesAreNull() {
        assertNull(TimeUtils.parseCalendarTime("yesterday"));
        assertNull(TimeUtils.parseISOTime("2011-03-05"));
    }

    @Test
    public void printableCallDuration() {
        assertEquals("0:00", TimeUtils.getPrintableCallDuration(999));
        assertEquals("1:05", TimeUtils.getPrintableCallDuration(65000));
        // Seconds are cut down, not rounded, so 999 ms gives 0:00. 3725000 ms is 1 h 2 min 5 s,
        // and the hours appear only when nonzero.
        assertEquals("1:02:05", TimeUtils.getPrintableCallDuration(3725000));
    }
}
