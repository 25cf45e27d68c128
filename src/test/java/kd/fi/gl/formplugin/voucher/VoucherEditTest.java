/*
 * Drives the voucher edit form through a Client that loads a JSON data file and runs text
 * commands, then checks the model, the controls and the output lines. Each test builds its own
 * Client through client or balanced. Commands run in the order given, and later checks depend on
 * earlier steps, such as a save that comes before reopening by the saved primary key. Output lines
 * are matched by their bracketed kind, such as [tip], [error] or [confirm], followed by the exact
 * message text.
 */
package kd.fi.gl.formplugin.voucher;

import static kd.fi.gl.TestSupport.assertAmount;
import static kd.fi.gl.TestSupport.id;
import static kd.fi.gl.TestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Client;

class VoucherEditTest {

    private static final String DATA = "src/test/resources/voucher/vouchers.json";
    /**
     * One formatter turns date fields into text for the checks; SimpleDateFormat keeps state
     * between calls, so it must only be used from one thread at a time.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    /** A client on the test data that has run the command lines. */
    private static Client client(String... lines) {
        // A new Client on the data file is made on each call, and the lines then run in order on
        // it.
        return run(new Client(DATA), lines);
    }

    /** A new voucher with a balanced pair of local rows: cash 300 against the credit account given. */
    private static Client balanced(String creditAccount) {
        // Row 0 debits account 1001 by 300 and row 1 credits the given account by 300, so both
        // local sides total 300; the last number of each set command is the row index.
        return client("open gl_voucher", "set account 1001 0", "set debitlocal 300 0", "set account " + creditAccount + " 1",
                "set creditlocal 300 1");
    }

    private static IDataModel model(Client c) {
        return c.form().getModel();
    }

    @Test
    void newVoucherTakesTheOrgsMainBookOrTheBookTypeAsked() {
        Client c = client("open gl_voucher");
        IDataModel model = model(c);
        // A plain open takes book 11, book type 1, period 1202403, local currency 1, voucher type
        // 1, booked date 2024-03-31 and creator 7 from the data file.
        assertEquals(11L, id(model, "book"));
        assertEquals(1L, id(model, "booktype"));
        assertEquals(1202403L, id(model, "period"));
        assertEquals(1L, id(model, "localcur"));
        assertEquals(1L, id(model, "vouchertype"));
        assertEquals("2024-03-31", DAY.format(model.getValue("bookeddate")));
        assertEquals(7L, id(model, "creator"));

        // Reopening on the same Client with booktype=2 gives book 12 and that book's period
        // 1202402, so the book follows the requested book type.
        model = model(run(c, "open gl_voucher booktype=2"));
        assertEquals(12L, id(model, "book"));
        assertEquals(1202402L, id(model, "period"));
    }

    @Test
    void withoutAnOrgThatKeepsABookTheVoucherCannotBeEntered() {
        // A second data file, nobook.json, is added to the first; with it the form shows a tip,
        // disables vpanel and leaves book empty.
        Client c = run(new Client(DATA, "src/test/resources/voucher/nobook.json"), "open gl_voucher");
        assertTrue(c.output().contains("[tip] 不存在已建立账簿的核算组织，请先建立账簿信息"));
        assertFalse(c.form().isEnabled("vpanel", -1));
        assertNull(model(c).getValue("book"));
    }

    @Test
    void savedVoucherShowsItsRowsAndTheDebitTotalInCapitalFigures() {
        Client c = client("open gl_voucher pk=500");
        assertEquals(2, model(c).getEntryRowCount("entries"));
        assertEquals(2202L, id(model(c), "account", 1));
        EntryGrid grid = c.form().getControl("entries");
        // The edescription cell of the grid's floating footer holds the debit total written in
        // capital figures rather than a description.
        assertEquals("壹仟贰佰叁拾肆元伍角", grid.floatBottomData().get("edescription"));

        // Voucher 520 refers to a book that cannot be loaded, so opening it only gives a tip.
        run(c, "open gl_voucher pk=520");
        assertTrue(c.output().contains("[tip] 凭证加载账簿异常，账簿丢失！"));
    }

