/*
 * Codes for what is recalculated when a base-currency amount changes: "1" the original amount, "2"
 * the rate.
 */
package kd.fi.gl.enums.voucher;

/**
 * 本位币金额变化时的重算规则(oriraterecalrule).
 */
public enum OriRateReCalRuleEnum {

    /** 重算原币 */
    RE_CAL_ORI("1"),
    /** 重算汇率 */
    RE_CAL_RATE("2");

    private final String value;

    OriRateReCalRuleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
