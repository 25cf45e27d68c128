package kd.fi.gl.format;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式: parses the dates users type.
 */
public class DateFormatter {

    private DateFormatter() {
    }

    /** A "yyyy-MM-dd" text as a date; a text in another form gives null. */
    public static Date yearMonthDayParse(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
