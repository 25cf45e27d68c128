/*
 * Drives the cash flow statement report over the data set of the initial cash flow item test,
 * reusing its expect helper and the shared run and last helpers. opened() sets book type, account
 * table, period type and start period, which fill the item level and dates. The tests cover
 * heading rows, drill-downs from net profit, cash balances and leaf items, the switch between
 * period and date-range search, and the checks on item level and orgs' base currencies.
 */
package kd.fi.gl.report;

import static kd.fi.gl.TestSupport.last;
import static kd.fi.gl.TestSupport.run;
import static kd.fi.gl.report.init.InitCashFlowItemFormRptTest.DATA;
import static kd.fi.gl.report.init.InitCashFlowItemFormRptTest.expect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.field.ComboEdit;
import standin.Client;

class CashFlowFormRptTest {
    private static Client opened() {
        Client c = new Client(DATA);
        // The start period 1202403 also fills the end period and the end date.
        run(c, "open gl_rpt_cashflow", "set booktype 1", "set accounttable 10", "set periodtype 1", "set startperiod 1202403");
        return c;
    }

    @Test
    void theStatementNumbersItsHeadingsAndItsAmountsDrillIntoBalancesOrTheCashFlowList() {
        Client c = opened();
        // the item levels of the org's items, the deepest chosen; the period fills the dates
        assertEquals(2, ((ComboEdit) c.form().getControl("itemlevel")).comboItems().size());
        assertEquals("2", c.form().getModel().getValue("itemlevel"));
        assertEquals(1202403L, c.form().getModel().getValue("endperiod_id"));
        assertEquals("2024-03-31", String.format("%tF", (Date) c.form().getModel().getValue("dateend")));
        c.run("search");
        // Headings carry Chinese numbering: row 0 is section one, row 2 has an empty name, and row
        // 3 is section two, net profit.
        assertEquals("一、经营活动产生的现金流量", c.form().rows().get(0).getString("name"));
        assertEquals("", c.form().rows().get(2).getString("name"));
        assertEquals("二、净利润", c.form().rows().get(3).getString("name"));
        // net profit: the balances of the profit and loss accounts; the cash balance: of the cash accounts
        expect(c, "[filter] orgview: 0; booktype: 1; periodtype: 1; startperiod: 1202403; endperiod: 1202403; currency: "
                + "basecurrency; accounttable: 10; accountlevel: 2; account: [6001]; issubstractpl: true; orgs: 100", "link amount 3");
        // Row 4 links the cash balance, whose filter lists the cash accounts 1001 and 1012.
        run(c, "close", "link amount 4");
        assertTrue(last(c).contains("account: [1001, 1012]"), last(c));
        // a leaf item's year amount: its list from the year's first day
        expect(c, "[open] bos_list {\"org\":100,\"bookeddate\":[\"2024-01-01\",\"2024-03-31\"],\"cfitemnumber\":\"CF0101\","
                + "\"booktype\":\"1\"}", "close", "link yearamount 1");
    }

    @Test
    void theDateLabelSwitchesToADateRangeAndTheSearchNeedsItsDates() {
        Client c = opened();
        // Clicking the date label turns off period search, hides the start period and shows the
        // date range.
        c.run("click labeldate");
        assertEquals(Boolean.FALSE, c.form().getModel().getValue("isquerybyperiod"));
        assertEquals(Boolean.FALSE, c.form().visibleState().get("startperiod"));
        assertEquals(Boolean.TRUE, c.form().visibleState().get("daterange"));
        // A begin date after the end date is moved back to the end date, 2024-03-05, and the
        // search still prints rows.
        run(c, "set datebegin 2024-03-10", "set dateend 2024-03-05");
        assertEquals("2024-03-05", String.format("%tF", (Date) c.form().getModel().getValue("datebegin")));
        c.run("search");
        assertTrue(last(c).startsWith("[row]"), last(c));
        c.run("click labelperiod");
        assertEquals(Boolean.TRUE, c.form().getModel().getValue("isquerybyperiod"));
        assertEquals(Boolean.TRUE, c.form().visibleState().get("startperiod"));
    }

    @Test
    void aLeafItemsDrillOpensTheCashFlowListOfItsVouchersInThePeriod() {
        Client c = opened();
        // The leaf item's amount on row 1 lists voucher V102 with entry 621 in the period.
        run(c, "search", "link amount 1");
        assertEquals("[V102/621]", c.rows().stream().map(r -> r.getString("billno") + "/" + r.get("entries.id"))
                .collect(Collectors.toList()).toString());
    }

    @Test
    void aDrillAfterADateSearchOpensTheDailyReportOfTheOrgAndDates() {
        Client c = opened();
        // After a date search the net profit drill opens the daily report for org 100 from
        // 2024-03-01 to 2024-03-31.
        run(c, "click labeldate", "search", "link amount 3");
        assertTrue(c.output().contains("[open] gl_rpt_daily {}"));
        assertTrue(last(c).endsWith("org: 100; datebegin: 2024-03-01; dateend: 2024-03-31"), last(c));
    }

    @Test
    void theSearchNeedsAnItemLevelAndAGroupOfOrgsWithOneBaseCurrency() {
        Client c = opened();
        // A cleared item level stops the search with a tip; org 900 has org type "3", and its
        // orgs' differing base currencies stop the search with another tip.
        expect(c, "[tip] 请输入项目级次", "set itemlevel -", "search");
        c.run("set org 900");
        assertEquals("3", c.form().getModel().getValue("orgtype"));
        expect(c, "[tip] 该虚体下的核算组织本位币不同，不允许查询", "search");
    }
}
