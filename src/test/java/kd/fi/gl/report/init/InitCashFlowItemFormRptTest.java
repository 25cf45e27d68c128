package kd.fi.gl.report.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Client;

class InitCashFlowItemFormRptTest {
    static final String DATA = "src/test/resources/cashflowinit/cashflowinit.json";

    private static Client searched(String... more) {
        List<String> files = new ArrayList<>();
        files.add(DATA);
        files.addAll(List.of(more));
        Client c = new Client(files.toArray(new String[0]));
        c.run("open gl_initcashflowitem");
        c.run("search");
        return c;
    }

    private static String last(Client c) {
        return c.output().get(c.output().size() - 1);
    }

    /** The live opening values of org 100's main book, as "item number/dimension id/amount". */
    private static List<String> live() {
        List<String> found = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query("gl_initcashflow", "cfitem.number, assgrp, yearamount",
                new QFilter[] {new QFilter("org", "=", 100L), new QFilter("tabdelete", "=", "0")}, "id")) {
            found.add(o.getString("cfitem.number") + "/" + o.getLong("assgrp") + "/" + o.getBigDecimal("yearamount").intValue());
        }
        return found;
    }

    @Test
    void theFiltersDefaultToTheUsersOrgAndItsBookTypeAndTheRowsAreFormatted() {
        Client c = searched();
        assertTrue(c.output().contains("[filter] org.id: 100; booktype.id: 1"));
        assertEquals("一、经营活动产生的现金流量", c.form().rows().get(0).getString("name"));
        assertEquals("\t销售商品收到的现金", c.form().rows().get(1).getString("name"));
        // the same item again (another dimension): its name is blanked
        assertEquals("", c.form().rows().get(2).getString("name"));
        assertEquals("二、现金及现金等价物净增加额", c.form().rows().get(5).getString("name"));
        assertEquals(4, c.form().rows().get(3).getInt("rownumber"));
        assertEquals(1202403L, ((DynamicObject) c.form().getModel().getValue("endinitperiod")).getLong("id"));
        c.run("set org 300");
        c.run("search");
        assertEquals("[tip] 核算组织和账簿类型对应的账簿找不到", last(c));
    }

    @Test
    void newSavesAValueOfTheRowsItemAndTheSameDimensionAgainAsksToCoverIt() {
        Client c = searched();
        c.run("select 1");
        c.run("item new");
        assertEquals("[open] gl_initcashflowassgrp {\"opkey\":\"new\",\"org\":100,\"booktype\":1,\"currency\":1,\"cfitem\":501}", last(c));
        c.run("set assgrp 72");
        c.run("set yearamount 800");
        c.run("click btnok");
        assertEquals(List.of("CF0101/71/1200", "CF0102/0/300", "CF0101/72/800"), live());
        c.run("item new");
        c.run("set assgrp 72");
        c.run("set yearamount 850");
        c.run("click btnok");
        assertEquals("[confirm] 现金流量项目[销售商品收到的现金]已存在值，是否覆盖", last(c));
        c.run("answer no");
        assertEquals("[close] gl_initcashflowassgrp", c.output().get(c.output().size() - 2));
        assertEquals(List.of("CF0101/71/1200", "CF0102/0/300", "CF0101/72/800"), live());
        c.run("item new");
        c.run("set assgrp 72");
        c.run("set yearamount 850");
        c.run("click btnok");
        c.run("answer yes");
        assertEquals(List.of("CF0101/71/1200", "CF0102/0/300", "CF0101/72/850"), live());
    }

    @Test
    void newIsRefusedForAGroupOrTwoWayItemAndTheDialogChecksTheItemAndItsDimension() {
        Client c = searched();
        c.run("select 0");
        c.run("item new");
        assertEquals("[tip] 非明细现金流量项目不支持录入初始化数据。", last(c));
        c.run("select 4");
        c.run("item new");
        assertEquals("[tip] 现金流向为流入流出的现金流量项目不支持录入初始化数据。", last(c));
        c.run("select 1");
        c.run("item new");
        c.run("click btnok");
        assertEquals("[tip] 核算维度存在必录项", last(c));
        c.run("set cfitem 504");
        c.run("click btnok");
        assertEquals("[tip] 现金流量项目已被禁用。", last(c));
        c.run("set cfitem -");
        c.run("click btnok");
        assertEquals("[tip] 请录入现金流量项目。", last(c));
    }

    @Test
    void editMovesTheValueToTheNewDimensionAndRetiresTheOldOne() {
        Client c = searched();
        c.run("select 1");
        c.run("item edit");
        assertTrue(last(c).contains("\"opkey\":\"edit\""), last(c));
        assertEquals(1200, ((BigDecimal) c.form().getModel().getValue("yearamount")).intValue());
        c.run("set assgrp 72");
        c.run("set yearamount 1250");
        c.run("click btnok");
        assertEquals(List.of("CF0102/0/300", "CF0101/72/1250"), live());
        DynamicObject old = BusinessDataServiceHelper.loadSingle(4001L, "gl_initcashflow");
        assertEquals("1", old.getString("tabdelete"));
        assertEquals(0, old.getBigDecimal("yearamount").signum());
    }

    @Test
    void deleteMarksTheSelectedRowsValuesDeletedAfterItsConfirm() {
        Client c = searched();
        c.run("item delete");
        assertEquals("[tip] 没有选中行", last(c));
        // the item's own row (no dimension) warns that every dimension of the item goes
        c.run("select 3");
        c.run("item delete");
        assertEquals("[confirm] 选中现金流量项目点击删除，会删除该现金流量项目下所有核算维度的值，是否删除", last(c));
        c.run("answer yes");
        assertEquals(List.of("CF0101/71/1200"), live());
        c.run("select 1");
        c.run("item delete");
        assertEquals("[confirm] 确认删除核算维度和本年累计", last(c));
        c.run("answer no");
        assertEquals(List.of("CF0101/71/1200"), live());
        c.run("item delete");
        c.run("answer yes");
        assertEquals(List.of(), live());
        assertEquals("1", BusinessDataServiceHelper.loadSingle(4001L, "gl_initcashflow").getString("tabdelete"));
    }

    @Test
    void endAndReverseInitialisationSetTheBooksPeriodAndSwitchTheButtons() {
        Client c = searched();
        c.run("item endinit");
        assertEquals("[success] 结束初始化成功", last(c));
        assertEquals(1202403L, cashInitPeriod(11L));
        assertEquals(Boolean.FALSE, c.form().enableState().get("new"));
        c.run("item reverseinit");
        assertEquals("[success] 反初始化成功", last(c));
        assertEquals(0L, cashInitPeriod(11L));
        assertEquals(Boolean.TRUE, c.form().enableState().get("new"));
        // batch: the orgs whose main book has not ended yet; one book's server refuses
        c.run("item batchinit");
        assertTrue(last(c).startsWith("[open] bos_org"), last(c));
        c.run("rows");
        assertEquals(2, c.form().rows().size());
        assertEquals(List.of(100L, 400L), List.of(c.form().rows().get(0).getPkValue(), c.form().rows().get(1).getPkValue()));
        c.run("select 0 1");
        c.run("close");
        assertEquals("[message] 成功：1条，失败：1条: 1004: 现金流量期初数据不平衡", last(c));
        assertEquals(1202403L, cashInitPeriod(11L));
        assertEquals(0L, cashInitPeriod(41L));
    }

    @Test
    void endInitialisationNeedsEqualNetIncreasesOfCash() {
        Client c = searched("src/test/resources/cashflowinit/unequal.json");
        c.run("item endinit");
        assertEquals("[error] 第1行与第2行现金等价物净增加额不等。", last(c));
        assertEquals(0L, cashInitPeriod(11L));
    }

    private static long cashInitPeriod(long bookId) {
        return QueryServiceHelper.queryOne("gl_accountbook", "cashinitperiod", new QFilter[] {new QFilter("id", "=", bookId)})
                .getLong("cashinitperiod");
    }

    @Test
    void exportWritesTheLiveValuesWithTheirDimensionsOrSaysThereAreNone() throws IOException {
        Client c = searched();
        c.run("item exportexcelbytemplate");
        String path = last(c).substring(last(c).indexOf("path=") + "path=".length());
        List<String> lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
        assertEquals(4, lines.size());
        assertEquals("1001,01,CF0101,Department,D01,Sales dept" + ",".repeat(21) + ",1200.0000", lines.get(2));
        assertEquals("1001,01,CF0102" + ",".repeat(24) + ",300.0000", lines.get(3));
        c.run("set org 200");
        c.run("search");
        c.run("item exportexcelbytemplate");
        assertEquals("[message] 没有任何数据可导出", last(c));
    }
}
