/*
 * Narrows an assist dimension's value picker just before it opens. From the before-select event it
 * takes the picked base data entity, then reads org_id and account from the model and adds filters
 * to the picker's list filters: the org's base data filter, then one from AssgrpFilterUtil for
 * each of the account's matching dimensions.
 */
package kd.fi.gl.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 核算维度值选择: limits the picker of an assist dimension's value to the base data the model's org
 * may use and to the values the model's account admits for that dimension.
 */
public class AssgrpDetailF7Handler {

    private final IDataModel model;

    public AssgrpDetailF7Handler(IDataModel model) {
        this.model = model;
    }

    public void handleAssgrpDetail(BeforeF7SelectEvent e) {
        // Only base data fields name an entity to filter by, so other fields keep their picker as
        // it is.
        if (!(e.getProperty() instanceof BasedataProp)) {
            return;
        }
        String entity = ((BasedataProp) e.getProperty()).getBaseEntityId();
        List<QFilter> filters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
        Object orgId = model.getValue("org_id");
        if (orgId != null) {
            filters.add(BaseDataServiceHelper.getBaseDataFilter(entity, (Long) orgId));
        }
        DynamicObject account = (DynamicObject) model.getValue("account");
        // With no org or no account, no range filter is added, and with an org its base data
        // filter still holds.
        if (account == null || orgId == null) {
            return;
        }
        for (DynamicObject item : account.getDynamicObjectCollection("checkitementry")) {
            DynamicObject dimension = item.getDynamicObject("asstactitem");
            // A dimension matches when its value source is the picked entity, and each match adds
            // its own filter.
            if (dimension != null && entity.equals(dimension.getString("valuesource"))) {
                QFilter admitted = AssgrpFilterUtil.getAssgrpFilter((Long) orgId, account.getLong("accounttable_id"),
                        account.getLong("id"), dimension.getLong("id"), EntityMetadataCache.getDataEntityType(entity));
                // Null means the account lists no values for that dimension, so every value stays
                // open.
                if (admitted != null) {
                    filters.add(admitted);
                }
            }
        }
    }
}
