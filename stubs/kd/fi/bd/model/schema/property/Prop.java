// Stand-in for the sibling finance app's schema field: its name on the entity, the schema of the
// entity it references (for a reference field), and the field it is reached through (for a field
// of a referenced entity, "booktype.accounttype"). toString() is the name as queries use it.
package kd.fi.bd.model.schema.property;

import kd.bos.orm.query.QFilter;
import kd.fi.bd.model.schema.EntitySchema;

public class Prop {
    private final String name;
    private final EntitySchema schema;
    private final Prop parent;

    public Prop(String name) {
        this(name, null, null);
    }

    public Prop(String name, EntitySchema schema) {
        this(name, schema, null);
    }

    private Prop(String name, EntitySchema schema, Prop parent) {
        this.name = name;
        this.schema = schema;
        this.parent = parent;
    }

    /** The schema of the entity this field references (null for a plain field). */
    public EntitySchema getSchema() {
        return schema;
    }

    /** A field of the referenced entity, reached through this one. */
    public Prop toInnerProp(Prop inner) {
        return new Prop(inner.name, inner.schema, this);
    }

    public String toFullName() {
        return parent == null ? name : parent.toFullName() + "." + name;
    }

    public String toFullNameWithID() {
        return toFullName() + ".id";
    }

    public String toStringWithID() {
        return toString() + ".id";
    }

    /** The filter "this field = value". */
    public QFilter toFilter(Object value) {
        return new QFilter(toFullName(), "=", value);
    }

    @Override
    public String toString() {
        return toFullName();
    }
}
