/*
 * Exercises the sub-ledger report through a scripted Client. searched opens the form on the ledger
 * fixture, sets book type, period range and quantity display, and searches. Each test then drives
 * tree nodes, row links, custom sorting, exports and printing. The helpers read back what the
 * report on top shows: its rows, the filter it opened with, and the output lines the Client
 * records. Tests that link to the subsidiary ledger compare the account and its flex items as one
 * string.
 */
package kd.fi.gl.report;

import static kd.fi.gl.TestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportView;
import standin.Client;

class SubLedgerFormRptTest {
    private static final String DATA = "src/test/resources/ledger/ledger.json";

    /**
     * With no arguments the default ledger fixture is loaded; passed files replace it rather than
     * add to it. The lines run in order, so the search sees every field set before it.
     */
    private static Client searched(String... data) {
        return run(new Client(data.length == 0 ? new String[] {DATA} : data), "open gl_rpt_subledger", "set booktype 1",
                "set periodtype 1", "set startperiod 1202311", "set endperiod 1202312", "set showqty true", "search");
    }

    private static List<DynamicObject> rows(Client c) {
        return c.form().rows();
    }

    /** The filter the report on top opened with. */
    private static FilterInfo filter(Client c) {
        return ((ReportView) c.form()).getQueryParam().getFilter();
    }

    /** The account and the flex items (by dimension) of the report on top. */
    private static String accountAndDimensions(Client c) {
        // A TreeMap orders the flex items by property name, so the string does not depend on the
        // order the filter lists them in, e.g. "701 {f0001=[52], f0002=[C-1]}".
        Map<String, Object> items = new TreeMap<>();
        filter(c).getFlexFilterItems().forEach(i -> items.put(i.getPropName(), i.getValue()));
        return filter(c).getValue("account") + " " + items;
    }

    /**
     * Matches by prefix because lines such as filter summaries and open actions carry trailing
     * detail that the tests do not pin down.
     */
    private static boolean printed(Client c, String start) {
        return c.output().stream().anyMatch(l -> l.startsWith(start));
    }

    @Test
    void rowsAreDescribedAndSignedByTheAccountsDirection() {
        Client c = searched();
        // the tree's first account is focused: its rows are shown
        List<DynamicObject> rows = rows(c);
        // The first and last rows are the opening balance and the period total, told apart by
        // their desc text.
        assertEquals(3, rows.size());
        assertEquals("期初余额", rows.get(0).getString("desc"));
        // equals on BigDecimal also compares scale, so this pins the ten-decimal scale as well as
        // the value.
        assertEquals(new BigDecimal("50.0000000000"), rows.get(0).getBigDecimal("endprice"));
        // a debit account's negative balance is shown on the credit side
        assertEquals("-1", rows.get(1).getString("dc"));
        // compareTo ignores scale, so 300 matches however many decimals the balance carries.
        assertEquals(0, new BigDecimal("300").compareTo(rows.get(1).getBigDecimal("endlocal")));
        assertEquals("本期合计", rows.get(2).getString("desc"));
        // %tF formats the date as yyyy-MM-dd, so only the day is compared.
        assertEquals("2023-12-31", String.format("%tF", rows.get(2).getDate("bookeddate")));
        assertEquals(new BigDecimal("100.0000000000"), rows.get(2).getBigDecimal("creditprice"));
        // another node shows its own rows, under its account: a credit account's credit balance is shown positive
        rows = c.node("702");
        assertEquals(1, rows.size());
        assertEquals("Other payables", rows.get(0).getString("accountname"));
        assertEquals("-1", rows.get(0).getString("dc"));
        assertEquals(0, new BigDecimal("90").compareTo(rows.get(0).getBigDecimal("endlocal")));
    }

