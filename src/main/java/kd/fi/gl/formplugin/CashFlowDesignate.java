package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.util.Set;

/**
 * One row group of the cash-flow designation trees (补充资料指定, T型账户指定): the amount summed
 * over a group of voucher entries, the row's display name, the ids of the vouchers it covers, the
 * row type (account or cash-flow item) and its level in the tree.
 */
public class CashFlowDesignate {
    private BigDecimal amt = BigDecimal.ZERO;
    private String name;
    private Set<Long> entryIds;
    private String type;
    private String level;

    public BigDecimal getAmt() {
        return amt;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The ids of the vouchers of the group (not of their entries). */
    public Set<Long> getEntryIds() {
        return entryIds;
    }

    public void setEntryIds(Set<Long> entryIds) {
        this.entryIds = entryIds;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
