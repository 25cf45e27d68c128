package kd.fi.gl.formplugin;

import java.util.List;

import com.google.common.collect.Multimap;

/**
 * A designation group that also carries the key of the preset mapping (科目-长编码-核算维度-方向-项目类型):
 * the account, its long number, the assist group, the entry side and the item type, plus the entry
 * ids of the group and, per voucher, its entry ids.
 */
public class PresetCashFlowDesignate extends CashFlowDesignate {
    private String superior;
    private List<Long> voucherEntryIds;
    private Multimap<Long, Long> vchIdEntriesIdMap;
    private Long acctId;
    private String acctLongNumber;
    private String itemType;
    private Long assgrpId;
    private String dc;

    public String getSuperior() {
        return superior;
    }

    public void setSuperior(String superior) {
        this.superior = superior;
    }

    public List<Long> getVoucherEntryIds() {
        return voucherEntryIds;
    }

    public void setVoucherEntryIds(List<Long> voucherEntryIds) {
        this.voucherEntryIds = voucherEntryIds;
    }

    public Multimap<Long, Long> getVchIdEntriesIdMap() {
        return vchIdEntriesIdMap;
    }

    public void setVchIdEntriesIdMap(Multimap<Long, Long> vchIdEntriesIdMap) {
        this.vchIdEntriesIdMap = vchIdEntriesIdMap;
    }

    public Long getAcctId() {
        return acctId;
    }

    public void setAcctId(Long acctId) {
        this.acctId = acctId;
    }

    public String getAcctLongNumber() {
        return acctLongNumber;
    }

    public void setAcctLongNumber(String acctLongNumber) {
        this.acctLongNumber = acctLongNumber;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public Long getAssgrpId() {
        return assgrpId;
    }

    public void setAssgrpId(Long assgrpId) {
        this.assgrpId = assgrpId;
    }

    public String getDc() {
        return dc;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    @Override
    public String toString() {
        return acctId + "-" + acctLongNumber + "-" + assgrpId + "-" + dc + "-" + itemType + ":" + getName() + "=" + getAmt();
    }
}
