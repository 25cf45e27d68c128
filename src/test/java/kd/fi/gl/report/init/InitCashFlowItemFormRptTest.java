/*
 * Tests the cash-flow opening values report through a Client loaded with the cashflowinit fixture
 * plus any extra files. searched opens and searches it, and expect runs lines and checks the last
 * output line. live reads the stored values straight from gl_initcashflow, so tests see what new,
 * edit and delete left behind. The tests also cover the import forms, the filter pickers, row
 * formatting, ending and reversing initialisation, and the template export.
 */
package kd.fi.gl.report.init;

import static kd.fi.gl.TestSupport.last;
import static kd.fi.gl.TestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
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

public class InitCashFlowItemFormRptTest {
    public static final String DATA = "src/test/resources/cashflowinit/cashflowinit.json";

    /**
     * The base fixture always comes first, and extra files follow in the order given.
     */
    private static Client searched(String... more) {
        List<String> files = new ArrayList<>();
        files.add(DATA);
        files.addAll(List.of(more));
        Client c = new Client(files.toArray(new String[0]));
        run(c, "open gl_initcashflowitem", "search");
        return c;
    }

    /** Runs the lines, then the last thing shown is the one given. */
    public static void expect(Client c, String shown, String... lines) {
        // Only the final output line is compared, so earlier lines printed by the same steps go
        // unchecked.
        run(c, lines);
        assertEquals(shown, last(c));
    }

    /** The live opening values of org 100's main book, as "item number/dimension id/amount". */
    private static List<String> live() {
        List<String> found = new ArrayList<>();
        // tabdelete "0" keeps live records only, since deleted ones carry "1". Ordering by id
        // makes newer values come last.
        for (DynamicObject o : QueryServiceHelper.query("gl_initcashflow", "cfitem.number, assgrp, yearamount",
                new QFilter[] {new QFilter("org", "=", 100L), new QFilter("tabdelete", "=", "0")}, "id")) {
            // intValue drops the decimals, so a stored 1200.0000 reads as "CF0101/71/1200". A
            // value with no dimension shows assgrp 0.
            found.add(o.getString("cfitem.number") + "/" + o.getLong("assgrp") + "/" + o.getBigDecimal("yearamount").intValue());
        }
        return found;
    }

    @Test
    void theImportFormsOpenAndClosingTheImportRefreshesTheReport() {
        Client c = searched();
        // Closing the import start form searches again, which prints the filter line once more.
        expect(c, "[open] bos_importtemplate {\"bindEntityId\":\"gl_initcashflow\"}", "item template");
        run(c, "close", "item import");
        assertEquals("bos_importstart", c.form().getFormShowParameter().getFormId());
        expect(c, "[filter] org.id: 100; booktype.id: 1", "close");
    }

    @Test
    void theFilterPanelsPickersOfferTheAccountingOrgsAndPermittedBookTypes() {
        Client c = searched();
        c.run("f7 org");
        assertEquals("[f7] 400 1004 Outlet", last(c));
        // The org picker is limited to orgs 100, 200 and 400, and the book type picker to type 1.
        assertTrue(c.output().contains("[f7] bos_org where [id in (100, 200, 400)]"));
        c.run("f7 booktype");
        assertTrue(c.output().contains("[f7] bd_accountbookstype where [id in (1)]"), c.output().toString());
    }

    @Test
    void theFiltersDefaultToTheUsersOrgAndItsBookTypeAndTheRowsAreFormatted() {
        Client c = searched();
        assertTrue(c.output().contains("[filter] org.id: 100; booktype.id: 1"));
        assertEquals("一、经营活动产生的现金流量", c.form().rows().get(0).getString("name"));
        // Item names under a heading start with a tab.
        assertEquals("\t销售商品收到的现金", c.form().rows().get(1).getString("name"));
        // the same item again (another dimension): its name is blanked
        assertEquals("", c.form().rows().get(2).getString("name"));
        assertEquals("二、现金及现金等价物净增加额", c.form().rows().get(5).getString("name"));
        // rownumber counts from one: row index 3 has rownumber 4.
        assertEquals(4, c.form().rows().get(3).getInt("rownumber"));
        assertEquals(1202403L, ((DynamicObject) c.form().getModel().getValue("endinitperiod")).getLong("id"));
        // Org 300 has no book of type 1, so the search gives a tip instead of rows.
        expect(c, "[tip] 核算组织和账簿类型对应的账簿找不到", "set org 300", "search");
    }

