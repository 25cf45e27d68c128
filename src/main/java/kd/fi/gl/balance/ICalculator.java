package kd.fi.gl.balance;

/**
 * 余额计算器: keeps an account book's balance rows in step with its vouchers.
 */
public interface ICalculator {

    /**
     * Recalculates the periods named by the book's pending log rows and removes those rows.
     * Returns how many log rows were handled; 0 when none were pending.
     */
    int calculate(long orgId, long bookTypeId);

    /** Recalculates the book's balance rows of one period from its vouchers. */
    void reCalculate(long orgId, long bookTypeId, long periodId);
}
