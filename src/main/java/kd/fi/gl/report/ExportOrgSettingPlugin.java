/*
 * Lets the user pick accounting organizations and export options for a report, then opens the
 * modal export form "gl_reportexportall_subsi". registerListener wires the confirm button and
 * limits the org picker to orgs the user may export. afterCreateNewData pre-fills the picker from
 * a Base64-serialized id list passed in by the opener. A confirm click checks that the selection
 * is not empty and is permitted, then forwards the selection, the options and the parent report's
 * current query to the export form. The parent view must be an IReportView.
 */
package kd.fi.gl.report;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.model.schema.report.SubLedgerSchema;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.PermissonType;

/**
 * @desc 核算组织信息
 */
public class ExportOrgSettingPlugin extends AbstractFormPlugin {

    /**
     * Key of the confirm button; it is registered in registerListener and matched in click.
     */
    private static final String KEY_BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_BTNOK);
        // The cast assumes the "orgs" control is a multi-select base data field; the F7 filter
        // limits choices to accounting orgs of the SubLedgerSchema entity that carry export
        // permission.
        MulBasedataEdit orgsEdit = (MulBasedataEdit) this.getControl("orgs");
        orgsEdit.addBeforeF7SelectListener(evt -> {
            // 过滤核算组织
            evt.addCustomQFilter(AccSysUtil.getAcctOrgFilter(SubLedgerSchema.INSTANCE.entity, false, PermissonType.EXPORT));
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化业务单元
        Object orgParam = this.getView().getFormShowParameter().getCustomParam("orgParam");
        // "orgParam" must hold a Base64-serialized List of org ids; when it is absent the list is
        // empty and no rows are added.
        List<Long> defaultOrgs = orgParam == null ? Collections.emptyList() : (List) SerializationUtils.deSerializeFromBase64(orgParam.toString());
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("orgs");
        // Resolves the base data type behind "fbasedataid" so each id can be loaded as a full
        // object for its row.
        DynamicObjectType orgType = ((BasedataProp) orgs.getDynamicObjectType().getProperty("fbasedataid")).getDynamicComplexPropertyType();
        defaultOrgs.forEach(orgID -> {
            // Each id adds one row, so duplicate ids give duplicate rows; both the raw id and the
            // loaded object are set on the row.
            DynamicObject orgDyo = orgs.addNew();
            orgDyo.set("fbasedataid_id", orgID);
            orgDyo.set("fbasedataid", BusinessDataServiceHelper.loadSingleFromCache(orgID, orgType));
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 获取报表标识
        String entityID = (String) this.getView().getFormShowParameter().getCustomParam("formid");
        String key = ((Control) evt.getSource()).getKey();
        // Clicks on any other control do nothing beyond the base handling.
        if (KEY_BTNOK.equals(key)) {
            DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("orgs");
            if (orgs.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织", "CashFlowTreeList_0", "fi-gl-formplugin"));
                return;
            }
            // 校验权限
            List<Long> orgIdList = orgs.stream().map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toList());
            // The check covers every selected org at once; a failure shows a tip and stops before
            // the export form opens.
            if (!GLUtil.hasPermission("0YH1MN9OTQ4J", orgIdList, entityID)) {
                this.getView().showTipNotification(ResManager.loadKDString("请分配引出权限", "SubsiDiaryTreeFormRpt_1", "fi-gl-formplugin"));
                return;
            }
            //过滤条件
            String orderfilter = (String) this.getModel().getValue("orderfilter");
            //引出工作簿
            String filefilter = (String) this.getModel().getValue("filefilter");
            //工作簿额度(自动新工作簿标签)
            Integer sheetlimit = (Integer) this.getModel().getValue("sheetlimit");
            // The parent must be a report view, and its live query parameter is forwarded so the
            // export uses the same filter the user sees.
            IReportView parentView = (IReportView) this.getView().getParentView();
            ReportQueryParam queryParam = parentView.getQueryParam();
            FormShowParameter showParameter = new FormShowParameter();
            // Holds the four export options; the receiving form reads them back after Base64
            // deserialization of "selectobj".
            Map<String, Object> selectObj = new HashMap<>(8);
            selectObj.put("filefilter", filefilter);
            selectObj.put("orderfilter", orderfilter);
            selectObj.put("orgIdList", orgIdList);
            selectObj.put("sheetlimit",sheetlimit);
            showParameter.setFormId("gl_reportexportall_subsi");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.getCustomParams().put("entitynumber", this.getView().getEntityId());
            showParameter.getCustomParams().put("entityid", entityID);
            // The parent form's caption is passed on as "entityname".
            showParameter.getCustomParams().put("entityname", this.getView().getParentView().getFormShowParameter().getFormConfig().getCaption().toString());
            showParameter.getCustomParams().put("selectobj", SerializationUtils.serializeToBase64(selectObj));
            // The query parameter is serialized as well, so the receiving form gets a snapshot
            // rather than a live reference.
            showParameter.getCustomParams().put("queryparam", SerializationUtils.serializeToBase64(queryParam));
            this.getView().showForm(showParameter);
        }
    }
}
