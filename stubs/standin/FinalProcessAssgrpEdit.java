// Stand-in for the dimension editor (form gl_finalprocess_assgrp) of the period-end schemes, whose
// plug-in is not part of this module: it opens with one row per dimension of the account (custom
// param accountId, its checkitementry); the user fills the values, and "btnok" hands back the row
// index it was given with the rows (json, Base64) and their text (express, "type:value,value;").
// A row's value picker lists the base data of the row's dimension (its value source, or the assistant
// data of a "2" dimension) in the form's own copy of the type, and takes the module's
// FlexBasedataBeforeF7SelectListener, which reads the params accountId, orgId and bookstypeId.
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.gl.formplugin.FlexBasedataBeforeF7SelectListener;

public class FinalProcessAssgrpEdit extends AbstractFormPlugin {
    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
        DynamicObject type = (DynamicObject) getModel().getValue("fieldname", getModel().getEntryCurrentRowIndex(ENTRY));
        if (type != null) {
            ((MulBasedataProp) getModel().getDataEntityType().getProperty(ENTRY).itemType().getProperty("value"))
                    .setBaseEntityId("2".equals(type.getString("valuetype")) ? "bos_assistantdata_detail"
                            : type.getString("valuesource_id"));
        }
        MulBasedataEdit value = getControl("value");
        value.addBeforeF7SelectListener(new FlexBasedataBeforeF7SelectListener());
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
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
