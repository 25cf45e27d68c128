/*
 * Checks the sub-ledger printouts built from the prints fixture. search loads the given files into
 * a fresh Client, sets book type, period type and the single period 1202403, and searches.
 * printAll then runs print all and closes its progress form. print returns the rows a print data
 * source hands out, which the tests read column by column with text.
 */
package kd.fi.gl.report;

import static kd.fi.gl.TestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.print.core.data.DataRowSet;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import standin.Client;

/** The sub-ledger prints: its pages (SubLedgerRptPrintNew, SubLedgerCataloguePlugin), the catalogue, the old engine's. */
class SubLedgerRptPrintNewTest {

    /**
     * The files are loaded together, so tests can add the unit or no-rows fixture beside the base
     * prints fixture.
     */
    private static Client search(String... dataFiles) {
        Client c = new Client(dataFiles);
        c.run("open gl_rpt_subledger");
        c.run("set booktype 1");
        c.run("set periodtype 1");
        c.run("set startperiod 1202403");
        c.run("set endperiod 1202403");
        c.run("search");
        return c;
    }

    /** Print all: the rows of every account of the tree, which the print job then prints. */
    private static Client printAll() {
        Client c = search("src/test/resources/prints/prints.json");
        c.run("item printbar");
        c.run("close");
        return c;
    }

    @Test
    void eachAccountPrintsAPageOfItsRowsAndTheCatalogueListsTheirFirstPages() {
        Client c = printAll();
        List<DataRowSet> rows = c.print("gl_rpt_subledger_print");
        // Seven printed rows cover the accounts 1122Receivable and 6001Revenue. In the catalogue,
        // the row for 6001Revenue gives 2 as its page.
        assertEquals(7, rows.size());
        assertEquals("1122Receivable", text(rows.get(1), "account"));
        assertEquals("2", text(rows.get(3), "fseq"));
        assertEquals("600.46", text(rows.get(3), "debitlocal"));
        assertEquals("借", text(rows.get(3), "dc"));
        assertEquals("6001Revenue", text(rows.get(5), "account"));
        assertEquals("1", text(rows.get(6), "fseq"));
        List<DataRowSet> catalogue = c.print("gl_rpt_subledger_catalogue");
        assertEquals("Head office", text(catalogue.get(0), "org"));
        assertEquals("6001Revenue", text(catalogue.get(2), "account"));
        assertEquals("2", text(catalogue.get(2), "page"));
    }

    @Test
    void quantitiesPrintInTheirUnitsDecimals() {
        Client c = search("src/test/resources/prints/prints.json", "src/test/resources/prints/unit.json");
        // Quantities appear only after showqty is set and the search is run again, since the first
        // search ran without them.
        c.run("set showqty true");
        c.run("search");
        List<DataRowSet> rows = c.print("gl_rpt_subledger_print");
        assertEquals("Kilogram", text(rows.get(2), "measureunit.name"));
        assertEquals("1.50", text(rows.get(2), "debitqty"));
    }

    @Test
    void theCataloguePrintedBeforeTheLedgerIsRefused() {
        // Removing the gl_rpt_subledger_100 entry from the report cache means no ledger print is
        // on record, so the catalogue print is refused.
        CacheHelper.getDistributeCache(CacheModule.report).remove("gl_rpt_subledger_100");
        Client c = search("src/test/resources/prints/prints.json");
        c.run("print gl_rpt_subledger_catalogue");
        assertTrue(c.output().contains("[error] 请先打印明细分类账数据，再来打印目录。"));
    }

    @Test
    void theOldEnginesPrintGivesTheSameGroups() {
        Client c = printAll();
        // The old engine returns DynamicObject rows rather than DataRowSet, but with the same
        // seven rows and the same account order.
        List<DynamicObject> rows = c.print("gl_rpt_subledger_oldprint");
        assertEquals(7, rows.size());
        assertEquals("1122Receivable", rows.get(0).getString("account"));
        assertEquals("V-001", rows.get(3).getString("voucherno"));
        assertEquals("6001Revenue", rows.get(4).getString("account"));
        assertEquals("600.46", rows.get(6).getString("creditlocal"));
    }

    @Test
    void aLedgerWithNoRowsPrintsNothing() {
        Client c = search("src/test/resources/prints/prints.json", "src/test/resources/prints/norows.json");
        assertTrue(c.print("gl_rpt_subledger_print").isEmpty());
        // Besides the empty print, no line starting with [error] or [exception] may have been
        // output.
        assertTrue(c.output().stream().noneMatch(l -> l.startsWith("[error]") || l.startsWith("[exception]")));
    }
}
