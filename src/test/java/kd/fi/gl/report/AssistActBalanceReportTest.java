/*
 * Drives the assist balance report, where each entry row names a dimension and, for text
 * dimensions, takes typed text. open() adds one row with dimension 301 before each test. Dimension
 * picks switch the text column on and off, a new form takes the user's org's book, and the chosen
 * currency and quantity switch decide which columns are hidden. Linking an account number opens
 * the subsidiary ledger filtered on the row's account, currency and dimension, unless the row
 * falls outside the filter or the account table is empty.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;
import standin.Client;

class AssistActBalanceReportTest {

    /**
     * Every test starts with one dimension row set to 301.
     */
    private static Client open() {
        Client c = new Client("src/test/resources/assist/assist.json");
        c.run("open gl_rpt_assistactbalance");
        c.run("addrow entryentity");
        c.run("set fieldname 301 0");
        return c;
    }

    @Test
    void thePickerOffersBaseDataDimensionsAndATextRowTakesText() {
        Client c = open();
        // The dimension picker only offers base-data dimensions (valuetype 1), so the text
        // dimension 303 is not listed and the text column stays hidden.
        c.run("f7 fieldname 0");
        assertTrue(c.output().contains("[f7] bd_asstacttype where [valuetype = 1]"));
        assertFalse(c.output().stream().anyMatch(l -> l.startsWith("[f7] 303 ")));
        assertEquals(Boolean.FALSE, c.form().visibleState().get("textinput"));
        c.run("addrow entryentity");
        // Picking the text dimension 303 on row 1 shows the text column and enables row 1's text
        // input.
        FormView view = c.run("set fieldname 303 1");
        assertEquals(Boolean.TRUE, view.visibleState().get("textinput"));
        assertEquals(Boolean.TRUE, view.enableState().get("textinput[1]"));
    }

    @Test
    void aTextRowTurnedToBaseDataLocksItsTextAgain() {
        Client c = open();
        c.run("addrow entryentity");
        c.run("set fieldname 303 1");
        // Switching row 1 from 303 to the base-data dimension 304 disables its text input again.
        FormView view = c.run("set fieldname 304 1");
        assertEquals(Boolean.FALSE, view.enableState().get("textinput[1]"));
    }

    @Test
    void aNewFormTakesTheUsersOrgsBookAndSearchesOnIt() {
        // On the other data set, dimension 451 gives one row, and the filter takes book type 4,
        // account table 40 and 4202502 as both start and end period.
        Client c = new Client("src/test/resources/assist/otherbook.json");
        c.run("open gl_rpt_assistactbalance");
        c.run("addrow entryentity");
        c.run("set fieldname 451 0");
        assertEquals(1, c.search().size());
        FilterInfo filter = ((ReportView) c.form()).getQueryParam().getFilter();
        assertEquals(Arrays.asList(4L, 40L, 4202502L, 4202502L), Arrays.asList(filter.getLong("booktype"),
                filter.getLong("accounttable"), filter.getLong("startperiod"), filter.getLong("endperiod")));
    }

    @Test
    void columnsFollowTheCurrencyAndTheQuantityChoice() {
        // The three searches log only two [columns] lines: the first hides the quantity columns
        // while showqty is off, the other hides the currency id and foreign end columns after the
        // currency changes.
        Client c = open();
        c.search();
        c.run("set currency 1");
        c.run("set showqty true");
        c.search();
        c.run("set currency 2");
        c.search();
        List<String> columns = c.output().stream().filter(l -> l.startsWith("[columns]")).collect(Collectors.toList());
        assertEquals(Arrays.asList("[columns] hidden measureunit, endqty", "[columns] hidden currencyid, endfor"), columns);
    }

    @Test
    void theAccountNumberOpensTheSubsidiaryLedgerOfTheRow() {
        Client c = open();
        c.search();
        // The ledger gets account 1122, currency 2 as the last currency item, and the row's f01
        // value 501 as its single dimension filter.
        FormView ledger = c.run("link accountnumber 0");
        assertEquals("gl_rpt_subsidiaryledger", ledger.getFormShowParameter().getFormId());
        FilterInfo filter = ((ReportView) ledger).getQueryParam().getFilter();
        assertEquals(1122L, filter.getLong("account"));
        List<FilterItemInfo> currencies = filter.getFilterItems("currency");
        assertEquals(2L, currencies.get(currencies.size() - 1).getLong());
        assertEquals("f01", filter.getFlexFilterItems().get(0).getPropName());
        assertEquals(Collections.singleton(501L), filter.getFlexFilterItems().get(0).getValue());
    }

    @Test
    void aRowWithoutADimensionDoesNotStopTheLedger() {
        // Row 0 has no dimension and only row 1 names 301, yet the link still opens the subsidiary
        // ledger.
        Client c = new Client("src/test/resources/assist/assist.json");
        c.run("open gl_rpt_assistactbalance");
        c.run("addrow entryentity");
        c.run("addrow entryentity");
        c.run("set fieldname 301 1");
        c.search();
        FormView ledger = c.run("link accountnumber 0");
        assertEquals("gl_rpt_subsidiaryledger", ledger.getFormShowParameter().getFormId());
    }

    @Test
    void aRowOutsideTheFilterOrWithoutAnAccountTableOpensNothing() {
        Client c = open();
        c.search();
        // Row 1 does not match the filter's dimensions, so its link only shows a tip; after the
        // account table is cleared, linking row 0 also stays on this report and tips that the
        // account table is needed.
        c.run("link accountnumber 1");
        c.run("set accounttable -");
        c.search();
        FormView view = c.run("link accountnumber 0");
        assertEquals("gl_rpt_assistactbalance", view.getFormShowParameter().getFormId());
        assertTrue(c.output().contains("[tip] 当前行维度与过滤条件维度匹配不上，无法联查"));
        assertTrue(c.output().contains("[tip] 科目表不能为空"));
    }
}
