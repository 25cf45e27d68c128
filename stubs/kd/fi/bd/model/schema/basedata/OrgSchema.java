// Stand-in for the sibling finance app's schema of organizations (bos_org).
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.EntitySchema;
import kd.fi.bd.model.schema.property.Prop;

public class OrgSchema extends EntitySchema {
    public final Prop id = new Prop("id");
    public final Prop number = new Prop("number");
    public final Prop name = new Prop("name");

    public OrgSchema() {
        super("bos_org");
    }
}
