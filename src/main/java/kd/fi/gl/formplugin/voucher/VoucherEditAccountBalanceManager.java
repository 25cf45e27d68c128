package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;

/**
 * Keeps the page's account totals (page cache "local-bal-key", "number:debit|credit" to the total)
 * in step when a row's local debit or credit changes, and shows the new total of the row's account
 * in the "curbal" label.
 */
public class VoucherEditAccountBalanceManager {

    private static final String BALANCE_KEY = "local-bal-key";

    protected void updateAccountDebitBalance(VoucherEditView view, int rowIndex, BigDecimal oldAmount,
            BigDecimal newAmount) {
        updateAccountBalance(view, rowIndex, "debit", oldAmount, newAmount);
    }

    protected void updateAccountCreditBalance(VoucherEditView view, int rowIndex, BigDecimal oldAmount,
            BigDecimal newAmount) {
        updateAccountBalance(view, rowIndex, "credit", oldAmount, newAmount);
    }

    /**
     * The total of the row's account on the side changes by the new amount less the old one. Nothing
     * changes before the totals are cached, nor for a row without an account.
     */
    private void updateAccountBalance(VoucherEditView view, int rowIndex, String dc, BigDecimal oldAmount,
            BigDecimal newAmount) {
        IPageCache pageCache = view.getPageCache();
        String cached = pageCache.get(BALANCE_KEY);
        DynamicObject account = view.getValueGetter().getAccount(rowIndex);
        if (StringUtils.isBlank(cached) || account == null) {
            return;
        }
        Map<String, Object> sums = SerializationUtils.fromJsonString(cached, Map.class);
        String key = account.getString("number") + ":" + dc;
        Object old = sums.get(key);
        BigDecimal total = (old == null ? BigDecimal.ZERO : new BigDecimal(old.toString()))
                .add(newAmount == null ? BigDecimal.ZERO : newAmount)
                .subtract(oldAmount == null ? BigDecimal.ZERO : oldAmount);
        sums.put(key, total.toString());
        pageCache.put(BALANCE_KEY, SerializationUtils.toJsonString(sums));
        DynamicObject localCurrency = view.getValueGetter().getLoaclCurrency();
        int precision = localCurrency == null ? 2 : localCurrency.getInt("amtprecision");
        view.getLabelManager().setLabelText("curbal", view.getUserFormatter().formatAmount(total, "", precision));
    }
}
