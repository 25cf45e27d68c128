/*
 * Drives the control-information form for an org and voucher type 1 over the AssgrpDefValEditTest
 * data. It checks that the account picker offers only the chosen table's current accounts. It also
 * checks that an account entered into a list that conflicts with another is refused with a tip,
 * leaving that list empty, and that a table change empties the lists. open appends extra key=value
 * parameters after vouchertype=1, so a list can start filled, as with debitmustrecord=[1100,1300].
 */
package kd.fi.gl.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import standin.Client;

class ControlInformationEditTest {

    private static Client open(int org, String... params) {
        Client c = new Client(AssgrpDefValEditTest.DATA);
        c.run("open gl_controlinformation orgid=" + org + " vouchertype=1 " + String.join(" ", params));
        return c;
    }

    private static int size(Client c, String list) {
        // Each list is a multi-valued field held as a DynamicObjectCollection, so its size is the
        // number of accounts in it.
        return ((DynamicObjectCollection) c.form().getModel().getValue(list)).size();
    }

    @Test
    void theListsOfferTheTablesAccountsAndAConflictIsClearedBeforeSaving() {
        Client c = open(10, "debitmustrecord=[1100,1300]");
        c.run("f7 creditnotrecord");
        // Account 1200 goes into creditmustrecord first, so the same account in creditnotrecord
        // conflicts and is cleared.
        c.run("set creditmustrecord 1200");
        c.run("set creditnotrecord 1200");
        List<String> out = c.output();
        assertTrue(out.containsAll(List.of("[f7] 1100 1100 Debtors", "[f7] 1300 1300 Stock")), out.toString());
        // the old version of Stock and the other table's Loans are not offered
        assertTrue(out.stream().noneMatch(l -> l.startsWith("[f7] 1301 ") || l.startsWith("[f7] 2100 ")), out.toString());
        assertTrue(out.contains("[tip] 科目[Deposits]在贷方必有的配置中已存在"));
        // The sizes are 2, 1 and 0: the two preset debit accounts, the one credit account, and the
        // refused list.
        assertEquals(List.of(2, 1, 0), List.of(size(c, "debitmustrecord"), size(c, "creditmustrecord"), size(c, "creditnotrecord")));
        // Save closes the form, so the Client's current form afterwards is a different object.
        FormView form = c.form();
        c.run("op save");
        assertTrue(c.output().containsAll(List.of("[success] 保存成功", "[close] gl_controlinformation")));
        assertTrue(c.form() != form);
    }

    @Test
    void eachPairOfConflictingListsIsRefused() {
        // Each triple names the list filled first, the list that conflicts with it, and the label
        // the tip uses for the first list.
        String[][] pairs = {{"debitmustrecord", "debitandcreditnotrecord", "借方必有"}, {"debitnotrecord", "debitmustrecord", "借方必无"},
            {"creditmustrecord", "creditnotrecord", "贷方必有"}, {"debitandcreditnotrecord", "debitorcreditmustrecord", "借和贷必无"}};
        for (String[] pair : pairs) {
            // A fresh Client per pair keeps one pair's lists from affecting the next.
            Client c = open(10);
            c.run("set " + pair[0] + " 1100");
            c.run("set " + pair[1] + " 1100");
            assertTrue(c.output().contains("[tip] 科目[Debtors]在" + pair[2] + "的配置中已存在"), c.output().toString());
            assertEquals(0, size(c, pair[1]));
        }
    }

    @Test
    void oneTableHidesThePickerAndATableChangeEmptiesTheLists() {
        Client c = open(30);
        // Org 30 has one account table, so the table picker is hidden.
        assertFalse(c.form().isVisible("accounttable"));
        c = open(10, "debitmustrecord=[1100]");
        assertTrue(c.form().isVisible("accounttable"));
        c.run("f7 accounttable");
        // The table picker offers tables 1 and 2.
        assertTrue(c.output().contains("[f7] bd_accounttable where [id in (1, 2)]"));
        // Switching to table 2 empties debitmustrecord.
        c.run("set accounttable 2");
        assertEquals(0, size(c, "debitmustrecord"));
    }
}
