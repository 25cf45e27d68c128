/*
 * Tests the notice check report by scripting a client loaded from a JSON fixture, which opens
 * forms, sets fields, selects send and receive rows and runs operations. Each test then reads back
 * form values, output lines such as tips and successes, and the saved check status of notices and
 * their check logs through QueryServiceHelper. Every test builds its own client, so no state
 * passes between tests. The cases cover the defaults, required fields and totals, manual check and
 * cancel, rejected selections, automatic pairing and the cash flow variant.
 */
package kd.fi.gl.report.notice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Client;

class NoticeCheckFormRptTest {

    /**
     * Each call loads the notice fixture afresh and opens the report, so a test starts from the
     * same data.
     */
    private static Client report() {
        Client c = new Client("src/test/resources/notice/notice.json");
        c.run("open gl_acnoticecheck");
        return c;
    }

    /**
     * The search fills the send and receive lists, which must happen before any row is selected.
     */
    private static Client searched() {
        Client c = report();
        c.search();
        return c;
    }

    /**
     * Runs one query per id and returns the statuses in the order the ids are given, so a list
     * compares position by position.
     */
    private static List<String> statuses(String entity, long... ids) {
        List<String> found = new java.util.ArrayList<>();
        for (long id : ids) {
            found.add(QueryServiceHelper.queryOne(entity, "checkstatus", new QFilter("id", "=", id).toArray())
                    .getString("checkstatus"));
        }
        return found;
    }

    /**
     * Gathers the check ids from log rows whose notice is any of the given notices; as a set, a
     * check shared by two notices counts once, so a size of 1 means one check covers them all.
     */
    private static Set<Long> checkIds(String log, long... notices) {
        return QueryServiceHelper.query(log, "checkid", new QFilter("notice", "in", notices).toArray()).stream()
                .map(o -> o.getLong("checkid")).collect(Collectors.toSet());
    }

