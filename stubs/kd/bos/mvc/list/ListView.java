// Stand-in for the host platform's list view: the list's rows (its plug-ins' filters, then its data
// provider), its selection, its filter panel's values, and a row opening its bill.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import standin.Meta;

public class ListView extends FormView implements IListView {
    private static final String LIST = "billlistap";

    public ListView(String pageId, Meta meta, FormShowParameter parameter, FormView parent) {
        super(pageId, meta, parameter, parent);
    }

    /** The bill the show parameter names, else the list's entity. */
    @Override
    public String getBillFormId() {
        String billFormId = ((ListShowParameter) getFormShowParameter()).getBillFormId();
        return billFormId != null ? billFormId : meta().entity;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return this.<BillList>getControl(LIST).getSelectedRows();
    }

    /** The filter panel's values: each filter column's default values, by its field. */
    @Override
    public ControlFilters getControlFilters() {
        ControlFilters filters = new ControlFilters();
        for (FilterColumn column : filterColumns()) {
            filters.put(column.getFilterFieldName(), column.getDefaultValues());
        }
        return filters;
    }

    /**
     * The list's rows: the show parameter's filters (and linked pks) and those the plug-ins set, and
     * the main org filter, then the data provider (a plug-in may hand its own; by default the store's objects of the entity).
     */
    @Override
    public void refresh() {
        ListShowParameter parameter = (ListShowParameter) getFormShowParameter();
        SetFilterEvent filters = new SetFilterEvent();
        filters.getQFilters().addAll(parameter.getListFilterParameter().getQFilters());
        if (parameter.getListFilterParameter().getFilter() != null) {
            filters.getQFilters().add(parameter.getListFilterParameter().getFilter());
        }
        if (!parameter.getLinkQueryPkIds().isEmpty()) {
            filters.getQFilters().add(new QFilter("id", "in", parameter.getLinkQueryPkIds()));
        }
        QFilter mainOrg = mainOrgFilter();
        filters.setMainOrgQFilter(mainOrg);
        listPlugins().forEach(p -> p.setFilter(filters));
        if (mainOrg != null) {
            filters.getQFilters().add(mainOrg);
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(getControl(LIST));
        listPlugins().forEach(p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setEntityId(getBillFormId());
        List<QFilter> all = new ArrayList<>(filters.getQFilters());
        all.addAll(filters.getCustomQFilters());
        provider.setQFilters(all);
        DynamicObjectCollection rows = provider.getData(0, Integer.MAX_VALUE);
        setRows(rows);
    }

    /** The main org filter: the org ids the filter column on the list's main org field holds; null when none. */
    private QFilter mainOrgFilter() {
        for (FilterColumn column : filterColumns()) {
            if (meta().mainOrg != null && column.getFieldName().startsWith(meta().mainOrg + ".")
                    && !column.getDefaultValues().isEmpty()) {
                List<Long> ids = new ArrayList<>();
                column.getDefaultValues().forEach(v -> ids.add(Long.valueOf(v.toString())));
                return new QFilter(meta().mainOrg, "in", ids);
            }
        }
        return null;
    }

    /**
     * The filter panel's search: the plug-ins see the panel's values (each column's defaults, as the
     * common filter), then the rows are queried again.
     */
    public void search() {
        Map<String, List<Map<String, List<Object>>>> values = new LinkedHashMap<>();
        values.put("customfilter", new FilterContainerFilterValues(filterColumns()).getOtherFilterValues().createFilterValuesList());
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new SearchClickEvent(this, values));
        listPlugins().forEach(p -> p.filterContainerSearchClick(args));
        refresh();
        listPlugins().forEach(p -> p.filterContainerAfterSearchClick(args));
    }

    /** A row opens its bill (pk null: a new bill): the plug-ins may change the parameter, or cancel, first. */
    public void showBill(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(getBillFormId());
        parameter.setPkId(pk);
        parameter.setBillStatus(pk == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, parameter);
        listPlugins().forEach(p -> p.beforeShowBill(e));
        if (!e.isCancel()) {
            showForm(parameter);
        }
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> found = new ArrayList<>();
        for (AbstractFormPlugin p : plugins()) {
            if (p instanceof AbstractListPlugin) {
                found.add((AbstractListPlugin) p);
            }
        }
        return found;
    }
}
