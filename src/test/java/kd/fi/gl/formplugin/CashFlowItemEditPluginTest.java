package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Client;

class CashFlowItemEditPluginTest {
    static final String DATA = "src/test/resources/cashflow/cashflow.json";

    private static Client open(long voucherId) {
        Client c = new Client(DATA);
        c.run("open gl_voucher_cashflowedit pk=" + voucherId);
        return c;
    }

    /** An entry row's cash-flow cells: "main item id, its amount, dimension; supplementary item id, its amount". */
    private static String row(Client c, int row) {
        DynamicObject r = c.form().getModel().getEntryRowEntity("entries", row);
        return id(r, "maincfitem") + " " + amount(r, "maincfamount") + " " + id(r, "maincfassgrp") + "; "
                + id(r, "suppcfitem") + " " + amount(r, "suppcfamount");
    }

    private static long id(DynamicObject r, String field) {
        DynamicObject o = r.getDynamicObject(field);
        return o == null ? 0L : o.getLong("id");
    }

    private static String amount(DynamicObject r, String field) {
        BigDecimal v = r.getBigDecimal(field);
        return v.stripTrailingZeros().toPlainString();
    }

    @Test
    void mainAndSupplementaryItemsGetTheirAmountsAndTheSavedVoucherKeepsThem() {
        Client c = open(51);
        // the receivable (credit 30) gets CF01, whose customer dimension comes from the row's; the
        // sales row (P&L, credit 70) gets CF04, of no deal activity
        c.run("set maincfitem 501 2");
        c.run("set suppcfitem 602 2");
        c.run("set maincfitem 504 1");
        c.run("set suppcfitem 601 1");
        assertEquals("501 30 71; 602 30", row(c, 2));
        assertEquals("504 70 0; 601 -70", row(c, 1));
        c.run("op save");
        c.run("close");
        assertTrue(c.output().contains("[close] gl_voucher_cashflowedit true"));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(51L, "gl_voucher");
        DynamicObject entry = saved.getDynamicObjectCollection("entries").get(2);
        assertEquals(501L, entry.getDynamicObject("maincfitem").getLong("id"));
        assertEquals("30", amount(entry, "suppcfamount"));
        assertEquals("C", saved.getString("billstatus"));
    }

    @Test
    void theMainItemColumnsHideWhenAllAccountsAreCashOrAllAreNot() {
        Client c = open(58); // bank and cash
        assertEquals(Boolean.FALSE, c.form().visibleState().get("maincfitem"));
        assertEquals(Boolean.FALSE, c.form().visibleState().get("maincfamount"));
        c = open(52); // expenses and depreciation
        assertEquals(Boolean.FALSE, c.form().visibleState().get("maincfassgrp"));
        c = open(51); // cash against sales and receivables
        assertNull(c.form().visibleState().get("maincfitem"));
        // the cash row's main item is locked, the others' open
        assertEquals(Boolean.FALSE, c.form().enableState().get("maincfitem[0]"));
        assertEquals(Boolean.TRUE, c.form().enableState().get("maincfitem[1]"));
    }

    @Test
    void aNewMainItemNegatesForOutflowsClearsTheSupplementaryItemAndClearingEmptiesTheRow() {
        Client c = open(51);
        c.run("set maincfitem 501 2");
        c.run("set suppcfitem 602 2");
        c.run("set maincfitem 502 2"); // an outflow item without dimensions
        assertEquals("502 -30 0; 0 0", row(c, 2));
        c.run("set maincfitem 501 2");
        c.run("set suppcfitem 602 2");
        c.run("set maincfitem - 2");
        assertEquals("0 0 0; 0 0", row(c, 2));
    }

    @Test
    void theSupplementaryAmountFollowsTheAccountAndMainItem() {
        Client c = open(52);
        c.run("set suppcfitem 601 1"); // no main item: credit - debit
        assertEquals("0 0 0; 601 30", row(c, 1));
        c.run("set suppcfitem - 1");
        assertEquals("0 0 0; 0 0", row(c, 1));
        c = open(51);
        c.run("set maincfitem 502 2"); // not P&L, a deal item: its main amount, negated for an outflow
        c.run("set suppcfitem 602 2");
        assertEquals("502 -30 0; 602 30", row(c, 2));
        c.run("set maincfitem 501 1"); // P&L with a deal item: no rule, the amount stays
        c.run("set suppcfitem 601 1");
        assertEquals("501 70 0; 601 0", row(c, 1));
        assertFalse(c.output().stream().anyMatch(l -> l.startsWith("[tip]") || l.startsWith("[exception]")));
    }
}
