/*
 * Form plugin for a dialog that records one opening cash-flow balance row in gl_initcashflow,
 * keyed by org, book type, cash-flow item and dimension group (assgrp), with a year amount.
 * afterCreateNewData fills the model from custom show parameters, and the assgrp field is shown
 * only when the chosen item defines dimension entries. On OK the row with the same key is looked
 * up: a live row prompts an overwrite confirm whose callback repeats the save, while a logically
 * deleted row is revived. When editing moves a row to another item or assgrp, the old row is
 * zeroed and flagged deleted through tabdelete instead of being removed.
 */
package kd.fi.gl.report.init;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.gl.constant.InitCashFlow;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 录入现金流量核算维度
 */
public class InitCashFlowAssgrpInfo extends AbstractFormPlugin {

    private static final String KEY_BTNOK = "btnok";

    /**
     * Page cache key where afterCreateNewData stores the incoming item id as text, or an empty
     * string when none was passed.
     */
    private static final String cfitem_cache = "cfitem_cache";

    /**
     * Page cache key for the assgrp id the edited row had on opening; saveAndDeleteOldIfPossible
     * reads it to find the old row, and a blank value stands for NON_ASSGRP.
     */
    private static final String assgrp_cahe = "assgrp_cahe";

    private static final Log logger = LogFactory.getLog(InitCashFlowAssgrpInfo.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_BTNOK);
        BasedataEdit cfitem = (BasedataEdit) this.getView().getControl("cfitem");
        cfitem.addBeforeF7SelectListener(listener -> {
            ListShowParameter param = (ListShowParameter) listener.getFormShowParameter();
            List<QFilter> filters = param.getListFilterParameter().getQFilters();
            // Added to the picker's filters each time the F7 list opens: only leaf items whose
            // isprefit is false, and among those either a direction other than "b" or type "3", so
            // type "3" items pass whatever their direction.
            QFilter filter = new QFilter("isleaf", "=", "1")
                    .and(new QFilter("isprefit", "=", false))
                    // 方向不为b，或类型为3
                    .and(new QFilter("direction", "!=", "b").or(new QFilter("type", "=", "3")));
            filters.add(filter);
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        FormShowParameter formParam = this.getView().getFormShowParameter();
        String opKey = (String)formParam.getCustomParam("opkey");

        model.setValue("org", formParam.getCustomParam("org"));
        model.setValue("booktype", formParam.getCustomParam("booktype"));
        model.setValue("currency", formParam.getCustomParam("currency"));

        // The parameter must be a Long or null, otherwise the cast throws.
        Long cfitemId = (Long)formParam.getCustomParam("cfitem");
        model.setValue("cfitem", cfitemId);
        this.getPageCache().put(cfitem_cache, cfitemId == null ? "" : cfitemId.toString());
        // rowData is a JSON map of the row being edited; without it the dialog starts with no
        // assgrp or amount.
        if (formParam.getCustomParam("rowData") != null) {
            Map<String, Object> rowData = (Map)SerializationUtils.fromJsonString((String)formParam.getCustomParam("rowData"), Map.class);
            // Caching the original assgrp lets the save step detect that the user moved the row to
            // another dimension group.
            if (rowData.get("assgrp") != null) {
                Long assgrp = Long.valueOf(rowData.get("assgrp").toString());
                model.setValue("assgrp", assgrp);
                this.getPageCache().put(assgrp_cahe, assgrp.toString());
            } else if(validateAssgrp(false)){
                // 没有核算维度且无缺失的必录项时，隐藏核算维度控件
                this.getView().setVisible(Boolean.FALSE, "assgrp");
            }
            model.setValue("yearamount", rowData.get("yearamount"));
        }
        // Runs after the branch above, so visibility is recomputed from the item's dimension
        // entries and can undo the hide done there.
        assgrpHandle(opKey);
    }


    /**
     * Shows assgrp only when the current item has at least one dimension entry.
     */
    private void assgrpHandle(String opKey) {
        List<Tuple2<String, Boolean>> assgrps = this.getAssgrp();
        this.getView().setVisible(!CollectionUtils.isEmpty(assgrps), "assgrp");
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Checks run in order: item present, item enabled, required dimensions filled; each
        // failure shows a tip and leaves the dialog open.
        String key = ((Control) evt.getSource()).getKey();
        if (KEY_BTNOK.equals(key)) {
            Object cfitem = this.getModel().getValue("cfitem");
            if (cfitem == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请录入现金流量项目。", "InitCashFlowAssgrpInfo_2", "fi-gl-formplugin"));
                return;
            }
            if(!isEnable()){
                this.getView().showTipNotification(ResManager.loadKDString("现金流量项目已被禁用。", "InitCashFlowAssgrpInfo_3", "fi-gl-formplugin"));
                return;
            }

            if(validateAssgrp(true)){
                updateAssgrpAndAmount();
            }
        }
    }

    /**
     * 获取核算维度及其是否必录
     */
    private List<Tuple2<String, Boolean>> getAssgrp() {
        // Stays empty when no item is chosen, which makes validateAssgrp pass.
        List<Tuple2<String, Boolean>> assgrpLst = new ArrayList<>(0);
        DynamicObject cfitem = (DynamicObject) this.getModel().getValue("cfitem");
        if (cfitem != null) {
            // 初设现金流量项目
            long maincfId = cfitem.getLong("id");
            assgrpLst = getMustInput_Maincf(maincfId);
        }
        return assgrpLst;
    }

    /**
     * 必录校验
     */
    private boolean validateAssgrp(boolean isTip){
        // 核算维度数据
        DynamicObject assgrpObj = (DynamicObject) this.getModel().getValue("assgrp");
        // Each tuple pairs a flex field name with its isrequire flag; an optional field is never
        // checked.
        List<Tuple2<String, Boolean>> assgrpLst = getAssgrp();
        for (Tuple2<String, Boolean> assgrp : assgrpLst) {
            // 判断是否必录
            if (assgrp.t2) {
                // A plain substring test on the assgrp value text: a required field "X" passes
                // when that text contains "X" anywhere.
                String value = Objects.nonNull(assgrpObj) ? assgrpObj.getString("value") : "";
                // 比较录入的核算维度中是否包含必录项目
                if (Objects.isNull(assgrpObj) || !value.contains(assgrp.t1)) {
                    // With isTip false the check is silent, as used when deciding whether to hide
                    // the field.
                    if (isTip){
                        this.getView().showTipNotification(ResManager.loadKDString("核算维度存在必录项", "InitCashFlowAssgrpInfo_0", "fi-gl-formplugin"));
                    }
                    return false;
                }
            }
        }
        return true;
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("cfitem".equals(propertyName)) {
            // Only visibility is recomputed; an assgrp already entered for the previous item is
            // kept.
            assgrpHandle("new");
            return;
        }
    }

    /**
     * 获取初设现金流量项目的核算维度必录信息
     * @param maincfId 现金流量项目id
     */
    private List<Tuple2<String, Boolean>> getMustInput_Maincf(long maincfId) {
        
        // The item is read from cache and used without a null check, so the id must exist.
        DynamicObject maincf = BusinessDataServiceHelper.loadSingleFromCache(maincfId, "gl_cashflowitem");
        DynamicObjectCollection assistenty = maincf.getDynamicObjectCollection("assistentry");
        List<Tuple2<String, Boolean>> assList = new ArrayList<>();
        for (DynamicObject obj : assistenty) {
            String flexField = obj.getString("asstypeid.flexfield");
            assList.add(new Tuple2<>(flexField, obj.getBoolean("isrequire")));
        }
        return assList;
    }

    private void updateAssgrpAndAmount() {
        IDataModel model = this.getModel();
        long assgrpId = getAssgrpId(model);

        // The lookup uses the assgrp id that will be stored, so an item without dimensions matches
        // rows saved with 0.
        DynamicObject repeatData = loadSingleByModel(model, assgrpId);
        DynamicObject dataToSave = null;
        // A live row is not overwritten here: the confirm callback "cover" performs the save, and
        // the dialog stays open until it answers.
        if (repeatData != null) {
            // 未删除
            if (isDataUnDeleted(repeatData)) {
                String msg = String.format(ResManager.loadKDString("现金流量项目[%s]已存在值，是否覆盖", "InitCashFlowAssgrpInfo_1", "fi-gl-formplugin"),
                        ((DynamicObject) model.getValue("cfitem")).get("name"));
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("cover", this));
                return;
            } else {
                // 已删除
                dataToSave = repeatData;
            }
        }
        if (dataToSave == null) {
            dataToSave = BusinessDataServiceHelper.newDynamicObject("gl_initcashflow");
        }
        fillData(dataToSave, model, assgrpId);
        saveAndDeleteOldIfPossible(dataToSave);
        this.getView().close();
    }

