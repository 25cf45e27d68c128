/*
 * Tests voucher form operations driven by Client command lines: the rate refresh on a new booked
 * date, audit and unaudit, post, the cashier check, antipost, the reversing voucher, images, the
 * timed autosave and linked views. Assertions read both the form (button visibility, enabled
 * state, labels, opened forms and output lines) and the stored voucher through stored(). Several
 * tests first show that an unsaved edit blocks an operation and then reopen the voucher to get a
 * clean view before running it again.
 */
package kd.fi.gl.formplugin.voucher;

import static kd.fi.gl.TestSupport.assertAmount;
import static kd.fi.gl.TestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Client;

/** The voucher's rates, after-operation state, autosave, linked views, cashier check, antipost, reversal and images. */
class VoucherEditOpsTest {

    private static final String DATA = "src/test/resources/voucherops/vouchers.json";

    private static Client client(String... lines) {
        return run(new Client(DATA), lines);
    }

    /**
     * Takes Object because the key of a newly saved voucher is passed straight from the model.
     */
    private static DynamicObject stored(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, "gl_voucher");
    }

    @Test
    void aNewBookedDateRefreshesTheForeignRatesWhenTheUserAgrees() {
        // Row 0 is a foreign-currency line of 100 and row 1 a local credit of 710. Changing the
        // booked date asks for confirmation.
        Client c = client("open gl_voucher", "set account 1002 0", "set oriamount 100 0", "set account 2202 1",
                "set creditlocal 710 1", "set bookeddate 2024-04-10");
        IDataModel model = c.form().getModel();
        assertTrue(c.output().contains("[confirm] 是否根据最新日期更新汇率？"));
        // Answering yes sets rate 7.0 on row 0, so 100 becomes 700 local, while row 1 keeps rate
        // 1. Answering no to the later change leaves 7.0.
        c.run("answer yes");
        assertAmount("7.0", model, "localrate", 0);
        assertAmount("700", model, "debitlocal", 0);
        assertAmount("1", model, "localrate", 1);

        c.run("set bookeddate 2024-03-25");
        c.run("answer no");
        assertAmount("7.0", model, "localrate", 0);
    }

    @Test
    void auditShowsTheAuditorAndMovesToTheNextVoucher() {
        // The edit makes the view dirty, so audit is refused and billstatus stays B.
        Client c = client("open gl_voucher pk=600", "set description x", "op audit");
        assertTrue(c.output().contains("[tip] 当前凭证数据已修改，请先提交"));
        assertEquals("B", stored(600L).getString("billstatus"));

        c.run("open gl_voucher pk=600");
        // A clean audit stores status C and auditor 7, then the form moves on to voucher 601.
        c.run("op audit");
        assertEquals("C", stored(600L).getString("billstatus"));
        assertEquals(7L, stored(600L).getLong("auditor_id"));
        assertEquals(601L, c.form().getModel().getDataEntity().getPkValue());
        assertTrue(c.form().isVisible("bar_audit"));

        // Voucher 600 is reopened because the form now shows 601; unaudit clears the stored
        // auditor and hides the audit picture.
        c.run("open gl_voucher pk=600");
        assertTrue(c.form().isVisible("bar_unaudit"));
        c.run("op unaudit");
        assertFalse(c.form().isVisible("bar_unaudit"));
        assertFalse(c.form().isVisible("auditorpic"));
        assertNull(stored(600L).get("auditor"));
    }

    @Test
    void postShowsThePosterAndTheSettingsOpenForTheVouchersOrg() {
        Client c = client("open gl_voucher pk=602", "op post");
        assertTrue(stored(602L).getBoolean("ispost"));
        assertEquals("Li Ming", ((Label) c.form().getControl("postername")).getText());
        assertTrue(c.form().isEnabled("bar_view1", -1));
        assertFalse(c.form().isVisible("bar_uncheck"));

        // The settings open with the voucher's org 100 and user 7 as custom parameters.
        c.run("item vouchersetting");
        assertTrue(c.output().contains("[open] gl_voucheroptions {\"orgId\":100,\"userId\":7}"));
    }

    @Test
    void theCashierCheckShowsTheCashierAndLocksTheVoucherUntilUnchecked() {
        // The stored ischeck value b becomes c once the check succeeds; the dirty view here keeps
        // it at b.
        Client c = client("open gl_voucher pk=600", "set description x", "op vouchercheck");
        assertTrue(c.output().contains("[tip] 当前凭证数据已修改，请先提交"));
        assertEquals("b", stored(600L).getString("ischeck"));

        c = client("open gl_voucher pk=602", "op vouchercheck");
        assertEquals("c", stored(602L).getString("ischeck"));
        assertEquals("Li Ming", ((Label) c.form().getControl("cashiername")).getText());
        assertTrue(c.form().isVisible("bar_uncheck"));
        assertFalse(c.form().isVisible("bar_check"));
        // A checked voucher's entries grid is disabled until voucheruncheck clears the cashier and
        // enables it again.
        assertFalse(c.form().isEnabled("entries", -1));
        c.run("op voucheruncheck");
        assertNull(stored(602L).get("cashier"));
        assertFalse(c.form().isVisible("cashierpic"));
        assertTrue(c.form().isVisible("bar_check"));
        assertTrue(c.form().isEnabled("entries", -1));
    }

    @Test
    void antipostTakesThePosterOffAndGivesACheckedVoucherItsUncheckBack() {
        // Posting hides uncheck on a checked voucher; antipost shows it again because the voucher
        // is still checked.
        Client c = client("open gl_voucher pk=602", "op vouchercheck", "op post");
        assertFalse(c.form().isVisible("bar_uncheck"));
        c.run("op antipost");
        assertFalse(stored(602L).getBoolean("ispost"));
        assertNull(stored(602L).get("poster"));
        assertFalse(c.form().isVisible("posterpic"));
        assertTrue(c.form().isVisible("bar_uncheck"));
    }

    @Test
    void theReversingVoucherOpensWithTheAmountsNegated() {
        // The original is flagged hasreverse, and a new voucher opens with isreverse true, status
        // A and each amount negated, so 300 becomes -300 on both sides.
        Client c = client("open gl_voucher pk=602", "op voucheragainst");
        assertTrue(stored(602L).getBoolean("hasreverse"));
        IDataModel model = c.form().getModel();
        assertTrue(c.output().contains("[open] gl_voucher {} pk=" + model.getDataEntity().getPkValue()));
        assertTrue((Boolean) model.getValue("isreverse"));
        assertEquals("A", model.getValue("billstatus"));
        assertAmount("-300", model, "debitlocal", 0);
        assertAmount("-300", model, "creditlocal", 1);
    }

    @Test
    void theImageViewOpensTheUpstreamBillsImages() {
        Client c = client("open gl_voucher pk=602", "op voucherimage");
        // the image service answers per bill: each upstream bill's own image
        assertTrue(c.output().contains("[url] https://images.example/FK-701.png"));
        assertTrue(c.output().contains("[url] https://images.example/FK-702.png"));
        // Voucher 601 has no upstream bill, so a message replaces the image URLs.
        c = client("open gl_voucher pk=601", "op voucherimage");
        assertTrue(c.output().contains("[message] 该凭证没有对应的单据影像"));
    }

    @Test
    void theProgressTickSavesTheVoucherOnlyAfterItsFirstSave() {
        // The tick on a new, unsaved voucher saves nothing; after the first save a later tick
        // persists the edited description.
        Client c = client("open gl_voucher", "set account 1001 0", "set debitlocal 90 0", "set account 2202 1",
                "set creditlocal 90 1", "progress progressbarap");
        assertFalse(c.output().stream().anyMatch(l -> l.startsWith("[success]")));
        c.run("op save");
        Object pk = c.form().getModel().getDataEntity().getPkValue();
        c.run("set description \"Saved by the timer\"");
        c.run("progress progressbarap");
        assertEquals("Saved by the timer", stored(pk).getString("description"));
    }

    @Test
    void linkedViewsFollowTheUpstreamBills() {
        // One receipt is found and previewed; the other is reported as missing, and both come from
        // the same item.
        Client c = client("open gl_voucher pk=602", "item showelecreceipt");
        assertTrue(c.output().contains("[open] bos_printpreview {\"src\":\"https://receipts.example/R001.pdf\"}"));
        assertTrue(c.output().contains("[tip] Receipt R002 is not in the bank's records"));
        c.run("close");
        c.run("item viewinvoice");
        assertEquals("gl_invoicecloudpage", c.form().getFormShowParameter().getFormId());
        // The invoice page gets the upstream bill as entity name plus id 801, and the tax
        // registration number.
        assertEquals("er_dailyreimbursebill_801", c.form().getFormShowParameter().getCustomParam("billNumber"));
        assertEquals("91310000MA1FL00001", c.form().getFormShowParameter().getCustomParam("taxregnum"));
        c.run("close");
        // Opening the relation tab twice opens the list only once.
        c.run("tab relationtab");
        c.run("tab relationtab");
        assertEquals(1, c.output().stream().filter(l -> l.startsWith("[open] bos_list")).count());

        // Voucher 601 has no upstream bill, so both views refuse with a tip.
        c = client("open gl_voucher pk=601", "item showelecreceipt", "item viewinvoice");
        assertTrue(c.output().contains("[tip] 当前凭证没有关联的上游单据"));
        assertTrue(c.output().contains("[tip] 找不到关联单据"));
    }
}
