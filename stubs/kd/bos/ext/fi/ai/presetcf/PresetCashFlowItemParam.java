// Stand-in for the sibling finance app's preset cash flow lookup key: an account (id and long
// number), its assist group, the side ("1" debit, "-1" credit) and the item type ("1" main table,
// "3" supplementary). Two keys with the same values are equal.
package kd.bos.ext.fi.ai.presetcf;

import java.util.Objects;

public class PresetCashFlowItemParam {
    private Long acctId;
    private String acctLongnumber;
    private Long assgrp;
    private String dc;
    private String itemType;

    public PresetCashFlowItemParam() {
    }

    public PresetCashFlowItemParam(Long acctId, String acctLongnumber, Long assgrp, String dc, String itemType) {
        this.acctId = acctId;
        this.acctLongnumber = acctLongnumber;
        this.assgrp = assgrp;
        this.dc = dc;
        this.itemType = itemType;
    }

    public Long getAcctId() {
        return acctId;
    }

    public void setAcctId(Long acctId) {
        this.acctId = acctId;
    }

    public String getAcctLongnumber() {
        return acctLongnumber;
    }

    public void setAcctLongnumber(String acctLongnumber) {
        this.acctLongnumber = acctLongnumber;
    }

    public Long getAssgrp() {
        return assgrp;
    }

    public void setAssgrp(Long assgrp) {
        this.assgrp = assgrp;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PresetCashFlowItemParam)) {
            return false;
        }
        PresetCashFlowItemParam p = (PresetCashFlowItemParam) o;
        return Objects.equals(acctId, p.acctId) && Objects.equals(acctLongnumber, p.acctLongnumber)
                && Objects.equals(assgrp, p.assgrp) && Objects.equals(dc, p.dc) && Objects.equals(itemType, p.itemType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(acctId, acctLongnumber, assgrp, dc, itemType);
    }

    @Override
    public String toString() {
        return acctId + "-" + acctLongnumber + "-" + assgrp + "-" + dc + "-" + itemType;
    }
}
