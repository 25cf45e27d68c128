/*
 * Drives the cash-flow designation form through Client command scripts over a JSON data set and
 * checks three things: the grid rows, the stored voucher entries and the gl_cashflow balances that
 * result. Each test builds its own Client and runs commands in order. Row-bound operations act on
 * the row last picked with "row". A confirm prompt must be answered with "answer ok" before the
 * item picker opens. The helpers rows, entry and balance reduce a grid, one voucher entry and one
 * balance row to short strings so assertions compare text, and MainDesignateEditTest reuses all
 * three.
 */
package kd.fi.gl.formplugin;

import static kd.fi.gl.TestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Client;

class CashFlowDesignatePluginTest {
    /**
     * The same file feeds MainDesignateEditTest, which opens its own form over it.
     */
    static final String DATA = "src/test/resources/cfdesignate/designate.json";

    /**
     * The period is passed as an id such as 1202403, the form that balance reads as 2024-03.
     */
    private static Client open(int org, int bookType, int period) {
        Client c = new Client(DATA);
        c.run("open gl_cashflowdesignate org=" + org + " booktype=" + bookType + " startperiod=" + period);
        return c;
    }

    /** The grid's rows as "name amount". */
    static List<String> rows(Client c, String entry, String prefix) {
        // An empty prefix reads the name from accountname; any other prefix reads prefix +
        // "account" (debitaccount, creditaccount), and the amount always comes from prefix +
        // "amount". stripTrailingZeros then toPlainString turns 430.00 into 430, so the expected
        // strings carry no scale.
        return c.form().getModel().getEntryEntity(entry).stream()
                .map(r -> r.getString(prefix + (prefix.isEmpty() ? "accountname" : "account")) + " "
                        + r.getBigDecimal(prefix + "amount").stripTrailingZeros().toPlainString())
                .collect(Collectors.toList());
    }

    /** An entry row of a stored voucher: "item amount" of the prefix (suppcf or maincf), then the voucher's status. */
    static String entry(long voucherId, long entryId, String prefix) {
        // Both the voucher id and the entry id are filtered, so the entry columns come from that
        // one entry; prefix suppcf reads entries.suppcfitem and entries.suppcfamount.
        DynamicObject e = QueryServiceHelper.queryOne("gl_voucher", "entries." + prefix + "item item, entries." + prefix
                + "amount amount, mainstatus, suppstatus", new QFilter[] {new QFilter("id", "=", voucherId),
                    new QFilter("entries.id", "=", entryId)});
        // The two statuses are joined with no space, so "03" means mainstatus 0 followed by
        // suppstatus 3.
        return e.getLong("item") + " " + e.getBigDecimal("amount").stripTrailingZeros().toPlainString() + " "
                + e.getString("mainstatus") + e.getString("suppstatus");
    }

    /** The cash-flow balance of an item in 2024-03 (org 100, main book), null when it has none. */
    static String balance(long itemId, long assgrpId) {
        // Org 100 and period 1202403 are fixed in the filter, so only that org's March balances
        // are read; items without a dimension are looked up with assgrpId 0.
        DynamicObject b = QueryServiceHelper.queryOne("gl_cashflow", "amount", new QFilter[] {
            new QFilter("org", "=", 100L), new QFilter("cfitem", "=", itemId), new QFilter("assgrp", "=", assgrpId),
            new QFilter("period", "=", 1202403L)});
        // No balance row gives null rather than a string, which callers compare against null.
        return b == null ? null : b.getBigDecimal("amount").stripTrailingZeros().toPlainString();
    }

    @Test
    void theSummaryRowExpandsByAccountSubAccountAndItemAndFolds() {
        Client c = open(100, 1, 1202403);
        // the draft voucher (999) and the February voucher stay out
        assertEquals(List.of("所有科目 430"), rows(c, "entry", ""));
        // With no row picked yet, bysubacct expands the summary row into its accounts, whose
        // amounts add back to it: 230 + 200 = 430.
        c.run("op bysubacct");
        assertEquals(List.of("所有科目 430", "1122_Receivables 230", "1602_Depreciation 200"), rows(c, "entry", ""));
        // Picking row 1 (1122_Receivables) and expanding again inserts its sub-account 112202
        // directly below it, at index 2.
        c.run("row entry 1");
        c.run("op bysubacct");
        assertEquals("112202_Customer B 230", rows(c, "entry", "").get(2));
        // Cancel on the summary row folds its expansion away before it is expanded again by
        // supplementary item, where all 430 is still unprocessed.
        c.run("row entry 0");
        c.run("op cancel");
        c.run("op byappendixitem");
        assertEquals(List.of("所有科目 430", "未处理现金流量 430"), rows(c, "entry", ""));
    }

    @Test
    void aPaymentsSupplementaryItemForItsOutflowItemsAmountIsDone() {
        // The status.json data replaces the default file; row 1 after expanding by account is the
        // account whose entries get the item.
        Client c = run(new Client("src/test/resources/cfdesignate/status.json"),
                "open gl_cashflowdesignate org=100 booktype=1 startperiod=1202403", "op bysubacct", "row entry 1",
                "op designitem", "answer ok");
        // The picker's rows are read before select 0 takes its first item and close hands the
        // choice back to the designation form.
        c.rows();
        run(c, "select 0", "close");
        // the payment's creditors row (main item CF02, an outflow, 730): -730, both statuses done
        assertEquals("601 -730 33", entry(9201, 92011, "suppcf"));
    }