    @Test
    void datesMoveThePeriodsAndEndTheTotals() {
        Client c = searched();
        // Search type 2 filters by a date range. Setting the end date moves both period fields to
        // 1202312, which the model shows before any search.
        c.run("set searchtype 2");
        c.run("set datebegin 2023-12-02");
        IDataModel model = c.run("set dateend 2023-12-10").getModel();
        assertEquals(1202312L, model.getValue("startperiod_id"));
        assertEquals(1202312L, model.getValue("endperiod_id"));
        List<DynamicObject> rows = c.search();
        // The total row's booked date is now the range end, 2023-12-10, instead of the period end
        // seen in the previous test.
        assertEquals("2023-12-10", String.format("%tF", rows.get(2).getDate("bookeddate")));
        assertTrue(printed(c, "[filter] org: Alpha (100);日期：2023-12-02 ~ 2023-12-10;"));
    }

    @Test
    void aSortFieldUsedTwiceIsRefused() {
        Client c = searched();
        // In these set lines the trailing number is the entry row, so rows 0 and 1 both sort on
        // voucherno. The search is therefore refused and returns null instead of rows.
        for (String line : new String[] {"addrow customsortentry", "set fieldcombo voucherno 0", "addrow customsortentry",
            "set fieldcombo voucherno 1"}) {
            c.run(line);
        }
        assertNull(c.search());
        assertTrue(c.output().contains("[tip] 自定义排序字段不能重复"));
    }

    @Test
    void rowLinksOpenTheVoucherTheOppositeAccountAndTheDimensions() {
        Client c = searched();
        // Each link clicks a column of row 1 and opens a form on top; close returns to the ledger
        // before the next link.
        c.run("link voucherno 1");
        assertTrue(c.output().contains("[open] gl_voucher {\"orgId\":100,\"pkIds\":[11]} pk=11"));
        c.run("close");
        c.run("link opacctname 1");
        // The opposite-account link reopens the ledger filtered on account 703.
        assertEquals(703L, filter(c).getValue("account"));
        c.run("close");
        // the dimensions under the account node the search focused
        c.run("link assgrp 1");
        assertEquals("gl_rpt_subsidiaryledger", c.form().getEntityId());
        assertEquals("701 {f0001=[52], f0002=[C-1]}", accountAndDimensions(c));
        c.run("close");
        // The opposite-dimensions link opens under the opposite account 703, with that side's own
        // dimension values.
        c.run("link opassgrp 1");
        assertEquals("703 {f0001=[53], f0002=[C-2]}", accountAndDimensions(c));
    }

    @Test
    void theDimensionsLinkUnderASummaryNodeOpensUnderTheRowsAccount() {
        Client c = searched();
        // a summary node of the tree (its id ends in "t") shows the rows of its accounts
        c.run("node 7t");
        // Even under a summary node, the subsidiary ledger opens under the row's own account, 701.
        c.run("link assgrp 1");
        assertEquals("gl_rpt_subsidiaryledger", c.form().getEntityId());
        assertEquals("701 {f0001=[52], f0002=[C-1]}", accountAndDimensions(c));
    }

    @Test
    void theMultiOrgExportJobSentToTheBackgroundDownloadsTheLedgersFile() throws IOException {
        // run returns the Client after running the lines, so chaining onto searched keeps the
        // searched report. The export job is sent to the background, and one progress poll
        // finishes it and prints a download line holding the file URI.
        Client c = run(searched(), "item multipleorgexportall", "set orgs4export 100");
        assertEquals("gl_formjobexecute", c.form().getFormShowParameter().getFormId());
        c.run("click btnbackground");
        c.run("progress multiorgsexportbar");
        // If no download line was printed, the fallback text "none" cannot be read as a file, so
        // the test fails at the read.
        String download = c.output().stream().filter(l -> l.startsWith("[download] ")).findFirst().orElse("[download] none");
        List<String> file = Files.readAllLines(Paths.get(URI.create(download.substring("[download] ".length()))));
        // The file's lines are passed as the failure message, which shows what was written when
        // voucher N-11 is missing.
        assertTrue(file.stream().anyMatch(l -> l.contains("\"N-11\"")), file.toString());
    }

