// Stand-in for the host platform's bill status field property: a combo of status letters (A saved,
// B submitted, C audited).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class BillStatusProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;

    public BillStatusProp(String name, String displayName, Object defaultValue) {
        super(name, "billstatus", displayName, defaultValue);
    }
}