    private void saveAndDeleteOldIfPossible(DynamicObject dataToSave) {
        // The new values are saved before the old key is handled.
        SaveServiceHelper.save(new DynamicObject[]{dataToSave});

        // 编辑时如果发生了cfitem或assgrp的变化，则删除老的
        Long cfItemId = (Long) this.getView().getFormShowParameter().getCustomParam("cfitem");
        String assgrpCacheVal = this.getPageCache().get(assgrp_cahe);
        Long assgrpId = StringUtils.isBlank(assgrpCacheVal) ? NON_ASSGRP : Long.parseLong(assgrpCacheVal);

        String opkey = (String)this.getView().getFormShowParameter().getCustomParam("opkey");

        if ("edit".equals(opkey) && isNeedDeleteOld(cfItemId, assgrpId, dataToSave)) {
            // Loads every row under the original key, deleted or not.
            DynamicObject[] oldData = BusinessDataServiceHelper.load("gl_initcashflow", "id,yearamount,tabdelete", new QFilter[]{
                    new QFilter("org", "=", dataToSave.get("org")),
                    new QFilter("booktype", "=", dataToSave.get("booktype")),
                    new QFilter("cfitem", "=", cfItemId),
                    new QFilter("assgrp", "=", assgrpId)
            });

            DynamicObject dataOfDeleted = null;
            DynamicObject dataOfUnDeleted = null;
            // When several rows share a state, the last one found is the one used.
            for (DynamicObject data : oldData) {
                if (isDataDeleted(data)) {
                    dataOfDeleted = data;
                } else if (isDataUnDeleted(data)) {
                    dataOfUnDeleted = data;
                }
            }

            // 老数据同时存在逻辑删除与未删除时，物理删除未删除的数据，避免唯一键冲突
            if (dataOfDeleted != null && dataOfUnDeleted != null) {
                logger.warn("调整初始化数据核算维度时,老核算维度同时存在逻辑删除与逻辑未删除数据,避免唯一键冲突!物理删除逻辑未删除数据!yearAmount={}", dataOfUnDeleted.getBigDecimal("yearamount"));
                DeleteServiceHelper.delete(dataToSave.getDataEntityType(), new Long[]{dataOfUnDeleted.getLong("id")});
                dataOfDeleted.set("yearamount", BigDecimal.ZERO);
                SaveServiceHelper.save(new DynamicObject[]{dataOfDeleted});
            } else {
                // Only one state present: that row is flagged deleted and its amount zeroed, so it
                // no longer counts but its key stays taken.
                DynamicObject dataToUpdateAmount = dataOfDeleted == null ? dataOfUnDeleted : dataOfDeleted;
                if (dataToUpdateAmount != null) {
                    dataToUpdateAmount.set("tabdelete", DELETED);
                    dataToUpdateAmount.set("yearamount", BigDecimal.ZERO);
                    SaveServiceHelper.save(new DynamicObject[]{dataToUpdateAmount});
                }
            }
        }

        SaveServiceHelper.save(new DynamicObject[]{dataToSave});
    }

