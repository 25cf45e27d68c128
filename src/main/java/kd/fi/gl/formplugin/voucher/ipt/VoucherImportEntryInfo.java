/*
 * Wraps one voucher entry's raw import map and keeps the account and currency ids and numbers both
 * as fields and inside the map's "account" and "currency" sub-maps. Every setter writes through to
 * the source map, so the map handed back later carries the resolved values. On construction, the
 * entry's direction flag and single amounts are expanded into separate debit and credit amounts in
 * original and local currency. Any amount key still missing is then filled with zero.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.format.DateFormatter;

public class VoucherImportEntryInfo {

    private static final String LOCALAMOUNT = "localamount";
    private static final String ORIAMOUNT = "oriamount";
    private long accountId;
    private String accountNumber;
    private VoucherImportAccountInfo accountInfo;
    private long currencyId;
    private String currencyNumber;
    /**
     * The caller's map, mutated in place by the constructor and the setters.
     */
    private final Map<String, Object> sourceEntryMap;

    protected VoucherImportEntryInfo(Map<String, Object> sourceEntryMap) {
        this.sourceEntryMap = sourceEntryMap;

        // A missing account or currency sub-map gives an empty number and id 0; a present id must
        // be a Long.
        Map<String, Object> accountInfoMap = (Map<String, Object>) sourceEntryMap.get("account");
        this.accountNumber = accountInfoMap != null ? (String) accountInfoMap.getOrDefault("number", "") : "";
        this.accountId = accountInfoMap != null ? (long) accountInfoMap.getOrDefault("id", 0L) : 0L;
        // The account info reads id, enaccheck and checkitementry from this same sub-map.
        this.accountInfo = new VoucherImportAccountInfo(accountInfoMap != null ? accountInfoMap : new HashMap<>(1));

        Map<String, Object> currencyInfoMap = (Map<String, Object>) sourceEntryMap.get("currency");
        this.currencyNumber = currencyInfoMap != null ? (String) currencyInfoMap.getOrDefault("number", "") : "";
        this.currencyId = currencyInfoMap != null ? (long) currencyInfoMap.getOrDefault("id", 0L) : 0L;
        initAmount();
    }

    /**
     * Writes the given id into the account sub-map and the field, replaces checkitementry with the
     * given flex map, then keeps the info. With EMPTY, the id becomes 0 and the map empty.
     */
    protected final void setAccountInfo(VoucherImportAccountInfo accountInfo) {
        this.setAccountId(accountInfo.getId());
        this.setAssistEntryInfo(accountInfo.getFlexNameMustInput());
        this.accountInfo = accountInfo;
    }

    private void setAssistEntryInfo(Map<String, Boolean> flexMustInputMap) {
        // When the entry has no account sub-map, a new one is created and stored back so the value
        // is kept; each setter below follows the same pattern.
        Map<String, Object> accountInfoMap = (Map<String, Object>) sourceEntryMap.getOrDefault("account", new HashMap<>(1));
        accountInfoMap.put("checkitementry", flexMustInputMap);
        sourceEntryMap.put("account", accountInfoMap);
    }

    protected VoucherImportAccountInfo getAccountInfo() {
        return accountInfo;
    }

    protected long getAccountId() {
        return accountId;
    }

    protected final void setAccountId(long accountId) {
        Map<String, Object> accountInfoMap = (Map<String, Object>) sourceEntryMap.getOrDefault("account", new HashMap<>(1));
        accountInfoMap.put("id", accountId);
        sourceEntryMap.put("account", accountInfoMap);
        this.accountId = accountId;
    }

    protected String getAccountNumber() {
        return accountNumber;
    }

    protected void setAccountNumber(String accountNumber) {
        Map<String, Object> accountInfoMap = (Map<String, Object>) sourceEntryMap.getOrDefault("account", new HashMap<>(1));
        accountInfoMap.put("number", accountNumber);
        sourceEntryMap.put("account", accountInfoMap);

        this.accountNumber = accountNumber;
    }

    protected long getCurrencyId() {
        return currencyId;
    }

    protected final void setCurrencyId(long currencyId) {
        Map<String, Object> currencyInfoMap = (Map<String, Object>) sourceEntryMap.getOrDefault("currency", new HashMap<>(1));
        currencyInfoMap.put("id", currencyId);
        sourceEntryMap.put("currency", currencyInfoMap);
        this.currencyId = currencyId;
    }

    protected String getCurrencyNumber() {
        return currencyNumber;
    }

    protected void setCurrencyNumber(String currencyNumber) {
        Map<String, Object> currencyInfoMap = (Map<String, Object>) sourceEntryMap.getOrDefault("currency", new HashMap<>(1));
        currencyInfoMap.put("number", currencyNumber);
        sourceEntryMap.put("currency", currencyInfoMap);

        this.currencyNumber = currencyNumber;
    }

    /**
     * Stored only under localrate; no field caches the rate.
     */
    protected void setRate(BigDecimal rate) {
        sourceEntryMap.put("localrate", rate);
    }

    /**
     * A Timestamp is returned as is and a non-empty String is parsed as year-month-day. An empty
     * string, null or any other type gives null.
     */
    protected Date getDueDate() {
        Object dueDate = sourceEntryMap.get("expiredate");
        if (dueDate instanceof Timestamp) {
            return (Date) dueDate;
        } else if (dueDate instanceof String) {
            if (StringUtils.isEmpty((String) dueDate)) {
                return null;
            }
            return DateFormatter.yearMonthDayParse((String) dueDate);
        }
        return null;
    }

    protected void setDueDate(Date dueDate) {
        sourceEntryMap.put("expiredate", dueDate);
    }

    /**
     * Returns the raw assgrp map, keyed by flex name, or an immutable empty map when it is absent.
     */
    protected Map<String, Object> getAssgrpInfo() {
        Object value = sourceEntryMap.get("assgrp");
        if (value != null) {
            return (Map<String, Object>) value;
        }
        return Collections.emptyMap();
    }

    private void initAmount(){
        String dc = (String)sourceEntryMap.get("entrydc");
        if (StringUtils.isNotBlank(dc)) {
            Object localAmount = sourceEntryMap.get(LOCALAMOUNT);
            if(null != localAmount){
                // Direction "1" puts the amount on the debit side and zero on the credit side, and
                // any other non-blank value does the opposite. With entrydc "1" and localamount
                // 100, debitlocal becomes 100 and creditlocal 0.
                if("1".equals(dc)){
                    sourceEntryMap.put("debitlocal", localAmount);
                    sourceEntryMap.put("creditlocal", BigDecimal.ZERO);
                }else{
                    sourceEntryMap.put("creditlocal", localAmount);
                    sourceEntryMap.put("debitlocal", BigDecimal.ZERO);
                }
            }
            Object oriAmount = sourceEntryMap.get(ORIAMOUNT);
            if(null != oriAmount){
                if("1".equals(dc)){
                    sourceEntryMap.put("debitori", oriAmount);
                    sourceEntryMap.put("creditori", BigDecimal.ZERO);
                }else{
                    sourceEntryMap.put("creditori", oriAmount);
                    sourceEntryMap.put("debitori", BigDecimal.ZERO);
                }
            }
        }
        // Only missing keys are set to zero, so debit and credit values given directly in the
        // source, or set above, are kept.
        if(!sourceEntryMap.containsKey("debitori")){
            sourceEntryMap.put("debitori", BigDecimal.ZERO);
        }
        if(!sourceEntryMap.containsKey("creditori")){
            sourceEntryMap.put("creditori", BigDecimal.ZERO);
        }
        if(!sourceEntryMap.containsKey("debitlocal")){
            sourceEntryMap.put("debitlocal", BigDecimal.ZERO);
        }
        if(!sourceEntryMap.containsKey("creditlocal")){
            sourceEntryMap.put("creditlocal", BigDecimal.ZERO);
        }
    }
}
