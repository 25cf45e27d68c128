/*
 * An immutable holder of one account book's ids, filled from a gl_accountbook row by the import
 * context and kept on each voucher, which copies its base currency into the voucher's local
 * currency.
 */
package kd.fi.gl.formplugin.voucher.ipt;

/**
 * The account book of an imported voucher's org and book type: its current period, period type and
 * base currency.
 */
public class VoucherImportBookInfo {

    private final long id;
    private final long curPeriodId;
    private final long periodTypeId;
    /**
     * The base currency is kept both as id and as number, so a voucher can take it as its local
     * currency without another query.
     */
    private final long baseCurrencyId;
    private final String baseCurrencyNumber;

    protected VoucherImportBookInfo(long id, long curPeriodId, long periodTypeId, long baseCurrencyId,
            String baseCurrencyNumber) {
        this.id = id;
        this.curPeriodId = curPeriodId;
        this.periodTypeId = periodTypeId;
        this.baseCurrencyId = baseCurrencyId;
        this.baseCurrencyNumber = baseCurrencyNumber;
    }

    protected long getId() {
        return id;
    }

    protected long getCurPeriodId() {
        return curPeriodId;
    }

    protected long getPeriodTypeId() {
        return periodTypeId;
    }

    protected long getBaseCurrencyId() {
        return baseCurrencyId;
    }

    protected String getBaseCurrencyNumber() {
        return baseCurrencyNumber;
    }
}
