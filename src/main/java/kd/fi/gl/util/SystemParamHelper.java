package kd.fi.gl.util;

/**
 * 总账系统参数: reads the general ledger's parameters of an org, with a default for those not set.
 */
public class SystemParamHelper {

    private SystemParamHelper() {
    }

    /** The parameter as it is set; null when it is not. */
    public static Object getObjectParam(String key, long orgId) {
        return GLUtil.getSystemParam(key, orgId);
    }

    /** The parameter as a boolean ("1"/"true" count as on); the default when it is not set. */
    public static boolean getBooleanParam(String key, long orgId, boolean defaultValue) {
        Object value = getObjectParam(key, orgId);
        if (value == null || "".equals(value)) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }
}
