// Stand-in for the dimension editor (form gl_finalprocess_assgrp) of the period-end schemes, whose
// plug-in is not part of this module: it opens with one row per dimension of the account (custom
// param accountId, its checkitementry); the user fills the values, and "btnok" hands back the row
// index it was given with the rows (json, Base64) and their text (express, "type:value,value;").
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FinalProcessAssgrpEdit extends AbstractFormPlugin {
    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject account = Host.get().store().copyOf("bd_accountview",
                getView().getFormShowParameter().getCustomParam("accountId"));
        if (account != null && account.containsProperty("checkitementry")) {
            for (DynamicObject item : account.getDynamicObjectCollection("checkitementry")) {
                getModel().setValue("fieldname", item.get("asstactitem"), getModel().createNewEntryRow(ENTRY));
            }
        }
    }

    @Override
    public void click(EventObject e) {
        if (!"btnok".equals(((Control) e.getSource()).getKey())) {
            return;
        }
        DynamicObjectCollection rows = getModel().getEntryEntity(ENTRY);
        StringBuilder express = new StringBuilder();
        for (DynamicObject row : rows) {
            List<String> values = new ArrayList<>();
            row.getDynamicObjectCollection("value").forEach(v -> values.add(v.getString("fbasedataid.name")));
            if (row.getString("txtval") != null && !row.getString("txtval").isEmpty()) {
                values.add(row.getString("txtval"));
            }
            express.append(row.getString("fieldname.name")).append(':').append(String.join(",", values)).append(';');
        }
        Map<String, Object> result = new HashMap<>();
        result.put("index", getView().getFormShowParameter().getCustomParam("index"));
        result.put("json", SerializationUtils.serializeToBase64(rows));
        result.put("express", express.toString());
        getView().returnDataToParent(result);
        getView().close();
    }
}
