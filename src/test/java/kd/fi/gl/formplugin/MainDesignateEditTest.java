/*
 * Drives the main cash-flow designation form, which splits debit and credit totals into cash and
 * non-cash rows. A main cash-flow item can be designated on those rows or cancelled from them. It
 * reuses CashFlowDesignatePluginTest's data and its rows, entry and balance helpers, with prefixes
 * debit and credit for the two grids and maincf for the entry columns. Operations end in _d or _c
 * for the debit or credit grid and act on the row last picked there. Expanding inserts rows under
 * that row, and folding removes them.
 */
package kd.fi.gl.formplugin;

import static kd.fi.gl.TestSupport.run;
import static kd.fi.gl.formplugin.CashFlowDesignatePluginTest.balance;
import static kd.fi.gl.formplugin.CashFlowDesignatePluginTest.entry;
import static kd.fi.gl.formplugin.CashFlowDesignatePluginTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.Client;

class MainDesignateEditTest {

    private static Client open(int org, int bookType) {
        Client c = new Client(CashFlowDesignatePluginTest.DATA);
        c.run("open gl_accdesignate org=" + org + " booktype=" + bookType + " startperiod=1202403");
        return c;
    }

    @Test
    void theTotalsSpreadByAccountItemAndDimensionAndFold() {
        Client c = open(100, 1);
        // Each grid starts with two rows, cash and non-cash.
        assertEquals(List.of("现金类 200", "非现金类 1450"), rows(c, "debitentry", "debit"));
        assertEquals(List.of("现金类 200", "非现金类 500"), rows(c, "creditentry", "credit"));
        // Expanding the cash row puts its one account, 1001_Cash, at index 1.
        c.run("row debitentry 0");
        c.run("op byacct_d");
        assertEquals("1001_Cash 200", rows(c, "debitentry", "debit").get(1));
        // Row 2 is now the non-cash total; after it is expanded by account, row 3
        // (1122_Receivables, 1150) splits by item into 150 on CF01 and 1000 unprocessed.
        c.run("row debitentry 2");
        c.run("op byacct_d");
        c.run("row debitentry 3");
        c.run("op bycf_d");
        assertEquals(List.of("现金类 200", "1001_Cash 200", "非现金类 1450", "1122_Receivables 1150",
                "CF01_Cash from sales 150", "未处理现金流量 1000", "6001_Sales 300"), rows(c, "debitentry", "debit"));
        // After folding row 3's items, row 4 is expanded by dimension and its dimension row lands
        // at index 5.
        c.run("op fold_d");
        c.run("op byacct_d");
        c.run("row debitentry 4");
        c.run("op byassgrp_d");
        // The dimension label carries a trailing space and line break, which replace strips before
        // comparing.
        assertEquals("Department:Sales dept 1000", rows(c, "debitentry", "debit").get(5).replace(" \n", ""));
        // Folding the non-cash row 2 removes every row beneath it and leaves the cash rows as they
        // were.
        c.run("row debitentry 2");
        c.run("op fold_d");
        assertEquals(List.of("现金类 200", "1001_Cash 200", "非现金类 1450"), rows(c, "debitentry", "debit"));
    }