    @Test
    void aMultiOrgExportOfTwoOrgsDownloadsOneZipOfEachOrgsFile() throws IOException {
        // Two orgs get two progress polls, yet only one download may be printed: a zip holding
        // each org's file, A.csv then B.csv.
        Client c = run(searched(), "item multipleorgexportall", "set orgs4export 100,200", "click btnbackground",
                "progress multiorgsexportbar", "progress multiorgsexportbar");
        List<String> downloads = c.output().stream().filter(l -> l.startsWith("[download] ")).collect(Collectors.toList());
        assertEquals(1, downloads.size(), downloads.toString());
        try (ZipFile zip = new ZipFile(Paths.get(URI.create(downloads.get(0).substring("[download] ".length()))).toFile())) {
            assertEquals(Arrays.asList("A.csv", "B.csv"), zip.stream().map(ZipEntry::getName).collect(Collectors.toList()));
        }
    }

    @Test
    void exportAndPreviewNeedADetailNodeOfTheTree() {
        Client c = searched();
        // Node 0 is not a detail node, so export and print preview each give the tip. On node 701
        // the export goes ahead, so the count stays at two.
        c.run("node 0");
        c.run("op exportexcel");
        c.run("op printpreview");
        assertEquals(2, c.output().stream().filter("[tip] 请选择左边明细节点进行操作。"::equals).count());
        c.run("node 701");
        c.run("op exportexcel");
        assertEquals(2, c.output().stream().filter("[tip] 请选择左边明细节点进行操作。"::equals).count());
    }

    @Test
    void theSubsidiaryDetailNeedsARowWhoseAccountHasDimensions() {
        Client c = searched();
        // With no row selected the request is refused. Row 0 of account 702 is refused because
        // that account has no dimensions. Row 1 under 701 opens the subsidiary ledger with that
        // row's dimension values.
        c.run("item barsubsidiarydetail");
        assertTrue(c.output().contains("[tip] 请选中一行联查辅助明细账。"));
        c.run("node 702");
        c.run("select 0");
        c.run("item barsubsidiarydetail");
        assertTrue(c.output().contains("[tip] 该科目没有核算维度，不能联查。"));
        c.run("node 701");
        c.run("select 1");
        c.run("item barsubsidiarydetail");
        assertEquals("gl_rpt_subsidiaryledger", c.form().getEntityId());
        assertEquals("701 {f0001=[52], f0002=[C-1]}", accountAndDimensions(c));
    }

    @Test
    void exportAllSendsTheQueryForExport() {
        Client c = searched();
        // The query reaches the export form base64-serialized in the queryparam custom parameter,
        // with the exportexcel flag set on its filter.
        c.run("item syncexportall");
        assertEquals("gl_reportexportall", c.form().getFormShowParameter().getFormId());
        ReportQueryParam sent = (ReportQueryParam) SerializationUtils.deSerializeFromBase64(
                (String) c.form().getFormShowParameter().getCustomParam("queryparam"));
        assertTrue(sent.getFilter().getBoolean("exportexcel"));
    }

    @Test
    void printAllNeedsThePermissionAndATemplate() {
        Client c = searched();
        c.run("item printbar");
        // Print all opens the print progress form for this report and puts printAll true into its
        // extParam.
        assertTrue(printed(c, "[open] bos_printprogress {\"rowCount\":4,\"formId\":\"gl_rpt_subledger\""));
        assertTrue(c.form().getFormShowParameter().getCustomParam("extParam").toString().contains("\"printAll\":true"));
        c.run("close");
        // later requests list the page's own query again: a node shows its rows
        c.search();
        assertEquals("Other payables", c.node("702").get(0).getString("accountname"));
        // Removing print template 91 from the store leaves no template, so the next print all asks
        // for one.
        standin.Host.get().store().delete("bos_manageprinttpl", 91L);
        c.run("item printbar");
        assertTrue(c.output().contains("[tip] 请设置打印模板"));
        // Org 200 lacks the print permission, so after a new search print all ends in an error
        // instead.
        c.run("set org 200");
        c.search();
        c.run("item printbar");
        assertTrue(c.output().contains("[error] 无“明细分类账”的“打印”权限，请联系管理员。"));
    }
}
