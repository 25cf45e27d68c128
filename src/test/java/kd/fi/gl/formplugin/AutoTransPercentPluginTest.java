/*
 * Tests the percent formula form gl_autotranspercent, opened on org 100 with a book type from
 * books.json. It checks the book and period the form resolves and its account picker. It also
 * checks saving, which closes the form and returns the description and pk, or refuses an empty or
 * incomplete formula.
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import standin.Client;

class AutoTransPercentPluginTest {

    private static Client open(String book) {
        Client c = new Client("src/test/resources/books.json");
        c.run("open gl_autotranspercent param-org=100 param-book=" + book);
        return c;
    }

    @Test
    void savingAFormulaReturnsItsDescriptionAndPk() {
        Client c = open("1");
        IDataModel model = c.form().getModel();
        assertEquals(11L, ((DynamicObject) model.getValue("accountbook")).getPkValue());
        assertEquals(202403L, ((DynamicObject) model.getValue("period")).getPkValue());
        c.run("addrow entryentity");
        c.run("set account 1001 0");
        assertEquals(1L, ((DynamicObject) model.getValue("currency", 0)).getPkValue());
        c.run("set percent 25 0");
        c.run("op save");
        String closed = c.output().get(c.output().size() - 1);
        assertTrue(closed.startsWith("[close] gl_autotranspercent {"), closed);
        assertTrue(closed.contains("\"data-desc\":\"+ 1001 Cash(CNY) × 25%\""), closed);
        assertTrue(closed.contains("\"data-pk\":" + model.getDataEntity().getPkValue()), closed);
        // A successful save closes the form, so the Client has no current form.
        assertNull(c.form());
    }

    @Test
    void theAccountPickerKeepsToTheBooksAccountTable() {
        Client c = open("1");
        c.run("f7 account 0");
        // The picker filters on account table 10 and manual accounts, and exactly one account line
        // follows.
        assertTrue(c.output().contains("[f7] bd_accountview where [accounttable = 10, ismanual = true]"));
        assertTrue(c.output().contains("[f7] 1001 1001 Cash"));
        assertEquals(1, c.output().stream().filter(l -> l.startsWith("[f7] ") && !l.contains("where")).count());
    }

    @Test
    void aRowWithoutAnAccountIsRefusedAndNothingIsSaved() {
        Client c = open("1");
        c.run("addrow entryentity");
        c.run("set percent 25 0");
        c.run("op save");
        assertTrue(c.output().contains("[error] 公式解析错误：第1行未选择科目。"));
        // A pk of 0 means the bill was never saved.
        assertEquals(0L, c.form().getModel().getDataEntity().getPkValue());
    }

    @Test
    void anEmptyFormulaIsRefused() {
        Client c = open("1");
        c.run("addrow entryentity");
        c.run("op save");
        assertTrue(c.output().contains("[error] 请编辑有效公式"));
        assertEquals(0L, c.form().getModel().getDataEntity().getPkValue());
    }

    @Test
    void aBookTypeTheOrgHasNoBookOfIsAnError() {
        // Book type 9 has no book in org 100, so the error is shown and accountbook stays empty.
        Client c = open("9");
        assertTrue(c.output().contains("[error] 当前组织与账簿类型下的账簿不存在"));
        assertNull(c.form().getModel().getValue("accountbook"));
    }
}
