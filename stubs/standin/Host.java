// Stand-in host: the platform's running state for one client. It opens forms from their metadata
// (view, model, plug-ins and their events), runs operations, and prints what the user would see.
package standin;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.EventObject;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.AbstractReportModel;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.enums.basedata.AssistValueType;

public class Host {
    private static Host current;

    private final Store store = new Store();
    private final JSONObject context = new JSONObject();
    private final Deque<FormView> forms = new ArrayDeque<>();
    private final Map<String, FormView> pages = new LinkedHashMap<>();
    private final Consumer<String> printer;
    private final Map<String, Object> reports = new LinkedHashMap<>();
    /** The forms the runner's request now has reached (their plug-ins made for it). */
    private final Set<FormView> served = Collections.newSetFromMap(new IdentityHashMap<>());
    private DynamicObject copying;
    private FormView confirmView;
    private ConfirmCallBackListener confirmListener;
    private long nextId;
    private int nextPage;

    public Host(Consumer<String> printer) {
        this.printer = printer;
        current = this;
    }

    public static Host get() {
        return current;
    }

    public Store store() {
        return store;
    }

    public JSONObject context() {
        return context;
    }

    /** Loads one data file: its entities, and the host's own keys (those that start with "@"). */
    public void load(String json) {
        JSONObject data = JSON.parseObject(json);
        for (String key : data.keySet()) {
            if ("@context".equals(key)) {
                context.putAll(data.getJSONObject(key));
            } else if (key.startsWith("@report:")) {
                reports.put(key.substring("@report:".length()), data.get(key));
            } else if ("@sql".equals(key) || key.startsWith("@service:") || key.startsWith("@refuse:")) {
                Services.load(key, data.get(key));
            } else if (!key.startsWith("@")) {
                store.load(key, data.getJSONArray(key));
            }
        }
        nextId = Math.max(nextId, store.maxId());
    }

    /**
     * The rows a report list's query gives: the data file's @report:FORMID (an object holds them by list
     * key), as objects of the report's entity; a row given as an id is the stored object of that entity.
     * The rows keep the columns the query gives: their type is the entity's with the fields the rows give
     * beyond it; one named after a dimension's flex field ("assval_f11": the part after the last "_")
     * refers to the entity of that dimension's values.
     */
    public DynamicObjectCollection reportRows(Meta report, String listKey) {
        Object given = reports.get(report.id);
        given = given instanceof Map ? ((Map<?, ?>) given).get(listKey) : given;
        MainEntityType type;
        try {
            type = (MainEntityType) store.typeOf(report.entity).clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type);
        for (Object row : given == null ? new ArrayList<>() : (List<?>) given) {
            if (row instanceof Map) {
                for (Object field : ((Map<?, ?>) row).keySet()) {
                    String entity = type.getProperty(field.toString()) == null ? dimensionEntity(field.toString()) : null;
                    if (entity != null) {
                        type.addProperty(Meta.property(field.toString(), entity, null, null));
                    }
                }
            }
            DynamicObject o = row instanceof Map ? store.rows(type, Collections.singletonList(row)).get(0)
                    : store.copyOf(report.entity, row, type);
            if (o != null) {
                rows.add(o);
            }
        }
        return rows;
    }

    /** The entity of the values of the dimension a report column is named after; null for none or typed-in values. */
    private static String dimensionEntity(String column) {
        FlexProperty flex = FlexEntityMetaUtils.getFlexProperty(column.substring(column.lastIndexOf('_') + 1));
        return flex == null ? null : AssistValueType.valueEntityId(flex.getValueType(), flex.getValueSource());
    }

    public synchronized long newId() {
        return ++nextId;
    }

    /** "@org" and "@user" stand for the context's org and user; other values are themselves. */
    public Object contextValue(Object v) {
        if ("@org".equals(v)) {
            return context.get("orgId");
        }
        return "@user".equals(v) ? context.get("userId") : v;
    }

    /** Prints one line of what the user sees: a message over several lines is shown on one. */
    public void print(String line) {
        printer.accept(line.replaceAll("\\s*\\n\\s*", " ").trim());
    }

