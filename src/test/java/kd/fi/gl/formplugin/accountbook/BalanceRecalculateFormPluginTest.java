/*
 * Tests balance and cash-flow recalculation, both through the recalculation form for book 11 and
 * directly through the calculators that CalculatorFactory creates, called with 100 and 1. Form
 * outcomes are counted as tip lines in the Client's output. Stored results are read back from
 * gl_balance and gl_cashflow with QueryServiceHelper. Every test calls form() first, which also
 * loads the tools fixture, even where only the calculators are exercised.
 */
package kd.fi.gl.formplugin.accountbook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.balance.CalculatorFactory;
import kd.fi.gl.lock.Lock;
import kd.fi.gl.lock.LockKey;
import standin.Client;

class BalanceRecalculateFormPluginTest {

    /**
     * Opens the recalculation form for book 11; the form starts on period 1202401 and period type
     * 1, as the first test checks.
     */
    private static Client form() {
        Client c = new Client("src/test/resources/balance/tools.json");
        c.run("open gl_balancerecalculate bookid=[11]");
        return c;
    }

    /**
     * Reads one numeric field of the row with the given id and truncates it to an int, which is
     * enough because every amount asserted here is whole.
     */
    private static int amount(String entity, long id, String field) {
        return QueryServiceHelper.queryOne(entity, field, new QFilter("id", "=", id).toArray()).getBigDecimal(field).intValue();
    }

    /**
     * Counts exact tip lines, so a message written once per recalculated period shows up as a
     * count above one.
     */
    private static long tips(Client c, String tip) {
        return c.output().stream().filter(("[tip] " + tip)::equals).count();
    }

    @Test
    void recalculatingAPeriodRebuildsItFromTheVouchersAndCarriesItOn() {
        Client c = form();
        assertEquals(1202401L, c.form().getModel().getValue("period_id"));
        assertEquals(1L, c.form().getModel().getValue("periodtype_id"));
        // The period picker offers only periods from the current one onward that share its period
        // type.
        assertEquals("[id >= 1202401 and periodtype = 1]", c.f7("period", 0).toString());
        c.run("click recal");
        assertEquals(1, tips(c, "BalanceCal recalculate success"));
        assertEquals(1, tips(c, "CashflowCal recalculate success"));
        // the stored debit of 90 comes back to 100, on 2023-12's end of 500; the year totals start again
        assertEquals(100, amount("gl_balance", 9001, "debitlocal"));
        assertEquals(500, amount("gl_balance", 9001, "beginlocal"));
        assertEquals(100, amount("gl_balance", 9001, "yeardebitlocal"));
        // The next period of the same key begins where 9001 ended, 500 + 100 = 600, and a debit of
        // 50 ends it at 650 and raises the year debit to 100 + 50 = 150.
        assertEquals(600, amount("gl_balance", 9002, "beginlocal"));
        assertEquals(650, amount("gl_balance", 9002, "endlocal"));
        assertEquals(150, amount("gl_balance", 9002, "yeardebitlocal"));
        // 9003 is a later period that was not chosen, yet it begins on 9002's new end of 650, so
        // the result is carried forward.
        assertEquals(650, amount("gl_balance", 9003, "beginlocal"));
        assertEquals(100, amount("gl_cashflow", 9101, "amount"));
        assertEquals(150, amount("gl_cashflow", 9102, "yearamount"));
        // the pending log is worked off first; the receivables row 2024-01 has no voucher any more
        assertTrue(QueryServiceHelper.query("gl_balance_log", "id", null).isEmpty());
        assertNull(QueryServiceHelper.queryOne("gl_balance", "id", new QFilter("id", "=", 9004L).toArray()));
    }

    @Test
    void recalculatingARangeGoesOnToTheLastPeriodWithVouchers() {
        Client c = form();
        c.run("set period 1202402");
        c.run("click recalall");
        // Starting from 1202402, the range covers two periods, so the balance tip appears twice.
        assertEquals(2, tips(c, "BalanceCal recalculate success"));
        assertEquals(30, amount("gl_balance", 9003, "creditlocal"));
        // The end of 110 is the begin of 140 less the credit of 30, so this period has no debit.
        assertEquals(140, amount("gl_balance", 9003, "beginlocal"));
        assertEquals(110, amount("gl_balance", 9003, "endlocal"));
        // a draft voucher (V-003) does not count
        assertEquals(50, amount("gl_balance", 9002, "debitlocal"));
    }

    @Test
    void aBookUnderCalculationIsReportedAsBusy() {
        Client c = form();
        // The balance lock for 100 and 1 is held while the button is clicked; the balance step
        // reports the busy tip while the cash-flow step still runs, and assertTrue checks the lock
        // was taken.
        assertTrue(Lock.tryLock(100L, 1L, LockKey.BalanceCal, () -> c.run("click recal")));
        assertEquals(1, tips(c, "background threads is running,please wait..."));
        assertEquals(1, tips(c, "CashflowCal recalculate success"));
        // The stored debit stays at its old 90 because the balance recalculation did not run.
        assertEquals(90, amount("gl_balance", 9001, "debitlocal"));
    }

    @Test
    void theQueueCountsTheLogsItTookAndZeroWhenEmpty() {
        form();
        // The first call works off the one pending log row and returns 1; the second finds the
        // queue empty and returns 0, and the cash-flow queue is empty as well.
        assertEquals(1, CalculatorFactory.createBalanceCalculator().calculate(100L, 1L));
        assertEquals(0, CalculatorFactory.createBalanceCalculator().calculate(100L, 1L));
        assertEquals(0, CalculatorFactory.createCashflowCalculator().calculate(100L, 1L));
    }

    @Test
    void aKeysRowsFollowOneAnotherAndTheProfitItemTakesThePAndLAccounts() {
        form();
        // 2024-03's new row first, then 2024-02's before it, then 2024-01 loses its row
        CalculatorFactory.createBalanceCalculator().reCalculate(100L, 1L, 1202403L);
        CalculatorFactory.createBalanceCalculator().reCalculate(100L, 1L, 1202402L);
        CalculatorFactory.createBalanceCalculator().reCalculate(100L, 1L, 1202401L);
        CalculatorFactory.createCashflowCalculator().reCalculate(100L, 1L, 1202401L);
        // Selects the rows of account 1122 for org 100.
        QFilter[] receivables = {new QFilter("org", "=", 100L), new QFilter("account", "=", 1122L)};
        // Each row spans period to endperiod; the last row stays open-ended with 999999999999, and
        // no row for 1202401 is left.
        assertEquals("[1202402:1202402:-50, 1202403:999999999999:-20]", series("gl_balance", receivables, "endlocal"));
        QFilter[] profit = {new QFilter("org", "=", 100L), new QFilter("cfitem", "=", 599L)};
        // The cash-flow item 599 ends up with a single open-ended row holding 100 from 1202401 on.
        assertEquals("[1202401:999999999999:100]", series("gl_cashflow", profit, "amount"));
    }

    /**
     * Lists a key's rows ordered by period as "period:endperiod:amount"; setScale with
     * RoundingMode.UNNECESSARY throws on any fractional amount, so every compared amount must be
     * whole.
     */
    private static String series(String entity, QFilter[] filters, String field) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query(entity, "period,endperiod," + field, filters, "period")) {
            rows.add(r.getLong("period") + ":" + r.getLong("endperiod") + ":" + r.getBigDecimal(field).setScale(0, RoundingMode.UNNECESSARY));
        }
        return rows.toString();
    }
}
