/*
 * Tests the account book form: creating books from the list for one or several orgs, the org
 * picker, refusals for a duplicate book type or number, a save the server refuses, which fields
 * open locked, copying, and switching the accounting system. newBook() opens a new book on
 * accounting system 5 and runs any further command lines through TestSupport.run. books() reads
 * saved books straight from gl_accountbook, so each check sees what a save actually wrote rather
 * than the form's state.
 */
package kd.fi.gl.formplugin.accountbook;

import static kd.fi.gl.TestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Client;

class GLAccountBookTest {

    /**
     * Every new book gets accounting system 5 before any other value is set; the org picker and
     * the switch test both start from that system.
     */
    private static Client newBook(String... lines) {
        Client c = new Client("src/test/resources/books/books.json");
        c.run("open gl_accountbook_list");
        c.run("op new");
        c.run("set accountingsys 5");
        return run(c, lines);
    }

    /**
     * Reads the saved books that match one equality filter, with the columns the assertions need.
     */
    private static List<DynamicObject> books(String filter, Object value) {
        return QueryServiceHelper.query("gl_accountbook", "id,number,org,basecurrency,curperiod",
                new QFilter[] {new QFilter(filter, "=", value)});
    }

    @Test
    void aNewBookIsSavedForItsOrgWithTheOrgsCurrencyAndItsStartAsCurrentPeriod() {
        Client c = newBook("set multiplechoiceorg 400", "set bookstype 1", "set periodtype 1",
                "set startperiod 1202402", "set accounttable 10", "set number EXP-MAIN", "op save");
        assertTrue(c.output().contains("[success] 保存成功。"));
        List<DynamicObject> saved = books("number", "EXP-MAIN");
        assertEquals(1, saved.size());
        assertEquals(400L, saved.get(0).getLong("org"));
        assertEquals(2L, saved.get(0).getLong("basecurrency"));
        assertEquals(1202402L, saved.get(0).getLong("curperiod"));
    }

    @Test
    void theOrgPickerOffersTheOrgsOfTheSystemsMainView() {
        Client c = newBook();
        c.run("f7 multiplechoiceorg");
        // The org picker is limited to exactly these four org ids from system 5's main view.
        assertTrue(c.output().contains("[f7] bos_org where [id in (400, 100, 200, 300)]"));
    }

    @Test
    void anOrgWithABookOfTheTypeOrANumberInUseIsRefused() {
        Client c = newBook("set multiplechoiceorg 200", "set bookstype 1", "op save");
        // Org 200 already has a book of type 1, so the save stops with a confirmation; answering
        // ok leaves the form open for another org.
        assertTrue(c.output().contains("[confirm] 核算组织 ：Branch 已创建过相同账簿类型的账簿，请重新选择。"));
        c.run("answer ok");
        c.run("set multiplechoiceorg 400");
        c.run("set number BR-MAIN");
        c.run("op save");
        // With org 400 chosen, the save is now refused because the number BR-MAIN is already in
        // use.
        assertTrue(c.output().contains("[error] “编码”已存在"));
        // After both refusals org 200 still has only its own book and org 400 has none.
        assertEquals(1, books("org", 200L).size());
        assertTrue(books("org", 400L).isEmpty());
    }

    @Test
    void aSaveTheServerRefusesKeepsTheBookOpenWithItsEdits() {
        // The second fixture makes the server refuse the save.
        Client c = new Client("src/test/resources/books/books.json", "src/test/resources/books/refusesave.json");
        // The link on row 2 opens that existing book for editing before its name is changed.
        run(c, "open gl_accountbook_list", "set org.name 100,200,300", "search", "link number 2",
                "set name \"Shop book\"", "op save");
        assertTrue(c.output().contains("[error] book in use"));
        assertFalse(c.output().contains("[success] 保存成功。"));
        // After the refusal the form stays open and still holds the edited name.
        assertEquals("Shop book", c.form().getModel().getValue("name"));
    }

