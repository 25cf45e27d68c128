/*
 * Exercises the reciprocal initial-balance list form by driving a Client over a JSON data set with
 * text commands and checking both its printed output lines and the gl_initacccurrent rows stored
 * afterwards. Each test opens a fresh list through list(), so no state carries between tests apart
 * from what a test itself writes. The rows helper turns an account's stored rows into short
 * "group:amount" strings, so that whole imports can be compared as one list. The tests cover the
 * default filters, the new-row currency check, importing balances with a confirmation before
 * replacing rows, a refused delete, and delete-all after initialisation has ended.
 */
package kd.fi.gl.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Client;

class ReciprocalInitListPluginTest {

    /**
     * Builds a client on the books data set and opens the list form, which fills its filter
     * defaults on open.
     */
    static Client list() {
        Client c = new Client("src/test/resources/books/books.json");
        c.run("open gl_initacccurrent_list");
        return c;
    }

    /** The account's initial rows: assist group and local amount. */
    static List<String> rows(long account) {
        // Orders by assgrp so the list is stable, and strips trailing zeros so an amount stored as
        // 300.00 becomes "300" (3E+2 printed plain) and a row reads "81:300".
        return QueryServiceHelper.query("gl_initacccurrent", "assgrp,amountlocal", new QFilter[] {
            new QFilter("account", "=", account)}, "assgrp").stream()
                .map(r -> r.getLong("assgrp") + ":" + r.getBigDecimal("amountlocal").stripTrailingZeros().toPlainString())
                .collect(Collectors.toList());
    }

    @Test
    void theFiltersAndTheFirstReciprocalAccountDefaultAndThePickerOffersReciprocalAccounts() {
        // The opened form's model carries the defaults: org 200, book type 1, account 1122,
        // end-init period 1202401 and currency 1, with the account table id 10 kept in the page
        // cache rather than the model.
        Client c = list();
        IDataModel model = c.form().getModel();
        assertEquals(200L, model.getValue("org_id"));
        assertEquals(1L, model.getValue("booktype_id"));
        assertEquals(1122L, model.getValue("account_id"));
        assertEquals(1202401L, model.getValue("endinitperiod_id"));
        assertEquals(1L, model.getValue("currency_id"));
        assertEquals("10", c.form().getPageCache().get("accounttable"));
        c.run("f7 account");
        // The account picker lists the reciprocal accounts 1122 and 2202 but not the cash account
        // 1001.
        assertTrue(c.output().containsAll(List.of("[f7] 1122 1122 Receivables", "[f7] 2202 2202 Payables")));
        assertFalse(c.output().contains("[f7] 1001 1001 Cash"));
    }

    @Test
    void aNewRowNeedsACurrency() {
        Client c = list();
        // "-" clears the currency, so the new operation stops with the select-currency error; once
        // currency 1 is set again, new opens the gl_initacccurrent form and passes the current
        // account 1122 as a custom parameter.
        c.run("set currency -");
        c.run("op new");
        assertTrue(c.output().contains("[error] 请选择币别"));
        c.run("set currency 1");
        c.run("op new");
        assertEquals("gl_initacccurrent", c.form().getFormShowParameter().getFormId());
        assertEquals(1122L, c.form().getFormShowParameter().getCustomParam("account"));
    }

    @Test
    void balancesComeInAsRowsByAssistGroupReplacingTheAccountsRowsAfterAsking() {
        Client c = list();
        // The import on the default account 1122 gives one row per assist group: group 81 with 300
        // and group 82 with 200.
        c.run("op importbal");
        assertEquals(List.of("81:300", "82:200"), rows(1122L));
        c.run("set account 2202");
        c.run("op importbal");
        // Account 2202's import asks before deleting the account's existing reciprocal rows, and
        // only after "answer ok" does the account hold the single imported row, group 81 with
        // -500.
        assertTrue(c.output().contains("[confirm] 引入核算维度余额将删除科目下原有往来初始化数据，是否继续？"));
        c.run("answer ok");
        assertEquals(List.of("81:-500"), rows(2202L));
        DynamicObject row = QueryServiceHelper.queryOne("gl_initacccurrent", "biznum,bizdate",
                new QFilter[] {new QFilter("account", "=", 2202L)});
        // An imported row has an empty business number and its business date is 2023-12-31.
        assertEquals("", row.getString("biznum"));
        assertEquals("2023-12-31", String.format("%tF", row.getDate("bizdate")));
    }

    @Test
    void importingAllAsksWhenAnyAccountHasRows() {
        Client c = list();
        c.run("op importbalall");
        assertTrue(c.output().contains("[confirm] 引入核算维度余额将删除科目下原有往来初始化数据，是否继续？"));
    }

    @Test
    void anImportWhoseOldRowsCannotGoAddsNoRows() {
        // The second data file is loaded on top of books.json and makes the old rows' deletion
        // fail with "referenced by a record"; 2202 still holds only its one row, so the import put
        // nothing beside it.
        Client c = new Client("src/test/resources/books/books.json", "src/test/resources/books/refusedelete.json");
        c.run("open gl_initacccurrent_list");
        c.run("set account 2202");
        c.run("op importbal");
        c.run("answer ok");
        assertTrue(c.output().contains("[error] referenced by a record"));
        assertEquals(List.of("81:-500"), rows(2202L));
    }

    @Test
    void deleteAllAsksAndKeepsTheRowsOfEndedAccounts() {
        Client c = list();
        c.run("op importbal");
        // Ending initialisation (endinit, then btnok) before deleteall keeps 1122's two imported
        // rows while 2202's rows go, and two gl_acccurrent records with period 0 remain, as many
        // as 1122 has rows.
        c.run("op endinit");
        c.run("click btnok");
        c.run("item deleteall");
        c.run("answer ok");
        assertEquals(List.of("81:300", "82:200"), rows(1122L));
        assertEquals(List.of(), rows(2202L));
        assertEquals(2, QueryServiceHelper.query("gl_acccurrent", "id", new QFilter[] {new QFilter("period", "=", 0L)}).size());
    }
}
