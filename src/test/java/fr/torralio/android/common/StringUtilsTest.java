/*
 * Checks formatDuration on millisecond counts: sub-second remainders are dropped, so 59999 shows
 * 00:00:59. From 86400000 on, the day count goes through the given pattern before hh:mm:ss. For
 * example, 2629056000 ms is 30 days plus 37056 s, which is 10:17:36.
 */
package fr.torralio.android.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilsTest {
    @Test
    public void durationsShowWholeSecondsMinutesHoursAndDays() {
        assertEquals("00:00:05", StringUtils.formatDuration(5000, "%d d "));
        assertEquals("00:00:59", StringUtils.formatDuration(59999, "%d d "));
        assertEquals("01:02:03", StringUtils.formatDuration(3723000, "%d d "));
        assertEquals("23:59:59", StringUtils.formatDuration(86399000, "%d d "));
        assertEquals("1 d 00:00:00", StringUtils.formatDuration(86400000, "%d d "));
        assertEquals("30 d 10:17:36", StringUtils.formatDuration(2629056000L, "%d d "));
    }
}
