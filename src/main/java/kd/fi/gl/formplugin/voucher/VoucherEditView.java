/*
 * Bundles the voucher edit form's view, data model and page cache with helper objects built from
 * them, so plugin code reaches all of them through one object. It keeps an account-changed flag in
 * the page cache, works out how many entry rows the current page shows, and auto-fills a row's
 * auxiliary accounting group. In autoSetAssistValue, values may be seeded from the previous row, a
 * default is asked of AssgrpDefValUtil, and the resulting group id is written to both the model
 * and the flex edit control.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FlexEdit;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.gl.flex.FlexValue;
import kd.fi.gl.flex.FlexValueEntry;
import kd.fi.gl.format.UserFormatter;
import kd.fi.gl.util.AssgrpDefValUtil;
import kd.fi.gl.util.FlexUtils;

public class VoucherEditView {

    private final IFormView  vchFormView;
    private final IDataModel voucherEditModel;
    private final IPageCache pageCache;
    /**
     * The value getter and cache manager wrap the same model and page cache passed to the
     * constructor, so reads through them match getVoucherEditModel and getPageCache.
     */
    private final VoucherEditValueGetter voucherEditValueGetter;
    private final VoucherEditCacheManager voucherEditCacheManager;

    private final VoucherEditLabelManager voucherEditLabelManager;

    private final UserFormatter userFormatter = new UserFormatter();

    /**
     * Created on the first call to getVoucherEditSummry and reused afterwards.
     */
    private VoucherEditSummry voucherEditSummry;

    /**
     * Context variable key that getEntryCurrentPageSize checks for split-page loading.
     */
    private static final String MODEL_INIT_LOADSPLITPAGE = "MODEL_INIT_LOADSPLITPAGE";

    protected VoucherEditView(IFormView formView, IDataModel voucherEditModel, IPageCache pageCache) {
        this.vchFormView = formView;
        this.voucherEditModel = voucherEditModel;
        this.pageCache = pageCache;
        this.voucherEditValueGetter = new VoucherEditValueGetter(voucherEditModel);
        this.voucherEditCacheManager = new VoucherEditCacheManager(pageCache);
        this.voucherEditLabelManager = new VoucherEditLabelManager(vchFormView);
    }

    protected IFormView getVchFormView(){
        return this.vchFormView;
    }

    protected IDataModel getVoucherEditModel(){
        return this.voucherEditModel;
    }

    protected IPageCache getPageCache(){
        return this.pageCache;
    }

    protected VoucherEditValueGetter getValueGetter(){
        return this.voucherEditValueGetter;
    }

    protected  VoucherEditCacheManager getCacheManager(){
        return this.voucherEditCacheManager;
    }

    protected VoucherEditLabelManager getLabelManager(){
        return this.voucherEditLabelManager;
    }

    protected UserFormatter getUserFormatter(){
        return userFormatter;
    }

    protected VoucherEditSummry getVoucherEditSummry(){
        // The summary receives this view, so it is built only once the view is fully constructed.
        if (voucherEditSummry == null){
            voucherEditSummry = new VoucherEditSummry(this);
        }
        return voucherEditSummry;
    }

    protected EntryGrid getVoucherEntryGrid(){
        return vchFormView.getControl("entries");
    }

    protected boolean isEntryNeedPaged(){
        return getVoucherEntryGrid().isNeedPaged();
    }

    protected void setAccountChanged(Boolean changed){
        // Passing null removes the cache entry, so isAccountChanged reads false again; true and
        // false are stored as strings.
        if (changed == null){
            getCacheManager().removeCache("acct-change");
        } else {
            getCacheManager().set("acct-change", changed.toString());
        }
    }

    protected boolean isAccountChanged(){
        // Only the exact string "true" counts; a missing entry or "false" gives false.
        return Boolean.TRUE.toString().equals(getCacheManager().get("acct-change"));
    }

    protected void setEpmShowBalanceBtnVisiable(){
        // Asks the EPM service whether balances are shown for the voucher entity and the current
        // org, and shows or hides the balance button to match.
        boolean isShowBalance = EpmMserviceInvoker.INSTANCE.isShowBalance("gl_voucher",getValueGetter().getOrgId());
        this.getVchFormView().setVisible(isShowBalance,"btn_showepmbalance");
    }

    protected int getEntryCurrentPageSize() {
        // The system property falls back to "false" when it is unset.
        String splitPageProperty = AppHelper.getSystemProperty("billmodel.splitpage", Boolean.FALSE.toString());
        Object billSplitVariable = getVoucherEditModel().getContextVariable(MODEL_INIT_LOADSPLITPAGE);
        // A missing context variable counts as no split-page loading.
        boolean billSplit = billSplitVariable != null && (boolean)billSplitVariable;
        DynamicObjectCollection entryColl = getVoucherEditModel().getDataEntity(true).getDynamicObjectCollection("entries");
        EntryGrid entryGrid = (EntryGrid)getVchFormView().getControl("entries");
        // Without split paging from the grid, the system property or the context variable, all
        // rows count; otherwise the page row count is capped by the row total, e.g. pageRow 20
        // with 50 rows gives 20, and with 8 rows gives 8.
        if (!entryGrid.isSplitPage() && !Boolean.parseBoolean(splitPageProperty) && !billSplit) {
            return entryColl.size();
        } else {
            return Math.min(entryGrid.getPageRow(), entryColl.size());
        }
    }

    protected int getHeadRowIndex(){
        // Index of the first entry row shown on the current page, taken from the entity state.
        return this.getVoucherEditModel().getDataEntity().getDataEntityState().getEntryStartRowIndex("entries");
    }

    /**
     * Matches flex entries whose values come from either bank account source, so they can be
     * dropped from copied or saved groups.
     */
    private static final Predicate<FlexValueEntry> REMOVE_BANK = x -> {
        String valueSource = x.getFlexItem().getFlexProperty().getValueSource();
        return "bd_accountbanks".equals(valueSource) || "am_accountbank".equals(valueSource);
    };

    protected void autoSetAssistValue(int rowIndex){
        Map<String, Object> oldValueMap = new HashMap<>(16);
        DynamicObject autoFillSetting = VoucherEditArgHelper.getAutoFillSetting(this.voucherEditModel);
        boolean isAutoFillAssgrep = autoFillSetting.getBoolean("assgrp");
        long currencyId = this.voucherEditValueGetter.getCurrencyId(rowIndex);
        // 启用设置，自动带出上一行核算项目
        if(isAutoFillAssgrep && rowIndex != 0){
            Map<String, Object> lastAssgrpValueMap = this.voucherEditValueGetter.getAssgrpValue(rowIndex - 1);
            if (!lastAssgrpValueMap.isEmpty()){
                oldValueMap.putAll(lastAssgrpValueMap);
                long lastCurrencyId = this.voucherEditValueGetter.getCurrencyId(rowIndex - 1);
                // For example, a previous row in currency 1 and this row in currency 2 copy the
                // previous values minus any bank account entries; with equal currencies they are
                // copied whole.
                if (currencyId != lastCurrencyId){
                    FlexValue flexValue = new FlexValue(oldValueMap);
                    flexValue.remove(REMOVE_BANK);
                    oldValueMap = flexValue.getFlexToValues();
                }
            }
        }
        // 查询默认辅助项及启用 自动带出辅助项后，若是辅助项包含银行账号，币种不同需要移除银行账号
        Object pk = AssgrpDefValUtil.getAssgrpDefVal(this.voucherEditValueGetter.getOrgId(),
                this.voucherEditValueGetter.getAccountTableId(), this.voucherEditValueGetter.getSystemUserId(),
                this.voucherEditValueGetter.getAccountId(rowIndex), currencyId, oldValueMap);
        // A default group id found by the lookup becomes the row's group; setting both the model
        // and the FlexEdit control keeps the screen in step with the data.
        if (pk != null) {
            this.voucherEditModel.setValue("assgrp",pk,rowIndex);
            FlexEdit flexEdit = this.vchFormView.getControl("assgrp");
            flexEdit.setFlexModelValue(pk,rowIndex);
        } else {
            // With no default, the values seeded from the previous row are discarded and the row's
            // own current group is used; if the row has none, nothing is changed.
            oldValueMap = this.voucherEditValueGetter.getAssgrpValue(rowIndex);
            if (!oldValueMap.isEmpty()){
                FlexValue flexValue = new FlexValue(oldValueMap);
                flexValue.remove(REMOVE_BANK);
                oldValueMap = flexValue.getFlexToValues();
                // Saving the trimmed values creates a flex record with a new id, which then
                // replaces the row's group id.
                long newId = FlexUtils.saveFlexData(oldValueMap);
                this.voucherEditModel.setValue("assgrp",newId,rowIndex);
                FlexEdit flexEdit = this.vchFormView.getControl("assgrp");
                flexEdit.setFlexModelValue(newId,rowIndex);
            }
        }

    }

}
