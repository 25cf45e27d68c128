// Stand-in for the host platform's log factory: the log writes to standard error.
package kd.bos.logging;

/**
 * Each call prints one line, "LEVEL name: text", filling each "{}" in turn from the arguments; a
 * throwable shows only as its string, with no stack trace.
 */
public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                write("WARN", message, args);
            }

            @Override
            public void warn(Throwable e) {
                write("WARN", String.valueOf(e), null);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            @Override
            public void error(String message, Throwable e) {
                write("ERROR", message, new Object[] {e});
            }

            private void write(String level, String message, Object[] args) {
                StringBuilder out = new StringBuilder(level + " " + name + ": ");
                String text = String.valueOf(message);
                int used = 0;
                int at;
                while (args != null && used < args.length && (at = text.indexOf("{}")) >= 0) {
                    out.append(text, 0, at).append(args[used++]);
                    text = text.substring(at + 2);
                }
                out.append(text);
                if (args != null && used < args.length && args[args.length - 1] instanceof Throwable) {
                    out.append(": ").append(args[args.length - 1]);
                }
                System.err.println(out);
            }
        };
    }
}
