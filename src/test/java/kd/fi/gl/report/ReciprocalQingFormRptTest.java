/*
 * Opens the reciprocal report form from the assist fixture and checks its initial state, its
 * account picker and its search. A fresh form lists the currency combo values 1 and 2 plus an
 * all-currencies entry, and keeps the analysis frame hidden. A search makes the frame visible,
 * stores the query parameters in the page cache and posts a reExtractData message to the frame.
 */
package kd.fi.gl.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import standin.Client;

class ReciprocalQingFormRptTest {

    /**
     * Each test builds its own Client, so no form state carries over from one test to the next.
     */
    private static Client open() {
        Client c = new Client("src/test/resources/assist/assist.json");
        c.run("open gl_rpt_reciprocalqing");
        return c;
    }

    @Test
    void aNewFormOffersTheCurrenciesAndAllCurrencies() {
        FormView view = open().form();
        List<ComboItem> items = ((ComboEdit) view.getControl("currency")).comboItems();
        assertEquals(Arrays.asList("1", "2", "allcurrency"), items.stream().map(ComboItem::getValue).collect(Collectors.toList()));
        assertEquals("所有币别", items.get(2).getCaption().toString());
        assertEquals(Boolean.FALSE, view.visibleState().get("qinganalysisap"));
    }

    @Test
    void thePickerOffersEndedLeafWriteOffAccounts() {
        Client c = open();
        c.run("f7 account");
        // The receivable and payable entries must both appear among the printed picker lines,
        // while the next assertion checks that the cash account is left out.
        assertTrue(c.output().contains("[f7] 1122 1122 Receivable") && c.output().contains("[f7] 2202 2202 Payable"));
        assertFalse(c.output().contains("[f7] 1001 1001 Cash"));
    }

    @Test
    void aSearchShowsTheFrameAndHandsItTheQuery() {
        Client c = open();
        c.run("set currency allcurrency");
        c.search();
        assertEquals(Boolean.TRUE, c.form().visibleState().get("qinganalysisap"));
        assertNotNull(c.form().getPageCache().get("reciprocalqueryparam"));
        assertTrue(c.output().contains("[action] postMessage qinganalysisap {\"type\":\"reExtractData\"}"));
    }
}
