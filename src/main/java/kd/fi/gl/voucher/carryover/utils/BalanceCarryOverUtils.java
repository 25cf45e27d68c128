/*
 * Tells whether a voucher came from the balance carry-over by matching its sourcetype text against
 * the constant; a null voucher gives false.
 */
package kd.fi.gl.voucher.carryover.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 余额结转: vouchers made by the balance carry-over.
 */
public class BalanceCarryOverUtils {

    /** 余额结转凭证的来源类型 */
    public static final String CARRY_OVER_SOURCE_TYPE = "c";

    private BalanceCarryOverUtils() {
    }

    public static boolean isCarryOverVoucher(DynamicObject voucher) {
        return voucher != null && CARRY_OVER_SOURCE_TYPE.equals(voucher.getString("sourcetype"));
    }
}
