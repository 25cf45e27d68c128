// Stand-in for the host platform's remote service calls: another app's service answers with the
// data file's "@service:<app>.<service>.<method>" value, and with nothing when that is absent.
package kd.bos.servicehelper;

import standin.Services;

public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return Services.get().answers.get(appId + "." + serviceName + "." + methodName);
    }
}
