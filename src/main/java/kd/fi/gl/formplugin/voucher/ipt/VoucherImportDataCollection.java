/*
 * Keeps the parsed vouchers of one import as a list and, as each voucher is added, gathers
 * summaries across the whole batch. These are the distinct org, book type and period numbers, the
 * earliest and latest booked dates, and the base value numbers of every flex name across all
 * entries. The summaries let later lookups run once for the batch instead of once per voucher.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class VoucherImportDataCollection extends ArrayList<VoucherImportInfo> {
    private final Set<String> orgNumberSet;
    private final Set<String> bookTypeNumberSet;
    private final Set<String> periodNumberSet;
    private Date minDate;
    private Date maxDate;
    private final Map<String, Set<String>> flexNameBaseValueNumberSetMap;

    /**
     * Sizes the list and each summary to the expected voucher count.
     */
    protected VoucherImportDataCollection(int size) {
        super(size);
        this.orgNumberSet = new HashSet<>(size);
        this.bookTypeNumberSet = new HashSet<>(size);
        this.periodNumberSet = new HashSet<>(size);
        this.flexNameBaseValueNumberSetMap = new HashMap<>(size);
    }

    protected VoucherImportDataCollection(List<Map<String, Object>> sourceDataList) {
        this(sourceDataList.size());
        for (Map<String, Object> sourceDataInfoMap : sourceDataList) {
            VoucherImportInfo voucherImportInfo = new VoucherImportInfo(sourceDataInfoMap);
            this.add(voucherImportInfo);
        }
    }

    /**
     * The summaries are fed only here, so they reflect the vouchers added through this method.
     */
    @Override
    public final boolean add(VoucherImportInfo voucherImportInfo) {
        boolean add = super.add(voucherImportInfo);
        if (add) {
            this.orgNumberSet.add(voucherImportInfo.getOrgNumber());
            this.bookTypeNumberSet.add(voucherImportInfo.getBookTypeNumber());
            this.periodNumberSet.add(voucherImportInfo.getPeriodNumber());

            Date bookedDate = voucherImportInfo.getBookedDate();
            // The first voucher sets both bounds even when its date is null, and later null dates
            // are skipped. For the 5th, 2nd and 9th of one month, minDate ends at the 2nd and
            // maxDate at the 9th.
            if (this.minDate == null || bookedDate != null && this.minDate.compareTo(bookedDate) > 0) {
                this.minDate = bookedDate;
            }
            if (this.maxDate == null || bookedDate != null && this.maxDate.compareTo(bookedDate) < 0) {
                this.maxDate = bookedDate;
            }
            Map<String, Set<String>> flexNameBaseValueNumberSetMap = voucherImportInfo.getVoucherImportEntryInfoCollection().getFlexNameBaseValueNumberSetMap();
            // Merges each entry-level number set into one set per flex name, created on first use.
            for (Map.Entry<String, Set<String>> entry : flexNameBaseValueNumberSetMap.entrySet()) {
                Set<String> numberSet = this.flexNameBaseValueNumberSetMap.computeIfAbsent(entry.getKey(), k -> new HashSet<>(16));
                numberSet.addAll(entry.getValue());
            }
        }
        return add;
    }

    /**
     * Returns a new list of each voucher's source map in list order; the maps themselves are
     * shared, not copied.
     */
    protected List<Map<String, Object>> getSourceDataList() {
        return this.stream().map(VoucherImportInfo::getSourceDataInfoMap).collect(Collectors.toList());
    }

    protected Set<String> getOrgNumberSet() {
        return orgNumberSet;
    }

    protected Set<String> getBookTypeNumberSet() {
        return bookTypeNumberSet;
    }

    protected Set<String> getPeriodNumberSet() {
        return periodNumberSet;
    }

    protected Date getMinDate() {
        return minDate;
    }

    protected Date getMaxDate() {
        return maxDate;
    }

    protected Map<String, Set<String>> getFlexNameBaseValueNumberSetMap() {
        return flexNameBaseValueNumberSetMap;
    }
}
