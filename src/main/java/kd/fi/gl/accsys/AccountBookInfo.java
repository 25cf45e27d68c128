package kd.fi.gl.accsys;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 账簿信息: one account book of an org and book type, as the accounting system holds it.
 */
public class AccountBookInfo {

    private final long id;
    private final long curPeriodId;
    private final long accountTableId;
    private final long baseCurrencyId;

    AccountBookInfo(DynamicObject book) {
        this.id = book.getLong("id");
        this.curPeriodId = book.getLong("curperiod");
        this.accountTableId = book.getLong("accounttable");
        this.baseCurrencyId = book.getLong("basecurrency");
    }

    public long getId() {
        return id;
    }

    public long getCurPeriodId() {
        return curPeriodId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public long getBaseCurrencyId() {
        return baseCurrencyId;
    }
}
