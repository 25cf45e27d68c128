package kd.fi.gl.formplugin.voucher;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 全面预算(EPM)的服务调用: asks the budget app whether a form of an org shows budget balances.
 */
public enum EpmMserviceInvoker {

    INSTANCE;

    /** Whether the budget app shows its balance on the form for the org; false when it does not answer. */
    public boolean isShowBalance(String formId, long orgId) {
        Object answer = DispatchServiceHelper.invokeBizService("epm", "eb", "BgControlService", "isShowBalance",
                formId, orgId);
        return Boolean.TRUE.equals(answer) || "true".equals(String.valueOf(answer));
    }
}
