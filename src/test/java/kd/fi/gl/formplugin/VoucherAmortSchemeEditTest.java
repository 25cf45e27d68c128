/*
 * Drives the voucher amortization scheme form over amort.json and checks several behaviours. These
 * include a new scheme's defaults, target and destination rows, plan types and amounts, and period
 * amounts per style. They also cover the dimension form's return, the save checks, and generating,
 * querying and deleting a scheme's voucher. client builds a fresh Client and runs its commands in
 * order through TestSupport.run, and scheme adds the common start of a 12000 target row over 12
 * periods. Stored schemes 801, 802 and 803 are opened by pk where a case needs saved state, and
 * results are read back with QueryServiceHelper.
 */
package kd.fi.gl.formplugin;

import static kd.fi.gl.TestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.TestSupport;
import standin.Client;

class VoucherAmortSchemeEditTest {

    /**
     * A close command that returns a dimension to the scheme. Its value is itself a JSON string
     * naming org 100, the row and field 901 with value 502, and it also carries the expression
     * text, the grid destaccounts and the row index. The saved dimension is later found under the
     * row's real destrowid, so the placeholders take the open row's values before the form reads
     * them.
     */
    private static final String ASSGRP = "close {\"value\": \"{\\\"org\\\": 100, \\\"assgrprow\\\": \\\"${accountRowId}\\\", "
            + "\\\"entryentity\\\": [{\\\"fieldname\\\": 901, \\\"value\\\": [502]}]}\", \"express\": \"Department:Sales;\", "
            + "\"type\": \"destaccounts\", \"index\": \"${index}\", \"assgrprow\": \"${accountRowId}\"}";

    private static Client client(String... commands) {
        return run(new Client("src/test/resources/amort/amort.json"), commands);
    }

    /** A new scheme with a fixed target row of 12000 over 12 periods from March. */
    private static Client scheme(String... more) {
        // Row 0 holds 180101 with 12000 over 12 periods from 1202403, which gives a period amount
        // of 12000 / 12 = 1000.
        Client c = client("open gl_voucheramortacheme", "addrow targetaccounts", "set targetaccount 180101 0",
                "set planamount 12000 0", "set startperiod 1202403", "set planperiod 12");
        return run(c, more);
    }

    private static IDataModel model(Client c) {
        return c.form().getModel();
    }

    /**
     * Reference fields hold a DynamicObject, so its pk is compared; null means the field is empty.
     */
    private static Object id(Object value) {
        return value == null ? null : ((DynamicObject) value).getPkValue();
    }

    private static void assertShown(Client c, String line) {
        assertTrue(c.output().contains(line), line);
    }

    private static void assertAmount(String expected, Object actual) {
        // The message carries both values, so a failure reports what was read.
        TestSupport.assertAmount(expected, actual, expected + " != " + actual);
    }

    @Test
    void aNewSchemeTakesTheOrgsBookAndItsPickersKeepToIt() {
        // The f7 commands print the voucher-type and period pickers' filters to the output.
        Client c = client("open gl_voucheramortacheme", "f7 vouchertype", "f7 startperiod");
        IDataModel m = model(c);
        assertEquals(1L, id(m.getValue("accountbooks")));
        assertEquals(1L, id(m.getValue("currency")));
        assertEquals(31L, id(m.getValue("vouchertype")));
        assertEquals(501L, id(m.getValue("dptnames")));
        assertEquals("1", m.getValue("status"));
        assertEquals("凭证摊销", m.getValue("amortabstract"));
        // Voucher types of org 100, org 0 or no org; periods from 1202403 of period type 1.
        assertShown(c, "[f7] gl_vouchertype where [createorg in (100, 0) or createorg is null]");
        assertShown(c, "[f7] bd_period where [id >= 1202403, periodtype = 1]");
        // Without a book the period picker stops with a tip instead of opening.
        c.run("set accountbooks -");
        c.run("f7 startperiod");
        assertShown(c, "[tip] 请先填写核算组织和账簿类型");
    }

