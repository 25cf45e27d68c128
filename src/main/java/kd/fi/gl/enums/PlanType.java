package kd.fi.gl.enums;

/**
 * 待摊金额的取值来源(plantype).
 */
public enum PlanType {

    /** 固定汇率 */
    FIXED("0"),
    /** 现有余额 */
    ENDLOCAL("1"),
    /** 凭证金额 */
    VOUCHER("2");

    private final String value;

    PlanType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The type of a value; an unknown or blank value is FIXED, the default. */
    public static PlanType getType(String value) {
        for (PlanType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return FIXED;
    }
}
