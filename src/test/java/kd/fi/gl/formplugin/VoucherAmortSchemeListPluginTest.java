/*
 * Tests the voucher amortisation scheme list, opened through a Client over the amort fixture. It
 * checks what each scheme row shows for the current period, that the voucher-number hyperlink
 * opens its voucher, and what the export writes for destination accounts. Every test builds its
 * own Client through list().
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Client;

class VoucherAmortSchemeListPluginTest {

    /**
     * Loads the amort fixture into a new Client and opens the list form, so callers can read rows
     * or run commands against it.
     */
    private static Client list() {
        Client c = new Client("src/test/resources/amort/amort.json");
        c.run("open gl_voucheramortacheme_list");
        return c;
    }

    @Test
    void eachSchemeShowsThisPeriodsAmountAndVoucher() {
        Map<Object, DynamicObject> rows = new HashMap<>();
        // Rows are keyed by primary key, so the assertions below hold whatever order the list
        // returns.
        list().rows().forEach(r -> rows.put(r.getPkValue(), r));
        // compareTo is used rather than equals because BigDecimal.equals also compares scale, so
        // 1000.00 would not equal 1000.
        assertEquals(0, new BigDecimal("1000").compareTo(rows.get(801L).getBigDecimal("curamortamount")));
        assertEquals("C", rows.get(801L).getString("billstatus"));
        assertEquals("0001", rows.get(801L).getString("vouchernumber"));
        // a custom scheme amortises nothing in a period it has no row for
        assertEquals(0, BigDecimal.ZERO.compareTo(rows.get(802L).getBigDecimal("curamortamount")));
        assertNull(rows.get(802L).get("vouchernumber"));
    }

    @Test
    void theVoucherNumberOpensTheVoucherOnce() {
        Client c = list();
        // Reading the rows first fills the list, so that the link command finds a row at index 0.
        c.rows();
        c.run("link vouchernumber 0");
        // Counting exact matches proves the voucher is opened once and not repeated.
        assertEquals(1, c.output().stream().filter(l -> l.equals("[open] gl_voucher {} pk=9001")).count());
    }

    @Test
    void theExportWritesTheDimensionTexts() {
        Client c = list();
        DynamicObject[] exported = c.export();
        assertEquals("Department:D01;", exported[0].getDynamicObjectCollection("destaccounts").get(0).getString("destassgrp"));
        // A scheme without dimension texts exports an empty string rather than null.
        assertEquals("", exported[1].getDynamicObjectCollection("destaccounts").get(0).getString("destassgrp"));
    }
}
