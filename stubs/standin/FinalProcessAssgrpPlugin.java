// Stand-in for the host's plug-in of the period-end dimension dialog (gl_finalprocess_assgrp), which
// is not in this module: a row's value picker lists the base data of the row's dimension (its value
// source, or the assistant data of a "2" dimension) and takes the module's
// FlexBasedataBeforeF7SelectListener, which reads the dialog's params accountId, orgId and bookstypeId.
package standin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.gl.formplugin.FlexBasedataBeforeF7SelectListener;

public class FinalProcessAssgrpPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        int row = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject type = (DynamicObject) getModel().getValue("fieldname", row);
        if (type != null) {
            String entity = "2".equals(type.getString("valuetype")) ? "bos_assistantdata_detail"
                    : type.getString("valuesource_id");
            MulBasedataProp value = (MulBasedataProp) getModel().getDataEntityType().getProperty("entryentity")
                    .itemType().getProperty("value");
            value.setBaseEntityId(entity);
        }
        MulBasedataEdit value = getControl("value");
        value.addBeforeF7SelectListener(new FlexBasedataBeforeF7SelectListener());
    }
}
