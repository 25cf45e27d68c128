package kd.fi.gl.lock;

/**
 * 锁的类别: what a lock of an org's account book guards.
 */
public enum LockKey {

    /** 科目余额计算 */
    BalanceCal,

    /** 现金流量计算 */
    CashflowCal
}
