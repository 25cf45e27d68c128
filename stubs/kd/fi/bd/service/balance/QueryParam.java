// Stand-in for the sibling finance app's balance query options: which accounts (a filter on
// bd_accountview), currencies and assist groups, leaf accounts only, and whether all-zero rows are
// left out.
package kd.fi.bd.service.balance;

import java.util.Set;

import kd.bos.orm.query.QFilter;

public class QueryParam {
    private QFilter accountFilter;
    private Long[] currencyIds;
    private Set<Long> assGrpIds;
    private boolean onlyLeafAcctBal;
    private boolean zeroBalNoDisplay;

    public QFilter getAccountFilter() {
        return accountFilter;
    }

    public void setAccountFilter(QFilter accountFilter) {
        this.accountFilter = accountFilter;
    }

    public Long[] getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(Long[] currencyIds) {
        this.currencyIds = currencyIds;
    }

    public Set<Long> getAssGrpIds() {
        return assGrpIds;
    }

    public void setAssGrpIds(Set<Long> assGrpIds) {
        this.assGrpIds = assGrpIds;
    }

    public boolean isOnlyLeafAcctBal() {
        return onlyLeafAcctBal;
    }

    public void setOnlyLeafAcctBal(boolean onlyLeafAcctBal) {
        this.onlyLeafAcctBal = onlyLeafAcctBal;
    }

    public boolean isZeroBalNoDisplay() {
        return zeroBalNoDisplay;
    }

    public void setZeroBalNoDisplay(boolean zeroBalNoDisplay) {
        this.zeroBalNoDisplay = zeroBalNoDisplay;
    }
}
