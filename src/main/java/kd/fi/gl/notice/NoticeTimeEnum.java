package kd.fi.gl.notice;

import kd.fi.gl.util.SystemParamHelper;

/**
 * 通知发送时点: the voucher operation after which notices are sent, by the org's parameter
 * noticetime ("1" submit, the default, or "2" audit).
 */
public enum NoticeTimeEnum {

    /** 提交后发送 */
    SUBMIT("1", "submit"),
    /** 审核后发送 */
    AUDIT("2", "audit");

    private final String value;
    private final String operateKey;

    NoticeTimeEnum(String value, String operateKey) {
        this.value = value;
        this.operateKey = operateKey;
    }

    /** Whether notices of the org are sent after this operation. */
    public static boolean isTimeToSend(Long orgId, String operateKey) {
        if (orgId == null || operateKey == null) {
            return false;
        }
        Object param = SystemParamHelper.getObjectParam("noticetime", orgId);
        String value = param == null || param.toString().trim().isEmpty() ? SUBMIT.value : param.toString();
        for (NoticeTimeEnum time : values()) {
            if (time.value.equals(value)) {
                return time.operateKey.equals(operateKey);
            }
        }
        return false;
    }
}