    @Test
    void aTargetAccountTakesItsCurrencyAndAParentOfAnotherRowIsRefused() {
        // 1801 is the parent of row 0's 180101, so it is refused and row 1 stays empty.
        Client c = scheme("addrow targetaccounts", "set targetaccount 1801 1");
        IDataModel m = model(c);
        assertEquals(1L, id(m.getValue("targetcurrency", 0)));
        assertShown(c, "[tip] 已有该科目的子科目");
        assertNull(m.getValue("targetaccount", 1));
        // 180102 brings currency 2 and rate 7.1 onto its row.
        c.run("set targetaccount 180102 1");
        assertEquals(2L, id(m.getValue("targetcurrency", 1)));
        assertAmount("7.1", m.getValue("rate", 1));
    }

    @Test
    void aFixedPlanTakesTheTypedAmountAtItsRateAndAnEndBalancePlanTheBalance() {
        Client c = scheme("addrow targetaccounts", "set targetaccount 180102 1", "set planamount 100 1");
        IDataModel m = model(c);
        // 100 × 7.1 = 710 local, and the total becomes 12000 + 710 = 12710.
        assertAmount("710", m.getValue("targetlocal", 1));
        assertAmount("12710", m.getValue("totalamount"));
        // Plan type 1 takes the end balance; row 1's dimension combination has none, so its amount
        // falls to 0.
        c.run("set plantype 1 1");
        assertShown(c, "[tip] 该维度组合下没有期末余额，请重新选择。");
        assertAmount("0", m.getValue("planamount", 1));
        // On row 0 the end balance is 12000, one detail row for 180101 is built, and planamount is
        // locked.
        c.run("set plantype 1 0");
        assertAmount("12000", m.getValue("planamount", 0));
        assertEquals(1, m.getEntryRowCount("detailentry"));
        assertEquals(180101L, id(m.getValue("detailaccount", 0)));
        assertFalse(c.form().isEnabled("planamount", 0));
    }

    @Test
    void anEndBalanceWhoseOriginalAmountsNetToZeroKeepsTheRate() {
        // With currency 2 on row 0, the two detail rows' original amounts net to zero, so
        // planamount is 0 and the rate 7.1 stays, with no exception.
        Client c = scheme("set targetcurrency 2 0", "set plantype 1 0");
        IDataModel m = model(c);
        assertFalse(c.output().stream().anyMatch(l -> l.startsWith("[exception]")));
        assertEquals(2, m.getEntryRowCount("detailentry"));
        assertAmount("0", m.getValue("planamount", 0));
        assertAmount("7.1", m.getValue("rate", 0));
    }

    @Test
    void anInProgressSchemesPlanAmountMayNotFallBelowWhatIsAmortized() {
        // Scheme 801 is in progress, and 2000 is below what it has amortized, so the amount and
        // the total stay at 12000.
        Client c = client("open gl_voucheramortacheme pk=801", "set planamount 2000 0");
        assertShown(c, "[tip] 待摊金额不能小于已摊销金额。");
        assertAmount("12000", model(c).getValue("planamount", 0));
        assertAmount("12000", model(c).getValue("totalamount"));
    }

    @Test
    void aDeletedTargetRowLeavesTheTotalWithItsDetailRows() {
        // Deleting row 0 takes its detail rows and its share of the total with it, leaving only
        // row 1's 100 × 7.1 = 710.
        Client c = client("open gl_voucheramortacheme", "addrow targetaccounts", "set targetaccount 180101 0",
                "set plantype 1 0", "addrow targetaccounts", "set targetaccount 180102 1", "set planamount 100 1",
                "delrow targetaccounts 0");
        assertAmount("710", model(c).getValue("totalamount"));
        assertEquals(0, model(c).getEntryRowCount("detailentry"));
    }

