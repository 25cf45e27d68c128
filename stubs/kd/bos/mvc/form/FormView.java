// Stand-in for the host platform's form view (and bill view). Controls come from the form's metadata
// and keep their state here, with the visible/enable state of each key (a row's "key[row]");
// messages and child forms go through the stand-in host, which prints what the user would see.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.mvc.bill.BillModel;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import standin.Host;
import standin.Meta;

public class FormView implements IBillView {
    private final String pageId;
    private final Meta meta;
    private final FormShowParameter parameter;
    private final FormDataModel model;
    private final FormView parent;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }

        @Override
        public void saveChanges() {
            // the stand-in's cache lives as long as the page
        }
    };
    private final IClientViewProxy proxy = new IClientViewProxy() {
        /** A download reaches the user (printed); other actions only change how the client shows the form. */
        @Override
        public void addAction(String action, Object value) {
            if ("download".equals(action)) {
                download(String.valueOf(value));
            }
        }

        @Override
        public void invokeControlMethod(String key, String method, Object... args) {
            // a client-side change of a control's look
        }
    };
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enable = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private DynamicObjectCollection rows;
    private Object returnData;

    public FormView(String pageId, Meta meta, FormShowParameter parameter, FormView parent) {
        this.pageId = pageId;
        this.meta = meta;
        this.parameter = parameter;
        this.parent = parent;
        this.model = "bill".equals(meta.kind) ? new BillModel(meta.type()) : new FormDataModel(meta.type());
    }

    public Meta meta() {
        return meta;
    }

    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    /** The plug-ins of a type (a list's or a report's), in their order. */
    protected <T> List<T> plugins(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (type.isInstance(p)) {
                found.add(type.cast(p));
            }
        }
        return found;
    }

    public Object returnData() {
        return returnData;
    }

    /** The controls made so far, by key. */
    public Map<String, Control> controls() {
        return controls;
    }

    /** The listeners of the form's toolbar items. */
    public List<ItemClickListener> itemClickListeners() {
        return itemClickListeners;
    }

    /** The visible state the plug-ins set, by key. */
    public Map<String, Boolean> visibleState() {
        return visible;
    }

    /** The enable state the plug-ins set, by key, or "key[row]" for an entry field's row. */
    public Map<String, Boolean> enableState() {
        return enable;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    /** A row's enable state, else the field's. */
    public boolean isEnabled(String key, int row) {
        Boolean v = enable.get(key + "[" + row + "]");
        return v != null ? v : enable.getOrDefault(key, Boolean.TRUE);
    }

    /** The control properties the plug-ins changed (updateControlMetadata) of a control. */
    private Map<String, Object> controlMetadata(String key) {
        return controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    /** A list's filter panel columns. */
    public List<FilterColumn> filterColumns() {
        return filterColumns;
    }

    /** The filter panel's search click: the plug-ins' search event may change its values, which the panel keeps. */
    protected <T> FilterContainerSearchClickArgs searchClick(Class<T> type, BiConsumer<T, FilterContainerSearchClickArgs> event) {
        List<Map<String, List<Object>>> rows = new FilterContainerFilterValues(filterColumns).getOtherFilterValues().createFilterValuesList();
        Map<String, List<Map<String, List<Object>>>> values = new LinkedHashMap<>();
        values.put("customfilter", rows);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new SearchClickEvent(this, values));
        plugins(type).forEach(p -> event.accept(p, args));
        for (int i = 0; i < rows.size(); i++) {
            filterColumns.get(i).setDefaultValues(rows.get(i).get("Value"));
        }
        return args;
    }

    /** The rows a list or report shows. */
    public DynamicObjectCollection rows() {
        return rows;
    }

    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return meta.entity;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == IClientViewProxy.class) {
            return (T) proxy;
        }
        // the time and user services the view hands out are handed on, never called: none stands in
        return type.isInstance(this) ? (T) this : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key.toLowerCase(), k -> {
            Control c = Host.get().newControl(meta, k);
            c.setKey(k);
            c.setView(this);
            return c;
        });
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        FormView main = this;
        while (main.parent != null) {
            main = main.parent;
        }
        return main;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enable.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            this.enable.put(key + "[" + row + "]", enable);
        }
    }

    @Override
    public void showTipNotification(String message) {
        Host.get().print("[tip] " + message);
    }

    @Override
    public void showTipNotification(String message, Integer duration) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        Host.get().print("[error] " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        Host.get().print("[success] " + message);
    }

    @Override
    public void showSuccessNotification(String message, Integer duration) {
        showSuccessNotification(message);
    }

    @Override
    public void showMessage(String message) {
        Host.get().print("[message] " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        showMessage(withDetail(message, detail));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, null, options, ConfirmTypes.Default, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames) {
        showConfirm(message, null, options, type, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        Host.get().confirm(this, listener);
        Host.get().print("[confirm] " + withDetail(message, detail));
    }

    private static String withDetail(String message, String detail) {
        return detail == null || detail.isEmpty() ? message : message + ": " + detail;
    }

    /** A successful result as a success notification; a failed one as its message and each error. */
    @Override
    public void showOperationResult(OperationResult result) {
        if (result.isSuccess()) {
            showSuccessNotification(result.getMessage() == null ? "operation succeeded" : result.getMessage());
            return;
        }
        StringBuilder s = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            s.append(s.length() == 0 ? "" : "; ").append(info.getMessage());
        }
        showErrorNotification(s.toString());
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        Host.get().open(parameter, this);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void setReturnData(Object data) {
        this.returnData = data;
    }

    @Override
    public void close() {
        Host.get().close(this);
    }

    @Override
    public void updateView() {
        // the stand-in shows the model on the runner's "show" command
    }

    @Override
    public void updateView(String key) {
        // the stand-in shows the model on the runner's "show" command
    }

    @Override
    public void updateView(String key, int row) {
        // the stand-in shows the model on the runner's "show" command
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> props) {
        controlMetadata(key).putAll(props);
    }

    @Override
    public void openUrl(String url) {
        Host.get().print("[url] " + url);
    }

    @Override
    public void download(String url) {
        Host.get().print("[download] " + url);
    }

    @Override
    public void sendFormAction(IFormView view) {
        // the stand-in's actions reach the user at once
    }

    /** Loads the saved object again (a bill view's load). */
    @Override
    public void load(Object pk) {
        Host.get().reload(this, pk);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return Host.get().operate(this, operateKey);
    }
}
