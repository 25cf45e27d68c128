// Stand-in for the host platform's report form view. Its filter fields are its model: a search makes
// the query parameter from their values, lets the plug-ins verify and prepare it, takes the rows the
// data file gives under "@report:<formid>" and hands them to the plug-ins' row events. The rows of each
// page (or export task) are kept in the report cache, where the list's model reads them.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.ReportTree;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import standin.Host;
import standin.Meta;
import standin.Values;

public class ReportView extends FormView implements IReportView {
    private static final String LIST = "reportlistap";
    private static final String TREE = "reporttreeap";

    private final ReportQueryParam openedWith;
    private ReportQueryParam queryParam;

    public ReportView(String pageId, Meta meta, FormShowParameter parameter, FormView parent) {
        super(pageId, meta, parameter, parent);
        openedWith = parameter instanceof ReportShowParameter ? ((ReportShowParameter) parameter).getReportQueryParam() : null;
        queryParam = openedWith;
    }

    /** A report form's own entity is the form (its filter fields); its metadata's entity is that of its rows. */
    @Override
    public String getEntityId() {
        return meta().id;
    }

    /**
     * A report opened with a query (a drill-in) loads that query as its filter: it is printed, and the
     * plug-ins load the filter's entries from a copy of the filter fields (loadOtherEntryFilter).
     */
    public void loadOpenedFilter() {
        if (openedWith == null) {
            return;
        }
        if (!text(openedWith.getFilter()).isEmpty()) {
            Host.get().print("[filter] " + text(openedWith.getFilter()));
        }
        printFlex(openedWith.getFilter());
        DynamicObject scheme = Host.get().store().copy(getModel().getDataEntity(), getModel().getDataEntityType());
        plugins(AbstractReportFormPlugin.class).forEach(p -> p.loadOtherEntryFilter(scheme));
    }

    public ReportList getReportList() {
        return getControl(LIST);
    }

    /** The report lists of a form without the main list (e.g. a send and a receive list), in metadata order. */
    public List<ReportList> otherLists() {
        List<ReportList> lists = new ArrayList<>();
        if (!meta().controls.containsKey(LIST)) {
            meta().controls.forEach((key, type) -> {
                if ("ReportList".equals(type)) {
                    lists.add(getControl(key));
                }
            });
        }
        return lists;
    }

    /** The query of the last search, the one the report was opened with, else one of the filter fields now. */
    @Override
    public ReportQueryParam getQueryParam() {
        if (queryParam == null) {
            queryParam = new ReportQueryParam(filter());
        }
        return queryParam;
    }

    @Override
    public void refresh() {
        search();
    }

    /**
     * The filter panel of a report whose metadata names "filters": one common column a filter field
     * (a reference one filters on its id); the plug-ins' filterContainerInit set its values.
     */
    public void initFilterPanel() {
        for (String field : meta().filters) {
            CommonFilterColumn column = new CommonFilterColumn(field);
            String kind = meta().kindOf(field);
            column.setReference(kind != null && !Values.SIMPLE_KINDS.contains(kind));
            filterColumns().add(column);
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(filterColumns()));
        plugins(AbstractReportFormPlugin.class).forEach(p -> p.filterContainerInit(args));
    }

