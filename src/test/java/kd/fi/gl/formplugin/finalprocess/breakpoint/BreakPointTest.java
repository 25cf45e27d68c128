/*
 * checkAtPeriodClose() fills org, book type and period 1202403 on the period-close form and clicks
 * the check. breakPointList() answers yes to the confirmation that follows, which opens
 * gl_vchbreakpointlist. Renumbering is then run from that list with the automatic items or with
 * the manual form. Outcomes are read from the last output line through TestSupport.last, from the
 * list's bill numbers, and from vouchers copied out of Host's store.
 */
package kd.fi.gl.formplugin.finalprocess.breakpoint;

import static kd.fi.gl.TestSupport.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Client;
import standin.Host;

/** The period-close numbering check, the break-point list and its automatic and manual renumbering. */
class BreakPointTest {
    /**
     * Every test loads this one fixture into its own Client.
     */
    private static final String DATA = "src/test/resources/periodend/periodend.json";

    /**
     * Book type "1" is the default when only the orgs are given.
     */
    private static Client checkAtPeriodClose(String orgs) {
        return checkAtPeriodClose(orgs, "1");
    }

    /**
     * The values are set in the order org, book type, period, which is the same order the check
     * reports them as missing.
     */
    private static Client checkAtPeriodClose(String orgs, String bookType) {
        Client c = new Client(DATA);
        c.run("open gl_periodclose");
        c.run("set periodcloseorg " + orgs);
        c.run("set bookscombo " + bookType);
        c.run("set periodedit 1202403");
        c.run("click btncheckbreakpoint");
        return c;
    }

    private static Client breakPointList(String orgs) {
        Client c = checkAtPeriodClose(orgs);
        c.run("answer yes");
        return c;
    }

    /**
     * Reads the billno of each row in list order.
     */
    private static List<String> numbers(Client c) {
        return c.rows().stream().map(r -> r.getString("billno")).collect(Collectors.toList());
    }

    @Test
    void gapsInThePeriodBeforeTheChosenOneOpenTheBreakPointList() {
        Client c = checkAtPeriodClose("100,200");
        // The check covers 1202402, the period before the chosen 1202403; there JZ-0001, JZ-0002
        // and JZ-0004 leave number 3 missing, and org 200 has no gap, so only Head office is
        // named.
        assertEquals("[confirm] 所选核算组织存在断号，是否需要调整？: Head office：JZ-0001 缺号 3", last(c));
        c.run("answer yes");
        assertTrue(last(c).startsWith("[open] gl_vchbreakpointlist {\"orgBookTypePeriodList\":"), last(c));
        assertEquals("1202402", c.form().getPageCache().get("curPeriod"));
        assertEquals(List.of("JZ-0001", "JZ-0002", "JZ-0004"), numbers(c));
    }

    @Test
    void aDatePartOfTheRuleThatIsNoSortItemIsInTheNumbersChecked() {
        // Book type 2 selects org 500's rule, whose date part belongs to each number, so ST2402001
        // is followed by a missing serial 2.
        assertEquals("[confirm] 所选核算组织存在断号，是否需要调整？: Store：ST2402001 缺号 2", last(checkAtPeriodClose("500", "2")));
    }

    @Test
    void allBookTypesCheckEachOrgsOwnBook() {
        // Book type "0" checks each org in its own book, and the gaps of both orgs are listed in
        // one message.
        assertEquals("[confirm] 所选核算组织存在断号，是否需要调整？: Head office：JZ-0001 缺号 3 Store：ST2402001 缺号 2",
                last(checkAtPeriodClose("100,500", "0")));
    }

    @Test
    void theCheckStopsAtEachMissingChoiceAndAtAnOrgWithoutAUsableRule() {
        Client c = new Client(DATA);
        c.run("open gl_periodclose");
        c.run("click btncheckbreakpoint");
        c.run("set periodcloseorg 100,300");
        c.run("click btncheckbreakpoint");
        c.run("set bookscombo 1");
        c.run("click btncheckbreakpoint");
        c.run("set periodedit 1202401");
        c.run("click btncheckbreakpoint");
        c.run("set periodedit 1202403");
        c.run("click btncheckbreakpoint");
        // Each click stops at the first missing choice: org, then book type, then period, then an
        // out-of-range period 1202401, then org 300 without a submit rule; subList skips the first
        // output line, which comes before any click.
        assertEquals(List.of("[tip] 请选择需要结账的核算组织", "[tip] 请选择账簿类型", "[tip] 请选择需要结账到的期间", "[tip] 期间范围不符",
                "[message] 凭证编码规则未设置: 核算组织Shop未设置提交凭证编码规则，请前往配置工具-编码规则设置"),
                c.output().subList(1, c.output().size()));
        // Depot's rule has no serial number, so no gap can be checked.
        assertEquals("[message] 核算组织Depot的凭证编码规则没有流水号，不能检查断号。", last(checkAtPeriodClose("400")));
        // Branch has no gap, but the user is still offered the list.
        assertEquals("[confirm] 核算组织Branch不存在断号,是否需要前往断号列表", last(checkAtPeriodClose("200")));
    }

    @Test
    void theListShowsTheChosenPeriodAndAHyperlinkOpensTheVoucher() {
        Client c = breakPointList("100,200");
        c.run("set period 1202403");
        // Choosing 1202403 shows that period's vouchers; row 1 is JZ-0004, which is voucher 5104.
        assertEquals(List.of("JZ-0001", "JZ-0004", "JZ-0005"), numbers(c));
        c.run("link billno 1");
        assertTrue(c.output().contains("[open] gl_voucher {\"orgId\":100} pk=5104"));
    }