    @Test
    void thePeriodAmountFollowsTheStyle() {
        Client c = scheme();
        IDataModel m = model(c);
        // The default style spreads 12000 / 12 = 1000 over each period.
        assertAmount("1000", m.getValue("periodamortamount"));
        // Style 3 counts by dates: 2024-03-01 to 2024-06-15 is three full months plus half of
        // June, 3.5 periods.
        c.run("set amortstyle 3");
        c.run("set enddate 2024-06-15");
        assertAmount("3.5", m.getValue("planperiod"));
        // 2024-04-02 is after the end of start period 1202403, so it is refused and begindate
        // stays 2024-03-01.
        c.run("set begindate 2024-04-02");
        assertShown(c, "[tip] 开始日期不能大于开始期间的结束日期");
        assertEquals("2024-03-01", standin.Values.text(m.getValue("begindate")));
        // Style 4 builds one custom row per period, the third being 1202405.
        c.run("set amortstyle 4");
        c.run("set planperiod 3");
        assertEquals(3, m.getEntryRowCount("custompolicies"));
        assertEquals(1202405L, id(m.getValue("cperiod", 2)));
        // Five periods are refused with a tip, and the custom rows stay at three.
        c.run("set planperiod 5");
        assertShown(c, "[tip] 待摊期间数小于当期之后可用的期间数，请维护足够的期间。");
        assertEquals(3, m.getEntryRowCount("custompolicies"));
    }

    @Test
    void destinationRatiosGiveAmountsAndMayNotPass100() {
        // Ratios 60 and 50 add up to 110, over 100, so row 1's ratio is cleared to 0, while row 0
        // gives 1000 × 60% = 600.
        Client c = scheme("addrow destaccounts", "set destaccount 660201 0", "addrow destaccounts",
                "set destaccount 660202 1", "addrow destaccounts", "set destaccount 660202 2",
                "set destratio 60 0", "set destratio 50 1");
        IDataModel m = model(c);
        assertAmount("600", m.getValue("destlocal", 0));
        assertShown(c, "[tip] 转入科目比例和不能超过100");
        assertAmount("0", m.getValue("destratio", 1));
        // autofill splits 100 over three rows as 33.33, 33.33 and 33.34, with the rounding
        // remainder on the last; 1000 × 33.33% = 333.3.
        c.run("op autofill");
        assertAmount("33.33", m.getValue("destratio", 0));
        assertAmount("33.33", m.getValue("destratio", 1));
        assertAmount("33.34", m.getValue("destratio", 2));
        assertAmount("333.3", m.getValue("destlocal", 0));
        // Direction -1 set on row 0 also reaches row 2 and negates the amounts of rows 0 and 1.
        c.run("set destdirection -1 0");
        assertEquals("-1", m.getValue("destdirection", 2));
        assertAmount("-333.3", m.getValue("destlocal", 0));
        assertAmount("-333.3", m.getValue("destlocal", 1));
    }

    @Test
    void aDestinationCurrencyWithoutARateIsClearedOnItsRow() {
        // Currency 3 has no rate, so the tip clears it from the row without an exception.
        Client c = scheme("addrow destaccounts", "set destaccount 660201 0", "set destratio 100 0", "set destcurrency 3 0");
        assertShown(c, "[tip] 没有对应汇率，请修改币别");
        assertFalse(c.output().stream().anyMatch(l -> l.startsWith("[exception]")));
        assertNull(model(c).getValue("destcurrency", 0));
        // no rate from the book's currency to US dollars: a new period amount clears that row's currency only
        c = scheme("addrow destaccounts", "set destaccount 660201 0", "set destratio 100 0", "set destcurrency 2 0",
                "set planamount 6000 0");
        // The new plan amount clears currency 2 from the row but keeps 6000.
        assertNull(model(c).getValue("destcurrency", 0));
        assertAmount("6000", model(c).getValue("planamount", 0));
        c.run("set destcurrency 2 0");
        // A style change clears the currency again in the same way.
        c.run("set amortstyle 3");
        assertNull(model(c).getValue("destcurrency", 0));
        assertAmount("6000", model(c).getValue("planamount", 0));
    }

