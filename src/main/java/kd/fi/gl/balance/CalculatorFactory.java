package kd.fi.gl.balance;

/**
 * 余额计算器工厂.
 */
public class CalculatorFactory {

    private CalculatorFactory() {
    }

    /** 科目余额: gl_balance from the voucher entries' amounts, with log gl_balance_log. */
    public static ICalculator createBalanceCalculator() {
        return new BalanceCalculator();
    }

    /** 现金流量: gl_cashflow from the voucher entries' cash flow items, with log gl_cashflow_log. */
    public static ICalculator createCashflowCalculator() {
        return new CashflowCalculator();
    }
}
