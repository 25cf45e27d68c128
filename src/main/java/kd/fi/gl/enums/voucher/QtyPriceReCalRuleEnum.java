/*
 * Codes for what is recalculated when an original-currency amount changes: "1" the unit price, "2"
 * the quantity.
 */
package kd.fi.gl.enums.voucher;

/**
 * 原币金额变化时的数量单价重算规则(qtypricerecalrule).
 */
public enum QtyPriceReCalRuleEnum {

    /** 重算单价 */
    RE_CAL_PRICE("1"),
    /** 重算数量 */
    RE_CAL_QTY("2");

    private final String value;

    QtyPriceReCalRuleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
