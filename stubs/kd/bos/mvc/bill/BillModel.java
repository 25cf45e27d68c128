// Stand-in for the host platform's bill data model, the one a bill form of the stand-in uses: it knows
// whether its data is being made by an import.
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.mvc.form.FormDataModel;

public class BillModel extends FormDataModel implements IBillModel {
    private boolean fromImport;

    public BillModel(MainEntityType type) {
        super(type);
    }

    public boolean isFromImport() {
        return fromImport;
    }

    public void setFromImport(boolean fromImport) {
        this.fromImport = fromImport;
    }
}
