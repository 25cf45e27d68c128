// Stand-in for the host platform's entity property: name, display name, column alias and position,
// and the value it holds on an object, as the module reads them.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    /** The stored column's name; blank when the property is not stored. */
    String getAlias();

    /** The position of the property in its type. */
    int getOrdinal();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
