// Stand-in for the sibling finance app's step timer: each step's time since the last is logged.
package kd.fi.bd.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class TimerFactory {
    private TimerFactory() {
    }

    public static Timer getTimer(Class<?> type) {
        return new Timer(LogFactory.getLog(type));
    }

    public static final class Timer {
        private final Log log;
        private long last = System.currentTimeMillis();

        private Timer(Log log) {
            this.log = log;
        }

        public void time(String step) {
            long now = System.currentTimeMillis();
            log.info(step + ": " + (now - last) + " ms");
            last = now;
        }
    }
}
