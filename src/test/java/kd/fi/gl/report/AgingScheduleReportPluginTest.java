/*
 * Drives the aging schedule report, whose entry grid holds the day buckets for overdue and
 * not-yet-due amounts. Editing a bucket's days relabels that row and the next, rejects negative or
 * out-of-order days by restoring the old value, and added or deleted rows are bridged so the
 * ranges stay contiguous. The search needs an account with a write-off scheme plus a booked date
 * and an expiry date; it passes the bucket bounds, orgs and currency names to the query. Rows link
 * to the aging detail with their account, currency, dimension and bucket range, and export writes
 * the rows to a downloadable file.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import kd.fi.gl.TestSupport;
import standin.Client;

class AgingScheduleReportPluginTest {

    private static Client open() {
        Client c = new Client("src/test/resources/assist/assist.json");
        c.run("open gl_rpt_agingschedule");
        return c;
    }

    /**
     * Reads a bucket label from the given entry row.
     */
    private static String label(Client c, String field, int row) {
        return (String) c.form().getModel().getValue(field, row);
    }

    @Test
    void aChangedBucketRelabelsItAndTheNextAndRowsAddedOrDeletedAreBridged() {
        Client c = open();
        // The default buckets end at 30, 60 and 90 days with an open last bucket; the not-due
        // labels run the same bounds downward from 0, as "0 - -29".
        assertEquals(Arrays.asList("1 - 30", "31 - 60", "61 - 90", "91 - 不设置"),
                Arrays.asList(label(c, "overdueage", 0), label(c, "overdueage", 1), label(c, "overdueage", 2), label(c, "overdueage", 3)));
        assertEquals(Arrays.asList("0 - -29", "-30 - -59", "-60 - -89", "-90 - 不设置"),
                Arrays.asList(label(c, "undueage", 0), label(c, "undueage", 1), label(c, "undueage", 2), label(c, "undueage", 3)));
        // Setting row 1 to 45 ends its bucket at 45 and starts the next one at 46, so the pair
        // becomes "31 - 45" and "46 - 90".
        c.run("set overdueday 45 1");
        assertEquals("31 - 45", label(c, "overdueage", 1));
        assertEquals("46 - 90", label(c, "overdueage", 2));
        // Giving the open last row a bound of 120 closes it as "91 - 120" and adds a new open row
        // "121 - 不设置" whose label is locked.
        c.run("set overdueday 120 3");
        assertEquals("91 - 120", label(c, "overdueage", 3));
        assertEquals("121 - 不设置", label(c, "overdueage", 4));
        assertEquals(Boolean.FALSE, c.form().enableState().get("overdueage[4]"));
        // Deleting row 1 bridges the gap: row 1 now runs from 31 up to the 90 of the removed row's
        // successor, and its not-due label becomes "-30 - -89".
        c.run("delrow agingentity 1");
        assertEquals("31 - 90", label(c, "overdueage", 1));
        assertEquals("-30 - -89", label(c, "undueage", 1));
    }

    @Test
    void aRowAddedFromTheToolbarHasItsLabelsLocked() {
        Client c = open();
        // The toolbar's new entry adds a fifth row, and its labels are locked like the others.
        c.run("op newentry");
        assertEquals(5, c.form().getModel().getEntryRowCount("agingentity"));
        assertEquals(Boolean.FALSE, c.form().enableState().get("undueage[4]"));
    }

    @Test
    void negativeOrUnorderedDaysAreRolledBack() {
        Client c = open();
        // -5 is negative, 20 is below the previous row's 30, and 95 passes the next row's 90; each
        // is refused with its tip and row 1 goes back to 60.
        c.run("set overdueday -5 1");
        c.run("set overdueday 20 1");
        c.run("set overdueday 95 1");
        assertTrue(c.output().containsAll(Arrays.asList("[tip] 天数不能为负数，请重新设置", "[tip] 本行设置的天数应大于上一行设置的天数。",
                "[tip] 本行设置的天数应小于下一行设置的天数。")));
        assertEquals(60, c.form().getModel().getValue("overdueday", 1));
        assertEquals("31 - 60", label(c, "overdueage", 1));
    }

    @Test
    void aFirstRowDayPastTheNextRowsIsRolledBack() {
        Client c = open();
        // Row 0 has no previous row, but 70 still passes the next row's 60, so the first bucket
        // returns to 30.
        c.run("set overdueday 70 0");
        assertTrue(c.output().contains("[tip] 本行设置的天数应小于下一行设置的天数。"));
        assertEquals(30, c.form().getModel().getValue("overdueday", 0));
        assertEquals("1 - 30", label(c, "overdueage", 0));
    }

    @Test
    void aSearchNeedsBothDatesAndAWriteOffScheme() {
        Client c = open();
        // Account 2202 has no write-off scheme, so the search returns null; clearing the booked
        // date and then the expiry date stops it the same way, each with its own tip.
        c.run("set account 2202");
        assertNull(c.search());
        c.run("set account 1122");
        c.run("set bookeddate -");
        assertNull(c.search());
        c.run("set bookeddate 2024-03-20");
        c.run("set expiredate -");
        assertNull(c.search());
        assertTrue(c.output().containsAll(Arrays.asList("[tip] 当前选择的会计科目不存在核销方案，请设置。",
                "[tip] 请选择记账日期。", "[tip] 请选择截止日期。")));
    }

    @Test
    void aNewFormTakesTheUsersOrgsBookAndSearchesOnIt() {
        // On the other data set a new form takes the book of the user's org: book type 4, period
        // type 4, start period 4202502, account table 40 and a booked date of 2025-06-30.
        Client c = new Client("src/test/resources/assist/otherbook.json");
        c.run("open gl_rpt_agingschedule");
        c.run("set account 41122");
        List<DynamicObject> rows = c.search();
        FilterInfo filter = ((ReportView) c.form()).getQueryParam().getFilter();
        assertEquals(Arrays.asList(4L, 4L, 4202502L, 40L), Arrays.asList(filter.getLong("booktype"),
                filter.getLong("periodtype"), filter.getLong("startperiod"), filter.getLong("accounttable")));
        assertEquals("2025-06-30", String.format("%tF", filter.getDate("bookeddate")));
        assertEquals("Euro", rows.get(0).getString("currencyname"));
    }

    @Test
    void aSearchHandsOnTheBucketRangesAndNamesTheCurrencies() {
        Client c = open();
        c.run("set account 1122");
        List<DynamicObject> rows = c.search();
        assertEquals("Euro", rows.get(0).getString("currencyname"));
        assertEquals("O1", rows.get(0).getString("assval_f04.number"));
        assertEquals("小计", rows.get(1).getString("currencyname"));
        FilterInfo filter = ((ReportView) c.form()).getQueryParam().getFilter();
        // The search passes the overdue bucket bounds 30, 60 and 90 as they are, and the not-due
        // bounds as 29, 59 and 89, one less than each overdue bound; the org list is just org 100.
        assertEquals(Arrays.asList(30, 60, 90), filter.getValue("OVERDUERANGE"));
        assertEquals(Arrays.asList(29, 59, 89), filter.getValue("UNDUERANGE"));
        assertEquals(Collections.singletonList(100L), filter.getValue("orgs"));
        // Row 1 is the currency subtotal, and the account number column is hidden.
        assertTrue(c.output().contains("[columns] hidden accountnum"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aRowLinkOpensTheAgingDetailOfItsAccountAndDimension() {
        Client c = open();
        c.run("set account 1122");
        c.search();
        // Linking the overdue1 cell of row 0 opens the aging detail for account 1122 and currency
        // 2, filtered on the row's f04 dimension value 100.
        FormView detail = c.run("link overdue1 0");
        assertEquals("gl_rpt_agingdetail", detail.getFormShowParameter().getFormId());
        FilterInfo filter = ((ReportView) detail).getQueryParam().getFilter();
        assertEquals(1122L, filter.getLong("account"));
        assertEquals(2L, filter.getLong("currency"));
        // the row's own dimension, a column its query gives beyond the row entity's
        assertEquals(1, filter.getFlexFilterItems().size());
        FilterItemInfo flex = filter.getFlexFilterItems().get(0);
        assertEquals("f04", flex.getPropName());
        assertEquals(Collections.singleton(100L), flex.getValue());
        // The range under key true holds the bucket of the linked cell, 31 to 60.
        Tuple<Integer, Integer> range = ((Map<Boolean, List<Tuple<Integer, Integer>>>) detail.getFormShowParameter()
                .getCustomParam("agingrange")).get(true).get(0);
        assertEquals(Arrays.asList(31, 60), Arrays.asList(range.item1, range.item2));
    }

    @Test
    void exportAllWritesTheRowsWithTheAccountToAFile() throws IOException {
        Client c = open();
        c.run("set account 1122");
        c.search();
        // The export's last output line carries the file URI after "[download] "; the file holds
        // three lines and its second names the account as "Receivable (1122)" with the amount 90.
        c.run("item exportAllAccountExcel");
        String line = TestSupport.last(c);
        assertTrue(line.startsWith("[download] "), line);
        List<String> file = Files.readAllLines(Paths.get(URI.create(line.substring("[download] ".length()))));
        assertEquals(3, file.size());
        assertTrue(file.get(1).contains("\"Receivable (1122)\"") && file.get(1).contains("\"90\""), file.get(1));
    }

    @Test
    void thePickersOfferEndedWriteOffAccountsAndTheirCheckItems() {
        Client c = open();
        // The account picker offers 1122 and 2202 and leaves out cash; the check-item picker
        // offers 301, 303 and 304 (304 listed twice) for the first account, and only 304 once 2202
        // is chosen.
        c.run("f7 account");
        c.run("f7 fieldname");
        c.run("set account 2202");
        c.run("f7 fieldname");
        List<String> out = c.output();
        assertTrue(out.contains("[f7] 1122 1122 Receivable") && out.contains("[f7] 2202 2202 Payable"), out.toString());
        assertFalse(out.contains("[f7] 1001 1001 Cash"));
        assertTrue(out.contains("[f7] bd_asstacttype where [id in (301, 303, 304, 304)]"), out.toString());
        assertTrue(out.contains("[f7] bd_asstacttype where [id in (304)]"), out.toString());
    }

    @Test
    void withNoBookedDateTheAccountPickerOpensWithoutThePeriodsFilter() {
        Client c = open();
        // Without a booked date the account picker's filter keeps only leaf accounts with accheck
        // 1 and master ids 1122 and 2202, with no period condition.
        c.run("set bookeddate -");
        c.run("f7 account");
        List<String> out = c.output();
        assertEquals(List.of("[f7] bd_accountview where [isleaf = true, accheck = 1, masterid in (1122, 2202)]",
                "[f7] 1122 1122 Receivable", "[f7] 2202 2202 Payable"), out.subList(out.size() - 3, out.size()));
    }
}
