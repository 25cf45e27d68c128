/*
 * Holds the applicable-scene code "0" for manually generated template vouchers.
 */
package kd.fi.gl.enums;

/**
 * 模板凭证的适用场景(applytype).
 */
public enum ApplyType {

    /** 手工生成 */
    MANUAL("0");

    private final String type;

    ApplyType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