    /**
     * A basedata value is reduced to its primary key so it compares with plain numbers such as
     * 100L.
     */
    private static Object value(Client c, String field) {
        Object v = c.form().getModel().getValue(field);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    @Test
    void theReportDefaultsToThePermittedOrgItsCurrencyAndThisMonth() {
        Client c = report();
        assertEquals(List.of(100L, 1L), List.of(value(c, "org"), value(c, "currencyfield")));
        Date today = new Date();
        assertEquals(NoticeRptFormHelper.getMonthStartDate(today), value(c, "startdate"));
        assertEquals(NoticeRptFormHelper.getMonthEndDate(today), value(c, "enddate"));
        // Date.getDate gives the day of the month, so the start date must be the 1st.
        assertEquals(1, ((Date) value(c, "startdate")).getDate());
        // Changing the org derives the currency again: org 200 gives currency 2.
        c.run("set org 200");
        assertEquals(2L, value(c, "currencyfield"));
    }

    @Test
    void aSearchNeedsOrgAndCurrencyThenFillsBothListsWithTheirTotals() {
        Client c = report();
        c.run("set org -");
        // Without an org the search gives null and only shows a tip; the currency is checked the
        // same way next.
        assertNull(c.search());
        assertTrue(c.output().contains("[tip] 请选择核算组织"));
        c.run("set org 100");
        c.run("set currencyfield -");
        assertNull(c.search());
        assertTrue(c.output().contains("[tip] 请选择币别"));
        c.run("set currencyfield 1");
        assertEquals(7, c.search().size());
        // The all-totals sum every row of a side (1000 each), while the selected send total is
        // zero because nothing is selected yet.
        assertEquals(List.of(new BigDecimal("1000"), new BigDecimal("1000"), BigDecimal.ZERO),
                List.of(value(c, "sendalltotal"), value(c, "receivealltotal"), value(c, "sendtotal")));
        // org 100's parameter showgenvoucher "1" hides the check buttons
        assertFalse(c.form().isVisible("checkstatus"));
        // Send rows 0 and 1 together total 800 and receive row 1 totals 300; selected totals
        // follow the selection.
        c.run("select send 0 1");
        c.run("select receive 1");
        assertEquals(List.of(new BigDecimal("800"), new BigDecimal("300")), List.of(value(c, "sendtotal"), value(c, "receivetotal")));
        // Select all raises the selected totals to the all-totals, and select none sets them back
        // to zero.
        c.run("op selectall");
        assertEquals(List.of(new BigDecimal("1000"), new BigDecimal("1000")), List.of(value(c, "sendtotal"), value(c, "receivetotal")));
        c.run("op selectnone");
        assertEquals(List.of(BigDecimal.ZERO, BigDecimal.ZERO), List.of(value(c, "sendtotal"), value(c, "receivetotal")));
        // The link opens gl_voucher with the row's org as a parameter and the voucher's pk.
        c.run("link receive voucherbillno 0");
        assertTrue(c.output().contains("[open] gl_voucher {\"orgId\":100} pk=2001"));
    }

    @Test
    void checkingMarksBothNoticesUnderOneCheckAndCancellingUndoesIt() {
        Client c = searched();
        c.run("select send 0");
        c.run("select receive 0");
        // One send row and one receive row of equal amount are checked together: both notices get
        // status "1" and share a single check id.
        c.run("op checkstatus");
        assertTrue(c.output().contains("[success] 勾稽成功。"));
        assertEquals(List.of("1", "1"), statuses("gl_acnotice", 101, 111));
        assertEquals(1, checkIds("gl_acnoticechecklog", 101, 111).size());
        assertEquals("1", c.rows().get(0).getString("checkstatus"));
        // the list shows notice 111's voucher as the other side of 101
        c.run("open gl_acnotice_list");
        c.run("rows");
        c.run("link peervoucherno 0");
        assertTrue(c.output().contains("[open] gl_voucher {\"orgId\":100} pk=2001"));
        // The two closes dismiss the voucher and the list, so the next selection acts on the
        // report again.
        c.run("close");
        c.run("close");
        // Selecting the receive side alone is enough to cancel; both notices return to "0" and
        // their log rows are removed.
        c.run("select receive 0");
        c.run("op cancelcheck");
        assertTrue(c.output().contains("[success] 取消勾稽成功。"));
        assertEquals(List.of("0", "0"), statuses("gl_acnotice", 101, 111));
        assertTrue(checkIds("gl_acnoticechecklog", 101, 111).isEmpty());
    }

    @Test
    void rowsOfOneSideOnlyOfUnequalAmountsOrCheckedAlreadyAreNotChecked() {
        Client c = searched();
        c.run("select send 0");
        c.run("op checkstatus");
        assertTrue(c.output().contains("[tip] 请在发送和接收列表中各选择需要勾稽的记录。"));
        c.run("select receive 1");
        c.run("op checkstatus");
        assertTrue(c.output().contains("[tip] 发送和接收记录的金额不相等，不能勾稽。"));
        c.run("select send 2");
        c.run("select receive 2 3");
        c.run("op checkstatus");
        assertTrue(c.output().contains("[tip] 所选记录已勾稽。"));
        c.run("select send 0");
        // A select with no index clears the receive selection, leaving only unchecked send row 0
        // for the cancel.
        c.run("select receive");
        c.run("op cancelcheck");
        assertTrue(c.output().contains("[tip] 请选择已勾稽的记录。"));
        // None of the rejected attempts changed anything: notices 101 and 112 stay unchecked and
        // 113 stays checked.
        assertEquals(List.of("0", "0", "1"), statuses("gl_acnotice", 101, 112, 113));
    }

    @Test
    void theAutomaticCheckPairsEachUncheckedSendRowWithAReceiveRowOfTheSameAmount() {
        Client c = searched();
        // Two send rows find receive rows of equal amount, giving two groups and two distinct
        // check ids; a second run finds nothing left.
        c.run("op autocheck");
        assertTrue(c.output().contains("[success] 自动勾稽成功2组。"));
        assertEquals(List.of("1", "1", "1", "1"), statuses("gl_acnotice", 101, 102, 111, 112));
        assertEquals(2, checkIds("gl_acnoticechecklog", 101, 102, 111, 112).size());
        c.run("op autocheck");
        assertTrue(c.output().contains("[tip] 没有可以自动勾稽的记录。"));
    }

    @Test
    void theCashFlowListOpensItsOwnCheckReportWhichChecksCashFlowNotices() {
        Client c = new Client("src/test/resources/notice/notice.json");
        c.run("open gl_cfnotice_list");
        c.rows();
        c.select(0);
        // From a selected cash flow notice row this operation opens the cash flow check report,
        // and its check writes to the cash flow notice and log entities.
        c.run("op checkstatusf7");
        assertEquals("gl_cfnoticecheck", c.form().getFormShowParameter().getFormId());
        assertEquals(2, c.search().size());
        c.run("select send 0");
        c.run("select receive 0");
        c.run("op checkstatus");
        assertEquals(List.of("1", "1"), statuses("gl_cfnotice", 301, 311));
        assertEquals(1, checkIds("gl_cfnoticechecklog", 301, 311).size());
    }
}