    @Test
    void aDimensionReturnedByItsFormLandsOnTheRowAndIsSavedWithTheScheme() {
        Client c = scheme("addrow destaccounts", "set destaccount 660201 0", "set destratio 100 0");
        String rowId = (String) model(c).getValue("destrowid", 0);
        // click opens the dimension form with the row's destrowid and account 660201.
        c.run("click destassgrp");
        assertTrue(c.output().stream().anyMatch(l -> l.startsWith("[open] gl_finalprocess_assgrp ")
                && l.contains("\"accountRowId\":\"" + rowId + "\"") && l.contains("\"accountId\":\"660201\"")));
        c.run(ASSGRP);
        // The returned expression lands in destassgrp on row 0.
        assertEquals("Department:Sales;", model(c).getValue("destassgrp", 0));
        c.run("op save");
        // Save stores one assgrp row keyed by the destination row id, with value 502.
        List<DynamicObject> saved = QueryServiceHelper.query("gl_finalprocess_assgrp", "org,entryentity.value",
                new QFilter[] {new QFilter("assgrprow", "=", rowId)});
        assertEquals(1, saved.size());
        assertEquals(502L, saved.get(0).getLong("entryentity.value"));
        // Reopening the saved scheme by its pk shows the expression again.
        c.run("open gl_voucheramortacheme pk=" + c.form().getModel().getDataEntity().getPkValue());
        assertEquals("Department:Sales;", model(c).getValue("destassgrp", 0));
    }

    @Test
    void saveChecksTheSchemeAndAnInProgressSchemeAsksFirst() {
        // An empty scheme adds up to 0 and is refused; pk stays 0, so nothing was stored.
        Client c = client("open gl_voucheramortacheme", "op save");
        assertShown(c, "[tip] 待摊科目金额相加为0，无法生成有效凭证，请重新建立凭证摊销方案。");
        assertEquals(0L, model(c).getDataEntity().getPkValue());
        // Row 1 has no amount, so save is refused with a tip.
        c = scheme("addrow targetaccounts", "set targetaccount 180102 1", "op save");
        assertShown(c, "[tip] 待摊金额取值为空，请检查设置。");
        assertEquals(0L, model(c).getDataEntity().getPkValue());
        // Scheme 801 already has a voucher this period, so save asks first and stores only after
        // answer ok.
        c = client("open gl_voucheramortacheme pk=801", "set amortabstract Rent", "op save");
        assertShown(c, "[confirm] 该方案本期已生成凭证，确定继续保存方案？");
        assertFalse(c.output().contains("[success] save succeeded"));
        c.run("answer ok");
        assertShown(c, "[success] save succeeded");
        assertEquals("Rent", QueryServiceHelper.queryOne("gl_voucheramortacheme", "amortabstract",
                new QFilter[] {new QFilter("id", "=", 801L)}).getString("amortabstract"));
    }

    @Test
    void customSchemesCheckTheirRows() {
        // After 200 on row 2, scheme 802's custom amounts no longer add up to the total.
        Client c = client("open gl_voucheramortacheme pk=802", "set camount 200 2", "op save");
        assertShown(c, "[tip] 自定义摊销总金额不等于待摊销总金额，请检查。");
        // Row 2 moved to 1202404 repeats a period and is refused.
        c.run("set cperiod 1202404 2");
        c.run("set camount 300 2");
        c.run("op save");
        assertShown(c, "[tip] 摊销期间不能重复");
    }

