/*
 * Holds the entry currency key for assist group default values and cannot be instantiated.
 */
package kd.fi.gl.constant.voucher;

import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * 核算维度默认值的分录字段.
 */
public class AssgrpDefaultValConstant {

    /** 币别 */
    public static final PropertyKey Entry_Currency = new PropertyKey("currency");

    private AssgrpDefaultValConstant() {
    }
}
