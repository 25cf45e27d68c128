// Stand-in host: the platform's running state for one client. It opens forms from their metadata
// (view, model, plug-ins and their events), runs operations, and prints what the user would see.
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;

public class Host {
    private static Host current;

    private final Store store = new Store();
    private final JSONObject context = new JSONObject();
    private final Deque<FormView> forms = new ArrayDeque<>();
    private final Map<String, FormView> pages = new LinkedHashMap<>();
    private final Consumer<String> printer;
    private final Map<String, List<?>> reports = new LinkedHashMap<>();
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
                reports.put(key.substring("@report:".length()), data.getJSONArray(key));
            } else if (!key.startsWith("@")) {
                store.load(key, data.getJSONArray(key));
            }
        }
        nextId = Math.max(nextId, store.maxId());
    }

    /** The rows a report's query gives: the data file's @report:FORMID, as objects of the report's entity. */
    public DynamicObjectCollection reportRows(Meta report) {
        return store.rows(report.entity, reports.getOrDefault(report.id, new ArrayList<>()));
    }

    public long newId() {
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
        Meta meta = Meta.of(formId);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for form " + formId);
        }
        FormView view = new FormView("page-" + (++nextPage), meta, parameter, parent);
        FormDataModel model = (FormDataModel) view.getModel();
        for (String name : meta.plugins) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.plugins().add(plugin);
                model.addDataModelChangeListener(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + name + " of " + formId + " cannot be made", e);
            }
        }
        forms.push(view);
        pages.put(view.getPageId(), view);
        model.createNewData(meta.defaults);
        EventObject e = new EventObject(view);
        view.plugins().forEach(AbstractFormPlugin::initialize);
        view.plugins().forEach(p -> p.registerListener(e));
        if (pk != null) {
            model.load(store.copyOf(meta.entity, pk, model.getDataEntityType()));
            view.plugins().forEach(p -> p.afterLoadData(e));
        } else {
            view.plugins().forEach(p -> p.afterCreateNewData(e));
        }
        view.plugins().forEach(p -> p.beforeBindData(e));
        view.plugins().forEach(p -> p.afterBindData(e));
        if ("list".equals(meta.kind)) {
            meta.filters.forEach(f -> view.filterColumns().add(new CommonFilterColumn(f)));
            FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(view.filterColumns()));
            view.plugins().forEach(p -> ((AbstractListPlugin) p).filterContainerInit(args));
        }
        return view;
    }

    /** Closes a form; what it returned is printed with it. */
    public void close(FormView view) {
        BeforeClosedEvent e = new BeforeClosedEvent(view);
        view.plugins().forEach(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        forms.remove(view);
        pages.remove(view.getPageId());
        String id = view.getFormShowParameter().getFormId();
        print("[close] " + id + (view.returnData() == null ? "" : " " + JSON.toJSONString(view.returnData())));
    }

    /** Runs an operation as the metadata names it: the plug-ins' before event, the work, the after event. */
    public OperationResult operate(FormView view, String key) {
        String kind = view.meta().operations.get(key);
        if (kind == null) {
            throw new IllegalArgumentException("form " + view.meta().id + " has no operation " + key);
        }
        AbstractOperate operate = "disable".equals(kind) ? new StatusConvert() : new FormOperate();
        operate.setOperateKey(key);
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
        switch (kind) {
            case "save":
                FormDataModel model = (FormDataModel) view.getModel();
                result.getSuccessPkIds().add(store.save(model.getDataEntity(true)));
                model.setDataChanged(false);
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

    public void confirm(FormView view, ConfirmCallBackListener listener) {
        confirmView = view;
        confirmListener = listener;
    }

    /** Answers the open confirm box: its plug-in (or every plug-in of the form) gets the answer. */
    public void answer(MessageBoxResult result) {
        if (confirmListener == null) {
            throw new IllegalStateException("no confirm box is open");
        }
        FormView view = confirmView;
        ConfirmCallBackListener listener = confirmListener;
        confirmView = null;
        confirmListener = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(view, listener.getCallBackId(), result);
        if (listener.getPlugin() != null) {
            listener.getPlugin().confirmCallBack(e);
        } else {
            view.plugins().forEach(p -> p.confirmCallBack(e));
        }
    }

    /** The control of a key: a field's editor by its kind, else the class the metadata's controls name. */
    public Control newControl(Meta meta, String key) {
        String kind = meta.kindOf(key);
        if (kind != null) {
            return Values.SIMPLE_KINDS.contains(kind) ? new FieldEdit() : new BasedataEdit();
        }
        String type = meta.controls.get(key);
        if (type != null) {
            for (String pkg : new String[] {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.list."}) {
                try {
                    return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    // not in this package
                }
            }
        }
        return new Control();
    }
}
