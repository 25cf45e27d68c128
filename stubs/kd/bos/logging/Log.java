// Stand-in for the host platform's log: messages with "{}" placeholders filled from the arguments.
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void warn(String message, Object... args);

    void warn(Throwable e);

    void error(String message, Object... args);

    void error(String message, Throwable e);
}
