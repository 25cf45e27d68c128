/*
 * Backs a voucher options form that loads and saves two settings records looked up by organisation
 * and user: auto-fill flags shown as rows of an entry grid, and voucher argument values bound to
 * header fields. On new data it reads orgId from the show parameter and the current user id,
 * caches both as JSON in the page cache, then fills the grid and the header fields. Clicking the
 * save button reads the ids back from the cache, fetches both records again, copies the form
 * values onto them, saves each and closes the view. Ticking certain grid rows also ticks a related
 * row.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.gl.constant.FieldAutoFill;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.VoucherUtil;

/**
 * 凭证选项
 *
 */
public class VoucherOptionsPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(VoucherOptionsPlugin.class);

    private static final String AUTO_FILL_ENTRY = "autofillentry";
    private static final String ENTRY_FIELD = "field";
    private static final String ENTRY_IS_AUTO_FILL = "isautofill";
    private static final String ENTRY_FIELD_MARK = "fieldmark";
    private static final String IS_USE_SYS_TIME = "isusesystime";
    private static final String IS_AUTO_BALANCE = "isautobalance";
    private static final String QTY_PRICE_RE_CAL_RULE = "qtypricerecalrule";
    private static final String ORI_RATE_RE_CAL_RULE = "oriraterecalrule";

    /**
     * Page cache keys for the JSON ids; both save methods read them back, so they rely on
     * afterCreateNewData having stored them first.
     */
    private static final String CACHE_ORG_ID = "cache_org_id";
    private static final String CACHE_USER_ID = "cache_user_id";
    private static final String BTN_SAVE = "btn_save";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_SAVE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter param = this.getView().getFormShowParameter();
        Object orgId = param.getCustomParam("orgId");
        Object userId = ContextUtil.getUserId();
        // Only orgId is checked; when it is null the method returns before caching the ids and
        // before filling either tab, leaving the form empty apart from the tip.
        if (orgId == null) {
            this.getView().showTipNotification(ResManager.loadKDString("页面参数有误，请刷新后重试或联系管理员查看日志", "VoucherOptionsPlugin_0", "fi-gl-formplugin"));
            log.error(String.format("打开凭证选项页面出现异常！页面传递的参数存在空值：[orgId = %s], [userId = %s]", orgId, userId));
            return;
        }
        // The ids are stored as JSON strings because the page cache holds strings; the save
        // methods turn them back into objects with fromJsonString.
        this.getPageCache().put(CACHE_ORG_ID, SerializationUtils.toJsonString(orgId));
        this.getPageCache().put(CACHE_USER_ID, SerializationUtils.toJsonString(userId));
        createData4AutoFillTab(orgId, userId);
        createData4ArgsConfigTab(orgId, userId);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if (BTN_SAVE.equals(key)) {
            // The auto-fill record is saved before the voucher argument record, and the view
            // closes only after both save calls have returned.
            saveAutoFillConfig();
            saveVoucherArgsConfig();
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only edits to the isautofill column of the grid start the related-row logic; changes to
        // other fields are ignored here.
        if (ENTRY_IS_AUTO_FILL.equals(propName)){
            processingRelatedData(e);
        }
    }

    private void createData4AutoFillTab(Object orgId, Object userId){
        DynamicObject autoFill = VoucherUtil.getAutoFillSetting(orgId, userId);
        DataEntityPropertyCollection properties = autoFill.getDataEntityType().getProperties();
        List<String> configFields = FieldAutoFill.getConfigFields();

        // Existing rows are removed first so that filling the grid again does not add duplicate
        // rows.
        this.getModel().deleteEntryData(AUTO_FILL_ENTRY);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField(ENTRY_FIELD);
        vs.addField(ENTRY_IS_AUTO_FILL);
        vs.addField(ENTRY_FIELD_MARK);
        // Builds one row per configured field with the property's localized display name, its
        // stored flag and the field key as the mark; for the key "quantity" the row is [display
        // name of quantity, autoFill.get("quantity"), "quantity"]. The mark is what saving writes
        // back to and what getFieldMarkIndex searches for.
        for (String field : configFields) {
            vs.addRow(new Object[]{properties.get(field).getDisplayName().getLocaleValue(), autoFill.get(field), field});
        }
        model.batchCreateNewEntryRow(AUTO_FILL_ENTRY, vs);
        model.endInit();
        this.getView().updateView(AUTO_FILL_ENTRY);
    }

    private void createData4ArgsConfigTab(Object orgId, Object userId){
        DynamicObject voucherArgs = VoucherUtil.getVoucherArgsSetting(orgId, userId);
        // Copies each stored value into the header field of the same key; the two recalculation
        // rules, expiredate and isautomovedown are read as strings, the others as booleans.
        this.getModel().setValue(IS_USE_SYS_TIME, voucherArgs.getBoolean(IS_USE_SYS_TIME));
        this.getModel().setValue(IS_AUTO_BALANCE, voucherArgs.getBoolean(IS_AUTO_BALANCE));
        this.getModel().setValue(QTY_PRICE_RE_CAL_RULE, voucherArgs.getString(QTY_PRICE_RE_CAL_RULE));
        this.getModel().setValue(ORI_RATE_RE_CAL_RULE, voucherArgs.getString(ORI_RATE_RE_CAL_RULE));
        this.getModel().setValue("autosave", voucherArgs.getBoolean("autosave"));
        this.getModel().setValue("ratebybizdate", voucherArgs.getBoolean("ratebybizdate"));
        this.getModel().setValue("updaterate", voucherArgs.getBoolean("updaterate"));
        this.getModel().setValue("expiredate", voucherArgs.getString("expiredate"));
        this.getModel().setValue("isautomovedown", voucherArgs.getString("isautomovedown"));
    }

    private void saveAutoFillConfig(){
        String orgIdJson = this.getPageCache().get(CACHE_ORG_ID);
        String userIdJson = this.getPageCache().get(CACHE_USER_ID);
        Object orgId = SerializationUtils.fromJsonString(orgIdJson, Object.class);
        Object userId = SerializationUtils.fromJsonString(userIdJson, Object.class);

        // The stored record is fetched again instead of reusing the one read at load time; each
        // grid row's mark picks the property that receives that row's checkbox, so properties with
        // no row keep their stored value.
        DynamicObject autoFill = VoucherUtil.getAutoFillSetting(orgId, userId);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(AUTO_FILL_ENTRY);
        for (DynamicObject dyn : entryEntity) {
            String fieldMark = dyn.getString(ENTRY_FIELD_MARK);
            boolean isAutoFill = dyn.getBoolean(ENTRY_IS_AUTO_FILL);
            autoFill.set(fieldMark, isAutoFill);
        }
        SaveServiceHelper.save(new DynamicObject[]{autoFill});
    }

    private void saveVoucherArgsConfig(){
        String orgIdJson = this.getPageCache().get(CACHE_ORG_ID);
        String userIdJson = this.getPageCache().get(CACHE_USER_ID);
        Object orgId = SerializationUtils.fromJsonString(orgIdJson, Object.class);
        Object userId = SerializationUtils.fromJsonString(userIdJson, Object.class);
        // Each header value is written back under the same key it was loaded from, taken from the
        // model as it stands when the button is clicked.
        DynamicObject voucherArgs = VoucherUtil.getVoucherArgsSetting(orgId, userId);
        voucherArgs.set(IS_USE_SYS_TIME, this.getModel().getValue(IS_USE_SYS_TIME));
        voucherArgs.set(IS_AUTO_BALANCE, this.getModel().getValue(IS_AUTO_BALANCE));
        voucherArgs.set(QTY_PRICE_RE_CAL_RULE, this.getModel().getValue(QTY_PRICE_RE_CAL_RULE));
        voucherArgs.set(ORI_RATE_RE_CAL_RULE, this.getModel().getValue(ORI_RATE_RE_CAL_RULE));
        voucherArgs.set("autosave", this.getModel().getValue("autosave"));
        voucherArgs.set("ratebybizdate", this.getModel().getValue("ratebybizdate"));
        voucherArgs.set("updaterate", this.getModel().getValue("updaterate"));
        voucherArgs.set("expiredate", this.getModel().getValue("expiredate"));
        voucherArgs.set("isautomovedown", this.getModel().getValue("isautomovedown"));
        SaveServiceHelper.save(new DynamicObject[]{voucherArgs});
    }

    // 数量勾选时自动勾选计量单位
    // 金额勾选时自动勾选币别
    private void processingRelatedData(PropertyChangedArgs e) {
        // Reads only the first entry of the change set; the changed row's mark decides which
        // related row to tick. For example, ticking the "quantity" row finds the "measureunit" row
        // and sets its isautofill to true, while unticking it changes nothing.
        String fieldMark = e.getChangeSet()[0].getDataEntity().getString(ENTRY_FIELD_MARK);
        boolean newValue = (boolean) e.getChangeSet()[0].getNewValue();
        switch (fieldMark) {
            case "quantity":
                if (newValue){
                    int index = getFieldMarkIndex("measureunit");
                    this.getModel().setValue(ENTRY_IS_AUTO_FILL, true, index);
                }
                break;
            case "oriamount":
                if (newValue){
                    // Ticking the "oriamount" row ticks the "currency" row in the same way.
                    int index = getFieldMarkIndex("currency");
                    this.getModel().setValue(ENTRY_IS_AUTO_FILL, true, index);
                }
                break;
            default:
                break;
        }
    }

    private int getFieldMarkIndex(String fieldMark) {
        // An empty mark matches no row, so -1 is returned without scanning the grid.
        if (StringUtils.isEmpty(fieldMark)) {
            return -1;
        }
        String mark;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(AUTO_FILL_ENTRY);
        for (DynamicObject dyn : entryEntity) {
            mark = dyn.getString(ENTRY_FIELD_MARK);
            if (fieldMark.equals(mark)) {
                // seq counts rows from 1 while setValue takes a 0-based row index, so a match at
                // seq 3 gives index 2; when no row matches, the method returns -1.
                return dyn.getInt("seq") - 1;
            }
        }
        return -1;
    }

}
