// Stand-in for the host platform's reader of an operation's objects: a bill's number by its pk.
package kd.bos.form.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OpFieldValueReader {
    private final String entityId;

    private OpFieldValueReader(String entityId) {
        this.entityId = entityId;
    }

    public static OpFieldValueReader get(IFormView view) {
        return new OpFieldValueReader(view.getEntityId());
    }

    /** The saved object's "billno", or null when there is none. */
    public String getBillNo(Object pk) {
        DynamicObject o = QueryServiceHelper.queryOne(entityId, "billno", new QFilter[] {new QFilter("id", "=", pk)});
        return o == null ? null : o.getString("billno");
    }
}
