/*
 * Drives the cash-flow entry list (gl_cashflowlist) over the cash-flow data set. It checks the
 * rows the list shows, the status and booked-date filters, and the org and account pickers. It
 * also checks drilling from an account to the sub-ledger and opening a voucher's cash-flow editor
 * with barsetcashflow. Every test starts from open, which sets org 100 and book type 1 and runs a
 * first search. rows reduces each list row to voucher number and entry id, so row sets compare as
 * string lists. Some checks depend on command order, such as a second list reaching a voucher that
 * the first list's editor still holds.
 */
package kd.fi.gl.formplugin;

import static kd.fi.gl.TestSupport.last;
import static kd.fi.gl.TestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.Client;

class CashFlowItemListTest {

    private static Client open() {
        // The same data file is read by CashFlowItemEditPluginTest, whose voucher editor
        // barsetcashflow opens.
        Client c = new Client(CashFlowItemEditPluginTest.DATA);
        c.run("open gl_cashflowlist org=\"100\" booktype=\"1\"");
        c.run("search");
        return c;
    }

    /** The rows the list shows, as "voucher number/entry id". */
    private static List<String> rows(Client c) {
        // entries.id is read with get, so it prints through its own toString, such as 511.
        return c.form().rows().stream().map(r -> r.getString("billno") + "/" + r.get("entries.id"))
                .collect(Collectors.toList());
    }

    @Test
    void anEntryRowOpensItsVoucherToSetTheCashFlowAndTheListShowsItAfterTheSave() {
        Client c = open();
        // submitted and audited vouchers of org 100's main book, one row an entry
        assertEquals(List.of("V001/511", "V001/512", "V001/513", "V002/521", "V002/522", "V003/531", "V003/532",
                "V009/591", "V009/592"), rows(c));
        // Rows 1 and 2 are both entries of V001, so they count as one voucher and the editor opens
        // for pk 51.
        c.run("select 1 2");
        c.run("item barsetcashflow");
        assertEquals("[open] gl_voucher_cashflowedit {} pk=51", last(c));
        c.run("set maincfitem 504 1");
        c.run("op save");
        c.run("close");
        // rows reloads the list after the save, so row 1 (V001/512) shows item CF04 and amount 70.
        c.run("rows");
        assertEquals("CF04", c.form().rows().get(1).getString("entries.maincfitem.number"));
        assertEquals(70, c.form().rows().get(1).getBigDecimal("entries.maincfamount").intValue());
    }

    @Test
    void setCashFlowNeedsOneVoucherOfAnOpenPeriodAndNoOtherEditor() {
        Client c = open();
        // With nothing selected the command stops with a tip.
        c.run("item barsetcashflow");
        assertEquals("[tip] 请选中一行再进行操作。", last(c));
        // Rows 0 and 3 belong to V001 and V002, two vouchers, which is refused.
        c.run("select 0 3");
        c.run("item barsetcashflow");
        assertEquals("[tip] 只能选择一张凭证进行操作。", last(c));
        c.run("select 5"); // February: org 100 may not change closed periods
        c.run("item barsetcashflow");
        assertEquals("[tip] 非当前期间现金流量，请开启系统参数:修改结账期间现金流量。", last(c));
        // Switching the org filter to 200 and searching again lists that org's rows, row 0 being
        // voucher 54.
        c.run("set org.name 200"); // the Branch may
        c.run("search");
        c.run("select 0");
        c.run("item barsetcashflow");
        assertEquals("[open] gl_voucher_cashflowedit {} pk=54", last(c));
        // a second list cannot open the voucher while it is being edited; closing releases it
        openSecondListAndSetCashFlow(c);
        // The first editor still holds voucher 54, so the second list's attempt ends in a lock
        // error.
        assertEquals("[error] gl_voucher 54 is locked for modify", last(c));
        // The first close ends the second list and the second ends the first editor, which
        // releases the voucher, so the same command then opens it again.
        c.run("close");
        c.run("close");
        c.run("item barsetcashflow");
        assertEquals("[open] gl_voucher_cashflowedit {} pk=54", last(c));
        c.run("close");
    }

    private static void openSecondListAndSetCashFlow(Client c) {
        c.run("open gl_cashflowlist org=\"200\" booktype=\"1\"");
        c.run("search");
        c.run("select 0");
        c.run("item barsetcashflow");
    }

    @Test
    void statusFiltersAndBookedDatesNarrowTheRows() {
        Client c = open();
        c.run("set mainstatus 6"); // main or supplementary item missing
        c.run("search");
        assertEquals(List.of("V001/511", "V001/512", "V001/513", "V002/521", "V002/522", "V009/591", "V009/592"), rows(c));
        // The status filters combine, so suppstatus 4 narrows the previous result further and
        // drops V002.
        c.run("set suppstatus 4"); // with main item to set
        c.run("search");
        assertEquals(List.of("V001/511", "V001/512", "V001/513", "V009/591", "V009/592"), rows(c));
        c.run("set mainstatus -");
        c.run("set suppstatus 5"); // supplementary item missing
        c.run("search");
        assertEquals(List.of("V002/521", "V002/522"), rows(c));
        c.run("set suppstatus -");
        // V009 is dated 1 March but booked into February: a March range is the period 2024-03
        c.run("set bookeddate 2024-03-01,2024-03-31");
        c.run("search");
        // The range filters on the booked period, so both V009 and the February voucher V003 drop
        // out.
        assertEquals(List.of("V001/511", "V001/512", "V001/513", "V002/521", "V002/522"), rows(c));
    }

    @Test
    void clearedStatusFiltersSearchAsTheFirstSearchDid() {
        Client c = open();
        List<String> first = rows(c);
        // Setting both filters, then clearing them with "-" and searching, must give back the
        // first search's rows.
        run(c, "set mainstatus 6", "set suppstatus 5", "search", "set mainstatus -", "set suppstatus -", "search");
        assertEquals(first, rows(c));
    }

    @Test
    void theFilterPanelsOrgPickerOffersTheOrgsTheUserMayView() {
        Client c = open();
        c.run("f7 org.name");
        // The org picker is limited to ids 100 and 200.
        assertTrue(c.output().contains("[f7] bos_org where [id in (100, 200)]"));
    }

    @Test
    void anOrgNameFilterOfAnotherCompareTypeLeavesTheAccountPickerUnnarrowed() {
        // a compare type neither equal (110, 111) nor like (59) names no org
        Client c = run(open(), "set org.name 200 67", "f7 account.number");
        // Compare type 67 on org.name names no org, so the account picker gets no org filter and
        // shows (none).
        assertTrue(c.output().contains("[f7] bd_accountview where (none)"));
    }

    @Test
    void anAccountOpensTheSubLedgerOfItsVoucherPeriod() {
        Client c = open();
        // Rows 5 and 6 are V003's February entries; the link on row 6's account opens the
        // sub-ledger.
        c.run("select 5 6");
        c.run("link account_number 6");
        assertTrue(c.output().contains("[open] gl_rpt_subledger {}"));
        // The last output line holds the sub-ledger filter. Its start and end periods both equal
        // the voucher's period 1202402, and its account is that row's.
        String filter = last(c);
        assertTrue(filter.contains("startperiod: 2024-02 (1202402); endperiod: 2024-02 (1202402)"), filter);
        assertTrue(filter.contains("account: Receivables (1122)"), filter);
    }
}
