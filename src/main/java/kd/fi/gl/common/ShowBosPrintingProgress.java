/*
 * Opens the platform's print progress form as a modal window and passes the row count, source
 * form, page, template, bill ids and any extra parameters to it as custom parameters.
 */
package kd.fi.gl.common;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 打印进度: opens the platform's printing progress form for a report's rows; when it closes, the
 * given plug-in gets the close callback "printFormClose".
 */
public class ShowBosPrintingProgress {

    /** The platform's printing progress form */
    public static final String PROGRESS_FORM = "bos_printprogress";

    /**
     * A utility class with only static members, so it cannot be instantiated.
     */
    private ShowBosPrintingProgress() {
    }

    public static void showProgressFormV2(int rowCount, String formId, String pageId, Object templateId,
            String billIds, IFormView view, JSONObject extParam, IFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(PROGRESS_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("rowCount", rowCount);
        parameter.setCustomParam("formId", formId);
        parameter.setCustomParam("pageId", pageId);
        parameter.setCustomParam("templateId", templateId);
        parameter.setCustomParam("billIds", billIds);
        // The extra parameters travel as a JSON string; null is passed on as null.
        parameter.setCustomParam("extParam", extParam == null ? null : extParam.toJSONString());
        // Without a plug-in, no callback is registered and closing the form notifies nothing.
        if (plugin != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, "printFormClose"));
        }
        view.showForm(parameter);
    }
}