    /**
     * The user's search: a report opened with a query searches with it the first time, else with the
     * filter fields' values (and the filter panel's, after its search click). It is the view's query
     * from then on, also when a plug-in's verifyQuery answers false and stops it (null). Then the
     * plug-ins add their other entries to the filter. A report with an account tree loads it with the
     * accounts of the data file's rows and shows the first node's rows. The other lists of a form
     * without the main list are queried by its plug-ins (their submitTask).
     */
    public DynamicObjectCollection search() {
        if (!filterColumns().isEmpty()) {
            searchClick(AbstractReportFormPlugin.class, AbstractReportFormPlugin::filterContainerSearchClick);
        }
        ReportQueryParam query = openedWith != null && rows() == null ? openedWith : new ReportQueryParam(filter());
        queryParam = query;
        for (AbstractReportFormPlugin p : plugins(AbstractReportFormPlugin.class)) {
            if (!p.verifyQuery(query)) {
                return null;
            }
        }
        plugins(AbstractReportFormPlugin.class).forEach(p -> p.setOtherEntryFilter(query.getFilter()));
        plugins(AbstractReportFormPlugin.class).forEach(p -> p.beforeQuery(query));
        ReportTree tree = meta().controls.containsKey(TREE) ? getControl(TREE) : null;
        if (tree != null) {
            DynamicObjectCollection given = Host.get().reportRows(meta(), LIST);
            String field = accountField(given);
            List<DynamicObject> accounts = new ArrayList<>();
            given.forEach(r -> {
                if (field != null && r.getDynamicObject(field) != null) {
                    accounts.add(r.getDynamicObject(field));
                }
            });
            tree.load(accounts);
        }
        DynamicObjectCollection rows = otherLists().isEmpty()
                ? query(getReportList(), getPageId(), query, tree == null ? null : tree.focusedObject()) : rows();
        FormatShowFilterEvent shown = new FormatShowFilterEvent(this, query.getFilter(), text(query.getFilter()));
        plugins(AbstractReportFormPlugin.class).forEach(p -> p.formatDisplayFilterField(shown));
        Host.get().print("[filter] " + shown.getFormatedFilterString());
        printFlex(query.getFilter());
        return rows;
    }

