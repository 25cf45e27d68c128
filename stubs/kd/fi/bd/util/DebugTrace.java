// Stand-in for the sibling finance app's debug switch: on when the system property
// "fi.bd.debugtrace" is "true".
package kd.fi.bd.util;

public final class DebugTrace {
    private DebugTrace() {
    }

    public static boolean enable() {
        return Boolean.getBoolean("fi.bd.debugtrace");
    }
}