    @Test
    void automaticRenumberingClosesTheGapsOncePerOrgAndPeriodInTheOrderAsked() {
        Client c = breakPointList("100,200");
        c.run("item btnconfirm");
        assertEquals("[success] 调整成功。", last(c));
        // JZ-0004 and JZ-0005 are renumbered to JZ-0002 and JZ-0003, closing the gap.
        assertEquals(List.of("JZ-0001", "JZ-0002", "JZ-0003"), numbers(c));
        c.run("item btnconfirm");
        // A second automatic run for the same org and period is refused.
        assertEquals("[tip] 该期间已经自动调整过断号。", last(c));
        c.run("set period 1202401");
        c.run("item bizdateconfirm");
        // 1202401 has no vouchers, so there is nothing to adjust.
        assertEquals("[tip] 当期无数据,无须调整", last(c));
        // by booked date, numbers out of date order are adjusted though none is missing
        Client branch = breakPointList("200");
        branch.run("item btnconfirm");
        branch.run("item dateconfirm");
        assertEquals(List.of("[message] Branch当前期间不存在断号", "[success] 调整成功。"),
                branch.output().subList(branch.output().size() - 2, branch.output().size()));
        // Branch reports no gap with btnconfirm, while dateconfirm swaps the numbers of 6001 and
        // 6002 to follow their booked dates.
        assertEquals("BR002", Host.get().store().copyOf("gl_voucher", 6001L).getString("billno"));
        assertEquals("BR001", Host.get().store().copyOf("gl_voucher", 6002L).getString("billno"));
    }

    @Test
    void manualRenumberingSavesTheNewNumbersWithTheirLog() {
        Client c = breakPointList("100");
        c.run("set period 1202403");
        c.run("rows");
        // Rows 1 and 2 are JZ-0004 and JZ-0005; on the manual form they become rows 0 and 1.
        c.run("select 1 2");
        c.run("item btnmanual");
        c.run("set newvoucherno JZ-0002 0");
        c.run("set newvoucherno JZ-0003 1");
        c.run("click save_btn");
        assertEquals("[success] 保存成功。", last(c));
        c.run("close");
        // Closing the manual form returns "manualflag" to the list, which then shows the saved
        // numbers.
        assertEquals("[close] gl_manualbreakpoint \"manualflag\"", last(c));
        List<DynamicObject> rows = c.rows();
        assertEquals(List.of("JZ-0001", "JZ-0002", "JZ-0003"), numbers(c));
        assertEquals("JZ-0002", rows.get(1).getString("newvoucherno"));
        // Each renumbered row keeps its new number and its adjuster as a log.
        assertEquals("7", rows.get(1).getString("adjuster"));
    }

    @Test
    void aManualNumberWithTheDatePartOfTheRuleIsSaved() {
        Client c = checkAtPeriodClose("500", "2");
        c.run("answer yes");
        c.run("rows");
        c.run("select 1");
        c.run("item btnmanual");
        c.run("set newvoucherno ST2402002 0");
        c.run("click save_btn");
        assertEquals("[success] 保存成功。", last(c));
        // Voucher 7003 now carries the number with the date part.
        assertEquals("ST2402002", Host.get().store().copyOf("gl_voucher", 7003L).getString("billno"));
    }

    @Test
    void eachRefusedManualNumberShowsItsMessageAndNothingIsSaved() {
        Client c = breakPointList("100");
        c.run("set period 1202403");
        c.run("item btnmanual");
        assertEquals("[message] 请选择要人工调整的数据", last(c));
        c.run("rows");
        c.run("select 1 2");
        c.run("item btnmanual");
        // Each case sets the new numbers for manual rows 0 and 1 ("-" clears one) and expects one
        // message: empty number, number equal to the original, longer than 30 characters, not
        // matching the rule, duplicated within the list, and already used in the period.
        String[][] cases = {
            {"-", "-", "[message] 要调整的凭证号为空"},
            {"JZ-0004", "-", "[message] 要调整的编码：JZ-0004和原编码相同"},
            {"JZ-1234567890123456789012345678", "-", "[message] 要调整的编码：JZ-1234567890123456789012345678长度不能大于30字符"},
            {"XX-0002", "-", "[message] 下列想要修改的凭证号不满足编码规则: [XX-0002]"},
            {"JZ-0002", "JZ-0002", "[message] 下列想要修改的凭证号与列表里的凭证号有重号: [JZ-0002]"},
            {"JZ-0002", "JZ-0001", "[message] 下列凭证号在当期存在重号: JZ-0001"}};
        for (String[] t : cases) {
            c.run("set newvoucherno " + t[0] + " 0");
            c.run("set newvoucherno " + t[1] + " 1");
            c.run("click save_btn");
            assertEquals(t[2], last(c));
        }
        // After all refusals voucher 5104 keeps JZ-0004 and no break-point log has been written.
        assertEquals("JZ-0004", Host.get().store().copyOf("gl_voucher", 5104L).getString("billno"));
        assertTrue(Host.get().store().all("gl_voucherbreakpoint").isEmpty());
    }

    @Test
    void savingAManualFormWithoutRowsAsksForTheNumbers() {
        Client c = new Client(DATA);
        // Opening the manual form on its own gives it no rows, so saving meets the empty-number
        // check.
        c.run("open gl_manualbreakpoint");
        c.run("click save_btn");
        assertEquals("[message] 要调整的凭证号为空", last(c));
    }
}
