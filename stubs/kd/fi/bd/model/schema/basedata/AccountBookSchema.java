// Stand-in for the sibling finance app's schema of account books (gl_accountbook).
package kd.fi.bd.model.schema.basedata;

import kd.fi.bd.model.schema.EntitySchema;
import kd.fi.bd.model.schema.property.Prop;

public class AccountBookSchema extends EntitySchema {
    public final Prop org = new Prop("org", new OrgSchema());
    public final Prop bookType = new Prop("bookstype", new BookTypeSchema());
    public final Prop curPeriod = new Prop("curperiod");

    public AccountBookSchema() {
        super("gl_accountbook");
    }
}