    private boolean isNeedDeleteOld(Long cfItemId, Long assgrpId, DynamicObject dataToSave) {
        // Example: opened with item 100 and assgrp 0, saved with item 100 and assgrp 55, gives
        // true. A null original item, as for a new row, gives false.
        return cfItemId != null && (!cfItemId.equals(dataToSave.getLong("cfitem")) || !assgrpId.equals(dataToSave.getLong("assgrp")));
    }

    private void fillData(DynamicObject dataToSave, IDataModel model, long assgrpId) {
        // Every key and amount is copied from the model; tabdelete is reset to "0", so a reused
        // deleted row becomes live again.
        dataToSave.set("org", model.getValue(InitCashFlow.id_("org")));
        dataToSave.set("booktype", model.getValue(InitCashFlow.id_("booktype")));
        dataToSave.set("cfitem", model.getValue(InitCashFlow.id_("cfitem")));
        dataToSave.set("currency", model.getValue(InitCashFlow.id_("currency")));
        dataToSave.set("yearamount", model.getValue("yearamount"));
        dataToSave.set("assgrp", assgrpId);
        dataToSave.set("tabdelete", UN_DELETE);
    }

    /**
     * No item or an item without dimension entries yields NON_ASSGRP, whatever the model holds.
     */
    private long getAssgrpId(IDataModel model) {
        DynamicObject cfitem = (DynamicObject) model.getValue("cfitem");
        if (cfitem == null){
            return NON_ASSGRP;
        }

        long maincfId = cfitem.getLong("id");
        DynamicObject mainCF = BusinessDataServiceHelper.loadSingleFromCache(maincfId, "gl_cashflowitem");
        // 如果该现金流量项没有核算维度，则需要入库0
        return mainCF.getDynamicObjectCollection("assistentry").isEmpty() ? NON_ASSGRP :
                Long.parseLong(model.getValue(InitCashFlow.id_("assgrp")).toString());
    }

