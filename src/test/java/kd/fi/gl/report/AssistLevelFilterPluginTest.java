/*
 * Drives the dimension rows of the assist balance report and the tree style it leaves in the
 * report cache. Choosing account 1122 fills the rows with the account's dimensions and presets,
 * and the display type and level of each row decide which cells are enabled. Only one row can show
 * level by level; picking it on one row resets the others, and a search writes that row's tree
 * style to the cache or an empty string when none is chosen. Opening with dimension parameters
 * rebuilds the rows from them.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import standin.Client;

class AssistLevelFilterPluginTest {

    private static Client open() {
        Client c = new Client("src/test/resources/assist/assist.json");
        c.run("open gl_rpt_assistbalance");
        c.run("set account 1122");
        return c;
    }

    /**
     * The search writes the tree style under this key of the shared report cache, so it is read
     * from there.
     */
    private static String treeStyle() {
        return CacheHelper.getDistributeCache(CacheModule.report).get("AssistRptTxtFilterPlugin_param");
    }

    @Test
    void theAccountsDimensionsFillTheRowsWithTheirPresets() {
        // Account 1122 gives three rows: row 0 takes group standard 701 with its display type
        // enabled, row 1 is a text dimension with the text input enabled and display type locked,
        // and row 2 has no group standard but can still change its display type.
        FormView view = open().form();
        IDataModel model = view.getModel();
        assertEquals(3, model.getEntryRowCount("entryentity"));
        assertEquals(701L, model.getValue("groupstandard_id", 0));
        assertEquals(Boolean.TRUE, view.enableState().get("showtype[0]"));
        assertEquals(Boolean.TRUE, view.enableState().get("textinput[1]"));
        assertEquals(Boolean.FALSE, view.enableState().get("showtype[1]"));
        assertEquals(Boolean.TRUE, view.enableState().get("showtype[2]"));
        assertNull(model.getValue("groupstandard", 2));
    }

    @Test
    void levelByLevelOnOneRowResetsTheOthersAndShapesTheTree() {
        Client c = open();
        // Row 2 is set to display type 3 at level 2; choosing type 2 on row 0 then puts row 2 back
        // to type "1" and level 0.
        c.run("set showtype 3 2");
        c.run("set asstlevel 2 2");
        IDataModel model = c.run("set showtype 2 0").getModel();
        assertEquals("1", model.getValue("showtype", 2));
        assertEquals(0, model.getValue("asstlevel", 2));
        // The search stores row 0's style, with bd_customer, category 701 and showType 2, in the
        // cache.
        c.search();
        String style = treeStyle();
        assertTrue(style.contains("\"entityId\":\"bd_customer\"") && style.contains("\"category\":701")
                && style.contains("\"showType\":2"), style);
        // With row 0 on type 3 no row shows level by level, and the search leaves an empty string.
        c.run("set showtype 3 0");
        c.search();
        assertEquals("", treeStyle());
    }

    @Test
    void aDrillInRebuildsTheRowsFromItsDimensionFilters() {
        Client c = new Client("src/test/resources/assist/assist.json");
        // The open command passes f01 as a base-data list [501] and f03 as the text "X-1", which
        // become two rows: row 0 with 501 in its value and row 1 with dimension 303 and the text.
        IDataModel model = c.run("open gl_rpt_assistbalance flex.f01=[501] flex.f03=\"X-1\"").getModel();
        assertEquals(2, model.getEntryRowCount("entryentity"));
        DynamicObjectCollection values = (DynamicObjectCollection) model.getValue("value", 0);
        assertEquals(Collections.singletonList(501L), Collections.singletonList(
                ((DynamicObject) values.get(0).get("fbasedataid")).getPkValue()));
        assertEquals(303L, ((DynamicObject) model.getValue("fieldname", 1)).getPkValue());
        assertEquals("X-1", model.getValue("textinput", 1));
    }
}