    public FormView top() {
        return forms.peek();
    }

    public FormView page(String pageId) {
        return pages.get(pageId);
    }

    /** Opens a form from its metadata: its plug-ins get initialize, registerListener, the data events. */
    public FormView open(FormShowParameter parameter, FormView parent) {
        String formId = parameter.getFormId();
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        print("[open] " + formId + " " + JSON.toJSONString(parameter.getCustomParams()) + (pk == null ? "" : " pk=" + pk));
        // custom params reach the form through the client as JSON: an array arrives as a JSON array
        parameter.getCustomParams().replaceAll((k, v) -> v instanceof Object[]
                ? new com.alibaba.fastjson.JSONArray(java.util.Arrays.asList((Object[]) v)) : v);
        Meta meta = Meta.of(formId);
        if (parameter instanceof ListShowParameter && (meta == null || !"list".equals(meta.kind) && !"report".equals(meta.kind))) {
            // a list shown for a bill (the form id, or bos_list's bill form id) opens the bill's list
            // (a list id, or the bill's <bill>_list) with its plug-ins; else a plain list
            String billFormId = ((ListShowParameter) parameter).getBillFormId();
            Meta bill = Meta.of(billFormId == null ? formId : billFormId);
            Meta list = bill == null || "list".equals(bill.kind) ? bill : Meta.of(bill.id + "_list");
            meta = list != null && "list".equals(list.kind) ? list : Meta.plainList(formId);
        }
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for form " + formId);
        }
        DynamicObject copy = copying;
        copying = null;
        String pageId = "page-" + (++nextPage);
        FormView view = "list".equals(meta.kind) ? new ListView(pageId, meta, parameter, parent)
                : "report".equals(meta.kind) ? new ReportView(pageId, meta, parameter, parent)
                : new FormView(pageId, meta, parameter, parent);
        FormDataModel model = (FormDataModel) view.getModel();
        newPlugins(view);
        forms.push(view);
        pages.put(view.getPageId(), view);
        model.createNewData(meta.defaults);
        EventObject e = new EventObject(view);
        view.plugins().forEach(AbstractFormPlugin::initialize);
        view.plugins().forEach(p -> p.registerListener(e));
        if (pk != null) {
            model.load(store.copyOf(meta.entity, pk, model.getDataEntityType()));
            view.plugins().forEach(p -> p.afterLoadData(e));
        } else if (copy != null) {
            model.load(newCopy(copy, model.getDataEntityType()));
            view.plugins().forEach(p -> p.afterCopyData(e));
        } else {
            view.plugins().forEach(p -> p.afterCreateNewData(e));
        }
        if (view instanceof ReportView) {
            ((ReportView) view).loadOpenedFilter();
        }
        bind(view, e);
        if ("list".equals(meta.kind)) {
            meta.filters.forEach(f -> view.filterColumns().add(new CommonFilterColumn(f)));
            FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(view.filterColumns()));
            view.plugins().forEach(p -> ((AbstractListPlugin) p).filterContainerInit(args));
        } else if (view instanceof ReportView && !meta.filters.isEmpty()) {
            ((ReportView) view).initFilterPanel();
        }
        if (parameter.getOpenStyle().getShowType() == ShowType.InContainer) {
            forms.remove(view); // shown inside its parent, which stays the form the user works on
        }
        return view;
    }

    /** The form's plug-ins made anew from its metadata, each with the view and listening to the model. */
    private void newPlugins(FormView view) {
        served.add(view);
        view.plugins().clear();
        for (String name : view.meta().plugins) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.plugins().add(plugin);
                ((FormDataModel) view.getModel()).addDataModelChangeListener(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + name + " of " + view.meta().id + " cannot be made", e);
            }
        }
    }

    /** A new request of the runner (one command): the forms it reaches get their plug-ins anew. */
    public void nextRequest() {
        served.clear();
    }

    /**
     * The form in this request: the first time it is reached, the platform makes its plug-ins anew
     * (setView, initialize, registerListener) and the last request's listeners on its model, its
     * toolbars and its controls go. What lasts is the model, the page cache, the controls' state and the custom params.
     */
    public void request(FormView view) {
        if (view == null || served.contains(view)) {
            return;
        }
        dropListeners(view);
        dropListeners(view.getModel());
        view.controls().values().forEach(Host::dropListeners);
        // a report list built for this request lists its page's own query again (a print-all may have pointed it at its task)
        view.controls().values().stream().filter(ReportList.class::isInstance)
                .forEach(c -> ((AbstractReportModel) ((ReportList) c).getReportModel()).setPageId(view.getPageId()));
        newPlugins(view);
        EventObject e = new EventObject(view);
        new ArrayList<>(view.plugins()).forEach(AbstractFormPlugin::initialize);
        new ArrayList<>(view.plugins()).forEach(p -> p.registerListener(e));
    }

    /** Empties the listener lists an object holds (its collection fields named "...listeners"). */
    private static void dropListeners(Object o) {
        for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Collection.class.isAssignableFrom(f.getType()) && f.getName().toLowerCase().endsWith("listeners")) {
                    try {
                        f.setAccessible(true);
                        ((Collection<?>) f.get(o)).clear();
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /** The plug-in of the form in this request that takes a callback the plug-in of an earlier one asked for. */
    private static IFormPlugin current(FormView view, IFormPlugin asked) {
        for (AbstractFormPlugin p : view.plugins()) {
            if (p.getClass() == asked.getClass()) {
                return p;
            }
        }
        return asked;
    }

    /** A copy of an object as new data: no id, no bill number, status A, new ids for its entry rows. */
    public DynamicObject newCopy(DynamicObject source, DynamicObjectType type) {
        DynamicObject copy = store.copy(source, type);
        copy.set("id", 0L);
        if (type.getProperty("billno") != null) {
            copy.set("billno", "");
        }
        if (type.getProperty("billstatus") != null) {
            copy.set("billstatus", "A");
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if ("entry".equals(((DynamicProperty) p).kind())) {
                copy.getDynamicObjectCollection(p.getName()).forEach(row -> row.set("id", newId()));
            }
        }
        return copy;
    }

    /** Binds the model to the controls: the plug-ins' bind events, then each entry grid's rows to its listeners. */
    private void bind(FormView view, EventObject e) {
        view.plugins().forEach(p -> p.beforeBindData(e));
        view.plugins().forEach(p -> p.afterBindData(e));
        FormDataModel model = (FormDataModel) view.getModel();
        for (String entry : view.meta().entries.keySet()) {
            EntryGrid grid = view.getControl(entry);
            if (grid.dataBindListeners().isEmpty()) {
                continue;
            }
            List<RowDataEntity> rows = new ArrayList<>();
            DynamicObjectCollection col = model.getEntryEntity(entry);
            for (int i = 0; i < col.size(); i++) {
                rows.add(new RowDataEntity(i, col.get(i)));
            }
            EntryGridBindDataEvent bindEvent = new EntryGridBindDataEvent(grid, rows);
            for (EntryGridBindDataListener l : new ArrayList<>(grid.dataBindListeners())) {
                l.entryGridBindData(bindEvent);
            }
        }
    }

    /** Loads a bill's saved object again into its open view (IBillView.load), with the load and bind events. */
    public void reload(FormView view, Object pk) {
        FormDataModel model = (FormDataModel) view.getModel();
        model.load(store.copyOf(view.meta().entity, pk, model.getDataEntityType()));
        EventObject e = new EventObject(view);
        view.plugins().forEach(p -> p.afterLoadData(e));
        bind(view, e);
    }

    /** Closes a form; what it returned is printed with it. */
    public void close(FormView view) {
        request(view);
        BeforeClosedEvent e = new BeforeClosedEvent(view);
        view.plugins().forEach(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        forms.remove(view);
        pages.remove(view.getPageId());
        String id = view.getFormShowParameter().getFormId();
        print("[close] " + id + (view.returnData() == null ? "" : " " + JSON.toJSONString(view.returnData())));
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        FormView parent = (FormView) view.getParentView();
        if (callBack != null && parent != null) {
            // the close callback is a request of the parent
            request(parent);
            ClosedCallBackEvent closed = new ClosedCallBackEvent(parent, callBack.getActionId(), view.returnData());
            if (callBack.getPlugin() != null) {
                current(parent, callBack.getPlugin()).closedCallBack(closed);
            } else {
                new ArrayList<>(parent.plugins()).forEach(p -> p.closedCallBack(closed));
            }
        }
    }

    /** Runs an operation as the metadata names it: the plug-ins' before event, the work, the after event. */
    public OperationResult operate(FormView view, String key) {
        String kind = view.meta().operations.get(key);
        if (kind == null) {
            throw new IllegalArgumentException("form " + view.meta().id + " has no operation " + key);
        }
        boolean named = kind.contains(".");
        AbstractOperate operate = named ? newOperate(kind) : "disable".equals(kind) ? new StatusConvert()
                : "save".equals(kind) ? new Save() : new FormOperate();
        operate.setOperateKey(key);
        if (operate instanceof FormOperate) {
            ((FormOperate) operate).setView(view);
        }
        ListSelectedRowCollection selected = "list".equals(view.meta().kind)
                ? ((BillList) view.getControl("billlistap")).getSelectedRows() : new ListSelectedRowCollection();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        for (AbstractFormPlugin p : new ArrayList<>(view.plugins())) {
            p.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        switch (named ? "named" : kind) {
            case "named":
                // an operation class the metadata names runs its own steps and work
                result = ((FormOperate) operate).invokeOperation();
                break;
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
            case "post":
            case "cancelmarkerror":
                // a bill's own operations: its blank entry rows dropped, numbered by its code rule, then
                // saved with the one change of status each makes (OperationServiceHelper)
                FormDataModel model = (FormDataModel) view.getModel();
                model.clearNoDataRow();
                DynamicObject data = model.getDataEntity(true);
                if (data.containsProperty("billno") && (data.get("billno") == null || "".equals(data.get("billno")))) {
                    data.set("billno", CodeRuleServiceHelper.getNumber(view.meta().entity, data,
                            data.containsProperty("org") ? String.valueOf(data.get("org_id")) : null));
                }
                result = OperationServiceHelper.executeOperate(kind, view.meta().entity, new DynamicObject[] {data},
                        OperateOption.create());
                fromStore(data);
                model.setDataChanged(false);
                view.showSuccessNotification(key + " succeeded");
                break;
            case "delete":
                result.getSuccessPkIds().add(view.getModel().getDataEntity().getPkValue());
                store.delete(view.meta().entity, view.getModel().getDataEntity().getPkValue());
                view.showSuccessNotification(key + " succeeded");
                break;
            case "disable":
                for (ListSelectedRow row : selected) {
                    DynamicObject o = store.copyOf(view.meta().entity, row.getPrimaryKeyValue());
                    o.set("enable", "0");
                    store.save(o);
                    result.getSuccessPkIds().add(o.getPkValue());
                }
                view.showSuccessNotification(key + " succeeded");
                break;
            case "donothing":
                // on a list, the selected rows succeed
                for (ListSelectedRow row : selected) {
                    result.getSuccessPkIds().add(row.getPrimaryKeyValue());
                }
                break;
            case "next":
                // a bill's next: the entity's saved object after the open one (in the store's order) loads into the view
                List<DynamicObject> all = store.select(view.meta().entity, new QFilter[0]);
                int at = 0;
                while (at < all.size() && !Values.eq(all.get(at).getPkValue(), view.getModel().getDataEntity().getPkValue())) {
                    at++;
                }
                if (at + 1 >= all.size()) {
                    view.showTipNotification("no next bill");
                    break;
                }
                result.getSuccessPkIds().add(all.get(at + 1).getPkValue());
                reload(view, all.get(at + 1).getPkValue());
                break;
            case "new":
                // a list's new: its bill opens empty
                ((ListView) view).showBill(null);
                break;
            case "copy":
                if (view instanceof ListView) {
                    // a list's copy: its bill opens as new data copied from the first selected row
                    ((ListView) view).copyBill(selected.get(0).getPrimaryKeyValue());
                    break;
                }
                // the bill's copy: a new page of the form (custom param iscopy) with the object's values as new data (afterCopyData)
                BillShowParameter copyParameter = new BillShowParameter();
                copyParameter.setFormId(view.meta().id);
                copyParameter.setCustomParam("iscopy", true);
                copying = view.getModel().getDataEntity(true);
                open(copyParameter, view);
                break;
            case "newentry":
                // a new row at the end of the form's entry
                view.getModel().createNewEntryRow(view.meta().entries.keySet().iterator().next());
                break;
            case "item":
                // a toolbar item bound to an operation with no work of its own: once the before
                // events let it run, the form's item click listeners get the click
                itemClick(view, key);
                break;
            default:
                throw new IllegalArgumentException("operation kind not known: " + kind);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, result);
        for (AbstractFormPlugin p : new ArrayList<>(view.plugins())) {
            p.afterDoOperation(after);
        }
        return result;
    }

    /** An object just saved or read: no property counts as changed any more, on its rows neither. */
    private static void fromStore(DynamicObject o) {
        o.getDataEntityState().setFromDatabase(true);
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if ("entry".equals(((DynamicProperty) p).kind())) {
                o.getDynamicObjectCollection(p.getName()).forEach(Host::fromStore);
            }
        }
    }

    /** A toolbar item click: every item click listener of the form (on a list, every plug-in too) gets it. */
    public void itemClick(FormView view, String key) {
        Set<ItemClickListener> listeners = new LinkedHashSet<>(view.itemClickListeners());
        if ("list".equals(view.meta().kind)) {
            listeners.addAll(view.plugins());
        }
        ItemClickEvent e = new ItemClickEvent(view.getControl(key), key, null);
        for (ItemClickListener l : listeners) {
            l.itemClick(e);
        }
    }

    private AbstractOperate newOperate(String className) {
        try {
            return (AbstractOperate) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("operation " + className + " cannot be made", e);
        }
    }

    public void confirm(FormView view, ConfirmCallBackListener listener) {
        confirmView = view;
        confirmListener = listener;
    }

    /** Answers the open confirm box: its plug-in (or every plug-in of the form) gets the answer. */
    public void answer(MessageBoxResult result) {
        if (confirmView == null) {
            throw new IllegalStateException("no confirm box is open");
        }
        FormView view = confirmView;
        ConfirmCallBackListener listener = confirmListener;
        confirmView = null;
        confirmListener = null;
        if (listener == null) {
            return;
        }
        // the answer is a request of the form that asked
        request(view);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, listener.getCallBackId(), result);
        if (listener.getPlugin() != null) {
            current(view, listener.getPlugin()).confirmCallBack(e);
        } else {
            view.plugins().forEach(p -> p.confirmCallBack(e));
        }
    }

    /** The control of a key: a field's editor by its kind, a list's BillList, else the class the metadata's controls name. */
    public Control newControl(Meta meta, String key) {
        String type = meta.controls.get(key);
        if (type != null) {
            for (String pkg : new String[] {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.",
                "kd.bos.list.", "kd.bos.report.", "kd.bos.report.filter.", "kd.bos.filter.", "kd.bos.ext.fi.metadata.edit."}) {
                try {
                    Control control = (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
                    if (control instanceof OperationColumn) {
                        meta.items.getOrDefault(key, new ArrayList<>())
                                .forEach(k -> ((OperationColumn) control).getOperationColItems().add(new OperationColItem(k)));
                    }
                    return control;
                } catch (ReflectiveOperationException e) {
                    // not in this package
                }
            }
        }
        if (meta.entries.containsKey(key)) {
            return new EntryGrid();
        }
        if ("list".equals(meta.kind) && "billlistap".equals(key)) {
            return new BillList();
        }
        String kind = meta.kindOf(key);
        if (kind == null) {
            return new Control();
        }
        switch (kind) {
            case "text":
                return new TextEdit();
            case "date":
                return new DateEdit();
            case "combo":
                return new ComboEdit();
            case "flex":
                return new FlexEdit();
            default:
                return kind.startsWith("flex:") ? new FlexEdit() : kind.startsWith("mulbasedata:") ? new MulBasedataEdit()
                        : Values.SIMPLE_KINDS.contains(kind) ? new FieldEdit() : new BasedataEdit();
        }
    }

    /** Opens a reference field's picker: its listeners set the filters; prints them and what they let through. */
    public List<QFilter> f7(BasedataEdit edit, int row) {
        FormView view = (FormView) edit.getView();
        List<BeforeF7SelectListener> listeners = new ArrayList<>(edit.f7Listeners());
        // the entity the field references now (a plug-in may have retargeted it)
        IDataEntityProperty property = view.getModel().getProperty(edit.getKey());
        String entity = ((DynamicProperty) property).refEntity();
        ListShowParameter list = new ListShowParameter();
        list.setFormId(entity);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, row, list, property);
        for (BeforeF7SelectListener l : listeners) {
            l.beforeF7Select(e);
        }
        List<QFilter> filters = new ArrayList<>(edit.getQFilters());
        filters.addAll(list.getListFilterParameter().getQFilters());
        filters.addAll(e.getCustomQFilters());
        if (list.getListFilterParameter().getFilter() != null) {
            filters.add(list.getListFilterParameter().getFilter());
        }
        picker(entity, filters, e.isCancel());
        if (!e.isCancel() && list.getCloseCallBack() != null) {
            // the caller waits for the pick: the picker opens as a list, and closing it on a selection hands it back
            open(list, view);
        }
        return filters;
    }

    /** Prints a picker's filters and the objects they let through (none when cancelled). */
    private List<QFilter> picker(String entity, List<QFilter> filters, boolean cancelled) {
        if (cancelled) {
            print("[f7] " + entity + " cancelled");
            return filters;
        }
        print("[f7] " + entity + " where " + (filters.isEmpty() ? "(none)" : filters.toString()));
        for (DynamicObject o : store.select(entity, filters.toArray(new QFilter[0]))) {
            print("[f7] " + o.getPkValue() + " " + Values.text(o.get("number")) + " " + Values.text(o.get("name")));
        }
        return filters;
    }

    /**
     * Opens the picker of a list's or a report's filter field ("org.name", "account.number"; a report's
     * "org.id"): the entity the path's reference (a report's field, else on the list entity's head or an
     * entry) names; the plug-ins (filterContainerBeforeF7Select) and the filter panel's listeners set its filters.
     */
    public List<QFilter> f7Filter(FormView view, String field) {
        DynamicObjectType type = view instanceof ReportView ? view.getModel().getDataEntityType() : store.typeOf(view.meta().entity);
        String ref = field.split("\\.")[0];
        DynamicProperty p = type.getProperty(ref);
        for (IDataEntityProperty e : type.getProperties()) {
            DynamicProperty entry = (DynamicProperty) e;
            p = p == null && "entry".equals(entry.kind()) ? entry.itemType().getProperty(ref) : p;
        }
        if (p == null || !p.isRef()) {
            throw new IllegalArgumentException("form " + view.meta().id + " has no reference filter field " + field);
        }
        ListShowParameter list = new ListShowParameter();
        list.setFormId(p.refEntity());
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(view, field, list);
        for (AbstractFormPlugin plugin : new ArrayList<>(view.plugins())) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerBeforeF7Select(e);
            } else if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).filterContainerBeforeF7Select(e);
            }
        }
        for (Control c : new ArrayList<>(view.controls().values())) {
            if (c instanceof FilterContainer) {
                new ArrayList<>(((FilterContainer) c).f7Listeners()).forEach(l -> l.beforeF7Select(e));
            }
        }
        List<QFilter> filters = new ArrayList<>(e.getQfilters());
        filters.addAll(e.getCustomQFilters());
        return picker(p.refEntity(), filters, false);
    }
}
