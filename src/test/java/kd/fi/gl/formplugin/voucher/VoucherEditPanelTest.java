/*
 * Tests the voucher form's panel jobs through Client command lines on their own data: the
 * cash-flow panel and its unused totals, templates in and out, business-number pick-up, the
 * summary picker, attachments, likes and drill-down into ledgers. Helpers give the form model and
 * check output by line prefix. Tests read the model after each step, and for attachments and likes
 * also the stored rows, so the sequence of commands within a test decides what is expected.
 */
package kd.fi.gl.formplugin.voucher;

import static kd.fi.gl.TestSupport.assertAmount;
import static kd.fi.gl.TestSupport.id;
import static kd.fi.gl.TestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Client;

/** The voucher's panel jobs: cash flow, templates, business number, summary, attachments, likes, drill-down. */
class VoucherEditPanelTest {

    private static final String DATA = "src/test/resources/voucherpanel/vouchers.json";

    /** The client on the test data, having run the lines; run() runs more on it. */
    private static Client client(String... lines) {
        return run(new Client(DATA), lines);
    }

    private static IDataModel model(Client c) {
        return c.form().getModel();
    }

    /**
     * Matches by prefix, unlike contains on the output, which needs a whole line; the trailing
     * space in "[row] 0 id=301 " keeps an id such as 3010 from matching.
     */
    private static boolean shown(Client c, String line) {
        return c.output().stream().anyMatch(l -> l.startsWith(line));
    }

    @Test
    void cashFlowPanelWritesTheRowsAndKeepsWhatIsUnusedTillCleared() {
        // Row 1 is a revenue line of 70 and row 2 a receivables line of 30. Main item 503 and
        // supplementary item 601 go on row 1, and main item 501 on row 2.
        Client c = client("open gl_voucher pk=600", "row entries 1", "set maincf 503", "set suppcf 601", "row entries 2",
                "set maincf 501");
        IDataModel m = model(c);
        assertEquals(503L, id(m, "maincfitem", 1));
        // Row 1 gives main 70 and supplementary -70; with row 2's 30 nothing is left unused.
        assertAmount("70", m.getValue("maincfamount", 1), "revenue row's main amount");
        assertEquals(601L, id(m, "suppcfitem", 1));
        assertAmount("-70", m.getValue("suppcfamount", 1), "revenue row's supplementary amount");
        assertAmount("30", m.getValue("maincfamount", 2), "receivables row's main amount");
        assertAmount("0", m.getValue("cashunused"), "cash unused");
        assertAmount("0", m.getValue("plunused"), "profit unused");
        // The typed amount goes to the current row, row 2, so 20 of its 30 is used and 10 stays
        // unused.
        run(c, "set maincfamt 20");
        assertAmount("20", m.getValue("maincfamount", 2), "typed main amount");
        assertAmount("10", m.getValue("cashunused"), "cash unused after typing");

        // Clearing empties the items and amounts, so cash unused goes back to 100 (70 plus 30) and
        // profit unused to -70.
        run(c, "item clearcash");
        assertNull(m.getValue("maincfitem", 1));
        assertNull(m.getValue("suppcfitem", 1));
        assertAmount("0", m.getValue("maincfamount", 2), "cleared amount");
        assertAmount("100", m.getValue("cashunused"), "cash unused after clearing");
        assertAmount("-70", m.getValue("plunused"), "profit unused after clearing");
    }

    @Test
    void anOutflowItemCountsWithItsSignAndSwitchingItsDirectionLeavesTheUnusedAsIfChosenDirectly() {
        // Outflow item 502 gives row 2 an amount of -30, yet cash unused is 70 either way.
        // Switching to inflow 501 flips only the sign of the amount.
        Client c = client("open gl_voucher pk=600", "row entries 2", "set maincf 502");
        IDataModel m = model(c);
        assertAmount("-30", m.getValue("maincfamount", 2), "outflow amount");
        assertAmount("70", m.getValue("cashunused"), "unused after the outflow");
        run(c, "set maincf 501");
        assertAmount("30", m.getValue("maincfamount", 2), "inflow amount");
        assertAmount("70", m.getValue("cashunused"), "unused after switching");
    }

    @Test
    void anAuditedVoucherKeepsItsCashFlow() {
        // Voucher 610 is audited, so clearing is refused and item 501 stays.
        Client c = client("open gl_voucher pk=610", "item clearcash");
        assertTrue(c.output().contains("[tip] 已审核的凭证不允许清空现金流量。"));
        assertEquals(501L, id(model(c), "maincfitem", 1));
    }

