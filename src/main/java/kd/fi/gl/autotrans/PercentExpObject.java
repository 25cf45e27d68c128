package kd.fi.gl.autotrans;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 比例公式: the formula rows of a percent formula bill, and the description built from them.
 */
public class PercentExpObject {

    private final DynamicObject bill;
    private String desc;

    private PercentExpObject(DynamicObject bill) {
        this.bill = bill;
    }

    public static PercentExpObject create(DynamicObject bill) {
        return new PercentExpObject(bill);
    }

    public String getDesc() {
        return desc;
    }

    void setDesc(String desc) {
        this.desc = desc;
    }

    DynamicObjectCollection getRows() {
        return bill.getDynamicObjectCollection("entryentity");
    }
}