    @Test
    void severalOrgsBlankAndLockTheNumberAndSaveOneBookEach() {
        Client c = newBook("set multiplechoiceorg 300,400");
        // With two orgs chosen, the number becomes a single space and is locked, and so is the
        // asset book.
        assertEquals(" ", c.form().getModel().getValue("number"));
        assertFalse(c.form().isEnabled("number", -1));
        assertFalse(c.form().isEnabled("assetbook", -1));
        c.run("set bookstype 2");
        c.run("op save");
        List<DynamicObject> saved = QueryServiceHelper.query("gl_accountbook", "org",
                new QFilter[] {new QFilter("bookstype", "=", 2L)});
        // The save writes one book per org, listed as 300 then 400.
        assertEquals(List.of(300L, 400L), saved.stream().map(b -> b.getLong("org")).collect(Collectors.toList()));
    }

    @Test
    void aBookWithOpeningBalancesOpensWithItsReferenceFieldsLockedAndRefusesAChangedKey() {
        Client c = new Client("src/test/resources/books/books.json");
        // Book 21 has opening balances, so its reference fields open locked.
        FormView book = c.open("gl_accountbook", "pk=21");
        for (String key : new String[] {"accounttable", "basecurrency", "periodtype", "startperiod", "exratetable"}) {
            assertFalse(book.isEnabled(key, -1), key);
        }
        assertTrue(book.isEnabled("assetbook", -1));
        // "-" clears the exchange rate table; the save is refused with a tip and the stored value
        // stays 1.
        c.run("set exratetable -");
        c.run("op save");
        assertTrue(c.output().contains("[tip] 已经结束初始化或存在余额初始化数据，不允许修改。"));
        assertEquals(1L, QueryServiceHelper.queryOne("gl_accountbook", "exratetable",
                new QFilter[] {new QFilter("id", "=", 21L)}).getLong("exratetable"));
    }

    @Test
    void aBookOfAnOrgThatIsNoBusinessUnitOpensWithItsBusinessFieldsLocked() {
        // Book 11 belongs to an org that is not a business unit, so its business fields are locked
        // while the account table stays editable.
        FormView book = new Client("src/test/resources/books/books.json").open("gl_accountbook", "pk=11");
        for (String key : new String[] {"startperiod", "assetbook", "policybook", "costaccount"}) {
            assertFalse(book.isEnabled(key, -1), key);
        }
        assertTrue(book.isEnabled("accounttable", -1));
    }

    @Test
    void aCopyStartsWithoutOrgLinkedBooksAndInitFlags() {
        Client c = new Client("src/test/resources/books/books.json");
        run(c, "open gl_accountbook_list", "set org.name 100,200,300", "search", "link number 2");
        c.run("op copy");
        IDataModel copy = c.form().getModel();
        // The copy is marked by the iscopy custom parameter; org, asset books and init flags are
        // reset, while the number is kept from the source.
        assertEquals(Boolean.TRUE, c.form().getFormShowParameter().getCustomParam("iscopy"));
        assertNull(copy.getValue("org"));
        assertTrue(((List<?>) copy.getValue("assetbook")).isEmpty());
        assertEquals(Boolean.FALSE, copy.getValue("isendinit"));
        assertEquals(Boolean.FALSE, copy.getValue("isendinitcashflow"));
        assertNull(copy.getValue("cashinitperiod"));
        assertEquals("SHOP-MAIN", copy.getValue("number"));
    }

    @Test
    void replacingTheAccountingSystemAsksAndThenClearsTheBook() {
        // Choosing system 6 after an org has been picked asks first; answering yes clears the orgs
        // and keeps system 6.
        Client c = newBook("set multiplechoiceorg 300", "set accountingsys 6");
        assertTrue(c.output().contains("[confirm] 切换核算体系会清空数据！"));
        c.run("answer yes");
        assertTrue(((List<?>) c.form().getModel().getValue("multiplechoiceorg")).isEmpty());
        assertEquals(6L, c.form().getModel().getValue("accountingsys_id"));
    }
}
