/*
 * Prints the account balance report and checks the rows handed to the print template. The search()
 * helper opens the report on book type 1, start period 1202403 and parent org 90 over one or more
 * layered data files. Row 0 of a print is the head, the rows after it are the report's rows, and
 * the last is the total; optional columns only appear when the matching filter switches are on. A
 * report with no rows prints its head alone.
 */
package kd.fi.gl.report;

import static kd.fi.gl.TestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.print.core.data.DataRowSet;
import standin.Client;

class AccountBalanceRptPrintNewTest {

    /**
     * Later data files are layered on earlier ones, so one test can swap in a data set with no
     * report rows.
     */
    private static Client search(String... dataFiles) {
        Client c = new Client(dataFiles);
        c.run("open gl_rpt_accountbalance");
        c.run("set booktype 1");
        c.run("set startperiod 1202403");
        c.run("set parentOrg 90");
        return c;
    }

    @Test
    void theHeadAndEveryRowPrintTheLastAsTheTotal() {
        Client c = search("src/test/resources/prints/prints.json");
        c.run("search");
        // Four printed rows here: the head, two account rows and the total row named "合计".
        List<DataRowSet> rows = c.print("gl_rpt_accountbalance_print");
        assertEquals(4, rows.size());
        assertEquals("Head office", text(rows.get(0), "orgview"));
        assertEquals("Main book", text(rows.get(0), "booktype"));
        assertEquals("2024-03", text(rows.get(0), "startperiod"));
        assertEquals("综合本位币", text(rows.get(0), "currency"));
        assertEquals("Group", text(rows.get(0), "parentorg"));
        assertEquals("1001", text(rows.get(1), "number.number"));
        // Amounts print with grouping and the currency's decimals, so the foreign debit reads
        // "1,235" and the local debit "600.46".
        assertEquals("1,235", text(rows.get(1), "debitfor"));
        assertEquals("600.46", text(rows.get(2), "debitlocal"));
        assertEquals("合计", text(rows.get(3), "name"));
        // With the reporting-currency, quantity and dimension switches off, their columns are left
        // out of the rows altogether.
        assertFalse(rows.get(1).containsKey("enddebitrpt") || rows.get(2).containsKey("debitqty")
                || rows.get(2).containsKey("assgrp"));
    }

    @Test
    void theFilterAddsReportingCurrencyQuantityAndDimensionColumns() {
        Client c = search("src/test/resources/prints/prints.json");
        // With all three switches on, the columns appear: a reporting-currency end debit of 58.03,
        // a quantity of 12.30, and a dimension text of "type:value;" pairs, which is empty for a
        // row without dimensions.
        c.run("set showrpt true");
        c.run("set showqty true");
        c.run("set showassist true");
        c.run("search");
        List<DataRowSet> rows = c.print("gl_rpt_accountbalance_print");
        assertEquals("58.03", text(rows.get(1), "enddebitrpt"));
        assertEquals("12.30", text(rows.get(2), "debitqty"));
        assertEquals("Customer:Acme;Contract:HT-1;", text(rows.get(2), "assgrp"));
        assertEquals("", text(rows.get(1), "assgrp"));
    }

    @Test
    void aReportWithNoRowsPrintsOnlyItsHead() {
        Client c = search("src/test/resources/prints/prints.json", "src/test/resources/prints/norows.json");
        c.run("search");
        // Only the head row is printed when the search finds nothing.
        assertEquals(1, c.print("gl_rpt_accountbalance_print").size());
    }
}
