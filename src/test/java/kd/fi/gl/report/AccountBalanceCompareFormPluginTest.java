/*
 * Drives the account balance compare report, which sets a target book type against the main book
 * and shows both sides' end balances per row. Each test opens the report through report(), which
 * sets period type 1 before anything else. Choosing a target book type fills its account table,
 * refuses a book type on another period type, and copes with an org that has no book of that type.
 * The search needs a target book type; its rows put amounts on the account's side, and the target
 * is printed once per group when the org's parameter is on.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import standin.Client;

class AccountBalanceCompareFormPluginTest {

    /**
     * The report is opened and its period type set to 1 in every test, because the target book
     * type is checked against this period type.
     */
    private static Client report(String data) {
        Client c = new Client(data);
        c.run("open gl_rpt_balancecompare");
        c.run("set periodtype 1");
        return c;
    }

    @Test
    void theTargetBookTypeFillsItsAccountTable() {
        Client c = report("src/test/resources/accountbooks.json");
        IDataModel model = c.run("set tobooktype 2").getModel();
        assertEquals(20L, model.getValue("toaccounttable_id"));
    }

    @Test
    void aTargetBookOnAnotherPeriodTypeIsRefused() {
        Client c = report("src/test/resources/accountbooks.json");
        // Book type 3 sits on another period type, so the error is shown and both the target book
        // type and its account table are cleared again.
        IDataModel model = c.run("set tobooktype 3").getModel();
        assertTrue(c.output().contains("[error] 目标账簿类型对应的期间类型与主账簿期间类型不一致，不支持查询"));
        assertNull(model.getValue("tobooktype"));
        assertNull(model.getValue("toaccounttable"));
    }

    @Test
    void aTargetBookTypeWithoutABookUnderTheOrgLeavesNoAccountTable() {
        Client c = report("src/test/resources/accountbooks.json");
        // Under org 300 no book of type 2 exists, so switching from type 1 to 2 keeps type 2 but
        // leaves the account table empty, and no exception line is printed.
        c.run("set org 300");
        c.run("set tobooktype 1");
        IDataModel model = c.run("set tobooktype 2").getModel();
        assertTrue(c.output().stream().noneMatch(l -> l.startsWith("[exception]")));
        assertEquals(2L, model.getValue("tobooktype_id"));
        assertNull(model.getValue("toaccounttable"));
    }

    @Test
    void thePickerOffersTheOrgsBookTypesOnly() {
        Client c = report("src/test/resources/accountbooks.json");
        // The picker is filtered to the org's book types 1, 2 and 3, so type 4 never appears as an
        // offered line.
        c.run("f7 tobooktype");
        assertTrue(c.output().contains("[f7] bd_accountbookstype where [id in (1, 2, 3)]"));
        assertTrue(c.output().stream().noneMatch(l -> l.startsWith("[f7] 4 ")));
    }

    @Test
    void searchingWithoutATargetBookTypeIsRefused() {
        Client c = report("src/test/resources/accountbooks.json");
        // With no target book type the search returns null and only the tip is shown.
        assertNull(c.search());
        assertTrue(c.output().contains("[tip] 请选择目标账簿类型。"));
    }

    @Test
    void rowsShowAmountsOnTheAccountsSideAndTheTargetOncePerGroup() {
        Client c = report("src/test/resources/accountbooks.json");
        c.run("set tobooktype 2");
        List<DynamicObject> rows = c.search();
        // Row 0's end balance appears as a debit of -80 with the credit at zero, and its target as
        // a debit of 70; row 1 leaves the target account and amount empty because it repeats the
        // group of row 0; row 2's target is a credit of -30 with the debit at zero.
        assertEquals(new BigDecimal("-80"), rows.get(0).getBigDecimal("debitendfor"));
        assertEquals(0, rows.get(0).getBigDecimal("creditendfor").signum());
        assertEquals(new BigDecimal("70"), rows.get(0).getBigDecimal("debitendto"));
        assertNull(rows.get(1).get("accountto"));
        assertNull(rows.get(1).get("debitendto"));
        assertEquals(new BigDecimal("-30"), rows.get(2).getBigDecimal("creditendto"));
        assertEquals(0, rows.get(2).getBigDecimal("debitendto").signum());
    }

    @Test
    void withoutTheParameterAmountsStayWhereTheyAre() {
        Client c = report("src/test/resources/accountbooks.json");
        // Org 300 is set straight on the model; without its parameter the same amounts stay on
        // their own side, 80 as credit on row 0 and 30 as target debit on row 2.
        c.form().getModel().setValue("org", 300L);
        c.run("set tobooktype 1");
        List<DynamicObject> rows = c.search();
        assertEquals(new BigDecimal("80"), rows.get(0).getBigDecimal("creditendfor"));
        assertEquals(new BigDecimal("30"), rows.get(2).getBigDecimal("debitendto"));
    }
}
