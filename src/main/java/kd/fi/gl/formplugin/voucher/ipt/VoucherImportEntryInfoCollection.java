/*
 * Builds one voucher's entry list from its raw entry maps. As each entry is added, it gathers the
 * account numbers used and, per flex name, the base value numbers found in the entries' assgrp
 * maps. Once accounts have been looked up by number, setAccountInfo attaches the results to every
 * entry, which also writes them into the entries' source maps.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VoucherImportEntryInfoCollection extends ArrayList<VoucherImportEntryInfo> {
    private final Set<String> accountNumberSet;
    private final Map<String, Set<String>> flexNameBaseValueNumberSetMap;

    protected VoucherImportEntryInfoCollection(List<Map<String, Object>> entryInfoMapList) {
        super(entryInfoMapList.size());
        this.accountNumberSet = new HashSet<>(entryInfoMapList.size());
        this.flexNameBaseValueNumberSetMap = new HashMap<>(entryInfoMapList.size());
        for (Map<String, Object> entryInfoMap : entryInfoMapList) {
            VoucherImportEntryInfo voucherImportEntryInfo = new VoucherImportEntryInfo(entryInfoMap);
            this.add(voucherImportEntryInfo);
        }
    }

    @Override
    public final boolean add(VoucherImportEntryInfo voucherImportEntryInfo) {
        boolean add = super.add(voucherImportEntryInfo);
        if (add) {
            // An entry without an account adds an empty number to the set.
            this.accountNumberSet.add(voucherImportEntryInfo.getAccountNumber());

            Map<String, Object> assgrpInfo = voucherImportEntryInfo.getAssgrpInfo();
            if (assgrpInfo != null) {
                for (Map.Entry<String, Object> assgrpEntry : assgrpInfo.entrySet()) {
                    Object value = assgrpEntry.getValue();
                    // Only assgrp values that are maps with a String number count. For example,
                    // {"customer": {"number": "C01"}} adds C01 to the set under customer; other
                    // values are ignored.
                    if (value instanceof Map) {
                        Map<String, Object> valueMap = (Map<String, Object>) value;
                        Object numberValue = valueMap.get("number");
                        if (numberValue instanceof String) {
                            Set<String> baseValueNumberSet = this.flexNameBaseValueNumberSetMap.computeIfAbsent(assgrpEntry.getKey(), k -> new HashSet<>(16));
                            baseValueNumberSet.add((String) numberValue);
                        }
                    }
                }
            }
        }
        return add;
    }

    /**
     * Each entry whose number is not in the map gets EMPTY, and so does every entry when the map
     * is null or empty. EMPTY sets the entry's account id to 0 and its flex map to empty.
     */
    protected void setAccountInfo(Map<String, VoucherImportAccountInfo> accountNumberInfoMap) {
        if (accountNumberInfoMap != null && !accountNumberInfoMap.isEmpty()) {
            for (VoucherImportEntryInfo voucherImportEntryInfo : this) {
                String accountNumber = voucherImportEntryInfo.getAccountNumber();
                voucherImportEntryInfo.setAccountInfo(accountNumberInfoMap.getOrDefault(accountNumber, VoucherImportAccountInfo.EMPTY));
            }
        } else {
            for (VoucherImportEntryInfo voucherImportEntryInfo : this) {
                voucherImportEntryInfo.setAccountInfo(VoucherImportAccountInfo.EMPTY);
            }
        }
    }

    protected Set<String> getAccountNumberSet() {
        return accountNumberSet;
    }

    protected Map<String, Set<String>> getFlexNameBaseValueNumberSetMap() {
        return flexNameBaseValueNumberSetMap;
    }
}