    @Test
    void enteringRowsLinksCurrencyRateAmountsAndSides() {
        Client c = client("open gl_voucher", "set account 1002 0");
        IDataModel model = model(c);
        // Account 1002 sets row 0's currency to 2 at rate 7.1, so an original amount of 100 gives
        // a local debit of 100 × 7.1 = 710.
        assertEquals(2L, id(model, "currency", 0));
        assertAmount("7.1", model, "localrate", 0);
        run(c, "set oriamount 100 0");
        assertAmount("710", model, "debitlocal", 0);

        // Quantity 3 at price 20 gives an original amount of 3 × 20 = 60.
        run(c, "set account 1405 1", "set quantity 3 1", "set price 20 1");
        assertAmount("60", model, "oriamount", 1);
        // Entering a credit leaves the debit of the same row at 0, so a row carries one side.
        run(c, "set creditlocal 60 1");
        assertAmount("0", model, "debitlocal", 1);
        // Double-clicking the debit cell moves the 60 from credit to debit.
        run(c, "dblclick entries debitlocal 1");
        assertAmount("60", model, "debitlocal", 1);
        assertAmount("0", model, "creditlocal", 1);

        // Dimension group 71, set under account 1123, is cleared once the row's account changes to
        // 1001.
        run(c, "set account 1123 2", "set assgrp 71 2");
        assertEquals(71L, id(model, "assgrp", 2));
        run(c, "set account 1001 2");
        assertNull(model.getValue("assgrp", 2));
    }

    @Test
    void anotherBookTypeSwapsTheBookAndClearsTheRows() {
        // Book and period follow book type 2 as they do on open; the loop passes for every
        // remaining row without an account, and also passes if no rows remain.
        IDataModel model = model(run(balanced("2202"), "set booktype 2"));
        assertEquals(12L, id(model, "book"));
        assertEquals(1202402L, id(model, "period"));
        for (int i = 0; i < model.getEntryRowCount("entries"); i++) {
            assertNull(model.getValue("account", i));
        }
    }

    @Test
    void bookedDateFindsItsPeriodAndRefusesClosedOnes() {
        Client c = client("open gl_voucher", "set bookeddate 2024-01-15");
        // 2024-01-15 lies in a closed period, so the new voucher is refused with an error.
        assertTrue(c.output().contains("[error] 不能新增已结账期间凭证。"));
        // Clearing the output keeps that earlier error from failing the no-error check that
        // follows.
        c.output().clear();
        IDataModel model = model(run(c, "set bookeddate 2024-02-10"));
        assertEquals(1202402L, id(model, "period"));
        assertFalse(c.output().stream().anyMatch(l -> l.startsWith("[error]")));
        // A dash clears the date; the form refuses this with a tip and keeps 2024-02-10.
        run(c, "set bookeddate -");
        assertTrue(c.output().contains("[tip] 记账日期不允许清空。"));
        assertEquals("2024-02-10", DAY.format(model.getValue("bookeddate")));
    }

    @Test
    void rowToolsCopyDeleteAndShowTheBalanceOfTheSelectedRows() {
        Client c = client("open gl_voucher pk=500", "select entries 0 1", "item copyline");
        IDataModel model = model(c);
        // Copying selected rows 0 and 1 appends them as rows 2 and 3, so row 2 has account 1405
        // and row 3 a credit of 1234.5.
        assertEquals(4, model.getEntryRowCount("entries"));
        assertEquals(1405L, id(model, "account", 2));
        assertAmount("1234.5", model, "creditlocal", 3);
        run(c, "delrow entries 3");
        assertEquals(3, model.getEntryRowCount("entries"));

        run(c, "select entries 1", "item showbal");
        // The endbal label shows the single selected row's balance with two decimals; trim drops
        // any padding around the text.
        assertEquals("500.00", ((Label) c.form().getControl("endbal")).getText().trim());

        // A select with no row index leaves nothing selected, so showbal asks for a row.
        run(c, "select entries", "item showbal");
        assertTrue(c.output().contains("[tip] 请选中一行再进行操作"));
    }

