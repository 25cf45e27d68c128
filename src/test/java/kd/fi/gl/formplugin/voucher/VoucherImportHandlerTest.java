/*
 * Imports a JSON file of vouchers through the open voucher form, then checks the vouchers stored
 * and the error line printed for each rejected row. The form is opened first because the import
 * command works on it. importedVoucher finds a stored voucher by its description, and the test
 * expects null for a row that was refused.
 */
package kd.fi.gl.formplugin.voucher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Client;

/** Voucher import through VoucherEdit's import events and VoucherImportHandler. */
class VoucherImportHandlerTest {

    private static Client imported() {
        Client c = new Client("src/test/resources/voucherops/vouchers.json");
        c.run("open gl_voucher");
        c.run("import src/test/resources/voucherops/import.json");
        return c;
    }

    private static DynamicObject importedVoucher(String description) {
        return BusinessDataServiceHelper.loadSingle("gl_voucher", "id",
                new QFilter[] {new QFilter("description", "=", description)});
    }

    @Test
    void goodRowsBecomeVouchersOfTheirBookAndPeriod() {
        Client c = imported();
        // Exactly two [import] lines are printed, while four rows fail below.
        assertEquals(2, c.output().stream().filter(l -> l.startsWith("[import]")).count());

        DynamicObject byNumber = importedVoucher("Petty cash");
        assertEquals(11L, byNumber.getLong("book_id"));
        assertEquals(1202403L, byNumber.getLong("period_id"));
        assertEquals("8", byNumber.getString("sourcetype"));
        DynamicObject credit = byNumber.getDynamicObjectCollection("entries").get(1);
        assertEquals(2202L, credit.getLong("account_id"));
        // compareTo is used instead of equals so that 200 and 200.00 match whatever their scale.
        assertEquals(0, new BigDecimal("200").compareTo(credit.getBigDecimal("creditlocal")));
        assertEquals(1L, credit.getLong("currency_id"));

        // no book type: the main one; no period: the booked date's; a foreign row keeps its rate
        DynamicObject byDate = importedVoucher("Dollar deposit");
        assertEquals(1L, byDate.getLong("booktype_id"));
        assertEquals(1202404L, byDate.getLong("period_id"));
        // The rate is read from the first row of the voucher found by date, the one in a foreign
        // currency.
        assertEquals(0, new BigDecimal("7").compareTo(byDate.getDynamicObjectCollection("entries").get(0).getBigDecimal("localrate")));
    }

    @Test
    void eachBadRowGivesItsErrorAndIsNotSaved() {
        List<String> errors = imported().output().stream().filter(l -> l.startsWith("[error]")).collect(Collectors.toList());
        // Each error names its import row, 2 to 5, in row order.
        assertEquals("[error] import 2: 记账日期未填写。", errors.get(0));
        assertEquals("[error] import 3: 第1行根据科目编码：9999找不到可以使用的明细科目，或者该科目不支持手工录入。", errors.get(1));
        assertEquals("[error] import 4: 根据记账日期或期间编码未找到可用的期间，或者期间已结账。", errors.get(2));
        // Row 5 prints both the org message and the book message in one line, so only its start
        // and end are matched.
        assertTrue(errors.get(3).startsWith("[error] import 5: 找不到编码为：9999的组织，或者该组织没有凭证的查看权限。"));
        assertTrue(errors.get(3).endsWith("找不到组织：9999,账簿类型：01对应的实体账簿，请前往基础资料维护账簿。"));
        assertEquals(4, errors.size());
        // The row in a closed period leaves no voucher with its description.
        assertEquals(null, importedVoucher("Closed period"));
    }
}
