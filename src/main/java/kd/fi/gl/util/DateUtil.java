/*
 * Moves a date to 23:59:59.999 of its own day in the default time zone, keeping its year, month
 * and day.
 */
package kd.fi.gl.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具.
 */
public class DateUtil {

    private DateUtil() {
    }

    /** The last millisecond of the date's day. */
    public static Date makeDateOnDayEnd(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        // Set too, or an input at 10:00:00.500 would end at 23:59:59.500.
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }
}
