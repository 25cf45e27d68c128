// Stand-in for the sibling finance app's entity schema base: an entity's id, with its fields as
// Prop constants in the subclasses.
package kd.fi.bd.model.schema;

public abstract class EntitySchema {
    public final String entity;

    protected EntitySchema(String entity) {
        this.entity = entity;
    }

    @Override
    public String toString() {
        return entity;
    }
}
