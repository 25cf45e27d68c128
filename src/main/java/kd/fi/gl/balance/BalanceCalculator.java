/*
 * Fills gl_balance rows keyed by account, assist group and currency. collect sums the voucher
 * entries of a period per key, fill turns those sums and the row before into begin, end and year
 * amounts, and amountsOf reads a saved row's own period amounts back so that later rows can be
 * refilled when an earlier period changes.
 */
package kd.fi.gl.balance;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 科目余额计算: gl_balance by account, assist group and currency, with the period's debit and
 * credit, the year's totals and the end balances, in local and original currency.
 */
class BalanceCalculator extends AbstractCalculator {

    BalanceCalculator() {
        // keyOf builds keys in this field order, so it must match the order of the key values
        // passed to add in collect.
        super("gl_balance", "gl_balance_log", "account", "assgrp", "currency");
    }

    @Override
    protected String amountFields() {
        return "beginlocal,debitlocal,creditlocal,endlocal,yeardebitlocal,yearcreditlocal,"
                + "beginfor,debitfor,creditfor,endfor,yeardebitfor,yearcreditfor,count";
    }

    @Override
    protected Map<List<Object>, BigDecimal[]> collect(long orgId, long bookTypeId, long periodId) {
        Map<List<Object>, BigDecimal[]> amounts = new LinkedHashMap<>();
        for (DynamicObject entry : QueryServiceHelper.query("gl_voucher",
                "entries.account.id as account,entries.assgrp.id as assgrp,entries.currency.id as currency,"
                        + "entries.debitlocal as debitlocal,entries.creditlocal as creditlocal,"
                        + "entries.debitori as debitori,entries.creditori as creditori",
                voucherFilters(orgId, bookTypeId, periodId))) {
            // Entries with a zero account id are not counted.
            if (entry.getLong("account") == 0L) {
                continue;
            }
            // Size 4 gives a five-slot array whose last slot counts entries: two entries of the
            // same key with local debits of 100 and 40 give debit 140 and count 2.
            add(amounts, 4, new BigDecimal[] {entry.getBigDecimal("debitlocal"), entry.getBigDecimal("creditlocal"),
                    entry.getBigDecimal("debitori"), entry.getBigDecimal("creditori")},
                    entry.getLong("account"), entry.getLong("assgrp"), entry.getLong("currency"));
        }
        return amounts;
    }

    @Override
    protected BigDecimal[] amountsOf(DynamicObject row) {
        // Same slot order as collect, count last, so fill treats a saved row's amounts like
        // freshly collected ones.
        return new BigDecimal[] {row.getBigDecimal("debitlocal"), row.getBigDecimal("creditlocal"),
            row.getBigDecimal("debitfor"), row.getBigDecimal("creditfor"), BigDecimal.valueOf(row.getInt("count"))};
    }

    @Override
    protected void fill(DynamicObject row, DynamicObject before, boolean sameYear, BigDecimal[] amounts) {
        // The begin balance is the end balance of the row before, or zero when there is none.
        BigDecimal beginLocal = of(before, "endlocal");
        BigDecimal beginFor = of(before, "endfor");
        row.set("beginlocal", beginLocal);
        row.set("debitlocal", amounts[0]);
        row.set("creditlocal", amounts[1]);
        // Begin 500, debit 200 and credit 50 give an end balance of 650.
        row.set("endlocal", beginLocal.add(amounts[0]).subtract(amounts[1]));
        // Year totals restart at zero when there is no row before or it lies in another fiscal
        // year; otherwise a year debit of 300 and a debit of 200 give 500.
        row.set("yeardebitlocal", (sameYear ? of(before, "yeardebitlocal") : BigDecimal.ZERO).add(amounts[0]));
        row.set("yearcreditlocal", (sameYear ? of(before, "yearcreditlocal") : BigDecimal.ZERO).add(amounts[1]));
        row.set("beginfor", beginFor);
        row.set("debitfor", amounts[2]);
        row.set("creditfor", amounts[3]);
        row.set("endfor", beginFor.add(amounts[2]).subtract(amounts[3]));
        row.set("yeardebitfor", (sameYear ? of(before, "yeardebitfor") : BigDecimal.ZERO).add(amounts[2]));
        row.set("yearcreditfor", (sameYear ? of(before, "yearcreditfor") : BigDecimal.ZERO).add(amounts[3]));
        row.set("count", amounts[4].intValue());
    }
}
