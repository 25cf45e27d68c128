/*
 * Tests rejecting a submitted voucher with a reason. The markerror item opens gl_markerror with
 * empty content, and closing it with a reason stores errorstatus 1 and the reason, shows the error
 * tab and disables audit; cancelmarkerror stores errorstatus 0 and an empty reason and reverses
 * the form state. The tests also cover refusals: a voucher that is not submitted, unsaved edits,
 * no reason, and a failed mark.
 */
package kd.fi.gl.formplugin.voucher;

import static kd.fi.gl.TestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Client;

class VoucherEditMarkErrorTest {

    /**
     * Builds a fresh client on the voucher-ops data and runs the lines on it through
     * TestSupport.run.
     */
    private static Client client(String... lines) {
        return run(new Client("src/test/resources/voucherops/vouchers.json"), lines);
    }

    /**
     * Loads the voucher from storage rather than the form model, so assertions see only what was
     * persisted.
     */
    private static DynamicObject stored(long pk) {
        return BusinessDataServiceHelper.loadSingle(pk, "gl_voucher");
    }

    @Test
    void aReasonMarksTheSubmittedVoucherAndCancelClearsIt() {
        Client c = client("open gl_voucher pk=603", "item markerror");
        assertTrue(c.output().contains("[open] gl_markerror {\"content\":\"\"}"));
        c.run("close \"Wrong account\"");
        assertEquals("1", stored(603).getString("errorstatus"));
        assertEquals("Wrong account", stored(603).getString("errormsg"));
        assertTrue(c.form().isVisible("errortab"));
        assertFalse(c.form().isEnabled("bar_audit", -1));
        // the mark is still an unsaved change of this view
        c.run("op cancelmarkerror");
        assertTrue(c.output().contains("[tip] 当前凭证数据已修改，请先提交。"));
        assertEquals("1", stored(603).getString("errorstatus"));

        // Reopening gives a view with no pending change, so cancel is enabled and now reaches
        // storage.
        c.run("open gl_voucher pk=603");
        assertTrue(c.form().isEnabled("cancelmarkerror", -1));
        c.run("op cancelmarkerror");
        assertEquals("0", stored(603).getString("errorstatus"));
        assertEquals("", stored(603).getString("errormsg"));
        assertFalse(c.form().isVisible("errortab"));
        assertTrue(c.form().isEnabled("bar_audit", -1));
    }

    @Test
    void aFailedReMarkKeepsTheVouchersMarkAndReason() {
        // Marking voucher 604 fails; the form keeps the voucher's existing mark and its stored
        // reason "Wrong date" rather than the newly typed one.
        Client c = client("open gl_voucher pk=604", "item markerror", "close \"Wrong account\"");
        assertTrue(c.output().contains("[error] 审核驳回失败：voucher locked。"));
        assertEquals("1", c.form().getModel().getValue("errorstatus"));
        assertEquals("Wrong date", c.form().getModel().getValue("errormsg"));
        assertTrue(c.form().isVisible("errortab"));
        assertFalse(c.form().isEnabled("bar_audit", -1));
    }

    @Test
    void onlyAnUnchangedSubmittedVoucherIsMarkedAndOnlyWithAReason() {
        // Voucher 601 is not in submitted state, so the mark is refused with a tip.
        Client c = client("open gl_voucher pk=601", "item markerror");
        assertTrue(c.output().contains("[tip] 只有提交状态的凭证可以审核驳回。"));

        // An edited description makes the view dirty, so the mark is refused before the dialog
        // opens.
        c = client("open gl_voucher pk=603", "set description x", "item markerror");
        assertTrue(c.output().contains("[tip] 当前凭证数据已修改，请先提交。"));

        // Closing the dialog without a reason leaves errorstatus 0 and reports no success.
        c = client("open gl_voucher pk=603", "item markerror", "close");
        assertEquals("0", stored(603).getString("errorstatus"));
        assertFalse(c.output().stream().anyMatch(l -> l.startsWith("[success]")));
    }
}
