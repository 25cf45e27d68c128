package kd.fi.gl.accsys;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 账簿信息: one account book of an org and book type, as the accounting system holds it. It is
 * serialisable, so that forms hand it on in custom params and page caches.
 */
public class AccountBookInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    static final String FIELDS = "id,org,bookstype,accountingsys,accounttable,periodtype,curperiod,startperiod,"
            + "basecurrency,exratetable,enable,isendinit";

    private long id;
    private long orgId;
    private long bookTypeId;
    private long accountingsysId;
    private long accountTableId;
    private long periodTypeId;
    private long curPeriodId;
    private long startPeriodId;
    private long baseCurrencyId;
    private long exrateTableId;
    private String enable;
    private boolean isendinit;

    public AccountBookInfo() {
    }

    /**
     * The saved book with this id; only the id is kept when there is none.
     */
    public AccountBookInfo(long id) {
        this.id = id;
        DynamicObject book = QueryServiceHelper.queryOne(AccSysUtil.BOOK, FIELDS,
                new QFilter[] {new QFilter("id", "=", id)});
        if (book != null) {
            read(book);
        }
    }

    /** A book row queried with {@link #FIELDS} (a reference field gives its id). */
    AccountBookInfo(DynamicObject book) {
        read(book);
    }

    private void read(DynamicObject book) {
        this.id = book.getLong("id");
        this.orgId = book.getLong("org");
        this.bookTypeId = book.getLong("bookstype");
        this.accountingsysId = book.getLong("accountingsys");
        this.accountTableId = book.getLong("accounttable");
        this.periodTypeId = book.getLong("periodtype");
        this.curPeriodId = book.getLong("curperiod");
        this.startPeriodId = book.getLong("startperiod");
        this.baseCurrencyId = book.getLong("basecurrency");
        this.exrateTableId = book.getLong("exratetable");
        this.enable = book.getString("enable");
        this.isendinit = book.getBoolean("isendinit");
    }

    public long getId() {
        return id;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public long getAccountingsysId() {
        return accountingsysId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public long getPeriodTypeId() {
        return periodTypeId;
    }

    public long getCurPeriodId() {
        return curPeriodId;
    }

    public void setCurPeriodId(long curPeriodId) {
        this.curPeriodId = curPeriodId;
    }

    public long getStartPeriodId() {
        return startPeriodId;
    }

    public long getBaseCurrencyId() {
        return baseCurrencyId;
    }

    public long getExrateTableId() {
        return exrateTableId;
    }

    /** 启用状态: "1" enabled, "0" disabled. */
    public String getEnable() {
        return enable;
    }

    /** 是否已结束初始化. */
    public boolean isIsendinit() {
        return isendinit;
    }
}
