// Stand-in for the host platform's form show parameter: the form id, custom params, open style,
// status, caption, the parent form and the close callback the host calls when the form closes.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import standin.Meta;

/**
 * Holds what is needed to open a form as plain fields with defaults: a new-tab open style, ADDNEW
 * status and a shown title. getCaption and getFormConfig both go through getFormName, which falls
 * back from the set caption to the metadata name of formId, then to formId itself.
 */
public class FormShowParameter {
    private String formId;
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private OpenStyle openStyle = new OpenStyle();
    private OperationStatus status = OperationStatus.ADDNEW;
    private String caption;
    private String parentFormId;
    private String parentPageId;
    private boolean showTitle = true;
    private CloseCallBack closeCallBack;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams.putAll(params);
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return getFormName();
    }

    /** The form's name: the caption set, else the metadata's name, else its id. */
    public String getFormName() {
        if (caption != null) {
            return caption;
        }
        Meta meta = Meta.of(formId);
        return meta == null || meta.name == null ? formId : meta.name;
    }

    public FormConfig getFormConfig() {
        return new FormConfig(new LocaleString(getFormName()));
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
