/*
 * Prints reports through the gl_balancesheet_print template and reads the printed rows. Row 0
 * carries the head fields (org, period, book type). Each later row holds one item, with its asset
 * and equity sides side by side.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.print.core.data.DataRowSet;
import standin.Client;

class BalanceSheetPrintPluginNewTest {

    /**
     * Opens the given form from balancesheet.json and returns its printed rows.
     */
    private static List<DataRowSet> print(String form) {
        Client c = new Client("src/test/resources/balancesheet.json");
        c.run("open " + form);
        return c.print("gl_balancesheet_print");
    }

    private static Object value(DataRowSet row, String key) {
        return row.get(key).getValue();
    }

    @Test
    void aBalanceSheetPrintsItsHeadAndBothSidesInOneRow() {
        List<DataRowSet> rows = print("gl_balancesheet pk=71");
        assertEquals("Branch", value(rows.get(0), "org"));
        assertEquals("2024-03", value(rows.get(0), "period"));
        assertEquals("Main", value(rows.get(0), "booktype"));
        // The three rows are the head plus two item rows.
        assertEquals(3, rows.size());
        assertEquals("Cash", value(rows.get(1), "asset"));
        assertEquals("1200", value(rows.get(1), "assetclose"));
        assertEquals("Capital", value(rows.get(1), "equity"));
        assertEquals("1450", value(rows.get(1), "equityclose"));
    }

    @Test
    void theHeadNamesEverySelectedOrg() {
        Client c = new Client("src/test/resources/balancesheet.json");
        c.run("open gl_balancesheet pk=71");
        // Org names are joined by commas in the order selected.
        c.run("set orgs 100,200");
        List<DataRowSet> rows = c.print("gl_balancesheet_print");
        assertEquals("Head office,Branch", value(rows.get(0), "org"));
    }

    @Test
    void anItemWithoutANameLeavesItsHalfBlank() {
        DataRowSet second = print("gl_balancesheet pk=71").get(2);
        assertEquals("2", value(second, "seq"));
        assertEquals("Receivables", value(second, "asset"));
        // A missing equity name drops the equity keys from the row instead of printing blanks.
        assertFalse(second.containsKey("equity"));
        assertFalse(second.containsKey("equityclose"));
    }

    @Test
    void anotherReportPrintsItsOneEntryWithTheTaxRates() {
        // gl_taxshow prints through the same template, with its one entry in row 1.
        List<DataRowSet> rows = print("gl_taxshow pk=81");
        assertEquals("Head office", value(rows.get(0), "org"));
        assertEquals("VAT payable", value(rows.get(1), "project"));
        assertEquals("120", value(rows.get(1), "yearcount"));
        assertEquals("0.3", value(rows.get(1), "preyearrate"));
    }
}
