package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What {@link ReportUtils#showRowDataByActDC} turns on report rows: the org (whose parameter
 * showbyaccountdc decides), its account table, the amount types (local, for, rpt) of the balance
 * columns, each balance prefix with its direction field, and the quantity column.
 */
public class ShowByAccountDCParam {
    private final Long orgId;
    private final long accountTableId;
    private Boolean mergeDebitAndCreditCol = Boolean.FALSE;
    private List<String> amountTypes = new ArrayList<>();
    private final Map<String, String> balAndDCFields = new LinkedHashMap<>();
    private String qtyField;

    public ShowByAccountDCParam(Long orgId, long accountTableId) {
        this.orgId = orgId;
        this.accountTableId = accountTableId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public long getAccountTableId() {
        return accountTableId;
    }

    public Boolean getMergeDebitAndCreditCol() {
        return mergeDebitAndCreditCol;
    }

    public void setMergeDebitAndCreditCol(Boolean mergeDebitAndCreditCol) {
        this.mergeDebitAndCreditCol = mergeDebitAndCreditCol;
    }

    public List<String> getAmountTypes() {
        return amountTypes;
    }

    public void setAmountTypes(List<String> amountTypes) {
        this.amountTypes = amountTypes;
    }

    /** A balance column group: its prefix ("end" for endlocal, endfor ...) and its direction field. */
    public void addBalAndDCField(String balPrefix, String dcField) {
        balAndDCFields.put(balPrefix, dcField);
    }

    public Map<String, String> getBalAndDCFields() {
        return balAndDCFields;
    }

    public String getQtyField() {
        return qtyField;
    }

    public void setQtyField(String qtyField) {
        this.qtyField = qtyField;
    }
}
