package kd.fi.gl.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Client;

class CashFlowItemHelperTest {

    private static String status(DynamicObject voucher) {
        String[] s = CashFlowItemHelper.statusOf(voucher);
        return s[0] + s[1];
    }

    @Test
    void theStatusesFollowTheVouchersAccountsAndItems() {
        new Client("src/test/resources/cfdesignate/designate.json");
        // cash only: nothing to designate
        assertEquals("00", status(BusinessDataServiceHelper.loadSingle(9010L, "gl_voucher")));
        // cash against a counterpart without item, then with part and all of the cash
        DynamicObject v = BusinessDataServiceHelper.loadSingle(9002L, "gl_voucher");
        assertEquals("10", status(v));
        DynamicObject e = v.getDynamicObjectCollection("entries").get(1);
        e.set("maincfitem", 501L);
        e.set("maincfamount", 100);
        assertEquals("20", status(v));
        e.set("maincfamount", 300);
        assertEquals("30", status(v));
        // no cash: profit and loss against another account wants its supplementary item, partly given
        v = BusinessDataServiceHelper.loadSingle(9004L, "gl_voucher");
        e = v.getDynamicObjectCollection("entries").get(1);
        e.set("suppcfitem", 601L);
        e.set("suppcfamount", 50);
        assertEquals("02", status(v));
        // period-end profit transfer: none
        v.set("sourcetype", "1");
        assertEquals("00", status(v));
        // neither cash nor profit and loss: by its supplementary items
        v = BusinessDataServiceHelper.loadSingle(9003L, "gl_voucher");
        v.getDynamicObjectCollection("entries").get(1).set("account", 1122L);
        assertEquals("0a", status(v));
        v.getDynamicObjectCollection("entries").get(1).set("suppcfitem", 602L);
        assertEquals("0c", status(v));
    }
}
