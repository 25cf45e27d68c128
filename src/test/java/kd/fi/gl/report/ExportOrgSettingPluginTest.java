/*
 * Drives the sub-ledger report through a scripted Client loaded from the ledger fixture. The
 * fast-mode system property is on only for the export-all click, which makes the org-setting
 * dialog open first. The test then walks that dialog: an empty org list and an org without export
 * permission are each refused with a tip. A permitted org opens the export form, whose
 * base64-serialized selection carries that org's id.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import standin.Client;

class ExportOrgSettingPluginTest {
    private static final String FAST_MODE = "fi.gl.report.subledger.export.fastmode";

    @Test
    void inFastModeTheSubLedgersExportChoosesItsOrgsFirst() {
        Client c = new Client("src/test/resources/ledger/ledger.json");
        c.run("open gl_rpt_subledger");
        // The property is cleared in the finally block so that a failing click does not leave fast
        // mode on for later tests in the same JVM.
        System.setProperty(FAST_MODE, "true");
        try {
            c.run("item syncexportall");
        } finally {
            System.clearProperty(FAST_MODE);
        }
        assertEquals("gl_exportorg_setting", c.form().getFormShowParameter().getFormId());
        DynamicObjectCollection orgs = (DynamicObjectCollection) c.form().getModel().getValue("orgs");
        // The dialog opens with org 100 already in its org list, before anything is set.
        assertEquals(100L, orgs.get(0).get("fbasedataid_id"));
        c.run("set orgs -");
        c.run("click btnok");
        assertTrue(c.output().contains("[tip] 请选择核算组织"));
        c.run("set orgs 200");
        c.run("click btnok");
        assertTrue(c.output().contains("[tip] 请分配引出权限"));
        c.run("set orgs 100");
        c.run("click btnok");
        assertEquals("gl_reportexportall_subsi", c.form().getFormShowParameter().getFormId());
        Map<?, ?> chosen = (Map<?, ?>) SerializationUtils.deSerializeFromBase64(
                (String) c.form().getFormShowParameter().getCustomParam("selectobj"));
        assertEquals("[100]", chosen.get("orgIdList").toString());
    }
}
