// Stand-in for the host platform's list view: the list's rows (its plug-ins' filters, then its data
// provider), its selection, its filter panel's values, and a row opening its bill. The filter panel's
// values filter the rows too (its defaults from the first load on, its values from each search on);
// a compare type that the metadata's "parsers" names a parser for is turned into a filter by that parser.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.AbstractFilterContantParser;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterContantParserArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterResult;
import kd.bos.entity.filter.FilterRow;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Meta;
import standin.Values;

public class ListView extends FormView implements IListView {
    private static final String LIST = "billlistap";

    /** The filter panel's filters of the last search (of the first load, its defaults); null before the first load. */
    private List<QFilter> panelFilters;

    public ListView(String pageId, Meta meta, FormShowParameter parameter, FormView parent) {
        super(pageId, meta, parameter, parent);
    }

    /** The bill the show parameter names, else (or when it names this list itself) the list's entity. */
    @Override
    public String getBillFormId() {
        String billFormId = ((ListShowParameter) getFormShowParameter()).getBillFormId();
        return billFormId != null && !billFormId.equals(meta().id) ? billFormId : meta().entity;
    }

    /** The rows the list shows: a list not loaded yet (no "rows" asked before a "select") loads them itself. */
    @Override
    public DynamicObjectCollection rows() {
        if (super.rows() == null) {
            refresh();
        }
        return super.rows();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return this.<BillList>getControl(LIST).getSelectedRows();
    }

    /**
     * The filter panel's values: each filter column's default values, by its field, with its compare
     * type; a column over a reference's name gives its ids under "X.id" and their names under its own.
     */
    @Override
    public ControlFilters getControlFilters() {
        ControlFilters filters = new ControlFilters();
        for (FilterColumn column : filterColumns()) {
            String compare = column.getCompareType() == null ? ControlFilters.EQUALS : column.getCompareType();
            if (!column.getFilterFieldName().equals(column.getFieldName())) {
                filters.put(column.getFilterFieldName(), column.getDefaultValues(), compare);
            }
            filters.put(column.getFieldName(), shownValues(column), compare);
        }
        return filters;
    }

    /** The values as the panel shows them: a reference's name (or number) for each id it holds. */
    private List<Object> shownValues(FilterColumn column) {
        String field = column.getFieldName();
        DynamicProperty ref = Host.get().store().typeOf(meta().entity).getProperty(field.split("\\.")[0]);
        if (column.getFilterFieldName().equals(field) || ref == null || !ref.isRef()) {
            return column.getDefaultValues();
        }
        List<Object> shown = new ArrayList<>();
        for (Object id : column.getDefaultValues()) {
            DynamicObject o = Host.get().store().copyOf(ref.refEntity(), id);
            shown.add(o == null ? id : o.get(field.substring(field.indexOf('.') + 1)));
        }
        return shown;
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
        if (panelFilters == null) {
            // the first load: each filter column's default values, as the panel shows them
            panelFilters = panelFilters(new FilterContainerFilterValues(filterColumns()).getOtherFilterValues().createFilterValuesList());
        }
        filters.getQFilters().addAll(panelFilters);
        QFilter mainOrg = mainOrgFilter();
        filters.setMainOrgQFilter(mainOrg);
        plugins(AbstractListPlugin.class).forEach(p -> p.setFilter(filters));
        if (mainOrg != null) {
            filters.getQFilters().add(mainOrg);
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(getControl(LIST));
        plugins(AbstractListPlugin.class).forEach(p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setEntityId(getBillFormId());
        if (!meta().columns.isEmpty()) {
            List<ListField> columns = new ArrayList<>();
            meta().columns.forEach(c -> columns.add(new ListField(c)));
            provider.setListFields(columns);
        }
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
     * common filter) and may change them; the panel keeps what they leave, and its rows become the
     * list's filters; then the rows are queried again.
     */
    public void search() {
        FilterContainerSearchClickArgs args = searchClick(AbstractListPlugin.class, AbstractListPlugin::filterContainerSearchClick);
        panelFilters = panelFilters(args.getFilterValues().get("customfilter"));
        refresh();
        plugins(AbstractListPlugin.class).forEach(p -> p.filterContainerAfterSearchClick(args));
    }

    /**
     * The filters of the panel's rows: a date range "from,to", one value "=", several "in", ids as
     * numbers; a row whose compare type has a parser in the metadata gets that parser's filter.
     */
    private List<QFilter> panelFilters(List<Map<String, List<Object>>> rows) {
        MainEntityType type = Host.get().store().typeOf(meta().entity);
        List<FilterRow> filterRows = new ArrayList<>();
        List<QFilter> found = new ArrayList<>();
        for (Map<String, List<Object>> row : rows) {
            String field = String.valueOf(row.get("FieldName").get(0));
            List<Object> values = new ArrayList<>(row.get("Value"));
            values.removeIf(v -> v == null || v.toString().trim().isEmpty());
            FilterField filterField = FilterField.create(type, field);
            List<Object> compare = row.get("Compare");
            boolean parsed = meta().parsers.containsKey(field) && compare != null && !compare.isEmpty();
            if (filterField == null || values.isEmpty() && !parsed) {
                continue;
            }
            String kind = filterField.getFieldProp().kind();
            List<Object> typed = new ArrayList<>();
            values.forEach(v -> typed.add(field.endsWith(".id") ? Values.id(v) : Values.convert(v, kind)));
            QFilter filter = "date".equals(kind) && typed.size() == 2
                    ? new QFilter(field, ">=", typed.get(0)).and(new QFilter(field, "<=", typed.get(1)))
                    : typed.size() == 1 ? new QFilter(field, "=", typed.get(0)) : new QFilter(field, "in", typed);
            List<String> text = new ArrayList<>();
            row.get("Value").forEach(v -> text.add(String.valueOf(v)));
            filterRows.add(new FilterRow(filterField, new CompareType(parsed ? compare.get(0).toString() : ControlFilters.EQUALS),
                    text, new FilterResult(parsed ? null : filter)));
            found.add(parsed ? null : filter);
        }
        for (int i = 0; i < found.size(); i++) {
            if (found.get(i) == null) {
                FilterRow row = filterRows.get(i);
                found.set(i, newParser(meta().parsers.get(row.getFilterField().getFieldName()))
                        .parse(new FilterContantParserArgs(type, row.getFilterField().getFieldName(), filterRows)));
            }
        }
        return found;
    }

    private static AbstractFilterContantParser newParser(String className) {
        try {
            return (AbstractFilterContantParser) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("filter parser " + className + " cannot be made", e);
        }
    }

    /** A row opens its bill (pk null: a new bill): the plug-ins may change the parameter, or cancel, first. */
    public void showBill(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(getBillFormId());
        parameter.setPkId(pk);
        parameter.setBillStatus(pk == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        openBill(parameter);
    }

    /** A row opens a new bill copied from it (status new, the row's pk). */
    public void copyBill(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(getBillFormId());
        parameter.setPkId(pk);
        openBill(parameter);
    }

    private void openBill(BillShowParameter parameter) {
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, parameter);
        plugins(AbstractListPlugin.class).forEach(p -> p.beforeShowBill(e));
        if (!e.isCancel()) {
            showForm(parameter);
        }
    }
}
