/*
 * Drives the notice list gl_acnotice_list through a Client loaded with notice.json. Each test
 * opens the list, picks rows by index, runs an operation or a link, and then checks the lines the
 * Client printed or the form it now shows. Row indexes follow the listed order of notices 101,
 * 102, 103, 111, 112, 113 and 114.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.mvc.report.ReportView;
import standin.Client;

class AbstractNoticeListTest {

    /**
     * Each test gets its own Client, already showing the list.
     */
    private static Client list() {
        Client c = new Client("src/test/resources/notice/notice.json");
        c.run("open gl_acnotice_list");
        return c;
    }

    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void theListShowsTheLoginOrgsNoticesAndOpensTheirVouchers() {
        Client c = list();
        // The org filter defaults to org 100, and the list holds its seven notices in pk order.
        assertEquals("100", ((CommonFilterColumn) c.form().filterColumns().get(0)).getDefaultValue());
        assertEquals(List.of(101L, 102L, 103L, 111L, 112L, 113L, 114L), ids(c.rows()));
        // org 100's parameter showgenvoucher "1" hides the check buttons, not the voucher ones
        assertFalse(c.form().isVisible("baritemap1"));
        assertTrue(c.form().isVisible("createvoucher"));
        // Row 0's voucher number link opens voucher 1001 under org 100, and closing it returns to
        // the list.
        c.run("link voucherbillno 0");
        assertTrue(c.output().contains("[open] gl_voucher {\"orgId\":100} pk=1001"));
        c.run("close");
        // notice 103 was checked against 113 and 114: their vouchers open in a voucher list
        c.run("link peervoucherno 2");
        assertEquals("bos_list", c.form().getFormShowParameter().getFormId());
        assertEquals(List.of(2003L, 2004L), ids(c.rows()));
    }

    @Test
    void vouchersAreGeneratedOnlyFromUncheckedReceivedNotices() {
        Client c = list();
        c.rows();
        // The tip's running count tells the outcomes apart. Row 0 alone is refused, and rows 3 and
        // 5 together are refused again, while row 3 alone passes. So one unsuitable row refuses
        // the whole selection.
        String refused = "[tip] 选择数据中存在发送方或者已勾兑的通知单，请重新选择！";
        c.select(0);
        c.run("op generatevoucher");
        assertEquals(1, c.output().stream().filter(refused::equals).count());
        c.select(3, 5);
        c.run("op generatevoucher");
        assertEquals(2, c.output().stream().filter(refused::equals).count());
        c.select(3);
        c.run("op generatevoucher");
        assertEquals(2, c.output().stream().filter(refused::equals).count());
    }

    @Test
    void theCheckReportOpensForOneNoticeOnItsOrgsCurrencyAndUncheckedItems() {
        Client c = list();
        c.rows();
        c.select(0, 1);
        // Two selected rows only give the tip and leave the list showing.
        c.run("op checkstatusf7");
        assertTrue(c.output().contains("[tip] 勾稽只能选择一条。"));
        assertEquals("gl_acnotice_list", c.form().getFormShowParameter().getFormId());
        c.select(1);
        // For notice 102 the report filter carries its org 100, the other side's org 200, currency
        // 1 and status "0".
        c.run("op checkstatusf7");
        assertEquals("gl_acnoticecheck", c.form().getFormShowParameter().getFormId());
        FilterInfo filter = ((ReportView) c.form()).getQueryParam().getFilter();
        assertEquals(List.of(100L, 200L, 1L, "0"), List.of(filter.getLong("org"), filter.getLong("oporg"),
                filter.getLong("currencyfield"), filter.getString("status")));
    }

    @Test
    void theListsCheckOperationsCountTheNoticesTheyChange() {
        Client c = list();
        c.rows();
        // Of rows 0 and 2 only row 0 changes, to checkstatus "1", so the success message counts
        // one notice.
        c.select(0, 2);
        c.run("op checkoutop");
        assertTrue(c.output().contains("[success] 操作成功1条通知单。"));
        assertEquals("1", c.rows().get(0).getString("checkstatus"));
        // notice 103's check with 113 and 114 is undone: it is unchecked and its other side's vouchers are gone
        c.select(2);
        c.run("op cancelcheck");
        assertEquals("0", c.rows().get(2).getString("checkstatus"));
        // Once the check is undone, the peer voucher link opens nothing and the list stays shown.
        c.run("link peervoucherno 2");
        assertEquals("gl_acnotice_list", c.form().getFormShowParameter().getFormId());
        // Cancelling the checkout of the same two rows again changes only row 0, back to "0".
        c.select(0, 2);
        c.run("op cancelcheckout");
        assertTrue(c.output().contains("[success] 操作成功1条通知单。"));
        assertEquals("0", c.rows().get(0).getString("checkstatus"));
    }
}
