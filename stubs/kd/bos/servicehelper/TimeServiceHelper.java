// Stand-in for the host platform's time service: now is the data file's @context.now when given,
// else the clock; user and system share the machine's time zone.
package kd.bos.servicehelper;

import java.util.Date;
import java.util.TimeZone;

import standin.Host;
import standin.Values;

public final class TimeServiceHelper {
    private TimeServiceHelper() {
    }

    public static Date now() {
        String now = Host.get().context().getString("now");
        return now == null ? new Date() : Values.date(now);
    }

    public static Zone getUserTimeZone() {
        return new Zone(TimeZone.getDefault());
    }

    public static Zone getSysTimeZone() {
        return new Zone(TimeZone.getDefault());
    }

    /** A time zone as the platform hands it out. */
    public static final class Zone {
        private final TimeZone timeZone;

        Zone(TimeZone timeZone) {
            this.timeZone = timeZone;
        }

        public TimeZone getTimeZone() {
            return timeZone;
        }
    }
}
