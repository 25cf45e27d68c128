// Stand-in for the sibling finance app's helper: system properties of the running JVM.
package kd.fi.bd.service.balance;

public final class AppHelper {
    private AppHelper() {
    }

    public static String getSystemProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
