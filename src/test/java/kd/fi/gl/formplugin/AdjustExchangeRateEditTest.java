/*
 * Exercises the exchange-rate adjustment bill gl_adjustexchangerate over periodend.json. The tests
 * cover a new bill's defaults, its pickers, switching book, the dimension editor, voucher
 * generation and import. They check the Client's printed lines, the model, and records the Host
 * store holds in gl_voucher and gl_voucherrelation.
 */
package kd.fi.gl.formplugin;

import static kd.fi.gl.TestSupport.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import standin.Client;
import standin.Host;

class AdjustExchangeRateEditTest {
    private static final String DATA = "src/test/resources/periodend/periodend.json";

    private static Client open(String... params) {
        Client c = new Client(DATA);
        c.open("gl_adjustexchangerate", params);
        return c;
    }

    /**
     * Gives the pk of a head base-data field, or null when the field is empty.
     */
    private static Object id(IDataModel model, String field) {
        DynamicObject o = (DynamicObject) model.getValue(field);
        return o == null ? null : o.getPkValue();
    }

    @Test
    void aNewBillTakesTheOrgsBookAndStyle2FillsTheRatesToTheTablesDecimals() {
        Client c = open();
        IDataModel model = c.form().getModel();
        assertEquals(100L, id(model, "org"));
        assertEquals(1L, id(model, "bookstype"));
        assertEquals(1L, id(model, "vouchertypeid"));
        assertEquals(401L, id(model, "dptnames"));
        assertEquals("期末调汇", model.getValue("voucherdesc"));
        // Style 2 sets the currency group to "2", locks that field and shows the rate column.
        c.run("set adjuststyle 2");
        assertEquals("2", model.getValue("setcuruencygroup"));
        assertEquals(Boolean.FALSE, c.form().enableState().get("setcuruencygroup"));
        assertEquals(Boolean.TRUE, c.form().visibleState().get("rate"));
        c.run("addrow locentry");
        c.run("set loccurrency 2 0");
        // Choosing currency 2 fills its rate. A typed rate is kept to four places, so 7.123456789
        // becomes 7.1235.
        assertEquals(new BigDecimal("7.1234"), model.getValue("rate", 0));
        c.run("set rate 7.123456789 0");
        assertEquals(new BigDecimal("7.1235"), model.getValue("rate", 0));
    }

    @Test
    void thePickersKeepToTheBooksAccountsAndLeaveOutChosenCurrencies() {
        Client c = open();
        c.run("addrow locentry");
        c.run("set loccurrency 2 0");
        c.run("addrow locentry");
        // Row 1's currency picker leaves out currency 2, which row 0 already holds.
        assertTrue(c.f7("loccurrency", 1).toString().contains("id not in (2)"));
        c.run("addrow accountentry");
        // The accountid picker lists 1122 but not 6603, which only the placcountid picker offers.
        c.f7("accountid", 0);
        assertTrue(c.output().contains("[f7] 1122 1122 Receivables"));
        assertFalse(c.output().contains("[f7] 6603 6603 Exchange gains and losses"));
        c.f7("placcountid", 0);
        assertTrue(c.output().contains("[f7] 6603 6603 Exchange gains and losses"));
        // With the org cleared, the book type picker gives a tip. The tip is the second-last line
        // because one more line follows it.
        c.run("set org -");
        c.f7("bookstype", 0);
        assertEquals("[tip] 核算组织为空，请选择核算组织。", c.output().get(c.output().size() - 2));
    }

    @Test
    void anotherBookIsTakenAfterAYesAndTheBillIsBuiltAgainForIt() {
        Client c = open();
        c.run("set voucherdesc Month-end");
        // Picking the book type in row 1 asks for confirmation. After a yes the bill is rebuilt
        // for book type 2: it keeps org 100, resets the edited description to its default and sets
        // ismultiplebook to "1".
        c.f7("bookstype", 0);
        c.run("rows");
        c.run("select 1");
        c.run("close");
        assertEquals("[confirm] 账簿切换，将清除单据信息，是否确认切换？", last(c));
        c.run("answer yes");
        IDataModel model = c.form().getModel();
        assertEquals(2L, id(model, "bookstype"));
        assertEquals(100L, id(model, "org"));
        assertEquals("期末调汇", model.getValue("voucherdesc"));
        assertEquals("1", model.getValue("ismultiplebook"));
    }

