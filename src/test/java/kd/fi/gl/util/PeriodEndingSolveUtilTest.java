/*
 * Checks that setCustomParamsToBill puts a "book" custom parameter on the bill a list shows: 0
 * when the list has no filter column for the field, else that column's default value as a long.
 */
package kd.fi.gl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.form.FormView;
import standin.Client;

class PeriodEndingSolveUtilTest {

    @Test
    void theBillOfAListGetsTheBookOfItsFilterOrNone() {
        Client c = new Client("src/test/resources/periodend/periodend.json");
        FormView list = c.open("gl_accountbook_list");
        BeforeShowBillFormEvent none = new BeforeShowBillFormEvent(list, new BillShowParameter());
        PeriodEndingSolveUtil.setCustomParamsToBill(none, list, "bookstype");
        assertEquals(0L, none.getParameter().getCustomParam("book"));
        // The filter column is named after the field plus ".id", and its default "2" is text, yet
        // the parameter comes back as 2L.
        CommonFilterColumn book = new CommonFilterColumn("bookstype.id");
        book.setDefaultValue("2");
        list.filterColumns().add(book);
        BeforeShowBillFormEvent chosen = new BeforeShowBillFormEvent(list, new BillShowParameter());
        PeriodEndingSolveUtil.setCustomParamsToBill(chosen, list, "bookstype");
        assertEquals(2L, chosen.getParameter().getCustomParam("book"));
    }
}