    @Test
    void newSavesAValueOfTheRowsItemAndTheSameDimensionAgainAsksToCoverIt() {
        Client c = searched();
        expect(c, "[open] gl_initcashflowassgrp {\"opkey\":\"new\",\"org\":100,\"booktype\":1,\"currency\":1,\"cfitem\":501}",
                "select 1", "item new");
        run(c, "set assgrp 72", "set yearamount 800", "click btnok");
        // The new value comes last because live orders by id.
        assertEquals(List.of("CF0101/71/1200", "CF0102/0/300", "CF0101/72/800"), live());
        // A second value for CF0101 under dimension 72 asks to overwrite. Answering no closes the
        // dialog, seen in the second-to-last line, and keeps 800; answering yes replaces it with
        // 850.
        expect(c, "[confirm] 现金流量项目[销售商品收到的现金]已存在值，是否覆盖",
                "item new", "set assgrp 72", "set yearamount 850", "click btnok");
        c.run("answer no");
        assertEquals("[close] gl_initcashflowassgrp", c.output().get(c.output().size() - 2));
        assertEquals(List.of("CF0101/71/1200", "CF0102/0/300", "CF0101/72/800"), live());
        run(c, "item new", "set assgrp 72", "set yearamount 850", "click btnok", "answer yes");
        assertEquals(List.of("CF0101/71/1200", "CF0102/0/300", "CF0101/72/850"), live());
    }

    @Test
    void newIsRefusedForAGroupOrTwoWayItemAndTheDialogChecksTheItemAndItsDimension() {
        Client c = searched();
        // Rows 0 and 4 are refused before the dialog opens. Inside the dialog, a missing
        // dimension, disabled item 504 and an empty item are each refused on OK.
        expect(c, "[tip] 非明细现金流量项目不支持录入初始化数据。", "select 0", "item new");
        expect(c, "[tip] 现金流向为流入流出的现金流量项目不支持录入初始化数据。", "select 4", "item new");
        expect(c, "[tip] 核算维度存在必录项", "select 1", "item new", "click btnok");
        expect(c, "[tip] 现金流量项目已被禁用。", "set cfitem 504", "click btnok");
        expect(c, "[tip] 请录入现金流量项目。", "set cfitem -", "click btnok");
    }

    @Test
    void newNeedsOnlyTheAddPermission() {
        // The addonly fixture grants only the add permission, and new still opens the dialog.
        Client c = searched("src/test/resources/cashflowinit/addonly.json");
        expect(c, "[open] gl_initcashflowassgrp {\"opkey\":\"new\",\"org\":100,\"booktype\":1,\"currency\":1,\"cfitem\":501}",
                "select 1", "item new");
    }

    @Test
    void editMovesTheValueToTheNewDimensionAndRetiresTheOldOne() {
        Client c = searched();
        // Edit loads the row's 1200 into the dialog. Saving under dimension 72 stores a new live
        // value, while old record 4001 is marked deleted with a zero amount.
        run(c, "select 1", "item edit");
        assertTrue(last(c).contains("\"opkey\":\"edit\""), last(c));
        assertEquals(1200, ((BigDecimal) c.form().getModel().getValue("yearamount")).intValue());
        run(c, "set assgrp 72", "set yearamount 1250", "click btnok");
        assertEquals(List.of("CF0102/0/300", "CF0101/72/1250"), live());
        DynamicObject old = BusinessDataServiceHelper.loadSingle(4001L, "gl_initcashflow");
        assertEquals("1", old.getString("tabdelete"));
        assertEquals(0, old.getBigDecimal("yearamount").signum());
    }

    @Test
    void deleteMarksTheSelectedRowsValuesDeletedAfterItsConfirm() {
        Client c = searched();
        // With no row selected, delete is refused.
        expect(c, "[tip] 没有选中行", "item delete");
        // the item's own row (no dimension) warns that every dimension of the item goes
        expect(c, "[confirm] 选中现金流量项目点击删除，会删除该现金流量项目下所有核算维度的值，是否删除",
                "select 3", "item delete");
        c.run("answer yes");
        // Row 3 is CF0102's own row, so its value goes and only CF0101 under dimension 71 is left.
        assertEquals(List.of("CF0101/71/1200"), live());
        expect(c, "[confirm] 确认删除核算维度和本年累计", "select 1", "item delete");
        // Cancel keeps the value. The next delete answered ok marks record 4001 deleted rather
        // than removing it.
        c.run("answer cancel");
        assertEquals(List.of("CF0101/71/1200"), live());
        run(c, "item delete", "answer ok");
        assertEquals(List.of(), live());
        assertEquals("1", BusinessDataServiceHelper.loadSingle(4001L, "gl_initcashflow").getString("tabdelete"));
    }

