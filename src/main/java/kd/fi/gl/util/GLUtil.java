package kd.fi.gl.util;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 总账工具.
 */
public class GLUtil {

    /**
     * The end period of a balance row that still holds (it has no later row): balances carry
     * forward in rows whose endperiod is this value.
     */
    public static final long MAX_PERIOD = 999999999999L;

    private GLUtil() {
    }

    /**
     * 总账系统参数: the general ledger's parameter of an org; null when it is not set.
     */
    public static Object getSystemParam(String key, Long orgId) {
        return SystemParamServiceHelper.loadAppParameterFromCache("gl", orgId, key);
    }
}