    /**
     * Fields read when looking up existing gl_initcashflow rows.
     */
    private static final String SELECT_PROPERTIES = String.join(",", "id",
            "org",
            "booktype",
            "cfitem",
            "currency",
            "yearamount",
            "assgrp",
            "tabdelete");

    private static final String UN_DELETE = "0";

    private static final String DELETED = "1";

    /**
     * Stored as assgrp for items without dimensions and used when no original assgrp was cached.
     */
    private static final Long NON_ASSGRP = 0L;

    private DynamicObject loadSingleByModel(IDataModel model, long assgrpId) {
        DynamicObject[] data = BusinessDataServiceHelper.load("gl_initcashflow", SELECT_PROPERTIES, new QFilter[]{
                new QFilter("org", "=", model.getValue(InitCashFlow.id_("org"))),
                new QFilter("booktype", "=", model.getValue(InitCashFlow.id_("booktype"))),
                new QFilter("cfitem", "=", model.getValue(InitCashFlow.id_("cfitem"))),
                new QFilter("assgrp", "=", assgrpId)
        });

        // Returns a live row when any exists; otherwise the first row found, which is usually a
        // deleted one.
        if (data.length == 0) {
            return null;
        }
        for (DynamicObject item : data) {
            if (isDataUnDeleted(item)) {
                return item;
            }
        }
        // Example: two rows under the key, both deleted, gives a warning listing both ids and
        // returns the first.
        if (data.length > 1) {
            logger.warn("存在重复的已删除数据!id={}", (Object) Arrays.stream(data).map(i -> i.getString("id")).collect(Collectors.toSet()));
        }
        return data[0];
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Any other answer, or another callback id, only closes the dialog.
        if (e.getResult() == MessageBoxResult.Yes && "cover".equals(e.getCallBackId())) {
            IDataModel model = this.getModel();
            long assgrpId = getAssgrpId(model);
            // Queried again because the row may have changed since the confirm was shown.
            DynamicObject dataToSave = loadSingleByModel(model, assgrpId);
            // A row that vanished or was deleted meanwhile is logged and the dialog closes without
            // saving.
            if (dataToSave == null || isDataDeleted(dataToSave)) {
                logger.error("初始化数据不存在或已经被删除!orgId={},bookTypeId={},cfItemId={}",
                        model.getValue(InitCashFlow.id_("org")),
                        model.getValue(InitCashFlow.id_("booktype")),
                        model.getValue(InitCashFlow.id_("cfitem")));
                this.getView().close();
                return;
            }
            fillData(dataToSave, model, assgrpId);
            saveAndDeleteOldIfPossible(dataToSave);
        }
        this.getView().close();
    }

    /**
     * tabdelete may read as a boolean or as a "0"/"1" string; a value in neither list counts as
     * neither deleted nor live.
     */
    private static final List<String> DELETED_VALUE = Arrays.asList("true", DELETED);

    private static final List<String> UN_DELETED_VALUE = Arrays.asList("false", UN_DELETE);

    private boolean isDataDeleted(DynamicObject data) {
        return DELETED_VALUE.contains(data.getString("tabdelete"));
    }

    private boolean isDataUnDeleted(DynamicObject data) {
        return UN_DELETED_VALUE.contains(data.getString("tabdelete"));
    }

    private boolean isEnable() {
        // Reads only the enable flag of the selected item.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("gl_cashflowitem","enable",
                new QFilter[]{new QFilter("id", "=", getModel().getValue(InitCashFlow.id_("cfitem")))});
        if (dynamicObject != null){
            return dynamicObject.getBoolean("enable");
        }
        // An item record that cannot be found is treated as enabled.
        return true;
    }
}
