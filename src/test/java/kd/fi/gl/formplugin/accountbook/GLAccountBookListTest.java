/*
 * Tests the account book list: which books the permitted orgs bring into view, the opened periods
 * and numbers shown per row, the confirmations of the disable operation and the accounting-system
 * hyperlink. list() opens the list, filters it to orgs 100 and 300 and searches. row() turns a
 * book id into its row index, so selection and links do not depend on row order. The effect of
 * disabling is read straight from the enable field of gl_accountbook.
 */
package kd.fi.gl.formplugin.accountbook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import standin.Client;

class GLAccountBookListTest {

    /**
     * The search after setting the filter is what fills the rows that rows() returns.
     */
    private static Client list() {
        Client c = new Client("src/test/resources/accountbooks.json");
        c.run("open gl_accountbook_list");
        c.run("set org.name 100,300"); // the permitted orgs
        c.run("search");
        return c;
    }

    /**
     * Returns enable as text; the tests read "1" before disabling and "0" after.
     */
    private static String enable(long bookId) {
        return QueryServiceHelper.queryOne("gl_accountbook", "enable", new QFilter("id", "=", bookId).toArray())
                .getString("enable");
    }

    /**
     * indexOf gives -1 when the book is not listed, and that -1 would be passed on to select or
     * link.
     */
    private static int row(Client c, long bookId) {
        List<Object> ids = c.rows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        return ids.indexOf(bookId);
    }

    @Test
    void rowsShowThePermittedOrgsBooksWithTheirOpenedPeriods() {
        Client c = list();
        List<DynamicObject> rows = c.rows();
        // Only books of orgs 100 and 300 are listed, in this order.
        assertEquals(List.of(11L, 12L, 13L, 31L), rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // Several opened periods are joined with semicolons; a book with none shows an empty
        // string.
        assertEquals("2024-02;2024-03", rows.get(0).getString("openedperiod"));
        assertEquals("", rows.get(1).getString("openedperiod"));
        assertEquals("1001@01", rows.get(0).getString("number"));
        assertEquals("HO-TAX", rows.get(1).getString("number"));
    }

    @Test
    void aUserWithoutAnyPermittedOrgSeesNoBook() {
        // The second fixture gives the user no permitted org, so the list stays empty even without
        // a search.
        Client c = new Client("src/test/resources/accountbooks.json", "src/test/resources/noorgs.json");
        c.run("open gl_accountbook_list");
        assertTrue(c.rows().isEmpty());
    }

    @Test
    void theOrgFilterOffersThePermittedOrgsWithBooks() {
        Client c = list();
        CommonFilterColumn org = (CommonFilterColumn) c.form().filterColumns().get(0);
        // The org filter's items are the permitted orgs that have books, and the first of them is
        // the default.
        assertEquals(List.of("100", "300"), org.getComboItems().stream().map(i -> i.getValue()).collect(Collectors.toList()));
        assertEquals("100", org.getDefaultValue());
    }

    @Test
    void disablingABookWithUnauditedVouchersAsksFirst() {
        Client c = list();
        c.select(row(c, 11L));
        c.run("op disable");
        assertTrue(c.output().contains("[confirm] 禁用账簿中存在未审核凭证！"));
        assertEquals("1", enable(11L));
        // Cancelling leaves the book enabled, so the operation has to be run again before
        // answering ok.
        c.run("answer cancel");
        assertEquals("1", enable(11L));
        c.run("op disable");
        c.run("answer ok");
        assertEquals("0", enable(11L));
        assertTrue(c.output().contains("[success] disable succeeded"));
    }

    @Test
    void closingBalancesOfTheOpenPeriodAlsoAsk() {
        Client c = list();
        c.select(row(c, 31L));
        c.run("op disable");
        // Book 31 triggers the confirmation for non-zero closing balances in its open period, and
        // nothing is disabled while it waits for an answer.
        assertTrue(c.output().contains("[confirm] 禁用账簿中有期末余额不为0的科目。"));
        assertEquals("1", enable(31L));
    }

    @Test
    void aBookWithOnlyAuditedVouchersAndNoClosingBalancesIsDisabledAtOnce() {
        Client c = list();
        c.select(row(c, 12L));
        c.run("op disable");
        // No confirmation of any kind is written before the book is disabled.
        assertFalse(c.output().stream().anyMatch(l -> l.startsWith("[confirm]")));
        assertEquals("0", enable(12L));
    }

    @Test
    void theAccountingSystemLinkOpensThatSystem() {
        Client c = list();
        // Rows are loaded first so that row() and the link find book 11.
        c.rows();
        c.run("link accountingsys_name " + row(c, 11L));
        assertTrue(c.output().contains("[open] bd_accountingsys {} pk=5"));
        // The opened accounting system becomes the current form, so its model holds the system's
        // name.
        assertEquals("Group", c.form().getModel().getValue("name"));
    }
}
