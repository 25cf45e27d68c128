// Stand-in for the sibling finance app's schema of book types (bd_accountbookstype).
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.EntitySchema;
import kd.fi.bd.model.schema.property.Prop;

public class BookTypeSchema extends EntitySchema {
    public final Prop id = new Prop("id");
    public final Prop number = new Prop("number");
    public final Prop name = new Prop("name");
    public final Prop accountType = new Prop("accounttype");

    public BookTypeSchema() {
        super("bd_accountbookstype");
    }
}