    @Test
    void generatingMakesTheVoucherOfTheCurrentPeriodOrOfAPickedOne() {
        // Scheme 803 generates the voucher of period 1202403, linked in gl_voucherrelation from
        // source 803 to the voucher.
        Client c = client("open gl_voucheramortacheme pk=803", "op glcreatevoucher");
        DynamicObject voucher = QueryServiceHelper.queryOne("gl_voucherrelation", "targentity,period",
                new QFilter[] {new QFilter("srcentity", "=", 803L)});
        assertEquals(1202403L, voucher.getLong("period"));
        assertShown(c, "[open] gl_voucher {} pk=" + voucher.getLong("targentity"));
        // it opens as a voucher of the scheme's book, booked on its period's last day
        assertFalse(c.output().contains("[tip] 凭证加载账簿异常，账簿丢失！"));
        // The opened voucher belongs to book 11 and is booked on 2024-03-31.
        assertEquals(11L, id(model(c).getValue("book")));
        assertEquals("2024-03-31", String.format("%tF", model(c).getValue("bookeddate")));
        // Scheme 802's custom periods lack the book's current period, so neither a voucher nor a
        // link is made.
        c.run("open gl_voucheramortacheme pk=802");
        c.run("op glcreatevoucher");
        assertShown(c, "[tip] 自定义摊销期间不包含会计账簿当前期间");
        assertFalse(QueryServiceHelper.exists("gl_voucherrelation", new QFilter[] {new QFilter("srcentity", "=", 802L)}));
        // Scheme 801 opens a period picker with two periods instead, and picking the first
        // generates a voucher for 1202402.
        c.run("open gl_voucheramortacheme pk=801");
        c.run("op glcreatevoucher");
        assertShown(c, "[open] bd_period {\"multiselect\":false}");
        assertEquals(2, c.rows().size());
        c.run("select 0");
        c.run("close");
        assertTrue(QueryServiceHelper.exists("gl_voucherrelation", new QFilter[] {new QFilter("srcentity", "=", 801L),
            new QFilter("period", "=", 1202402L)}));
    }

    @Test
    void theGeneratedVoucherIsQueriedAndDeletedWithItsLink() {
        // Generation opens the voucher once, close returns to the scheme, and queryvoucher opens
        // the same voucher a second time.
        Client c = client("open gl_voucheramortacheme pk=803", "op glcreatevoucher", "close", "op queryvoucher");
        long voucher = QueryServiceHelper.queryOne("gl_voucherrelation", "targentity",
                new QFilter[] {new QFilter("srcentity", "=", 803L)}).getLong("targentity");
        assertEquals(2, c.output().stream().filter(("[open] gl_voucher {} pk=" + voucher)::equals).count());
        c.run("close");
        // deletevoucher removes the voucher, so a later query finds none.
        c.run("op deletevoucher");
        assertFalse(QueryServiceHelper.exists("gl_voucher", new QFilter[] {new QFilter("id", "=", voucher)}));
        c.run("op queryvoucher");
        assertShown(c, "[tip] 没有相关的凭证。");
    }

    @Test
    void aSchemesSeveralVouchersOpenInTheVoucherListOfItsOwnVouchers() {
        // Scheme 801 has vouchers 9001 and 9002, so queryvoucher opens the voucher list limited to
        // them.
        Client c = client("open gl_voucheramortacheme pk=801", "op queryvoucher");
        assertEquals("gl_voucher_list", c.form().meta().id);
        assertEquals(List.of(9001L, 9002L), c.rows().stream().map(r -> r.getLong("id")).sorted().collect(Collectors.toList()));
    }

    @Test
    void aCopyStartsAnewInTheCurrentPeriodWithTheDimensions() {
        // A copy of 801 is unsaved (pk 0) with status 1, nothing amortized and no policies. It
        // keeps the 12 periods but restarts in current period 1202403.
        Client c = client("open gl_voucheramortacheme pk=801", "op copy");
        IDataModel m = model(c);
        assertEquals(0L, m.getDataEntity().getPkValue());
        assertEquals("1", m.getValue("status"));
        assertAmount("0", m.getValue("amortamount"));
        assertEquals(0, m.getEntryRowCount("policies"));
        assertAmount("12", m.getValue("planperiod"));
        assertAmount("0", m.getValue("amortperiod"));
        assertEquals(1202403L, id(m.getValue("startperiod")));
        // The copied destination row gets a new row id but keeps its dimension text.
        assertNotEquals("r801-d1", m.getValue("destrowid", 0));
        assertEquals("Department:Finance;", m.getValue("destassgrp", 0));
    }
}
