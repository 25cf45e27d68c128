// Stand-in for the user's voucher print settings (form gl_voucher_customprintsetting), whose plug-in is
// not part of this module: it opens with the user's setting "gl_voucher_customprintsetting" (how the
// rows are summed, sumfilter "1" to "3", and whether zero rows are left out, excludezero "1"), and
// "btnok" saves the fields as that setting ({"sumfilter": ..., "excludezero": "1" or "0"}) and closes.
package standin;

import java.util.EventObject;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class VoucherPrintSetting extends AbstractFormPlugin {
    private static final String KEY = "gl_voucher_customprintsetting";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        JSONObject settings = Host.get().context().getJSONObject("settings");
        Object setting = settings == null ? null : settings.get(KEY);
        JSONObject values = setting instanceof JSONObject ? (JSONObject) setting
                : setting instanceof String && ((String) setting).startsWith("{") ? JSON.parseObject((String) setting)
                : new JSONObject().fluentPut("sumfilter", setting);
        getModel().setValue("sumfilter", values.getString("sumfilter"));
        getModel().setValue("excludezero", "1".equals(values.getString("excludezero")));
    }

    @Override
    public void click(EventObject e) {
        if (!"btnok".equals(((Control) e.getSource()).getKey())) {
            return;
        }
        JSONObject setting = new JSONObject().fluentPut("sumfilter", getModel().getValue("sumfilter"))
                .fluentPut("excludezero", Boolean.TRUE.equals(getModel().getValue("excludezero")) ? "1" : "0");
        JSONObject context = Host.get().context();
        if (context.getJSONObject("settings") == null) {
            context.put("settings", new JSONObject());
        }
        context.getJSONObject("settings").put(KEY, setting.toJSONString());
        getView().close();
    }
}
