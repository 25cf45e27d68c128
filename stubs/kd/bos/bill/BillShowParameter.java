// Stand-in for the host platform's bill show parameter: the pk of the object to open, and its bill status.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    /** The bill status by its value: 0 new, 1 edit, 2 view. */
    public void setBillStatusValue(int value) {
        this.billStatus = BillOperationStatus.values()[value];
    }
}