    @Test
    void aMainItemGoesOnTheRowsNonCashEntriesWithItsDimensionAndComesOff() {
        Client c = open(100, 1);
        // Expanding the non-cash row makes row 3 6001_Sales with 300, which gets item CF01.
        c.run("row debitentry 1");
        c.run("op byacct_d");
        c.run("row debitentry 3");
        c.run("op designatecf_d");
        c.run("answer ok");
        c.rows();
        c.run("select 0");
        c.run("close");
        assertEquals("CF01_Cash from sales 300", rows(c, "debitentry", "debit").get(4));
        // Voucher 9002's entry takes item 501 and 300 with statuses 3 and 0.
        assertEquals("501 300 30", entry(9002, 90022, "maincf"));
        assertEquals("450", balance(501, 0)); // with the 150 of voucher 9006

        // an item with a dimension asks for the dimension first
        c.run("row creditentry 1");
        c.run("op byacct_c");
        c.run("row creditentry 2");
        c.run("op designatecf_c");
        c.run("answer ok");
        c.rows();
        c.run("select 2");
        c.run("close");
        assertTrue(c.output().contains("[open] gl_accdesignate_assgrp {\"cfid\":503,\"org\":\"100\",\"booktype\":\"1\","
                + "\"voucherid\":[9003],\"acctid\":\"2202\"}"));
        // close 72 returns dimension 72 from that form.
        c.run("close 72");
        // the item, its amount and the dimension on the entry; the statuses; the item's balance
        assertEquals(List.of("503 500 31", "500"), List.of(entry(9003, 90031, "maincf"), balance(503, 72)));

        // Cancel on item row 3 returns the 500 to unprocessed, resets the entry to 0 0 with
        // statuses 1 and 0, and deletes the balance. String.valueOf prints the missing balance as
        // null, which is shown here as none.
        c.run("row creditentry 3");
        c.run("op cancelcf_c");
        assertEquals(List.of("未处理现金流量 500", "0 0 10", "none"), List.of(rows(c, "creditentry", "credit").get(3),
                entry(9003, 90031, "maincf"), String.valueOf(balance(503, 72)).replace("null", "none")));
    }

    @Test
    void receiptsGivenAnOutflowItemAreDoneInFullAndListedSoNotInPart() {
        // On the status.json data, row 2 after expanding cash is the non-cash total, and select 1
        // gives it the outflow item 502.
        Client c = run(new Client("src/test/resources/cfdesignate/status.json"),
                "open gl_accdesignate org=100 booktype=1 startperiod=1202403", "row debitentry 0", "op byacct_d",
                "row debitentry 2", "op designatecf_d", "answer ok");
        c.rows();
        run(c, "select 1", "close");
        // the revenue rows of R001 (480 of 480 received) and R002 (400 of 1000) in the outflow item's direction
        assertEquals(List.of("502 -480 30", "502 -400 20"), List.of(entry(9202, 92022, "maincf"),
                entry(9203, 92032, "maincf")));
        // mainstatus 7 lists P001 and R001; R002, covered for only 400 of 1000, is not among them.
        run(c, "open gl_cashflowlist org=\"100\" booktype=\"1\"", "set mainstatus 7", "search");
        // distinct collapses a voucher's several entry rows into one number.
        assertEquals(List.of("P001", "R001"), c.form().rows().stream().map(r -> r.getString("billno")).distinct()
                .collect(Collectors.toList()));
    }

    @Test
    void presetAppliesTheMappingAndADisabledBookRefusesDesignation() {
        Client c = open(100, 1);
        c.run("item preset");
        c.run("answer ok");
        assertTrue(c.output().contains("[success] 预设成功"));
        // Preset gives 9001's entry item 501 for 1000 with statuses 3 and 1, and leaves 9002 at 0
        // with statuses 1 and 0.
        assertEquals("501 1000 31", entry(9001, 90012, "maincf"));
        assertEquals("0 0 10", entry(9002, 90022, "maincf"));
        c = open(200, 1);
        c.run("item preset");
        c.run("answer ok");
        assertTrue(c.output().contains("[tip] 没有设置科目映射关系"));
        // Book type 2 refuses designation before any row is picked.
        c = open(100, 2);
        c.run("op designatecf_d");
        assertTrue(c.output().contains("[tip] 账簿已禁用，不能进行该操作"));
    }

    @Test
    void rowsDrillToTheirVouchersOrTheCashFlowList() {
        Client c = open(100, 1);
        c.run("row debitentry 1");
        c.run("op byacct_d");
        // On an account row the link opens a gl_voucher form.
        c.run("link debitaccount 3");
        assertEquals("gl_voucher", c.form().getFormShowParameter().getFormId());
        c.run("close");
        // On item row 3 (CF01 of the non-cash total) the link opens the cash-flow list instead,
        // with source MainDesignate, voucher 9006, the item number and type main.
        c.run("row debitentry 2");
        c.run("op bycf_d");
        c.run("link debitaccount 3");
        assertTrue(c.output().contains("[open] gl_cashflowlist {\"multiselect\":false,\"source\":\"MainDesignate\","
                + "\"org\":\"100\",\"booktype\":\"1\",\"ids\":[9006],\"num\":\"CF01\",\"type\":\"main\"}"));
    }
}
