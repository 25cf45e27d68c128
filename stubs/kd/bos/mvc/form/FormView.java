// Stand-in for the host platform's form view. Controls come from the form's metadata; messages and
// child forms go through the stand-in host, which prints what the user would see.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import standin.Host;
import standin.Meta;

public class FormView implements IFormView {
    private final String pageId;
    private final Meta meta;
    private final FormShowParameter parameter;
    private final FormDataModel model;
    private final FormView parent;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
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
    };
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private DynamicObjectCollection rows;
    private Object returnData;

    public FormView(String pageId, Meta meta, FormShowParameter parameter, FormView parent) {
        this.pageId = pageId;
        this.meta = meta;
        this.parameter = parameter;
        this.parent = parent;
        this.model = new FormDataModel(meta.type());
    }

    public Meta meta() {
        return meta;
    }

    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    public Object returnData() {
        return returnData;
    }

    /** A list's filter panel columns. */
    public List<FilterColumn> filterColumns() {
        return filterColumns;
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
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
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
    public void showTipNotification(String message) {
        Host.get().print("[tip] " + message);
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
    public void showMessage(String message) {
        Host.get().print("[message] " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        Host.get().confirm(this, listener);
        Host.get().print("[confirm] " + message);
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
    public OperationResult invokeOperation(String operateKey) {
        return Host.get().operate(this, operateKey);
    }
}
