/*
 * Prints vouchers 901 and 902 through the gl_voucher_print template and checks each entry row,
 * then how the user's print setting groups and filters the rows. setting saves a sum mode and a
 * zero-row switch through the setting form, and entries prints both vouchers again, so each call
 * after a setting shows its effect. text writes decimal fields with their currency symbol, and
 * writes other fields as the string of their value.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.DecimalField;
import standin.Client;
import standin.Host;

class VoucherPrintNewTest {

    private static Client open() {
        Client c = new Client("src/test/resources/prints/prints.json");
        c.run("open gl_voucher pk=901");
        return c;
    }

    /** The user's print setting, saved through its form. */
    private static void setting(Client c, String sumfilter, boolean excludezero) {
        c.run("open gl_voucher_customprintsetting");
        c.run("set sumfilter " + sumfilter);
        c.run("set excludezero " + excludezero);
        c.run("click btnok");
    }

    private static List<DataRowSet> entries(Client c, int voucher) {
        List<DataRowSet> vouchers = c.print("gl_voucher_print", 901L, 902L);
        return vouchers.get(voucher).getCollectionField("entries").getValue();
    }

    private static String text(DataRowSet row, String key) {
        // A decimal field puts its symbol before the value, so the local 200.46 reads ¥200.46, and
        // the second voucher's original amount reads J¥1235 at that currency's precision.
        DecimalField amount = row.get(key) instanceof DecimalField ? (DecimalField) row.get(key) : null;
        // String.valueOf writes a null value as the text null instead of throwing.
        return amount == null ? String.valueOf(row.get(key).getValue()) : amount.getSymbol() + amount.getValue();
    }

    @Test
    void twoVouchersPrintTheirRowsAsEnteredInEachCurrencysPrecision() {
        Client c = open();
        List<DataRowSet> first = entries(c, 0);
        assertEquals(5, first.size());
        assertEquals("2", text(first.get(1), "seq"));
        assertEquals("¥200.46", text(first.get(1), "debitlocal"));
        assertEquals("Customer:C001 Acme\nContract:HT-1", text(first.get(0), "assgrp"));
        assertEquals("¥600.46", text(first.get(4), "oriamount"));
        assertEquals("Receivable", text(first.get(0), "account.name"));
        List<DataRowSet> second = entries(c, 1);
        assertEquals("J¥1235", text(second.get(0), "debitori"));
        assertEquals("J¥1235", text(second.get(0), "oriamount"));
        assertEquals("¥58.03", text(second.get(0), "debitlocal"));
    }

    @Test
    void theSettingSumsByAccountThenByDimensionOrCashFlowItemAndLeavesOutZeroRows() {
        Client c = open();
        // Sum mode 1 merges rows by account, so voucher 901's five rows become 3, the first with a
        // debit of 600.46, and voucher 902 gives 2.
        setting(c, "1", false);
        List<DataRowSet> byAccount = entries(c, 0);
        assertEquals(3, byAccount.size());
        assertEquals("¥600.46", text(byAccount.get(0), "debitlocal"));
        assertEquals(2, entries(c, 1).size());
        // Mode 2 with zero rows left out also gives 3 rows, but the first has a debit of 500.46
        // and the third keeps sequence 3.
        setting(c, "2", true);
        List<DataRowSet> byDimension = entries(c, 0);
        assertEquals(3, byDimension.size());
        assertEquals("¥500.46", text(byDimension.get(0), "debitlocal"));
        assertEquals("Customer:C002 Bolt", text(byDimension.get(1), "assgrp"));
        assertEquals("3", text(byDimension.get(2), "seq"));
        // Mode 3 gives voucher 902 three rows and keeps a zero debit row, printed as ¥0.00.
        setting(c, "3", false);
        assertEquals(3, entries(c, 1).size());
        assertEquals("¥0.00", text(entries(c, 0).get(1), "debitlocal"));
    }

    @Test
    void anEarlySettingOfOnlyTheSumIsReadAsThatSum() {
        Client c = open();
        // A setting entry in the host context that holds only the text 1 is read as sum mode 1,
        // giving the same 3 rows as summing by account.
        Host.get().context().put("settings", new com.alibaba.fastjson2.JSONObject().fluentPut("gl_voucher_customprintsetting", "1"));
        assertEquals(3, entries(c, 0).size());
    }
}