    @Test
    void aSupplementaryItemGoesOnTheRowsEntriesAndComesOffAgain() {
        // After expanding by account, row 2 is 1602_Depreciation with 200.
        Client c = open(100, 1, 1202403);
        c.run("op bysubacct");
        c.run("row entry 2");
        c.run("op designitem");
        c.run("answer ok");
        // only enabled leaf items of type 3 are offered
        List<Object> offered = c.rows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(List.of(601L, 602L), offered);
        c.run("select 0");
        c.run("close");
        // The designated item appears as a new row 3 beneath the account, under its number S01.
        assertEquals("S01_Depreciation of fixed assets 200", rows(c, "entry", "").get(3));
        // Voucher 9004's entry takes item 601 and 200 with statuses 0 and 3, while voucher 9005's
        // entry stays at item 0 with statuses 0 and 1.
        assertEquals("601 200 03", entry(9004, 90042, "suppcf"));
        assertEquals("0 0 01", entry(9005, 90052, "suppcf"));
        // The designation also writes 200 to item 601's balance, with assgrp 0.
        assertEquals("200", balance(601, 0));

        // Cancel on item row 3 returns the 200 to the unprocessed row, resets the entry and
        // removes the balance row, so balance gives null.
        c.run("row entry 3");
        c.run("op cancelappendixitem");
        assertEquals("未处理现金流量 200", rows(c, "entry", "").get(3));
        assertEquals("0 0 01", entry(9004, 90042, "suppcf"));
        assertEquals(null, balance(601, 0));
    }

    @Test
    void cancelOnAnAccountUnderTheUnprocessedRowLeavesItsEntriesWithAnItem() {
        // P002 pays creditors twice: 100 without an item, 40 with S01
        Client c = run(new Client("src/test/resources/cfdesignate/status.json", "src/test/resources/cfdesignate/mixed.json"),
                "open gl_cashflowdesignate org=100 booktype=1 startperiod=1202403", "op byappendixitem", "row entry 1",
                "op bysubacct", "row entry 2", "op cancelappendixitem");
        // The cancel touches only the 100 without an item; the 40 keeps item 601 as -40 with
        // statuses 3 and 2.
        assertEquals("601 -40 32", entry(9204, 92042, "suppcf"));
    }

    @Test
    void aDisabledBookOrAClosedPeriodRefusesTheDesignation() {
        // Book type 2 is refused before any row is picked.
        Client c = open(100, 2, 1202403);
        c.run("op designitem");
        assertTrue(c.output().contains("[tip] 账簿已禁用，不能进行该操作"));
        // Period 1202402 is closed, so designation stops with a tip and no confirm line ever
        // appears in the output.
        c = open(100, 1, 1202402);
        c.run("op bysubacct");
        c.run("row entry 1");
        c.run("op designitem");
        assertTrue(c.output().contains("[tip] 当前期间已结账，如需修改现金流量，请打开“修改结账期间现金流量”参数"));
        assertFalse(c.output().stream().anyMatch(l -> l.startsWith("[confirm]")));
    }

    @Test
    void presetAppliesTheMappedItemsAndNeedsAMapping() {
        Client c = open(100, 1, 1202403);
        // Preset asks first, and answer ok runs it.
        c.run("item preset");
        c.run("answer ok");
        assertTrue(c.output().contains("[success] 预设成功"));
        // Preset writes item 601 to voucher 9004's entry only, as a manual designation does, and
        // leaves 9005 and 9008 unset.
        assertEquals("601 200 03", entry(9004, 90042, "suppcf"));
        assertEquals("0 0 01", entry(9005, 90052, "suppcf"));
        assertEquals("0 0 01", entry(9008, 90082, "suppcf"));
        // Org 200 has no account mapping, so preset stops with a tip.
        c = open(200, 1, 1202403);
        c.run("item preset");
        c.run("answer ok");
        assertTrue(c.output().contains("[tip] 没有设置科目映射关系"));
    }

    @Test
    void rowsDrillToTheirVouchersOrTheCashFlowListAndExport() {
        Client c = open(100, 1, 1202403);
        c.run("op bysubacct");
        // The link on row 2 (1602_Depreciation) opens the voucher list limited to the vouchers
        // behind that row.
        c.run("link accountname 2");
        ListShowParameter list = (ListShowParameter) c.form().getFormShowParameter();
        assertEquals("gl_voucher", list.getFormId());
        // The filter travels as a serialized QFilter custom parameter; deserializing it gives id
        // in (9004).
        assertEquals("id in (9004)", QFilter.fromSerializedString((String) list.getCustomParam("filter")).toString());
        c.run("close");
        c.run("row entry 0");
        c.run("op byappendixitem");
        // On the unprocessed row the link opens gl_cashflowlist instead, with voucher ids 9004,
        // 9005 and 9006 and type supp.
        c.run("link accountname 1");
        assertTrue(c.output().contains("[open] gl_cashflowlist {\"multiselect\":false,\"source\":\"CashFlowDesignate\","
                + "\"org\":\"100\",\"booktype\":\"1\",\"ids\":[9004,9005,9006],\"num\":\"\",\"type\":\"supp\"}"));
        c.run("close");
        c.run("op exportexcel");
        // A successful export ends the output with a download line.
        assertTrue(c.output().get(c.output().size() - 1).startsWith("[download] "));
        // Book type 2 has nothing to export, so the export stops with a tip.
        c = open(100, 2, 1202403);
        c.run("op exportexcel");
        assertTrue(c.output().contains("[tip] 没有需要导出的数据"));
    }
}
