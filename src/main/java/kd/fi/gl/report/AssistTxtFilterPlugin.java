package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.enums.basedata.AssistValueType;

/**
 * Base of the assist (dimension) report filters: the entry entryentity holds one assist type a row
 * (fieldname, a bd_asstacttype) with its chosen values (value, base data of the type's value
 * source) or its text (textinput, for a typed-in type). The accounts' check items fill the rows;
 * each row becomes a flex filter item of the query; the report shows as a tree.
 */
public abstract class AssistTxtFilterPlugin extends AbstractReportFormPlugin {
    protected static final String ENTRY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setVisibleAssistEntry();
    }

    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        event.setTreeReportList(true);
    }

    /** Base-data rows take values, typed-in rows take text, empty rows neither. */
    protected void setVisibleAssistEntry() {
        IDataModel model = getModel();
        IFormView view = getView();
        int count = model.getEntryRowCount(ENTRY);
        for (int i = 0; i < count; i++) {
            String entityId = getValueEntityId((DynamicObject) model.getValue("fieldname", i));
            DynamicObject type = (DynamicObject) model.getValue("fieldname", i);
            view.setEnable(entityId != null, i, "value");
            view.setEnable(type != null && entityId == null, i, "textinput");
        }
    }

    /** The row fields a saved scheme brings back besides the type and its values. */
    protected String[] getFields() {
        return new String[] {"textinput"};
    }

    /** Points the current row's value field at its type's base data. */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        IDataModel model = getModel();
        int row = model.getEntryCurrentRowIndex(ENTRY);
        String entityId = row < 0 ? null : getValueEntityId((DynamicObject) model.getValue("fieldname", row));
        if (entityId == null) {
            return;
        }
        EntryProp entry = (EntryProp) model.getDataEntityType().getProperty(ENTRY);
        MulBasedataProp prop = (MulBasedataProp) entry.getDynamicCollectionItemPropertyType().getProperty("value");
        prop.setBaseEntityId(entityId);
        BasedataProp baseProp = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
        baseProp.setBaseEntityId(entityId);
        baseProp.setComplexType(EntityMetadataCache.getDataEntityType(entityId));
    }

    /** The entity of an assist type's values: its value source, the assistant data, or none (typed in). */
    private String getValueEntityId(DynamicObject type) {
        if (type == null) {
            return null;
        }
        DynamicObject source = type.getDynamicObject("valuesource");
        return AssistValueType.valueEntityId(type.getString("valuetype"), source == null ? null : source.getString("id"));
    }

    /** One row per assist type the accounts check (enabled check items), in order. */
    protected void setFlexField(DynamicObjectCollection accounts) {
        List<Long> accountIds = new ArrayList<>(accounts.size());
        for (DynamicObject account : accounts) {
            accountIds.add(account.getLong("fbasedataid_id"));
        }
        Set<Long> types = new LinkedHashSet<>();
        for (DynamicObject item : QueryServiceHelper.query("bd_accountview",
                "checkitementry.asstactitem assist, checkitementry.enaccheck enaccheck",
                new QFilter("id", "in", accountIds).toArray())) {
            if (item.getBoolean("enaccheck")) {
                types.add(item.getLong("assist"));
            }
        }
        IDataModel model = getModel();
        model.deleteEntryData(ENTRY);
        for (Long type : types) {
            int row = model.createNewEntryRow(ENTRY);
            model.setValue("fieldname", type, row);
        }
        setVisibleAssistEntry();
    }

    /** Each typed row becomes a flex item: its flex field "in" the chosen value ids or the text. */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        IDataModel model = getModel();
        List<FilterItemInfo> flexItems = new ArrayList<>();
        int count = model.getEntryRowCount(ENTRY);
        for (int i = 0; i < count; i++) {
            DynamicObject type = (DynamicObject) model.getValue("fieldname", i);
            if (type == null) {
                continue;
            }
            Set<Object> values = new HashSet<>();
            if (getValueEntityId(type) != null) {
                DynamicObjectCollection chosen = (DynamicObjectCollection) model.getValue("value", i);
                if (chosen != null) {
                    for (DynamicObject value : chosen) {
                        values.add(value.getLong("fbasedataid_id"));
                    }
                }
            } else {
                Object text = model.getValue("textinput", i);
                if (text != null && !text.toString().isEmpty()) {
                    values.add(text.toString());
                }
            }
            flexItems.add(new FilterItemInfo(type.getString("flexfield"), values.isEmpty() ? null : values, "in"));
        }
        queryParam.getFilter().setFlexFilterItems(flexItems);
    }
}
