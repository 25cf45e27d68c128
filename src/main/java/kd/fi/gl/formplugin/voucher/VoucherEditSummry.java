package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Totals of the voucher's entry rows: the local amounts by account and side, and the local debit.
 */
public class VoucherEditSummry {

    private final VoucherEditView voucherEditView;

    protected VoucherEditSummry(VoucherEditView voucherEditView) {
        this.voucherEditView = voucherEditView;
    }

    /**
     * The local amounts of the rows that have an account, added up by "number:debit" or
     * "number:credit": a row counts on the credit side when its creditlocal is not zero, else on the
     * debit side. The values are the totals as text.
     */
    protected Map<String, String> getAccountSum() {
        Map<String, BigDecimal> sums = new HashMap<>(16);
        for (DynamicObject entry : voucherEditView.getValueGetter().getVoucherEntries()) {
            DynamicObject account = entry.getDynamicObject("account");
            if (account == null) {
                continue;
            }
            BigDecimal debit = nz(entry.getBigDecimal("debitlocal"));
            BigDecimal credit = nz(entry.getBigDecimal("creditlocal"));
            String dc = credit.signum() == 0 ? "debit" : "credit";
            sums.merge(account.getString("number") + ":" + dc, debit.add(credit), BigDecimal::add);
        }
        Map<String, String> texts = new HashMap<>(sums.size());
        sums.forEach((key, sum) -> texts.put(key, sum.toString()));
        return texts;
    }

    /** The rows' local debit amounts added up. */
    protected BigDecimal getLocalDebitSum() {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject entry : voucherEditView.getValueGetter().getVoucherEntries()) {
            sum = sum.add(nz(entry.getBigDecimal("debitlocal")));
        }
        return sum;
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
