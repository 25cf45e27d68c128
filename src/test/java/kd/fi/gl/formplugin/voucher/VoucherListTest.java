/*
 * Exercises the voucher list and the forms reached from it: filter defaults, searches, pickers,
 * and toolbar operations on selected rows, checking the listed voucher ids, the output lines and
 * the form that opens. list opens the list as a caller for org 100, sets the org and book type
 * filters and searches, so most tests start from a searched list. Some checks read storage through
 * QueryServiceHelper or a raw query on the fi route to see what an operation wrote.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.FilterInfo;
import kd.bos.filter.FilterColumn;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Client;

class VoucherListTest {

    /**
     * Period ids passed as the second bookeddate value to compare by period; for org 100,
     * THIS_PERIOD lists vouchers 51, 55 and 57, and LAST_PERIOD lists voucher 52.
     */
    private static final String THIS_PERIOD = "865760366578131968";
    private static final String LAST_PERIOD = "865760791251411968";

    /** The voucher list opened by a caller for org 100, searched with these orgs and book types. */
    private static Client list(String orgs, String bookTypes) {
        Client c = new Client("src/test/resources/voucherlist/vouchers.json");
        c.run("open gl_voucher_list org=\"100\"");
        // Filter values are comma-separated ids, such as 100,200.
        c.run("set org.name " + orgs);
        c.run("set booktype.name " + bookTypes);
        c.run("search");
        return c;
    }

    private static List<Object> voucherIds(Client c) {
        // A voucher's primary key can repeat across list rows, so distinct keeps each voucher
        // once, in the order it first appears.
        return c.form().rows().stream().map(DynamicObject::getPkValue).distinct().collect(Collectors.toList());
    }

    private static List<String> filter(Client c, String field) {
        // get throws if no filter column has that field name, which fails the test.
        FilterColumn column = c.form().filterColumns().stream().filter(f -> f.getFieldName().equals(field)).findFirst().get();
        return column.getDefaultValues().stream().map(String::valueOf).collect(Collectors.toList());
    }

    private static boolean shown(Client c, String line) {
        return c.output().contains(line);
    }

    /** Whether a command run with these list rows selected shows the line. */
    private static boolean shows(Client c, String command, String line, int... rows) {
        // The output is not cleared here, so a matching line printed by an earlier command also
        // makes the result true.
        c.select(rows);
        c.run(command);
        return shown(c, line);
    }

    @Test
    void theListShowsThePermittedOrgsVouchersAndKeepsTheBookTypeToTheOrgs() {
        Client c = new Client("src/test/resources/voucherlist/vouchers.json");
        c.run("open gl_voucher_list org=\"100\"");
        // The org filter defaults to the caller's org 100, and the book type filter to 1.
        assertEquals(List.of("100"), filter(c, "org.name"));
        assertEquals(List.of("1"), filter(c, "booktype.name"));
        c.rows(); // the first load keeps to the filters' defaults: not the tax book's 53, nor org 200's 54
        assertEquals(List.of(51L, 52L, 55L, 57L), voucherIds(c));

        // Book type 2 chosen for org 200 is set back to 1 on search, and only org 200's voucher 54
        // is listed.
        c.run("set org.name 200");
        c.run("set booktype.name 2");
        c.run("search");
        assertEquals(List.of("1"), filter(c, "booktype.name"));
        assertEquals(List.of(54L), voucherIds(c));
    }

    @Test
    void aBookedDateRangeWithoutAPeriodBecomesThePeriodsItCovers() {
        Client c = list("100,200", "1");
        // With no period given, the February date range is turned into the February periods,
        // listing voucher 52 of org 100 and voucher 54 of org 200.
        c.run("set bookeddate 2024-02-01,2024-02-29");
        c.run("search");
        assertEquals(List.of(52L, 54L), voucherIds(c));
    }

    @Test
    void accountAndPeriodPickersFollowTheChosenOrgsBook() {
        Client c = list("200", "1");
        // The org picker offers orgs 100 and 200; the account and period pickers take account
        // table 20 and period type 2 from org 200's book.
        assertEquals("[id in (100, 200)]", c.f7("org.name", 0).toString());
        assertTrue(c.f7("account.number", 0).toString().contains("accounttable = 20"));
        assertTrue(c.f7("period.name", 0).toString().contains("periodtype = 2"));
    }

    @Test
    void anOrgNameComparedOtherwiseLeavesTheAccountPickerToItsOwnFilters() {
        Client c = list("200", "1");
        // With 17 given as a second value on the org name, the account picker gets no account
        // table condition.
        c.run("set org.name 200 17");
        assertFalse(c.f7("account.number", 0).toString().contains("accounttable ="));
    }

    @Test
    void comparingByPeriodTakesTheBooksPeriodAndNeedsOneOrgAndOneBookType() {
        Client c = list("100", "1");
        // An empty first value with a period id as the second makes the booked date filter compare
        // by period.
        c.run("set bookeddate \"\" " + THIS_PERIOD);
        c.run("search");
        assertEquals(List.of(51L, 55L, 57L), voucherIds(c));
        c.run("set bookeddate \"\" " + LAST_PERIOD);
        c.run("search");
        assertEquals(List.of(52L), voucherIds(c));

        // Comparing by period is refused with an error for two orgs, then again for two book
        // types.
        c.run("set org.name 100,200");
        c.run("search");
        assertTrue(shown(c, "[error] 以期间过滤时不支持多选组织，请修改为日期范围过滤"));
        c.run("set org.name 100");
        c.run("set booktype.name 1,2");
        c.run("search");
        assertTrue(shown(c, "[error] 以期间过滤时不支持多选账簿，请修改为日期范围过滤"));
    }

    @Test
    void newAndCopyOpenTheVoucherUnlessItsBookIsDisabledOrItIsACarryOver() {
        Client c = list("100", "2");
        // Org 100's book of type 2 is disabled, so new is refused even with no row selected.
        assertTrue(shows(c, "op new", "[error] 当前选择的组织和账簿类型的账簿已经禁用，不能新增凭证。"));
        c.run("set booktype.name 1,2");
        c.run("search");
        // Voucher 53 is in the disabled book and 55 is a carry-over; row 0, voucher 51, copies
        // into a voucher form opened with book type 1.
        assertTrue(shows(c, "op copy", "[error] 当前选择凭证的账簿已经禁用，不能复制。", voucherIds(c).indexOf(53L) + 1));
        assertTrue(shows(c, "op copy", "[tip] 复制失败，余额结转的凭证不能进行复制操作。", voucherIds(c).indexOf(55L) + 1));
        assertTrue(shows(c, "op copy", "[open] gl_voucher {\"booktype\":1} pk=51", 0));
    }

    @Test
    void onlyAPostedVoucherIsReversed() {
        Client c = list("100", "1");
        // With no selection, and with the voucher at row 2, a message is shown; posted voucher 51
        // at row 0 opens a reversing voucher form.
        assertTrue(shows(c, "item tblreverse", "[message] 需选择一行!"));
        assertTrue(shows(c, "item tblreverse", "[message] 记账凭证才允许冲销。", 2));
        assertTrue(shows(c, "item tblreverse", "[open] gl_voucher {\"id\":51,\"isreverse\":true}", 0));
    }

    @Test
    void theSelectedVouchersReversalOpens() {
        Client c = list("100", "1");
        c.select(0);
        // The voucheragainst operation opens the reversal form at once and stores hasreverse on
        // voucher 51.
        c.run("op voucheragainst");
        assertEquals("gl_voucher", c.form().getFormShowParameter().getFormId());
        assertEquals(Boolean.TRUE, c.form().getModel().getValue("isreverse"));
        assertTrue(QueryServiceHelper.queryOne("gl_voucher", "hasreverse", new QFilter("id", "=", 51L).toArray())
                .getBoolean("hasreverse"));
    }

    @Test
    void uploadedFilesAreBoundToTheVoucherAndCounted() {
        Client c = list("100", "1");
        c.select(0);
        c.run("item manageattach");
        assertEquals(1, c.form().getModel().getEntryRowCount("entryentity"));
        // Uploading two files brings voucher 51 to 3 attachments, so one was there before; the
        // attachment table and the voucher's fattachments column both show 3, and the log records
        // the 2 added.
        c.run("upload attachmentpanelap pom.xml README.md");
        c.run("click btnok");
        assertTrue(shown(c, "[close] gl_manageattach"));
        assertEquals(3, QueryServiceHelper.query("bos_attachment", "id", new QFilter[] {new QFilter("finterid", "=", "51")}).size());
        // Try-with-resources closes the DataSet; next reads the single row for fid 51.
        try (DataSet ds = DB.queryDataSet("t", DBRoute.of("fi"), "select fattachments from t_gl_voucher where fid = 51")) {
            assertEquals(3, ds.next().getInteger("fattachments"));
        }
        assertEquals("凭证V1补充附件(2张)。", QueryServiceHelper.queryOne("bos_log_operation", "opdescription", null).getString("opdescription"));
    }

    @Test
    void attachmentsAreManagedOnOneAuditedVoucherOfAnOrgWithTheParameter() {
        Client c = list("100,200", "1");
        // Two rows at once, the voucher at row 2 and the voucher at row 3 are each refused with
        // their own tip.
        assertTrue(shows(c, "item manageattach", "[tip] 仅支持单张凭证附件管理。", 0, 2));
        assertTrue(shows(c, "item manageattach", "[tip] 仅支持审核后的凭证进行附件管理。", 2));
        assertTrue(shows(c, "item manageattach", "[tip] 当前凭证已审核过账。", 3));
    }

    @Test
    void aSelectedRowDrillsDownToTheLedgersWithTheVouchersFilter() {
        Client c = list("100", "1");
        // Without a selection the drill-down fails; close is run before row 1 is selected.
        assertTrue(shows(c, "link account_number 1", "[tip] 联查失败，请联系管理员处理"));
        c.run("close");
        c.select(1);
        c.run("link account_number 1");
        // Linking from the account number opens the subledger report with the selected row's
        // account 1001, account table 10 and start period 1202403.
        FilterInfo filter = ((ReportView) c.form()).getQueryParam().getFilter();
        assertEquals("gl_rpt_subledger", c.form().getFormShowParameter().getFormId());
        assertEquals(1001L, filter.getDynamicObject("account").getPkValue());
        assertEquals(10L, filter.getLong("accounttable"));
        assertEquals(1202403L, filter.getDynamicObject("startperiod").getPkValue());
        c.run("close");
        c.run("link assgrp 1");
        filter = ((ReportView) c.form()).getQueryParam().getFilter();
        // Linking from assgrp instead adds flex filter f1 and turns showqty on.
        assertEquals("f1", filter.getFlexFilterItems().get(0).getPropName());
        assertTrue(filter.getBoolean("showqty"));
    }

    @Test
    void businessVouchersAreTracedOnlyForOrgsWithTheEventLibrary() {
        Client c = list("100,200", "1");
        // Rows 0 and 3 include an org without the event library, so tracing is refused; rows 0 and
        // 4 open the business voucher list, which shows voucher 61.
        assertTrue(shows(c, "item tracebizvoucher", "[message] 存在未打开事件库的组织，不能联查。", 0, 3));
        c.select(0, 4);
        c.run("item tracebizvoucher");
        assertEquals("ai_bizvoucher", c.form().getFormShowParameter().getFormId());
        c.rows();
        assertEquals(List.of(61L), voucherIds(c));
    }

    @Test
    void synchronisingBooksPrefixesEachRefusalWithItsVoucherNumber() {
        Client c = list("100,200", "1");
        c.select(0, 2, 3);
        // Refusals for several vouchers are joined into one error, each after its voucher number
        // and separated by semicolons.
        c.run("op synbook");
        assertTrue(shown(c, "[error] V2: not audited; V4: book closed"));
    }

    @Test
    void aFinalProcessBillListShowsAndOpensItsCurrentPeriodsVoucher() {
        Client c = new Client("src/test/resources/voucherlist/vouchers.json");
        c.run("open gl_adjustexchangerate_list");
        // The final process bill list shows its current period's voucher number, or null where
        // there is none, and linking from that number opens voucher 51.
        List<DynamicObject> rows = c.rows();
        assertEquals("V1", rows.get(0).getString("vouchernumber"));
        assertNull(rows.get(1).getString("vouchernumber"));
        c.select(0);
        c.run("link vouchernumber 0");
        assertTrue(shown(c, "[open] gl_voucher {} pk=51"));
    }
}
