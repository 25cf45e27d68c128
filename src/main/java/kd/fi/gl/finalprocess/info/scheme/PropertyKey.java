package kd.fi.gl.finalprocess.info.scheme;

import kd.bos.orm.query.QFilter;

/**
 * 属性键: one property of an entity, by its key.
 */
public class PropertyKey {

    public final String key;

    public PropertyKey(String key) {
        this.key = key;
    }

    /** The id path of a reference property: "currency" gives "currency_id". */
    public String toIDString() {
        return key + "_id";
    }

    /** A filter on this property. */
    public QFilter getFilter(String cp, Object value) {
        return new QFilter(key, cp, value);
    }

    @Override
    public String toString() {
        return key;
    }
}
