// Stand-in for the sibling finance app's account replacement query: the org, the account (its
// master id, table and object) to replace, the table and period to replace it for, extra filters
// the replacement must pass, and the default assist values the lookup hands back.
package kd.bos.ext.fi.accountref;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AccountVersionReplaceParam {
    private final long orgId;
    private final long accMasterId;
    private final long curAccTableId;
    private final long accountTableId;
    private final Date date;
    private final DynamicObject period;
    private final long bookTypeId;
    private final DynamicObject curAccount;
    private final long assgrpId;
    private final List<QFilter> customAccountFilterList = new ArrayList<>();
    private AssGrpDefaultVal assgrpDefVal;

    /** date: the day the replacement must hold on; when null, the period's end date. */
    public AccountVersionReplaceParam(long orgId, long accMasterId, long curAccTableId, long accountTableId, Date date,
            DynamicObject period, long bookTypeId, DynamicObject curAccount, long assgrpId) {
        this.orgId = orgId;
        this.accMasterId = accMasterId;
        this.curAccTableId = curAccTableId;
        this.accountTableId = accountTableId;
        this.date = date;
        this.period = period;
        this.bookTypeId = bookTypeId;
        this.curAccount = curAccount;
        this.assgrpId = assgrpId;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getAccMasterId() {
        return accMasterId;
    }

    public long getCurAccTableId() {
        return curAccTableId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public Date getDate() {
        return date != null || period == null ? date : period.getDate("enddate");
    }

    public DynamicObject getPeriod() {
        return period;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public DynamicObject getCurAccount() {
        return curAccount;
    }

    public long getAssgrpId() {
        return assgrpId;
    }

    public List<QFilter> getCustomAccountFilterList() {
        return customAccountFilterList;
    }

    public AssGrpDefaultVal getAssgrpDefVal() {
        return assgrpDefVal;
    }

    public void setAssgrpDefVal(AssGrpDefaultVal assgrpDefVal) {
        this.assgrpDefVal = assgrpDefVal;
    }
}
