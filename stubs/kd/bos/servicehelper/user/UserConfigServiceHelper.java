// Stand-in for the host platform's user settings: the data file's @context.settings ({"<key>": value}),
// as JSON text; null for a key it does not give.
package kd.bos.servicehelper.user;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import standin.Host;

public final class UserConfigServiceHelper {
    private UserConfigServiceHelper() {
    }

    public static String getSetting(long userId, String key) {
        JSONObject settings = Host.get().context().getJSONObject("settings");
        Object v = settings == null ? null : settings.get(key);
        return v == null ? null : v instanceof String ? (String) v : JSON.toJSONString(v);
    }
}