    @Test
    void savedVoucherGetsTheCodeRulesNumberAndOpensAgain() {
        Client c = run(balanced("2202"), "op save");
        Object pk = model(c).getDataEntity().getPkValue();
        // The first voucher saved on this data gets JZ-202403-0001, and reopening by the saved
        // primary key reads back the same number and both rows.
        assertEquals("JZ-202403-0001", model(c).getValue("billno"));
        IDataModel again = model(run(c, "open gl_voucher pk=" + pk));
        assertEquals("JZ-202403-0001", again.getValue("billno"));
        assertEquals(2, again.getEntryRowCount("entries"));
    }

    @Test
    void submitRefusesAnAccountNotForManualEntry() {
        Client c = run(balanced("1122"), "op submit");
        // Account 1122 sits on row 2, the credit row made by balanced, so submit fails with that
        // row's error and the status stays A.
        assertTrue(c.output().contains("[error] 第2行分录的科目1122不支持手工录入，请重新选择。"));
        assertEquals("A", model(c).getValue("billstatus"));
    }

    @Test
    void submitAsksWhenTheRateDoesNotGiveTheLocalAmount() {
        Client c = client("open gl_voucher", "set account 1002 0", "set oriamount 100 0", "set localrate 7.2 0",
                "set debitlocal 700 0", "set account 2202 1", "set creditlocal 700 1", "op submit");
        IDataModel model = model(c);
        // Rate 7.2 on 100 gives 720, not the 700 debit, so submit asks for confirmation instead of
        // failing at once.
        assertTrue(c.output().contains("[confirm] 第1条分录原币*汇率不等于借贷方发生额。"));
        // Answering no abandons the submit with status A; submitting again and answering yes gives
        // B, and the reload from storage shows that B was saved.
        run(c, "answer no");
        assertTrue(c.output().contains("[tip] 提交失败！"));
        assertEquals("A", model.getValue("billstatus"));
        run(c, "op submit", "answer yes");
        assertEquals("B", model.getValue("billstatus"));
        Object pk = model.getDataEntity().getPkValue();
        assertEquals("B", BusinessDataServiceHelper.loadSingle(pk, "gl_voucher").getString("billstatus"));
    }

    @Test
    void copyStartsWithoutAttachmentsForTheCurrentUserButNotForACarryOver() {
        IDataModel copy = model(client("open gl_voucher pk=500", "op copy"));
        // The copy of voucher 500 starts with 0 attachments, submitter 7 (the same user a new
        // voucher takes as creator), an empty number and both rows.
        assertEquals(0, copy.getValue("attachment"));
        assertEquals(7L, id(copy, "submitter"));
        assertEquals("", copy.getValue("billno"));
        assertEquals(2, copy.getEntryRowCount("entries"));

        Client c = client("open gl_voucher pk=510", "op copy");
        // Voucher 510 is a carry-over, so copy gives a tip and the form stays on 510.
        assertTrue(c.output().contains("[tip] 复制失败，余额结转的凭证不能进行复制操作。"));
        assertEquals(510L, model(c).getDataEntity().getPkValue());
    }

    @Test
    void pickersOfferManualAccountsOpenPeriodsAndTheOrgsBookTypes() {
        Client c = client("open gl_voucher", "f7 account 0", "f7 period", "f7 booktype");
        // Each f7 command prints the rows offered or the picker's filter: cash account 1001 is
        // offered and summary account 1122 is not, periods are limited to 1202403 and book types
        // to 1 and 2.
        assertTrue(c.output().contains("[f7] 1001 1001 Cash"));
        assertFalse(c.output().contains("[f7] 1122 1122 Receivables (summary)"));
        assertTrue(c.output().contains("[f7] bd_period where [id in (1202403)]"));
        assertTrue(c.output().contains("[f7] bd_accountbookstype where [id in (1, 2)]"));
    }
}
