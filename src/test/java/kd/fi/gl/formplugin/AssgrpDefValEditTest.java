/*
 * Tests the assist-dimension default value bill gl_assgrpdefval on basedata.json, opened for org
 * 10, account table 1 and book 101 with one empty row. Setting an account fills rows, one per
 * dimension, and a value picked in a row is mirrored into basepk. An account, dimension and
 * currency repeated across rows is rejected, and import turns numbers into ids.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Client;

class AssgrpDefValEditTest {
    static final String DATA = "src/test/resources/basedata/basedata.json";

    private static Client open() {
        Client c = new Client(DATA);
        c.run("open gl_assgrpdefval org=10 accounttable=1 book=101");
        c.run("addrow entryentity");
        return c;
    }

    /** Each entry row as "account dimension value basepk currency". */
    static List<String> rows(Client c) {
        // Empty base data reads as 0, so "1100 0 0 0 0" is a row with only its account set.
        return c.form().getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getLong("account_id") + " " + r.getLong("assgrptype_id") + " " + r.getLong("basedataval_id")
                        + " " + r.getLong("basepk") + " " + r.getLong("currency_id"))
                .collect(Collectors.toList());
    }

    @Test
    void anAccountFillsItsDimensionsAndEachValueLandsInBasepk() {
        Client c = open();
        // Account 1100 turns the single row into two, for dimensions 61 and 62. Values 71 and 81
        // then land in both basedataval and basepk.
        c.run("f7 account 0");
        c.run("set account 1100 0");
        c.run("f7 basedataval 0");
        c.run("set basedataval 71 0");
        c.run("f7 basedataval 1");
        c.run("set basedataval 81 1");
        c.run("op save");
        List<String> out = c.output();
        // the table's assist accounts; the customers that are leaves and audited; the org's projects
        assertTrue(out.containsAll(List.of("[f7] 1100 1100 Debtors", "[f7] 1200 1200 Deposits", "[f7] 71 CU1 Delta",
                "[f7] 81 P1 Bridge")), out.toString());
        // Accounts 1300 and 2100, customers 70 and 72 and project 82 must be absent from every
        // picker.
        assertTrue(out.stream().noneMatch(l -> l.matches("\\[f7\\] (1300|2100|70|72|82) .*")), out.toString());
        assertEquals(List.of("1100 61 71 71 0", "1100 62 81 81 0"), rows(c));
        // The saved bill keeps basepk, read back by querying the row of dimension 62.
        DynamicObject saved = QueryServiceHelper.queryOne("gl_assgrpdefval", "entryentity.basepk basepk",
                new QFilter[] {new QFilter("entryentity.assgrptype", "=", 62L)});
        assertEquals(81L, saved.getLong("basepk"));
    }

    @Test
    void aRepeatedAccountDimensionAndCurrencyIsClearedWithATip() {
        Client c = open();
        // Rows 0 and 1 already hold 1100 with dimension 61 and no currency. So giving row 2 the
        // same pair is a repeat: its dimension is cleared and a tip shown.
        c.run("set account 1100 0");
        c.run("addrow entryentity");
        c.run("set account 1100 2");
        c.run("set assgrptype 61 2");
        assertTrue(c.output().contains("[tip] 科目、币别与核算维度的组合已经存在"));
        assertEquals("1100 0 0 0 0", rows(c).get(2));
        // in another currency the same account and dimension stand
        c.run("set currency 2 2");
        // With currency 2 the same pair is no repeat, and the tip count of one shows no second tip
        // was raised.
        c.run("set assgrptype 61 2");
        assertEquals("1100 61 0 0 2", rows(c).get(2));
        assertEquals(1, c.output().stream().filter(l -> l.startsWith("[tip]")).count());
    }

    @Test
    void importedNumbersBecomeIdsAndTheValuesShowAgainFromBasepk() {
        Client c = new Client(DATA);
        c.run("open gl_assgrpdefval");
        c.run("import src/test/resources/basedata/import.json");
        // The import's last line names the saved pk. Reopening by that pk shows the values rebuilt
        // from basepk, under org 10.
        String saved = c.output().get(c.output().size() - 1).replace("[import] 0 saved as ", "");
        c.run("open gl_assgrpdefval pk=" + saved);
        assertEquals(List.of("1100 61 71 71 0", "1100 62 81 81 0"), rows(c));
        assertEquals(10L, c.form().getModel().getValue("org_id"));
    }

    @Test
    void anUnknownOrgAccountOrValueFailsOnlyItsOwnImportRow() {
        Client c = new Client(DATA);
        c.run("open gl_assgrpdefval");
        c.run("import src/test/resources/basedata/import-unknown.json");
        List<String> out = c.output();
        // Import rows 0 to 2 each fail on their own unknown number. The three errors come just
        // before the final line, where row 3 is saved.
        assertEquals(List.of("[error] import 0: no bos_org has the number ZZ",
                "[error] import 1: no bd_accountview has the number 9999",
                "[error] import 2: no bos_assistantdata_detail has the number P9"), out.subList(out.size() - 4, out.size() - 1));
        assertTrue(out.get(out.size() - 1).startsWith("[import] 3 saved as "), out.toString());
    }
}
