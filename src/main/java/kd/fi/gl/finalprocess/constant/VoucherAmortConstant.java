/*
 * Holds constants of voucher amortisation schemes; DestType codes how counter accounts share the
 * amount, "1" by ratio, "2" by amount.
 */
package kd.fi.gl.finalprocess.constant;

/**
 * 凭证摊销方案的常量.
 */
public class VoucherAmortConstant {

    /**
     * Not instantiable.
     */
    private VoucherAmortConstant() {
    }

    /** 对方科目的分摊类型(desttype) */
    public enum DestType {

        /** 按比例 */
        RATIO("1"),
        /** 按金额 */
        AMOUNT("2");

        private final String value;

        DestType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