    @Test
    void deletingARowWithoutAnItemKeepsEveryValue() {
        Client c = searched("src/test/resources/cashflowinit/deletes.json");
        // With the deletes fixture, row 0 carries no item, so every value survives.
        run(c, "select 0", "item delete", "answer ok");
        assertEquals(List.of("CF0101/71/1200", "CF0102/0/300", "CF0102/72/50"), live());
    }

    @Test
    void deletingAnItemsOwnRowDeletesAllItsDimensions() {
        Client c = searched("src/test/resources/cashflowinit/deletes.json");
        // Row 1 is CF0102's own row here, so both its values, without a dimension and under 72,
        // go.
        run(c, "select 1", "item delete", "answer yes");
        assertEquals(List.of("CF0101/71/1200"), live());
    }

    @Test
    void endAndReverseInitialisationSetTheBooksPeriodAndSwitchTheButtons() {
        Client c = searched();
        expect(c, "[success] 结束初始化成功", "item endinit");
        // Ending writes period 1202403 into book 11's cashinitperiod and disables new; reversing
        // resets it to 0 and enables new.
        assertEquals(1202403L, cashInitPeriod(11L));
        assertEquals(Boolean.FALSE, c.form().enableState().get("new"));
        expect(c, "[success] 反初始化成功", "item reverseinit");
        assertEquals(0L, cashInitPeriod(11L));
        assertEquals(Boolean.TRUE, c.form().enableState().get("new"));
        // batch: the orgs whose main book has not ended yet; one book's server refuses
        c.run("item batchinit");
        assertTrue(last(c).startsWith("[open] bos_org"), last(c));
        // rows lists the batch picker's rows: orgs 100 and 400.
        c.run("rows");
        assertEquals(2, c.form().rows().size());
        assertEquals(List.of(100L, 400L), List.of(c.form().rows().get(0).getPkValue(), c.form().rows().get(1).getPkValue()));
        // Closing with both selected runs the batch. Book 11 ends again, while the other org's
        // book is refused as unbalanced and stays at 0.
        expect(c, "[message] 成功：1条，失败：1条: 1004: 现金流量期初数据不平衡", "select 0 1", "close");
        assertEquals(1202403L, cashInitPeriod(11L));
        assertEquals(0L, cashInitPeriod(41L));
    }

    @Test
    void endInitialisationNeedsEqualNetIncreasesOfCash() {
        Client c = searched("src/test/resources/cashflowinit/unequal.json");
        // In the unequal fixture the net increases of rows 1 and 2 differ, so ending is refused
        // and the period stays 0.
        expect(c, "[error] 第1行与第2行现金等价物净增加额不等。", "item endinit");
        assertEquals(0L, cashInitPeriod(11L));
    }

    /**
     * cashinitperiod holds the ended period, and 0 while initialisation is open.
     */
    private static long cashInitPeriod(long bookId) {
        return QueryServiceHelper.queryOne("gl_accountbook", "cashinitperiod", new QFilter[] {new QFilter("id", "=", bookId)})
                .getLong("cashinitperiod");
    }

    @Test
    void exportWritesTheLiveValuesWithTheirDimensionsOrSaysThereAreNone() throws IOException {
        Client c = searched();
        c.run("item exportexcelbytemplate");
        // The UTF-8 download has four lines, and its last two are the two live values.
        List<String> lines = Files.readAllLines(Paths.get(URI.create(last(c).substring("[download] ".length()))), StandardCharsets.UTF_8);
        assertEquals(4, lines.size());
        // Both value lines put the amount in the same column. A dimension fills three of the 24
        // fields after the item number, as type, number and name followed by 21 empty fields,
        // while a value without one leaves all 24 empty.
        assertEquals("1001,01,CF0101,Department,D01,Sales dept" + ",".repeat(21) + ",1200.0000", lines.get(2));
        assertEquals("1001,01,CF0102" + ",".repeat(24) + ",300.0000", lines.get(3));
        // Org 200 has no values, so the export only gives a message.
        expect(c, "[message] 没有任何数据可导出", "set org 200", "search", "item exportexcelbytemplate");
    }

    @Test
    void exportKeepsTheAmountInItsColumnWhenADimensionKeyHasNoFlexProperty() throws IOException {
        Client c = searched("src/test/resources/cashflowinit/strayflex.json");
        c.run("item exportexcelbytemplate");
        List<String> lines = Files.readAllLines(Paths.get(URI.create(last(c).substring("[download] ".length()))), StandardCharsets.UTF_8);
        // With the strayflex fixture, the CF0103 value still ends with its amount after the same
        // 24 fields.
        assertEquals("1001,01,CF0103,Department,D01,Sales dept" + ",".repeat(21) + ",40.0000", lines.get(4));
    }
}