    @Test
    void aTemplateReplacesTheRowsAndHeader() {
        // The picker lists only template 301 because the disabled one is skipped. Picking it
        // replaces the rows with two, the second on account 6001 with a credit of 90, and sets
        // description and attachment count from the header.
        Client c = client("open gl_voucher", "item addfromtemplate", "rows");
        assertEquals("gl_templatevoucher", c.form().getFormShowParameter().getFormId());
        assertTrue(shown(c, "[row] 0 id=301 "));
        assertFalse(shown(c, "[row] 1 "), "the disabled template is not listed");
        run(c, "select 0", "close");
        IDataModel m = model(c);
        assertEquals(2, m.getEntryRowCount("entries"));
        assertEquals(6001L, id(m, "account", 1));
        assertAmount("90", m.getValue("creditlocal", 1), "template amount");
        assertEquals("Fees", m.getValue("description"));
        assertEquals(3, m.getValue("attachment"));
    }

    @Test
    void aDescriptionOnRowZeroOfANewVoucherOffersItsTemplate() {
        // No lookup is offered on row 1, or on saved voucher 600; only row 0 of a new voucher is
        // looked up.
        Client c = client("open gl_voucher", "set edescription \"Fees received\" 1", "open gl_voucher pk=600",
                "set edescription \"Fees received\" 0");
        assertFalse(shown(c, "[confirm]"), "row 1, or a saved voucher, is not looked up");
        run(c, "open gl_voucher", "set edescription \"Fees received\" 0");
        assertTrue(c.output().contains("[confirm] 检索到相同摘要的模式凭证，是否引入？"));
        run(c, "answer yes");
        assertEquals(1001L, id(model(c), "account", 0));
        assertAmount("90", model(c).getValue("debitlocal", 0), "imported amount");
    }

    @Test
    void aVoucherGoesOutToATemplateWithItsRowsButNotWithoutABook() {
        // The voucherEntry parameter carries the voucher's three rows; voucher 620 has no book, so
        // a tip replaces the form.
        Client c = client("open gl_voucher pk=600", "item outputtotemplate");
        assertEquals("gl_outputtotemplate", c.form().getFormShowParameter().getFormId());
        assertEquals(3, ((List<?>) c.form().getFormShowParameter().getCustomParam("voucherEntry")).size());
        run(c, "close", "open gl_voucher pk=620", "item outputtotemplate");
        assertTrue(c.output().contains("[tip] 凭证不存在账簿信息，请检查组织账簿信息"));
    }

    @Test
    void aBusinessNumberFillsTheRowFromItsOpenRecord() {
        // Without an account the pick is refused. With 1122 it lists open records 801 and 802 and
        // leaves out the written-off one.
        Client c = client("open gl_voucher", "click businessnum");
        assertTrue(c.output().contains("[tip] 请先录入科目"));
        run(c, "set account 1122 0", "click businessnum", "rows");
        assertTrue(shown(c, "[row] 0 id=801 ") && shown(c, "[row] 1 id=802 "));
        assertFalse(shown(c, "[row] 2 "), "the written-off record is not listed");
        // Picking the second record fills dimension group 72, a debit of 40, number B-2 and record
        // id 802.
        run(c, "select 1", "close");
        IDataModel m = model(c);
        assertEquals(72L, id(m, "assgrp", 0));
        assertAmount("40", m.getValue("debitlocal", 0), "a debit balance of a debit account");
        assertEquals("B-2", m.getValue("businessnum", 0));
        assertEquals(802L, m.getValue("biznumrecord", 0));
    }

    @Test
    void anExpiryDateFromAnEmptyBusinessDateStaysEmpty() {
        // The options save an expiry setting of 1; the new voucher then has its business date
        // emptied, and choosing the account must neither throw nor set an expiry date.
        Client c = client("open gl_voucheroptions orgId=100", "set expiredate 1", "click btn_save", "open gl_voucher",
                "set bizdate -", "set account 1122 0");
        assertFalse(shown(c, "[exception]"));
        assertNull(model(c).getValue("expiredate", 0));
    }

    @Test
    void aPickBeforeTheRowsAreListedLoadsThemFirst() {
        // A pick made before the rows command still finds record 802 and fills B-2.
        Client c = client("open gl_voucher", "set account 1122 0", "click businessnum", "select 1", "close");
        assertEquals("B-2", model(c).getValue("businessnum", 0));
    }

    @Test
    void theRowsCustomerNarrowsTheRecordsAndATypedAmountStays() {
        // Dimension group 71 narrows the list to record 801, and the credit of 10 typed before the
        // pick is kept.
        Client c = client("open gl_voucher", "set account 1122 0", "set assgrp 71 0", "set creditlocal 10 0",
                "click businessnum", "rows");
        assertTrue(shown(c, "[row] 0 id=801 "));
        assertFalse(shown(c, "[row] 1 "));
        run(c, "select 0", "close");
        assertAmount("10", model(c).getValue("creditlocal", 0), "typed amount");
        assertEquals("B-1", model(c).getValue("businessnum", 0));
    }

