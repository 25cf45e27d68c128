// Stand-in for the host platform's flex metadata: a dimension's property from the stored dimension
// types (bd_asstacttype) by its flex field.
package kd.bos.entity.flex;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Values;

public final class FlexEntityMetaUtils {
    private FlexEntityMetaUtils() {
    }

    /** The dimension of a flex field, or null when no dimension type has it. */
    public static FlexProperty getFlexProperty(String flexField) {
        List<DynamicObject> types = Host.get().store().select("bd_asstacttype",
                new QFilter[] {new QFilter("flexfield", "=", flexField)});
        if (types.isEmpty()) {
            return null;
        }
        DynamicObject type = types.get(0);
        Object source = type.get("valuesource");
        return new FlexProperty(flexField, type.getString("valuetype"), source == null ? null
                : Values.text(source instanceof DynamicObject ? ((DynamicObject) source).getPkValue() : source),
                type.getString("name"));
    }
}
