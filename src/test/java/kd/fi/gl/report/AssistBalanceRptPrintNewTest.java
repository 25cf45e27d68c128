/*
 * Prints both assist balance reports and checks the printed columns and rows. Over the same data
 * set, the column-style print adds a code and a name column per dimension and formats amounts with
 * each currency's symbol and decimals; a second data file adds quantities rounded to their unit's
 * decimals. The row-style print shows a row's foreign currency and amounts unless the search asks
 * for the base currency.
 */
package kd.fi.gl.report;

import static kd.fi.gl.TestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.print.core.data.DataRowSet;
import standin.Client;

/** The assist balance prints: by dimension columns (AssistBalanceRptPrintNew) and by dimension rows (AssistActBalanceRptPrintNew). */
class AssistBalanceRptPrintNewTest {

    @Test
    void eachDimensionAddsItsCodeAndNameColumnsAndTheAmountsKeepTheirCurrencysPrecision() {
        // Each dimension adds a code column ending "_num" and a name column, such as column 3 for
        // the contract, each 200 wide.
        Client c = new Client("src/test/resources/prints/prints.json");
        c.run("open gl_rpt_assistbalance");
        c.run("set account 1122");
        c.run("search");
        List<DataRowSet> rows = c.print("gl_rpt_assistbalance_print");
        assertTrue(c.output().contains("[print] DataGrid column 3 width 200 | Contract |  | reportlistap.assval2"));
        assertTrue(c.output().stream().anyMatch(l -> l.startsWith("[print] DataGrid column 1 width 200 ")
                && l.endsWith("reportlistap.assval1_num")));
        // Row 1 is the all-currencies row; row 2 prints the customer code, name, contract and a
        // local amount with its symbol as "¥500.46"; row 3's yen amount has no decimals,
        // "J¥1,235".
        assertEquals("所有币别", text(rows.get(1), "currency"));
        assertEquals("C001", text(rows.get(2), "assval1_num"));
        assertEquals("Acme", text(rows.get(2), "assval1"));
        assertEquals("HT-1", text(rows.get(2), "assval2"));
        assertEquals("¥500.46", text(rows.get(2), "begindebitlocal"));
        assertEquals("Yen", text(rows.get(3), "currencyid"));
        assertEquals("J¥1,235", text(rows.get(3), "begindebitfor"));
    }

    @Test
    void quantitiesAreRoundedToTheirUnitsDecimals() {
        // assistqty.json adds a measure unit to the rows, and the begin debit quantity prints as
        // 1.24 after rounding to the kilogram's decimals.
        Client c = new Client("src/test/resources/prints/prints.json", "src/test/resources/prints/assistqty.json");
        c.run("open gl_rpt_assistbalance");
        c.run("set account 1122");
        c.run("set showqty true");
        c.run("search");
        List<DataRowSet> rows = c.print("gl_rpt_assistbalance_print");
        assertEquals("Kilogram", text(rows.get(2), "measureunit"));
        assertEquals("1.24", text(rows.get(2), "begindebitqty"));
    }

    @Test
    void aDimensionRowPrintsItsForeignAmountsUnlessTheBaseCurrencyIsAsked() {
        // Row-style print: the head names the org, and row 1 carries its currency, the foreign end
        // amount 1,235 and the local debit 58.03.
        Client c = new Client("src/test/resources/prints/prints.json");
        c.run("open gl_rpt_assistactbalance");
        c.run("search");
        List<DataRowSet> rows = c.print("gl_rpt_assistactbalance_print");
        assertEquals("Head office", text(rows.get(0), "org"));
        assertEquals("Yen", text(rows.get(1), "currencyid.name"));
        assertEquals("1,235", text(rows.get(1), "endfor"));
        assertEquals("58.03", text(rows.get(1), "debitlocal"));
        // Asking for the base currency empties the currency name and drops the foreign end column
        // from the row.
        c.run("set currency basecurrency");
        c.run("search");
        rows = c.print("gl_rpt_assistactbalance_print");
        assertEquals("", text(rows.get(1), "currencyid.name"));
        assertFalse(rows.get(1).containsKey("endfor"));
    }
}
