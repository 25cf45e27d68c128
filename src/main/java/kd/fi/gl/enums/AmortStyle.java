/*
 * Maps each amortisation style to its stored code, "1" to "4", and tells whether a raw code is
 * custom.
 */
package kd.fi.gl.enums;

/**
 * 摊销方式(amortstyle).
 */
public enum AmortStyle {

    /** 平均摊销 */
    AVERAGE("1"),
    /** 固定金额摊销 */
    FIXED("2"),
    /** 按日期摊销 */
    DATE("3"),
    /** 自定义摊销 */
    CUSTOME("4");

    private final String value;

    AmortStyle(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * A null value gives false.
     */
    public static boolean isCustome(String value) {
        return CUSTOME.value.equals(value);
    }
}
