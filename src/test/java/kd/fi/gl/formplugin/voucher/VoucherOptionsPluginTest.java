/*
 * Checks the voucher options form, which keeps per org which entry fields are autofilled and
 * whether rates are updated. MEASURE_UNIT and QUANTITY are row indices in the autofill entry.
 * Saving closes the form, and reopening for the same org reads the saved values back.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import standin.Client;

class VoucherOptionsPluginTest {

    private static final int MEASURE_UNIT = 3;
    private static final int QUANTITY = 5;

    @Test
    void savedOptionsShowWhenTheFormOpensAgain() {
        Client c = new Client("src/test/resources/books.json");
        IDataModel model = c.run("open gl_voucheroptions orgId=100").getModel();
        assertEquals("quantity", model.getValue("fieldmark", QUANTITY));
        c.run("set isautofill true " + QUANTITY);
        // Checking quantity at row 5 also checks measure unit at row 3.
        assertEquals(true, model.getValue("isautofill", MEASURE_UNIT));
        c.run("set updaterate true");
        c.run("click btn_save");
        assertTrue(c.output().contains("[close] gl_voucheroptions"));

        IDataModel again = c.run("open gl_voucheroptions orgId=100").getModel();
        assertEquals(true, again.getValue("isautofill", QUANTITY));
        assertEquals(true, again.getValue("isautofill", MEASURE_UNIT));
        // Row 0 was never checked and stays false, and row 5's field name is read back.
        assertEquals(false, again.getValue("isautofill", 0));
        assertEquals(true, again.getValue("updaterate"));
        assertEquals("数量", again.getValue("field", QUANTITY));
    }

    @Test
    void uncheckingQuantityLeavesMeasureUnitChecked() {
        Client c = new Client("src/test/resources/books.json");
        IDataModel model = c.run("open gl_voucheroptions orgId=100").getModel();
        c.run("set isautofill true " + QUANTITY);
        c.run("set isautofill false " + QUANTITY);
        // Unchecking quantity does not undo the measure unit check that came with it.
        assertEquals(true, model.getValue("isautofill", MEASURE_UNIT));
    }

    @Test
    void withoutAnOrgTheFormTellsTheUserAndShowsNoOptions() {
        Client c = new Client("src/test/resources/books.json");
        IDataModel model = c.run("open gl_voucheroptions").getModel();
        // Without orgId the form shows a tip and its autofill entry stays empty.
        assertTrue(c.output().contains("[tip] 页面参数有误，请刷新后重试或联系管理员查看日志"));
        assertEquals(0, model.getEntryEntity("autofillentry").size());
    }
}
