/*
 * Checks ending and reversing the initialisation of reciprocal balances per account. Ending writes
 * period-0 records to gl_acccurrent and an ended state per account to gl_reci_init_state, and
 * reversing deletes both. Each test opens the list through ReciprocalInitListPluginTest.list;
 * endinit then opens a form of accounts, rows are selected in its entryentity, and btnok confirms.
 * records and endedAccounts read storage ordered by account.
 */
package kd.fi.gl.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Client;

class ReciprocalInitEndInitPluginTest {

    /** The period-0 records: account and local amount. */
    private static List<String> records() {
        return QueryServiceHelper.query("gl_acccurrent", "account,amountlocal",
                new QFilter[] {new QFilter("period", "=", 0L)}, "account").stream()
                .map(r -> r.getLong("account") + ":" + r.getBigDecimal("amountlocal").stripTrailingZeros().toPlainString())
                .collect(Collectors.toList());
    }

    private static List<Long> endedAccounts() {
        return QueryServiceHelper.query("gl_reci_init_state", "account,endinitperiod",
                new QFilter[] {new QFilter("isendinit", "=", true)}, "account").stream()
                .map(r -> r.getLong("account")).collect(Collectors.toList());
    }

    @Test
    void endingMakesEachSelectedAccountsRecordsFromItsRowsAndReturnsSuccess() {
        Client c = ReciprocalInitListPluginTest.list();
        c.run("op importbal");
        c.run("op endinit");
        // The ending form offers accounts 1122 and 2202.
        assertEquals(List.of(1122L, 2202L), c.form().getModel().getEntryEntity("entryentity").stream()
                .map(r -> ((DynamicObject) r.get("account")).getPkValue()).collect(Collectors.toList()));
        c.run("select entryentity 0 1");
        c.run("click btnok");
        assertTrue(c.output().contains("[close] gl_reciprocal_endinit \"success\""));
        assertTrue(c.output().contains("[success] 结束初始化成功"));
        // Account 1122 gets two records, 300 and 200, and 2202 gets one of -500; both accounts are
        // then stored as ended.
        assertEquals(List.of("1122:300", "1122:200", "2202:-500"), records());
        assertEquals(List.of(1122L, 2202L), endedAccounts());
        // After ending, no init row has a reciprocalrecord of 0.
        assertTrue(QueryServiceHelper.query("gl_initacccurrent", "reciprocalrecord", new QFilter[0]).stream()
                .allMatch(r -> r.getLong("reciprocalrecord") != 0L));
    }

    @Test
    void reversingDeletesTheRecordsAndTheStatesAndEndingAgainRemakesThem() {
        Client c = ReciprocalInitListPluginTest.list();
        // Only 2202 is chosen; reversing empties both tables, and ending again makes only its -500
        // record.
        c.run("set account 2202");
        c.run("op endinit");
        c.run("click btnok");
        c.run("op antiendinit");
        c.run("click btnok");
        assertTrue(c.output().contains("[success] 反初始化成功"));
        assertEquals(List.of(), records());
        assertEquals(List.of(), endedAccounts());
        c.run("op endinit");
        c.run("click btnok");
        assertEquals(List.of("2202:-500"), records());
    }

    @Test
    void anEndedBooksAccountMustMatchItsBalanceAndNoSelectionIsRefused() {
        Client c = new Client("src/test/resources/books/books.json");
        c.run("open gl_initbalance_list");
        // closeinit on the balance list first ends the book's initialisation, so ending here
        // compares the rows with the book's balances.
        c.run("op closeinit");
        c.run("open gl_initacccurrent_list");
        c.run("op endinit");
        c.run("select entryentity");
        c.run("click btnok");
        // An empty selection is refused before anything is ended.
        assertTrue(c.output().contains("[error] 请选择数据。"));
        c.run("select entryentity 0 1");
        c.run("click btnok");
        // 1122 differs from its balance and stays on the form, while 2202 ends.
        assertTrue(c.output().contains(
                "[message] 结束初始化提示信息: 1122Receivables科目往来初始化数据与科目余额不一致，不能结束初始化。"));
        assertEquals(List.of(2202L), endedAccounts());
        assertEquals(List.of(1122L), c.form().getModel().getEntryEntity("entryentity").stream()
                .map(r -> ((DynamicObject) r.get("account")).getPkValue()).collect(Collectors.toList()));
    }

    @Test
    void aDisabledBookRefuses() {
        Client c = ReciprocalInitListPluginTest.list();
        // Org 200's book is disabled from the book list; after closing back, endinit gives a tip
        // and the list stays open.
        c.run("open gl_accountbook_list");
        c.run("set org.name 200");
        c.run("search");
        c.run("select 0");
        c.run("op disable");
        c.run("close");
        c.run("op endinit");
        assertTrue(c.output().contains("[tip] 账簿已禁用，不能进行该操作"));
        assertEquals("gl_initacccurrent_list", c.form().getFormShowParameter().getFormId());
    }
}
