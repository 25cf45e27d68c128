/*
 * Tests the account-care card gl_accountcarecard. Each watched account shows its current amount
 * against last year's and last month's, with a range text and a direction code. Rows can be added
 * through gl_myattention, deleted from their stored records, and linked to a sub-ledger report.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Client;
import standin.Host;

class CardAccountCarePluginTest {

    /** Each row of a tab's entry as "account type current comparison range direction". */
    private static List<String> rows(Client c, String entry, String suffix) {
        // Amounts lose trailing zeros, so 300.00 reads 300, and an empty range text leaves two
        // spaces.
        return c.form().getModel().getEntryEntity(entry).stream()
                .map(r -> r.getString("account" + suffix + ".number") + " " + r.getString("type" + suffix) + " "
                        + r.getBigDecimal("curamount" + suffix).stripTrailingZeros().toPlainString() + " "
                        + r.getBigDecimal("yearamount" + suffix).stripTrailingZeros().toPlainString() + " "
                        + r.getString("rangetext" + suffix) + " " + r.getString("rangecombo" + suffix))
                .collect(Collectors.toList());
    }

    @Test
    void theWatchedAccountsShowAgainstLastYearAndLastMonth() {
        Client c = new Client(AssgrpDefValEditTest.DATA);
        c.run("open gl_accountcarecard");
        // Range text is the change over the comparison amount. 50 against 100 gives (100-50)/100 =
        // 50.00% with code 2, and 500 against 200 gives 150.00% with code 1. A zero comparison
        // shows 100% with 1, and equal amounts show no text and 0.
        assertEquals(List.of("1100 endlocal 300 300  0", "1200 endlocal 500 0 100% 1", "1300 creditlocal 50 100 50.00% 2"),
                rows(c, "yearcompareentry", ""));
        c.run("tab monthcompare");
        assertEquals(List.of("1100 endlocal 300 300  0", "1200 endlocal 500 200 150.00% 1", "1300 creditlocal 50 0 100% 1"),
                rows(c, "monthcompareentry", "1"));
    }

    @Test
    void addingRefreshesDeletingRemovesAndTheLinkOpensTheSubLedger() {
        Client c = new Client(AssgrpDefValEditTest.DATA);
        c.run("open gl_accountcarecard");
        // Adding opens gl_myattention. After a debitlocal row for 2100 is saved and the editor
        // closed, the card shows it as row 3.
        c.run("click editrow");
        c.run("click addrow");
        c.run("set type debitlocal");
        c.run("set account 2100");
        c.run("op save");
        c.run("close");
        assertEquals("2100 debitlocal 0 0  0", rows(c, "yearcompareentry", "").get(3));
        // Stock (the only one of its record) and Deposits of the end balances go
        c.run("select yearcompareentry 1 2");
        c.run("click delrow");
        assertNull(QueryServiceHelper.queryOne("gl_myattention", "id", new QFilter[] {new QFilter("id", "=", 6L)}));
        DynamicObject kept = QueryServiceHelper.queryOne("gl_myattention", "account.fbasedataid.number number",
                new QFilter[] {new QFilter("id", "=", 5L)});
        assertEquals("1100", kept.getString("number"));
        // The account link passes the card's org 10, period 1202406 and account 1100 into the
        // report filter, printed as one line.
        c.run("link account 0");
        assertTrue(c.output().contains("[filter] org: 10; orgs: [10]; booktype: 1; periodtype: 1; startperiod: 1202406; "
                + "endperiod: 1202406; accounttable: 1; account: 1100; accountlevel: 1; currency: basecurrency; currencyrpt: 0; "
                + "searchtype: 1; yearbalzero: false; showdailysum: false; showrpt: false; showqty: false; "
                + "showleafaccount: false; nodisplayforzero: false"), c.output().toString());
        // the edit with no row selected opened nothing
        assertEquals(1, c.output().stream().filter(l -> l.startsWith("[open] gl_myattention")).count());
    }

    @Test
    void deletingARowWorksWhenItsRecordHoldsARemovedAccount() {
        Client c = new Client(AssgrpDefValEditTest.DATA);
        // Account 1100 is removed from bd_accountview before the card opens. Deleting row 0 still
        // runs and leaves record 5's account list holding just the 1100 id.
        Host.get().store().delete("bd_accountview", 1100L);
        c.run("open gl_accountcarecard");
        c.run("select yearcompareentry 0");
        c.run("click delrow");
        assertEquals(List.of(1100L), BusinessDataServiceHelper.loadSingle(5L, "gl_myattention")
                .getDynamicObjectCollection("account").stream().map(r -> r.get("fbasedataid_id"))
                .collect(Collectors.toList()));
    }
}
