package kd.fi.gl.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具: days before or after a date and a date's day bounds.
 */
public class DateUtils {

    private DateUtils() {
    }

    /** The date so many days later (earlier when negative), at the same time of day. */
    public static Date getNextDay(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** The start of the date's day when {@code dayStart}, else its last millisecond. */
    public static Date getDataFormat(Date date, boolean dayStart) {
        if (!dayStart) {
            return DateUtil.makeDateOnDayEnd(date);
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
