// Stand-in for the host platform's decimal field property: its scale (digits after the point) and
// whether a zero is shown. The stand-in's decimals keep the platform's usual scale of 10 and hide zeros.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DecimalProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;

    public DecimalProp(String name, String kind, String displayName, Object defaultValue) {
        super(name, kind, displayName, defaultValue);
    }

    public int getScale() {
        return 10;
    }

    public boolean isZeroShow() {
        return false;
    }
}
