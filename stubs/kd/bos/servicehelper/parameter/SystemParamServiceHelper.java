// Stand-in for the host platform's system parameters: per org, from the data file's
// @context.params ({"<orgId>": {"<key>": value}}).
package kd.bos.servicehelper.parameter;

import com.alibaba.fastjson2.JSONObject;

import standin.Host;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    public static Object loadAppParameterFromCache(String appId, long orgId, String key) {
        JSONObject params = Host.get().context().getJSONObject("params");
        JSONObject ofOrg = params == null ? null : params.getJSONObject(String.valueOf(orgId));
        return ofOrg == null ? null : ofOrg.get(key);
    }
}
