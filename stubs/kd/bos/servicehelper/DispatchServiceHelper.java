// Stand-in for the host platform's remote service calls: another app's service answers with the
// data file's "@service:<app>.<service>.<method>" value, and with nothing when that is absent. A value
// that is an object answers per call: its entry under the call's last argument (e.g. a bill id).
package kd.bos.servicehelper;

import java.util.Map;

import standin.Services;

public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Object answer = Services.get().answers.get(appId + "." + serviceName + "." + methodName);
        if (answer instanceof Map && args.length > 0) {
            return ((Map<?, ?>) answer).get(String.valueOf(args[args.length - 1]));
        }
        return answer;
    }
}
