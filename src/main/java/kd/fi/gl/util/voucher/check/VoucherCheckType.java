package kd.fi.gl.util.voucher.check;

/**
 * 凭证检查类型: the checks the voucher check runs on each voucher.
 */
public enum VoucherCheckType {

    /** 借贷不平衡 */
    UNBALANCED(1, "借贷不平衡"),
    /** 科目不是明细科目 */
    NOT_LEAF_ACCOUNT(2, "科目不是明细科目"),
    /** 记账日期不在凭证期间内 */
    DATE_OUT_OF_PERIOD(3, "记账日期不在凭证期间内"),
    /** 必录核算维度未录入 */
    MISSING_ASSIST(4, "必录核算维度未录入"),
    /** 科目不属于账簿的科目表 */
    OTHER_ACCOUNT_TABLE(5, "科目不属于账簿的科目表");

    private final int value;
    private final String description;

    VoucherCheckType(int value, String description) {
        this.value = value;
        this.description = description;
    }

    public int getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    /** The type of a value; null when there is none. */
    public static VoucherCheckType of(String value) {
        for (VoucherCheckType type : values()) {
            if (String.valueOf(type.value).equals(value == null ? null : value.trim())) {
                return type;
            }
        }
        return null;
    }
}
