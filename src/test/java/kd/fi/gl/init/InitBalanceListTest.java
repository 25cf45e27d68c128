/*
 * Drives the opening balance list: its org and book type filter defaults, ending and reversing
 * initialisation, the row check in modify, and the batch end. endedInit reads isendinit from
 * storage for an org's book of book type 1, so the tests check the stored flag as well as the
 * form.
 */
package kd.fi.gl.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Client;

class InitBalanceListTest {

    private static Client list() {
        Client c = new Client("src/test/resources/books/books.json");
        c.run("open gl_initbalance_list");
        return c;
    }

    private static boolean endedInit(long org) {
        return QueryServiceHelper.queryOne("gl_accountbook", "isendinit",
                new QFilter[] {new QFilter("org", "=", org), new QFilter("bookstype", "=", 1L)}).getBoolean("isendinit");
    }

    @Test
    void theLoginOrgsBookIsShownAndEndingItsInitialisationLocksTheEditButtons() {
        Client c = list();
        CommonFilterColumn org = (CommonFilterColumn) c.form().filterColumns().get(0);
        // The filters default to org 200 and book type 1, and the model shows that book's end
        // period, 1202401.
        assertEquals("200", org.getDefaultValue());
        assertEquals("1", c.form().filterColumns().get(1).getDefaultValue());
        assertEquals(1202401L, c.form().getModel().getValue("endinitperiod_id"));
        assertEquals(List.of(701L, 702L), c.rows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // Ending sets the stored flag and disables closeinit; reversing clears it and enables new
        // again.
        c.run("op closeinit");
        assertTrue(c.output().contains("[success] 结束初始化成功"));
        assertTrue(endedInit(200L));
        assertFalse(c.form().isEnabled("closeinit", -1));
        c.run("op anticloseinit");
        assertTrue(c.output().contains("[success] 反初始化成功"));
        assertFalse(endedInit(200L));
        assertTrue(c.form().isEnabled("new", -1));
    }

    @Test
    void modifyTakesExactlyOneRow() {
        Client c = list();
        c.rows();
        // Modify is refused both with no row and with two rows selected.
        c.run("op modify");
        assertTrue(c.output().contains("[error] 请选择余额数据"));
        c.run("select 0 1");
        c.run("op modify");
        assertTrue(c.output().contains("[error] 请选择单条数据"));
    }

    @Test
    void theBatchEndOffersTheOrgsStillToEndAndReportsEach() {
        Client c = list();
        // batchcloseinit offers orgs 100 and 200; selecting both and closing ends both, reports
        // success and disables import.
        c.run("op batchcloseinit");
        List<Object> offered = c.rows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(List.of(100L, 200L), offered);
        c.run("select 0 1");
        c.run("close");
        assertTrue(c.output().contains("[success] 全部结束初始化成功。"));
        assertTrue(endedInit(100L));
        assertTrue(endedInit(200L));
        assertFalse(c.form().isEnabled("import", -1));
    }
}