    @Test
    void theDimensionEditorsResultLandsInTheRowAndAnotherAccountClearsIt() {
        Client c = open();
        c.run("addrow accountentry");
        c.run("set accountid 1002 0");
        // Account 1002 opens no editor and the form stays this bill. Account 1122 does open one,
        // and its two chosen values return as one assgrpentry row for dimension 801 plus the
        // description text.
        c.run("click assgrpdesc");
        assertEquals("gl_adjustexchangerate", c.form().meta().id);
        c.run("set accountid 1122 0");
        c.run("click assgrpdesc");
        c.run("set value 401,402 0");
        c.run("click btnok");
        IDataModel model = c.form().getModel();
        DynamicObject row = model.getEntryRowEntity("accountentry", 0);
        assertEquals("Department:Finance,Sales;", row.getString("assgrpdesc"));
        DynamicObject dims = row.getDynamicObjectCollection("assgrpentry").get(0);
        assertEquals(801L, dims.getLong("fieldname_id"));
        assertEquals(2, dims.getDynamicObjectCollection("value").size());
        // Switching back to 1002 clears both the description and the dimension rows.
        c.run("set accountid 1002 0");
        assertEquals("", row.getString("assgrpdesc"));
        assertTrue(row.getDynamicObjectCollection("assgrpentry").isEmpty());
    }

    @Test
    void generatingMakesTheVoucherOfTheBooksPeriodAndOpensIt() {
        // With book=2 no period picker appears, unlike the test further down, so the success line
        // is followed directly by the opened voucher.
        Client c = open("book=2");
        c.run("set vouchertypeid 1");
        c.run("op save");
        Object pk = c.form().getModel().getDataEntity().getPkValue();
        c.run("op createvoucher");
        c.run("close");
        int generated = c.output().indexOf("[success] 1 voucher(s) generated");
        assertTrue(generated > 0 && c.output().get(generated + 1).startsWith("[open] gl_voucher {} pk="), last(c));
        // The stored voucher with billstatus "A" carries period 1202402, book type 2 and the
        // bill's voucher type. The relation's srcentity points back to the bill's pk.
        assertEquals(12L, id(c.form().getModel(), "book"), "the voucher opens in the book it was generated for");
        DynamicObject voucher = Host.get().store().all("gl_voucher").stream()
                .filter(v -> "A".equals(v.getString("billstatus"))).findFirst().get();
        assertEquals(1202402L, voucher.getLong("period_id"));
        assertEquals(2L, voucher.getLong("booktype_id"));
        assertEquals(1L, voucher.getLong("vouchertype_id"), "the bill's voucher type");
        assertEquals(pk, Host.get().store().all("gl_voucherrelation").get(0).get("srcentity"));
    }

    @Test
    void theServersGenerationOpensTheVoucherItMade() {
        Client c = open("book=2");
        c.run("op save");
        c.run("op glcreatevoucher");
        // The server-side operation opens the voucher that its relation record names as
        // targentity.
        Object voucher = Host.get().store().all("gl_voucherrelation").get(0).get("targentity");
        assertTrue(c.output().contains("[open] gl_voucher {} pk=" + voucher), last(c));
    }

    @Test
    void withSeveralOpenPeriodsGeneratingAsksForThePeriodFirst() {
        Client c = open();
        c.run("op save");
        // On the default book, generating first opens a single-select period picker. Picking row 0
        // opens the progress form, whose parameters end with period 1202401.
        c.run("op createvoucher");
        assertEquals("[open] bd_period {\"multiselect\":false}", last(c));
        c.run("rows");
        c.run("select 0");
        c.run("close");
        assertTrue(last(c).startsWith("[open] gl_createvoucherprogress "), last(c));
        assertTrue(last(c).endsWith("\"period\":1202401}"), last(c));
    }

    @Test
    void anUnknownBookTypeFailsOnlyItsOwnImportRow() {
        Client c = open();
        // Import row 0 fails on book type number 09 while row 1 is still saved.
        c.run("import src/test/resources/periodend/import.json");
        assertEquals("[error] import 0: no bd_accountbookstype has the number 09", c.output().get(c.output().size() - 2));
        assertTrue(last(c).startsWith("[import] 1 saved as "), last(c));
    }
}
