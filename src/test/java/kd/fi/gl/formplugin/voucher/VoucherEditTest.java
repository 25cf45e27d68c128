package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Client;

class VoucherEditTest {

    private static final String DATA = "src/test/resources/voucher/vouchers.json";
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    private static long id(IDataModel model, String field) {
        return ((DynamicObject) model.getValue(field)).getLong("id");
    }

    private static long id(IDataModel model, String field, int row) {
        DynamicObject value = (DynamicObject) model.getValue(field, row);
        return value == null ? 0L : value.getLong("id");
    }

    private static void assertAmount(String expected, IDataModel model, String field, int row) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) model.getValue(field, row)), field + " " + row);
    }

    /** A new voucher with a balanced pair of local rows: cash 300 against payables. */
    private static Client balanced(String credit) {
        Client c = new Client(DATA);
        c.run("open gl_voucher");
        c.run("set account 1001 0");
        c.run("set debitlocal 300 0");
        c.run("set account " + credit + " 1");
        c.run("set creditlocal 300 1");
        return c;
    }

    @Test
    void newVoucherTakesTheOrgsMainBookOrTheBookTypeAsked() {
        Client c = new Client(DATA);
        IDataModel model = c.run("open gl_voucher").getModel();
        assertEquals(11L, id(model, "book"));
        assertEquals(1L, id(model, "booktype"));
        assertEquals(1202403L, id(model, "period"));
        assertEquals(1L, id(model, "localcur"));
        assertEquals(1L, id(model, "vouchertype"));
        assertEquals("2024-03-31", DAY.format(model.getValue("bookeddate")));
        assertEquals(7L, id(model, "creator"));

        model = c.run("open gl_voucher booktype=2").getModel();
        assertEquals(12L, id(model, "book"));
        assertEquals(1202402L, id(model, "period"));
    }

    @Test
    void withoutAnOrgThatKeepsABookTheVoucherCannotBeEntered() {
        Client c = new Client(DATA, "src/test/resources/voucher/nobook.json");
        c.run("open gl_voucher");
        assertTrue(c.output().contains("[tip] 不存在已建立账簿的核算组织，请先建立账簿信息"));
        assertFalse(c.form().isEnabled("vpanel", -1));
        assertNull(c.form().getModel().getValue("book"));
    }

    @Test
    void savedVoucherShowsItsRowsAndTheDebitTotalInCapitalFigures() {
        Client c = new Client(DATA);
        IDataModel model = c.run("open gl_voucher pk=500").getModel();
        assertEquals(2, model.getEntryRowCount("entries"));
        assertEquals(2202L, id(model, "account", 1));
        EntryGrid grid = c.form().getControl("entries");
        assertEquals("壹仟贰佰叁拾肆元伍角", grid.floatBottomData().get("edescription"));

        c.run("open gl_voucher pk=520");
        assertTrue(c.output().contains("[tip] 凭证加载账簿异常，账簿丢失！"));
    }

    @Test
    void enteringRowsLinksCurrencyRateAmountsAndSides() {
        Client c = new Client(DATA);
        IDataModel model = c.run("open gl_voucher").getModel();
        c.run("set account 1002 0");
        assertEquals(2L, id(model, "currency", 0));
        assertAmount("7.1", model, "localrate", 0);
        c.run("set oriamount 100 0");
        assertAmount("710", model, "debitlocal", 0);

        c.run("set account 1405 1");
        c.run("set quantity 3 1");
        c.run("set price 20 1");
        assertAmount("60", model, "oriamount", 1);
        c.run("set creditlocal 60 1");
        assertAmount("0", model, "debitlocal", 1);
        c.run("dblclick entries debitlocal 1");
        assertAmount("60", model, "debitlocal", 1);
        assertAmount("0", model, "creditlocal", 1);

        c.run("set account 1123 2");
        c.run("set assgrp 71 2");
        assertEquals(71L, id(model, "assgrp", 2));
        c.run("set account 1001 2");
        assertNull(model.getValue("assgrp", 2));
    }

    @Test
    void anotherBookTypeSwapsTheBookAndClearsTheRows() {
        Client c = balanced("2202");
        IDataModel model = c.run("set booktype 2").getModel();
        assertEquals(12L, id(model, "book"));
        assertEquals(1202402L, id(model, "period"));
        for (int i = 0; i < model.getEntryRowCount("entries"); i++) {
            assertNull(model.getValue("account", i));
        }
    }

    @Test
    void bookedDateFindsItsPeriodAndRefusesClosedOnes() {
        Client c = new Client(DATA);
        IDataModel model = c.run("open gl_voucher").getModel();
        c.run("set bookeddate 2024-01-15");
        assertTrue(c.output().contains("[error] 不能新增已结账期间凭证。"));
        c.output().clear();
        c.run("set bookeddate 2024-02-10");
        assertEquals(1202402L, id(model, "period"));
        assertFalse(c.output().stream().anyMatch(l -> l.startsWith("[error]")));
        c.run("set bookeddate -");
        assertTrue(c.output().contains("[tip] 记账日期不允许清空。"));
        assertEquals("2024-02-10", DAY.format(model.getValue("bookeddate")));
    }

    @Test
    void rowToolsCopyDeleteAndShowTheBalanceOfTheSelectedRows() {
        Client c = new Client(DATA);
        IDataModel model = c.run("open gl_voucher pk=500").getModel();
        c.run("select entries 0 1");
        c.run("item copyline");
        assertEquals(4, model.getEntryRowCount("entries"));
        assertEquals(1405L, id(model, "account", 2));
        assertAmount("1234.5", model, "creditlocal", 3);
        c.run("delrow entries 3");
        assertEquals(3, model.getEntryRowCount("entries"));

        c.run("select entries 1");
        c.run("item showbal");
        assertEquals("500.00", ((Label) c.form().getControl("endbal")).getText().trim());

        c.run("select entries");
        c.run("item showbal");
        assertTrue(c.output().contains("[tip] 请选中一行再进行操作"));
    }

    @Test
    void savedVoucherGetsTheCodeRulesNumberAndOpensAgain() {
        Client c = balanced("2202");
        c.run("op save");
        Object pk = c.form().getModel().getDataEntity().getPkValue();
        assertEquals("JZ-202403-0001", c.form().getModel().getValue("billno"));
        IDataModel again = c.run("open gl_voucher pk=" + pk).getModel();
        assertEquals("JZ-202403-0001", again.getValue("billno"));
        assertEquals(2, again.getEntryRowCount("entries"));
    }

    @Test
    void submitRefusesAnAccountNotForManualEntry() {
        Client c = balanced("1122");
        c.run("op submit");
        assertTrue(c.output().contains("[error] 第2行分录的科目1122不支持手工录入，请重新选择。"));
        assertEquals("A", c.form().getModel().getValue("billstatus"));
    }

    @Test
    void submitAsksWhenTheRateDoesNotGiveTheLocalAmount() {
        Client c = new Client(DATA);
        IDataModel model = c.run("open gl_voucher").getModel();
        c.run("set account 1002 0");
        c.run("set oriamount 100 0");
        c.run("set localrate 7.2 0");
        c.run("set debitlocal 700 0");
        c.run("set account 2202 1");
        c.run("set creditlocal 700 1");
        c.run("op submit");
        assertTrue(c.output().contains("[confirm] 第1条分录原币*汇率不等于借贷方发生额。"));
        c.run("answer no");
        assertTrue(c.output().contains("[tip] 提交失败！"));
        assertEquals("A", model.getValue("billstatus"));
        c.run("op submit");
        c.run("answer yes");
        assertEquals("B", model.getValue("billstatus"));
        Object pk = model.getDataEntity().getPkValue();
        assertEquals("B", BusinessDataServiceHelper.loadSingle(pk, "gl_voucher").getString("billstatus"));
    }

    @Test
    void copyStartsWithoutAttachmentsForTheCurrentUserButNotForACarryOver() {
        Client c = new Client(DATA);
        c.run("open gl_voucher pk=500");
        IDataModel model = c.run("op copy").getModel();
        assertEquals(0, model.getValue("attachment"));
        assertEquals(7L, id(model, "submitter"));
        assertEquals("", model.getValue("billno"));
        assertEquals(2, model.getEntryRowCount("entries"));

        c.run("open gl_voucher pk=510");
        c.run("op copy");
        assertTrue(c.output().contains("[tip] 复制失败，余额结转的凭证不能进行复制操作。"));
        assertEquals(510L, c.form().getModel().getDataEntity().getPkValue());
    }

    @Test
    void pickersOfferManualAccountsOpenPeriodsAndTheOrgsBookTypes() {
        Client c = new Client(DATA);
        c.run("open gl_voucher");
        c.run("f7 account 0");
        assertTrue(c.output().contains("[f7] 1001 1001 Cash"));
        assertFalse(c.output().contains("[f7] 1122 1122 Receivables (summary)"));
        c.run("f7 period");
        assertTrue(c.output().contains("[f7] bd_period where [id in (1202403)]"));
        c.run("f7 booktype");
        assertTrue(c.output().contains("[f7] bd_accountbookstype where [id in (1, 2)]"));
    }
}
