/*
 * Tests the gl_checkflexdata repair form. Each test drives a Client by command lines: open the
 * form, set the organizations, run a check operation, and read what it lists from an entry grid.
 * Most tests then run the matching fix and check again, expecting an empty grid, or read the rows
 * the fix wrote back with SQL or a query. State carries from one command to the next within a
 * client, so the order matters: a fix is only proven by the check that follows it, and a row must
 * be selected before a row-level fix runs.
 */
package kd.fi.gl.formplugin.flex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Client;

class CheckFlexDataFormpluginTest {

    /**
     * Loads the balance tool data, opens the form and sets the organization text as given; a comma
     * list such as "100,200" names several orgs. Each call builds a new client, so no test reuses
     * another's form.
     */
    private static Client tool(String orgs) {
        Client c = new Client("src/test/resources/balance/tools.json");
        c.run("open gl_checkflexdata");
        c.run("set orgs " + orgs);
        return c;
    }

    /**
     * Collects the string value of field from every row of the entry, in row order. An entry with
     * no rows gives an empty list, which the tests read as "the check found nothing".
     */
    private static List<String> grid(Client c, String entry, String field) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : c.form().getModel().getEntryEntity(entry)) {
            values.add(row.getString(field));
        }
        return values;
    }

    /**
     * Runs raw SQL on the gl route and joins the first two columns of each row with a colon, so a
     * row with 0 and 1 becomes "0:1". The query must select at least two columns; the try block
     * closes the DataSet.
     */
    private static List<String> sql(String sql) {
        List<String> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("gl"), sql)) {
            for (Row r : ds) {
                rows.add(r.get(0) + ":" + r.get(1));
            }
        }
        return rows;
    }

    @Test
    void checkTakesOneOrgAndListsEntriesWhoseDimensionValuePointsNowhere() {
        // With two orgs the check stops at the one-org tip and lists nothing. With org 200 alone
        // it lists one dimension value, "f000001:309", on bill B-001.
        Client c = tool("100,200");
        c.run("op check");
        assertTrue(c.output().contains("[tip] Do you know what you do now? only one org support!"));
        assertTrue(grid(c, "entryentity", "assvals").isEmpty());
        c.run("set orgs 200");
        c.run("op check");
        assertEquals(List.of("f000001:309"), grid(c, "entryentity", "assvals"));
        assertEquals(List.of("B-001"), grid(c, "entryentity", "billno"));
    }

    @Test
    void checkPassesOverATypedInDimension() {
        // The second data file adds a typed-in dimension, yet the expected list matches the
        // previous test, so the typed value is not listed as broken.
        Client c = new Client("src/test/resources/balance/tools.json", "src/test/resources/balance/textdim.json");
        c.run("open gl_checkflexdata");
        c.run("set orgs 200");
        c.run("op check");
        assertEquals(List.of("f000001:309"), grid(c, "entryentity", "assvals"));
    }

    @Test
    void aCashFlowRowOffTheVouchersIsListedAndRewritten() {
        Client c = tool("200");
        c.run("op checkcf");
        // vamt is the amount read from the vouchers (200) and amt is the stored cash-flow amount
        // (150); their difference is why the row is listed.
        assertEquals(List.of("200.0000000000"), grid(c, "cfentry", "vamt"));
        assertEquals(List.of("150.0000000000"), grid(c, "cfentry", "amt"));
        // fixcf works on the selected row, so row 0 is picked before the fix runs.
        c.run("row cfentry 0");
        c.run("op fixcf");
        // Stored row 9201 must then carry the voucher amount of 200 in both amount and yearamount.
        DynamicObject fixed = QueryServiceHelper.queryOne("gl_cashflow", "amount,yearamount,count",
                new QFilter("id", "=", 9201L).toArray());
        assertEquals(200, fixed.getBigDecimal("amount").intValue());
        assertEquals(200, fixed.getBigDecimal("yearamount").intValue());
        assertTrue(grid(c, "cfentry", "vamt").isEmpty());
        // the repaired row is what the next SQL check reads
        c.run("op checkcf");
        assertTrue(grid(c, "cfentry", "vamt").isEmpty());
    }

    @Test
    void balanceChecksListTheBrokenKeysAndTheFixRecalculatesThem() {
        Client c = tool("200");
        c.run("op checkbalper");
        // The per-period check lists one key string, while the all-period check lists a ready-made
        // select for the broken balance row.
        assertEquals(List.of("200-1-1001-0-1-1202401"), grid(c, "entryentity", "assvals"));
        c.run("op checkbalall");
        assertEquals(List.of("select * from t_gl_balance where forgid=200 and fbooktypeid=1 and faccountid=6001 "
                + "and fassgrpid=7003 and fcurrencyid=1;"), grid(c, "entryentity", "assvals"));
        c.run("op checkcfall");
        // Only the count of cash-flow balance rows is asserted here, not their text.
        assertEquals(2, grid(c, "entryentity", "assvals").size());
        c.run("op fixerracctbal");
        c.run("op fixerrcfbal");
        // Reruns all three checks after both fixes; the op name is passed as the assertion message
        // so a failure names the check.
        for (String op : new String[] {"checkbalper", "checkbalall", "checkcfall"}) {
            c.run("op " + op);
            assertTrue(grid(c, "entryentity", "assvals").isEmpty(), op);
        }
    }

    @Test
    void cashFlowStatusesOffTheirRowsAreListedAndWritten() {
        Client c = tool("200");
        c.run("op checkcfstatus");
        // Voucher 202 of org 200 has a cash-flow status that does not match its rows; the fix
        // writes main status 0 and supplementary status 1.
        assertEquals(List.of("200-1-1202401-202"), grid(c, "entryentity", "assvals"));
        c.run("op fixcfstatus");
        assertEquals(List.of("0:1"), sql("select fmainstatus, fsuppstatus from t_gl_voucher where fid = 202"));
        // the voucher written by the fix is what the next check reads
        c.run("op checkcfstatus");
        assertTrue(grid(c, "entryentity", "assvals").isEmpty());
        // the item amounts are in the item's direction: a payment and a receipt designated in full keep 3,
        // a payment designated in part is listed and set to 2
        c.run("set orgs 300");
        c.run("op checkcfstatus");
        assertEquals(List.of("300-1-1202401-303"), grid(c, "entryentity", "assvals"));
        c.run("op fixcfstatus");
        assertEquals(List.of("2:0"), sql("select fmainstatus, fsuppstatus from t_gl_voucher where fid = 303"));
    }

    @Test
    void aDimensionGroupOfANonMasterRecordIsRemappedToTheMaster() {
        Client c = tool("200");
        // The listed key spells out org, cash-flow item 501, dimension group 7004, period range
        // and the amounts of 150.
        c.run("op checkcashflowassgrp");
        assertEquals(List.of("org-200-orgNumber-1002-cfitem-501-cfitemNumber-CF01-assgrp-7004-period-1202401"
                + "-endperiod-999999999999-amount-150-yearamount-150"), grid(c, "entryentity", "assvals"));
        // initvouchereorg fills org and period on the voucher entries, which the fix below selects
        // by; the assertion confirms 200:1202401 is present.
        c.run("op initvouchereorg");
        assertTrue(sql("select distinct forgid, fperiodid from t_gl_voucherentry").contains("200:1202401"));
        c.run("op fixcashflowassgrp");
        assertEquals(List.of("501:7001"), sql("select fmaincfitemid, fmaincfassgrpid from t_gl_voucherentry where forgid = 200 and fmaincfitemid <> 0"));
        // the recalculation reads the remapped entries: the cash-flow row stands again under the master's group
        assertEquals(List.of("7001:200.0000000000"), sql("select fassgrpid, famount from t_gl_cashflow where forgid = 200 and fcfitemid = 501"));
        c.run("op checkcashflowassgrp");
        assertTrue(grid(c, "entryentity", "assvals").isEmpty());
    }

    /**
     * fixallacct clears org 200's balance check but not its cash-flow check, which needs fixallcf.
     * Org 100 stays broken until recalallbal runs: it is run with org 200 selected yet clears org
     * 100, so it recalculates every org.
     */
    @Test
    void theAllOrgFixesRecalculateTheOrgsBalancesOrEveryOrgs() {
        Client c = tool("200");
        c.run("op fixallacct");
        c.run("op checkbalall");
        assertTrue(grid(c, "entryentity", "assvals").isEmpty());
        c.run("op checkcfall");
        assertFalse(grid(c, "entryentity", "assvals").isEmpty());
        c.run("op fixallcf");
        c.run("op checkcfall");
        assertTrue(grid(c, "entryentity", "assvals").isEmpty());
        c.run("set orgs 100");
        c.run("op checkbalall");
        assertFalse(grid(c, "entryentity", "assvals").isEmpty());
        c.run("set orgs 200");
        c.run("op recalallbal");
        c.run("set orgs 100");
        c.run("op checkbalall");
        assertTrue(grid(c, "entryentity", "assvals").isEmpty());
        c.run("op checkcfall");
        assertTrue(grid(c, "entryentity", "assvals").isEmpty());
    }

    @Test
    void theVoucherCheckListsWhatItFindsWithItsProgress() {
        Client c = tool("200");
        // The voucher check fills the grid behind a progress bar, so the progress tick is run
        // before the grid is read. It lists two problems on voucher B-003 and reports 100%.
        c.run("click checkvoucher");
        c.run("progress progressbarap");
        assertEquals(List.of("B-003: 借贷不平衡", "B-003: 记账日期不在凭证期间内"), grid(c, "entryentity", "assvals"));
        assertTrue(c.output().contains("[progress] progressbarap 100%"));
    }
}