    @Test
    void aSummaryIsTheRowsDescriptionOnlyWithAnOrg() {
        // The summary picker opens with org 100, and closing it with 401 writes its text. With the
        // org cleared it is refused.
        Client c = client("open gl_voucher", "click edescription");
        assertEquals(100L, c.form().getFormShowParameter().getCustomParam("orgid"));
        run(c, "close 401");
        assertEquals("Collect", model(c).getValue("edescription", 0));
        run(c, "set org -", "click edescription");
        assertTrue(c.output().contains("[tip] 请选择核算主体"));
    }

    @Test
    void attachmentsCountAndARemovalIsStored() {
        // The form counts the two uploads less the removed stored file; the stored count follows
        // that removal as well.
        Client c = client("open gl_voucher pk=600", "upload attachmentpanel tempfile/a.pdf tempfile/b.pdf",
                "remove attachmentpanel files/c.pdf");
        assertEquals(2, model(c).getValue("attachment"));
        assertEquals(2, storedAttachments(600));
        // Removing an unsaved temp file lowers the form count to 1, but the stored count stays 2.
        run(c, "remove attachmentpanel tempfile/a.pdf");
        assertEquals(1, model(c).getValue("attachment"));
        assertEquals(2, storedAttachments(600), "a file not yet saved is not stored");
    }

    /**
     * Reads the stored count straight from the column through a parameterized query; next()
     * expects the voucher row to exist.
     */
    private static int storedAttachments(long voucherId) {
        try (DataSet rows = DB.queryDataSet("test", DBRoute.of("gl"), "select fattachments from t_gl_voucher where fid = ?",
                new Object[] {voucherId})) {
            return rows.next().getInteger("fattachments");
        }
    }

    @Test
    void aPostedVoucherOfAnEarlierPeriodKeepsItsAttachments() {
        // Voucher 610 belongs to a closed period, so removal is refused and the count stays 1.
        Client c = client("open gl_voucher pk=610", "remove attachmentpanel files/c.pdf");
        assertTrue(c.output().contains("[tip] 该凭证已结账，不允许删除附件！"));
        assertEquals(1, model(c).getValue("attachment"));
    }

    @Test
    void aLikeForTheMakerIsCountedOnceADayAndNotForOneself() {
        // A second click on the same voucher does not add to the count. On voucher 620 the click
        // counts nothing, and one like record exists overall.
        Client c = client("open gl_voucher pk=600", "click creatorheart", "click creatorheart");
        assertEquals("1", ((Label) c.form().getControl("creatorcount")).getText());
        run(c, "open gl_voucher pk=620", "click creatorheart");
        assertEquals("0", ((Label) c.form().getControl("creatorcount")).getText());
        assertEquals(1, QueryServiceHelper.query("gl_fabulous", "id", null).size());
    }

    @Test
    void anAuditedVouchersRowsDrillIntoTheLedgers() {
        // Voucher 600 is not audited, so the link opens no report.
        Client c = client("open gl_voucher pk=600", "link account 0");
        assertFalse(shown(c, "[open] gl_rpt"), "a voucher not audited has no links");
        run(c, "open gl_voucher pk=610", "link account 0");
        assertEquals("gl_rpt_subledger", c.form().getFormShowParameter().getFormId());
        // Filter text shared by both subledger assertions below; only the account differs.
        String filter = "[filter] book: Main book (11); booktype: Main book (1); org: Head office (100); periodtype: Monthly (1); "
                + "startperiod: 2024-02 (1202402); endperiod: 2024-02 (1202402); searchtype: 1; currency: 1; accounttable: 10; ";
        assertTrue(shown(c, filter + "accountlevel: 1; showleafaccount: false; account: Cash (1001)"));
        run(c, "close", "link assgrp 1");
        assertEquals("gl_rpt_subsidiaryledger", c.form().getFormShowParameter().getFormId());
        // The dimension link opens the subsidiary ledger with dimension f0001 set to 91.
        assertTrue(c.output().contains("[flex] f0001 [91]"));
        // The current-balance click on row 1 opens the subledger for that row's account,
        // Receivables.
        run(c, "close", "row entries 1", "click curbal");
        assertEquals("gl_rpt_subledger", c.form().getFormShowParameter().getFormId());
        assertTrue(shown(c, filter + "accountlevel: 1; showleafaccount: false; account: Receivables (1122)"));
    }
}
