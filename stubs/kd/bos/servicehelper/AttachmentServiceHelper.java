// Stand-in for the host platform's attachment service: a file saved from the temporary store gets
// a path under its app, form and object; a bound attachment is a bos_attachment object in the store,
// its fields named as the module queries them (fbilltype, finterid, fattachmentpanel, fattachmentname,
// fextname, fcreatetime, fcreatemen; path, size).
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;

public final class AttachmentServiceHelper {
    private AttachmentServiceHelper() {
    }

    /** The path a temporary file keeps in the file service. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId, String name) {
        return "/" + appId + "/" + formId + "/" + pkId + "/" + name;
    }

    public static Map<String, Object> genBindingParam(String formId, Object pkId, List<AttDto> attachments) {
        Map<String, Object> param = new HashMap<>();
        param.put("formId", formId);
        param.put("pkId", pkId);
        param.put("attachments", attachments);
        return param;
    }

    /** Binds the attachments of a binding parameter to their object; "success" tells whether it did. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> bindingAttachment(Map<String, Object> param) {
        for (AttDto att : (List<AttDto>) param.get("attachments")) {
            DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            String name = att.getPath().substring(att.getPath().lastIndexOf('/') + 1);
            o.set("fbilltype", param.get("formId"));
            o.set("finterid", String.valueOf(param.get("pkId")));
            o.set("fattachmentpanel", att.getAttKey());
            o.set("fattachmentname", name);
            o.set("fextname", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
            o.set("fcreatetime", TimeServiceHelper.now());
            o.set("fcreatemen", RequestContext.get().getCurrUserId());
            o.set("path", att.getPath());
            o.set("size", att.getSize());
            Host.get().store().save(o);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        return result;
    }
}