    /**
     * The field of a report's rows that names their account (the first reference to an account that
     * the rows give, e.g. the aging's accountid, not its display column accountnum), or null.
     */
    private static String accountField(DynamicObjectCollection rows) {
        for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
            if ("bd_accountview".equals(((DynamicProperty) p).refEntity()) && ((DynamicProperty) p).isRef()
                    && rows.stream().anyMatch(r -> r.getDynamicObject(p.getName()) != null)) {
                return p.getName();
            }
        }
        return null;
    }

    /** The filter's flex (dimension) items, when it has any: "[flex] FIELD VALUES; ...". */
    private static void printFlex(FilterInfo filter) {
        List<String> flex = new ArrayList<>();
        filter.getFlexFilterItems().forEach(i -> flex.add(i.getPropName() + " " + text(i.getValue())));
        if (!flex.isEmpty()) {
            Host.get().print("[flex] " + String.join("; ", flex));
        }
    }

    /**
     * The filter of the filter fields: one item a head field (a multi-select one holds its objects);
     * each entry row that names a dimension (an object with a flex field) is a flex item over all its
     * values (an empty "in"). A field of the filter panel gives the panel's values instead, if any (one
     * value "=", ids as numbers; several "in").
     */
    private FilterInfo filter() {
        FilterInfo filter = new FilterInfo();
        DynamicObject data = getModel().getDataEntity();
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            String kind = ((DynamicProperty) p).kind();
            FilterColumn column = filterColumns().stream().filter(c -> c.getFieldName().equals(p.getName())).findFirst().orElse(null);
            if (column != null) {
                List<Object> values = new ArrayList<>();
                column.getDefaultValues().forEach(v -> values.add(column.getFilterFieldName().endsWith(".id") ? Values.id(v) : v));
                if (!values.isEmpty()) {
                    filter.addFilterItem(column.getFilterFieldName(), values.size() == 1 ? values.get(0) : values,
                            values.size() == 1 ? "=" : "in");
                }
            } else if (kind.startsWith("mulbasedata:")) {
                DynamicObjectCollection objects = new DynamicObjectCollection(null);
                data.getDynamicObjectCollection(p.getName()).forEach(row -> objects.add(row.getDynamicObject("fbasedataid")));
                filter.addFilterItem(p.getName(), objects);
            } else if (!"entry".equals(kind) && !"id".equals(p.getName())) {
                filter.addFilterItem(p.getName(), data.get(p.getName()));
            } else if ("entry".equals(kind)) {
                for (DynamicObject row : data.getDynamicObjectCollection(p.getName())) {
                    for (IDataEntityProperty q : row.getDataEntityType().getProperties()) {
                        DynamicObject ref = ((DynamicProperty) q).isRef() ? row.getDynamicObject(q.getName()) : null;
                        if (ref != null && ref.containsProperty("flexfield")) {
                            filter.getFlexFilterItems().add(new FilterItemInfo(ref.getString("flexfield"), new HashSet<>(), "in"));
                        }
                    }
                }
            }
        }
        return filter;
    }

    private static String text(FilterInfo filter) {
        List<String> items = new ArrayList<>();
        for (FilterItemInfo item : filter.getFilterItems()) {
            if (item.getValue() != null && !"".equals(item.getValue())) {
                items.add(item.getPropName() + ": " + text(item.getValue()));
            }
        }
        return String.join("; ", items);
    }

    /** A filter value as the user reads it; several values (objects, ids) in brackets. */
    private static String text(Object value) {
        if (!(value instanceof Collection)) {
            return Values.text(value);
        }
        List<String> items = new ArrayList<>();
        ((Collection<?>) value).forEach(v -> items.add(Values.text(v)));
        return "[" + String.join(", ", items) + "]";
    }

    /**
     * The report's query for a page or an export task: the rows of the data file (of a tree node's
     * values when selectedObj names them), the list's columns
     * (one a field of the rows; a reference's type is "basedata"), then the plug-ins' afterQuery and processRowData; the rows are numbered
     * ("fseq", from 1). The rows are kept
     * in the report cache under that page; the view's own page also shows them.
     */
    public DynamicObjectCollection query(ReportList list, String pageId, ReportQueryParam query, Object selectedObj) {
        ReportCacheManager.getInstance().getCache().setReportQueryParam(pageId, query);
        plugins(AbstractReportFormPlugin.class).forEach(p -> p.setTreeReportList(new TreeReportListEvent(this)));
        DynamicObjectCollection rows = Host.get().reportRows(meta(), list.getKey());
        String account = accountField(rows);
        if (selectedObj instanceof DynamicObject && account != null) {
            // an account tree's node: the rows of that account (a row of none, as a total, stays)
            rows.removeIf(r -> r.getDynamicObject(account) != null && !Values.eq(r.get(account), selectedObj));
        } else if (selectedObj instanceof Map) {
            // a tree report's node: the rows whose fields hold one of the node's values for each field
            // (a blank value, as a group node has for the other fields, stands for any)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) selectedObj).entrySet()) {
                String field = e.getKey().toString();
                Collection<?> values = e.getValue() instanceof Collection ? (Collection<?>) e.getValue() : null;
                if (rows.getDynamicObjectType().getProperty(field) != null && values != null
                        && values.stream().anyMatch(v -> !Values.text(v).isEmpty() && !"0".equals(Values.text(v)))) {
                    rows.removeIf(r -> values.stream().noneMatch(v -> Values.eq(r.get(field), v)));
                }
            }
        }
        List<AbstractReportColumn> columns = new ArrayList<>();
        List<SortAndFilterEvent> sortAndFilter = new ArrayList<>();
        for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(p.getName());
            column.setFieldType(((DynamicProperty) p).isRef() ? "basedata" : ((DynamicProperty) p).kind());
            column.setCaption(p.getDisplayName() != null ? p.getDisplayName() : new LocaleString(p.getName()));
            columns.add(column);
            sortAndFilter.add(new SortAndFilterEvent(p.getName()));
        }
        CreateColumnEvent columnEvent = new CreateColumnEvent(list, columns, query, selectedObj);
        plugins(AbstractReportFormPlugin.class).forEach(p -> p.afterCreateColumn(columnEvent));
        List<String> hidden = new ArrayList<>();
        columns.forEach(c -> {
            if (c.isHide()) {
                hidden.add(((ReportColumn) c).getFieldKey());
            }
        });
        if (!hidden.isEmpty()) {
            Host.get().print("[columns] hidden " + String.join(", ", hidden));
        }
        plugins(AbstractReportFormPlugin.class).forEach(p -> p.setSortAndFilter(sortAndFilter));
        ((ReportListModel) list.getReportModel()).setColumns(columns);
        // the list holds its rows when afterQuery reads them; processRowData changes them in place
        ReportCacheManager.getInstance().getCache().setReportTaskResult(pageId, list.getKey(), rows);
        plugins(AbstractReportFormPlugin.class).forEach(p -> p.afterQuery(query));
        plugins(AbstractReportFormPlugin.class).forEach(p -> p.processRowData(list.getKey(), rows, query));
        for (int i = 0; i < rows.size(); i++) {
            if (!rows.get(i).containsProperty("fseq")) {
                rows.get(i).set("fseq", i + 1); // the list numbers its rows from 1
            }
        }
        if (pageId.equals(getPageId())) {
            setRows(rows);
        }
        return rows;
    }
}
