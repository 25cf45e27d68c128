/*
 * Builds the cash flow balances of one org, book type and period. collect finds the book's base
 * currency and the profit item, then reads each voucher entry row of the period and adds up to
 * three contributions per row into a map keyed by item, assist group and currency. amountsOf reads
 * a stored row into the same amount-and-count array, and fill writes that array back along with
 * the year-to-date amount.
 */
package kd.fi.gl.balance;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 现金流量计算: gl_cashflow by cash flow item (its master), assist group and the book's base
 * currency. Main items count the entries' main amounts with their assist group, supplementary items
 * their supplementary amounts, and the profit item (isprefit) the credit less the debit of the
 * profit and loss accounts of vouchers not made by the period-end processes.
 */
class CashflowCalculator extends AbstractCalculator {

    /**
     * Names the balance and log tables, then the key fields in the order collect passes its keys
     * to add.
     */
    CashflowCalculator() {
        super("gl_cashflow", "gl_cashflow_log", "cfitem", "assgrp", "currency");
    }

    @Override
    protected String amountFields() {
        return "amount,yearamount,count";
    }

    @Override
    protected Map<List<Object>, BigDecimal[]> collect(long orgId, long bookTypeId, long periodId) {
        Map<List<Object>, BigDecimal[]> amounts = new LinkedHashMap<>();
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "basecurrency.id as currency",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        // When the org has no book of that type, every key gets currency 0.
        long currency = book == null ? 0L : book.getLong("currency");
        // queryOne gives a single flagged item; when there is none, the profit branch below never
        // runs.
        DynamicObject profitItem = QueryServiceHelper.queryOne("gl_cashflowitem", "id",
                new QFilter[] {new QFilter("isprefit", "=", "1")});
        for (DynamicObject entry : QueryServiceHelper.query("gl_voucher",
                "sourcetype,entries.maincfitem.masterid as maincfitem,entries.maincfassgrp.id as maincfassgrp,"
                        + "entries.maincfamount as maincfamount,entries.suppcfitem.masterid as suppcfitem,"
                        + "entries.suppcfamount as suppcfamount,entries.account.accounttype.accounttype as accounttype,"
                        + "entries.debitlocal as debitlocal,entries.creditlocal as creditlocal",
                voucherFilters(orgId, bookTypeId, periodId))) {
            // An entry with no main item (id 0) adds nothing here, but the same row may still feed
            // the supplementary and profit branches.
            if (entry.getLong("maincfitem") != 0L) {
                add(amounts, 1, new BigDecimal[] {entry.getBigDecimal("maincfamount")},
                        entry.getLong("maincfitem"), entry.getLong("maincfassgrp"), currency);
            }
            if (entry.getLong("suppcfitem") != 0L) {
                // Supplementary amounts are keyed with assist group 0, so all of one item's
                // supplementary amounts meet under a single key.
                add(amounts, 1, new BigDecimal[] {entry.getBigDecimal("suppcfamount")},
                        entry.getLong("suppcfitem"), 0L, currency);
            }
            if (profitItem != null && "4".equals(entry.getString("accounttype"))
                    && !"1".equals(entry.getString("sourcetype"))) {
                BigDecimal credit = entry.getBigDecimal("creditlocal");
                BigDecimal debit = entry.getBigDecimal("debitlocal");
                // A missing amount counts as zero: credit 100 and debit 30 add 70 to the profit
                // item, while debit 30 alone adds -30.
                add(amounts, 1, new BigDecimal[] {(credit == null ? BigDecimal.ZERO : credit)
                        .subtract(debit == null ? BigDecimal.ZERO : debit)}, profitItem.getLong("id"), 0L, currency);
            }
        }
        return amounts;
    }

    @Override
    protected BigDecimal[] amountsOf(DynamicObject row) {
        return new BigDecimal[] {row.getBigDecimal("amount"), BigDecimal.valueOf(row.getInt("count"))};
    }

    @Override
    protected void fill(DynamicObject row, DynamicObject before, boolean sameYear, BigDecimal[] amounts) {
        row.set("amount", amounts[0]);
        // The year-to-date amount carries on from the earlier row only within the same year: 500
        // before plus 20 now gives 520, but in a new year it restarts at 20.
        row.set("yearamount", (sameYear ? of(before, "yearamount") : BigDecimal.ZERO).add(amounts[0]));
        // The count is stored as an int, so any fraction is dropped.
        row.set("count", amounts[1].intValue());
    }
}
