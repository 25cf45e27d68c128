/*
 * Tests the subsidiary ledger, whose report shows a tree of dimension values that selects the rows
 * listed. report opens the ledger, sets book and period filters and adds two dimension rows to
 * entryentity. Choosing a tree row narrows the list to that node's values. The tests cover
 * building the tree, filter checks, balance direction, refresh, and export and print.
 */
package kd.fi.gl.report;

import static kd.fi.gl.TestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import standin.Client;

class SubsiDiaryTreeFormRptTest {
    private static final String DATA = "src/test/resources/ledger/ledger.json";

    /** The subsidiary ledger of org 100 with the dimensions Dept (level by level) and Contract. */
    private static Client report(String... data) {
        // In each set line the last number is the entry row: row 0 gets field 3 with display type
        // 2, and row 1 gets field 4 with the default type.
        return run(new Client(data), "open gl_rpt_subsidiaryledger", "set booktype 1", "set periodtype 1",
                "set startperiod 1202311", "set endperiod 1202312", "addrow entryentity", "set fieldname 3 0",
                "set showtype 2 0", "addrow entryentity", "set fieldname 4 1");
    }

    @Test
    void theTreeOfDimensionValuesLeadsTheList() {
        Client c = report(DATA);
        assertNull(c.search());
        IDataModel model = c.form().getModel();
        // Row 0 is a group node, and row 2 has parent id 51 and shows contract C-2.
        assertEquals(3, model.getEntryRowCount("treeentryentity"));
        assertEquals(true, model.getValue("isGroupNode", 0));
        assertEquals(51L, model.getValue("pid", 2));
        assertEquals("C-2", model.getValue("textfield0", 2));
        // the first node is the group of both departments
        assertEquals(2, c.form().rows().size());
        // Choosing tree row 2 narrows the list to one row, whose f0001 dimension is 53.
        c.run("row treeentryentity 2");
        assertEquals(1, c.form().rows().size());
        assertEquals(53L, c.form().rows().get(0).getDynamicObject("f0001").getPkValue());
    }

    @Test
    void aSearchNeedsADimensionAndOneTreeAtMost() {
        Client c = new Client(DATA);
        c.run("open gl_rpt_subsidiaryledger");
        assertNull(c.search());
        assertTrue(c.output().contains("[tip] 核算项目类型不能为空！"));
        c = report(DATA);
        // Giving row 1 display type 2 as well is refused with a tip, and its showtype stays "1".
        c.run("set fieldname 3 1");
        IDataModel model = c.run("set showtype 2 1").getModel();
        assertTrue(c.output().contains("[tip] 只能选择一个核算维度为逐级或者指定显示方式"));
        assertEquals("1", model.getValue("showtype", 1));
    }

    @Test
    void balancesFollowTheAccountsDirectionUnlessTheParameterKeepsTheirSign() {
        Client c = report(DATA);
        c.search();
        List<DynamicObject> rows = c.form().rows();
        // By default the balance is shown as 60 with direction -1. With the showbydc fixture the
        // sign is kept, so the same row shows direction 1 and -60.
        assertEquals("-1", rows.get(0).getString("dc"));
        assertEquals(0, new BigDecimal("60").compareTo(rows.get(0).getBigDecimal("endlocal")));
        c.run("link voucherno 0");
        // The voucher link passes every voucher id of the row, 11 and 12, as strings.
        assertTrue(c.output().contains("[open] gl_voucher {\"orgId\":100,\"pkIds\":[\"11\",\"12\"]} pk=11"));

        c = report(DATA, "src/test/resources/ledger/showbydc.json");
        c.search();
        rows = c.form().rows();
        assertEquals("1", rows.get(0).getString("dc"));
        assertEquals(0, new BigDecimal("-60").compareTo(rows.get(0).getBigDecimal("endlocal")));
    }

    @Test
    void aRefreshRebuildsTheTreeOfTheLastSearch() {
        Client c = report(DATA);
        c.search();
        c.run("row treeentryentity 2");
        // The second search uses end period 1202311. The refresh rebuilds the tree from that last
        // search, leaving two nodes.
        c.run("set endperiod 1202311");
        c.search();
        c.run("item refresh");
        // November only: the group and North sales, not December's South sales
        IDataModel model = c.form().getModel();
        assertEquals(2, model.getEntryRowCount("treeentryentity"));
        assertEquals(52L, ((DynamicObject) model.getValue("basedata0", 1)).getPkValue());
    }

    @Test
    void afterAnExportOrAPrintATreeRowShowsPlainRows() {
        Client c = report(DATA);
        c.search();
        for (String item : new String[] {"syncexportall", "barprint", "printview"}) {
            c.run("item " + item);
            // Each export or print opens a form that is closed before tree row 1 is chosen. The
            // item name serves as the failure message.
            c.run("close");
            c.run("row treeentryentity 1");
            // the account shows on an account's first row only
            assertEquals("", c.form().rows().get(0).getString("accountnumber"), item);
        }
    }

    @Test
    void exportAndPrintNeedRowsAndThePrintPermission() {
        Client c = report(DATA);
        // Before any search there are no rows, so the export is refused.
        c.run("item syncexportall");
        assertTrue(c.output().contains("[tip] 数据为空，不能引出"));
        c.search();
        c.run("item syncexportall");
        assertEquals("gl_reportexportall", c.form().getFormShowParameter().getFormId());
        c.run("close");
        c.run("item barprint");
        assertTrue(c.output().stream().anyMatch(l -> l.startsWith("[open] bos_printprogress {\"rowCount\":2,")));

        // The noprint fixture withholds the print permission, so printing gives a tip instead of
        // opening the progress form.
        c = report(DATA, "src/test/resources/ledger/noprint.json");
        c.search();
        c.run("item barprint");
        assertTrue(c.output().contains("[tip] 请分配打印权限"));
    }
}
