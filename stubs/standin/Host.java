// Stand-in host: the platform's running state for one client. It opens forms from their metadata
// (view, model, plug-ins and their events), runs operations, and prints what the user would see.
package standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;

public class Host {
    private static Host current;

    private final Store store = new Store();
    private final JSONObject context = new JSONObject();
    private final Deque<FormView> forms = new ArrayDeque<>();
    private final Map<String, FormView> pages = new LinkedHashMap<>();
    private final Consumer<String> printer;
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
            } else if (!key.startsWith("@")) {
                store.load(key, data.getJSONArray(key));
            }
        }
        nextId = Math.max(nextId, store.maxId());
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

    public Date now() {
        return context.containsKey("now") ? Values.date(context.getString("now")) : new Date();
    }

    public void print(String line) {
        printer.accept(line);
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
        print("[open] " + formId + " " + JSON.toJSONString(parameter.getCustomParams()));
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
        Object pk = parameter.getCustomParam("pk");
        if (pk != null) {
            model.load(store.copyOf(meta.entity, pk));
            view.plugins().forEach(p -> p.afterLoadData(e));
        } else {
            view.plugins().forEach(p -> p.afterCreateNewData(e));
        }
        view.plugins().forEach(p -> p.beforeBindData(e));
        view.plugins().forEach(p -> p.afterBindData(e));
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
        AbstractOperate operate = new FormOperate();
        operate.setOperateKey(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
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

    /** The control of a key: a field's editor by its kind, else the class the metadata's controls name. */
    public Control newControl(Meta meta, String key) {
        String kind = meta.fields.get(key);
        for (Map<String, String> entry : meta.entries.values()) {
            kind = kind == null ? entry.get(key) : kind;
        }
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

    public List<FormView> forms() {
        return new ArrayList<>(forms);
    }
}
