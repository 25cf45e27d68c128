package kd.fi.gl.formplugin.voucher;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FlexEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.reciprocal.ReciprocalUtils;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SystemParamHelper;

/**
 * 凭证录入主界面插件，此处为主要入口
 */
@SuppressWarnings("unchecked")
public class VoucherEdit extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, HyperLinkClickListener, TabSelectListener, UploadListener, CellClickListener, ProgresssListener, EntryGridBindDataListener {

    enum AccountPropType {
        UNCHANGE, PLTOCASH, CASHTOPL, OTHER
    }

    /**
     * Recomputes preset cash flow items after a row's account changes. The changed row is handled
     * first. If the new account is a profit-and-loss or cash account, every other row that has an
     * account different from this one, a nonzero local amount and no main cash flow item is
     * handled too. The method always finishes by selecting the changed row again and re-firing its
     * row click, so the side panel shows that row.
     */
    private void represetAccount(final IDataModel model, int accountChangedRowIndex,
                                 DynamicObject account, AccountPropType accountPropType) {
        final String CREDITLOCAL = "creditlocal";
        final String DEBITLOCAL = "debitlocal";

        // While the "isAgainst" flag is cached, no presetting and no row reselection happen at
        // all.
        if (getCacheManager().get("isAgainst") != null) {
            return;
        }

        BigDecimal creditLocalAmount = (BigDecimal) model.getValue(CREDITLOCAL, accountChangedRowIndex);
        BigDecimal debitLocalAmount = (BigDecimal) model.getValue(DEBITLOCAL, accountChangedRowIndex);

        if (account != null && (creditLocalAmount.signum() != 0 || debitLocalAmount.signum() != 0)) {
            // When both amounts are nonzero, the credit side wins.
            String amountField = creditLocalAmount.signum() != 0 ? CREDITLOCAL : DEBITLOCAL;
            presetCashFlowItem(model, accountChangedRowIndex, amountField);
        }

        boolean isPlAccount = GLUtil.isPLAcct(account);
        boolean isCashAccount = GLUtil.isCashAcct(account);

        if (isPlAccount || isCashAccount) {

            String plAccountCount = (String) getCacheManager().get("plAcctCount");
            String cashAccountCount = (String) getCacheManager().get("cashAcctCount");

            // UNCHANGE never drops the preset cache. Dropping it makes firstPreset return true for
            // every row, so the loop below assigns items again even where account, assistant group
            // and amount side are the same as before.
            if (accountPropType != AccountPropType.UNCHANGE) {
                // The changed row's cash account is the only cash account on the voucher, so
                // earlier presets were made without it and must be redone.
                if (isCashAccount && cashAccountCount != null && cashAccountCount.equals("1")) {
                    clearPresetCashInfo();
                } else if ((cashAccountCount == null || cashAccountCount.equals("0"))
                        && (accountPropType == AccountPropType.CASHTOPL ||
                        (accountPropType == AccountPropType.OTHER && plAccountCount != null && plAccountCount.equals("1")))) {
                    clearPresetCashInfo();
                }
            }

            DynamicObjectCollection voucherEntryCollection = getModel().getEntryEntity("entries");
            for (DynamicObject voucherEntryRow : voucherEntryCollection) {
                // seq is 1-based. Rows whose seq is below 1 have no valid model index and are
                // skipped.
                int i = voucherEntryRow.getInt("seq") - 1;
                if (i < 0) {
                    continue;
                }
                DynamicObject mainCfItem = voucherEntryRow.getDynamicObject("maincfitem");
                if (mainCfItem != null) {
                    continue;
                }

                long rowAccountId = voucherEntryRow.getLong("account.id");
                BigDecimal rowCreditLocalAmount = (BigDecimal) model.getValue(CREDITLOCAL, i);
                BigDecimal rowDebitLocalAmount = (BigDecimal) model.getValue(DEBITLOCAL, i);

                if (rowAccountId != 0 && rowAccountId != account.getLong("id")
                        && (rowCreditLocalAmount.signum() != 0 || rowDebitLocalAmount.signum() != 0)) {

                    // The current row has to move to row i before dealCashFlowPanel and
                    // presetCashFlowItem run. presetCashFlowItem writes the panel fields only when
                    // the row is the current row.
                    getModel().setEntryCurrentRowIndex("entries", i);
                    /*将左边区改变成对应的值*/
                    this.dealCashFlowPanel(i);

                    String amountField = rowCreditLocalAmount.signum() != 0 ? CREDITLOCAL : DEBITLOCAL;
                    presetCashFlowItem(model, i, amountField);
                }
            }
        }
        // The "entryRowClick" cache entry is dropped so that the click fired below is handled in
        // full.
        getCacheManager().removeCache("entryRowClick");
        getModel().setEntryCurrentRowIndex("entries", accountChangedRowIndex);
        entryRowClick(new RowClickEvent(getControl("entries"), accountChangedRowIndex));
    }

    private void changeAdjustMentAmt(IDataModel model, int index) {
        IPageCache cache = this.getPageCache();
        if (null != cache.get("adjustment")) {

            // Reads the current row, not the row at index. Example: credit 0 and debit 120 give
            // -120.
            BigDecimal amt = ((BigDecimal) model.getValue("creditlocal")).subtract((BigDecimal) model.getValue("debitlocal"));//关联调汇，调汇损益

            /*无现金类科目且为损益类科目时，现金流量金额置零*/
            String cashAcctCount = this.getPageCache().get("cashAcctCount");
            // A missing cash count is treated as zero.
            if ((cashAcctCount == null || Integer.parseInt(cashAcctCount) == 0)
                    && GLUtil.isPLAcct((DynamicObject) model.getValue("account", index))) {
                amt = BigDecimal.ZERO;
            }

            // The same amount goes to the entry row field and to the panel field of the current
            // row.
            model.setValue("suppcfamount", amt, index);//分录行
            model.setValue("suppcfamt", amt);//当前行
        }
    }

    /**
     * 参照现金流量辅助项,自动设置已取出来的科目关联的现金流量辅助项，没辅助项那么为空
     */
    private void autoSetAssgrp(ChangeData data, int index) {

        //获取参数配置——自动填充引用现金流量辅助项，如果参数的值为否，那么不执行
        if (!SystemParamHelper.getBooleanParam("autosetcfassgrp", this.getValueGetter().getOrgId(), Boolean.TRUE)) {
            return;
        }
        if (data.getNewValue() != null) {
            //科目关联的现金流量项目
            DynamicObject maincf = (DynamicObject) data.getNewValue();
            // Only assistant types listed on the cash flow item are taken over, and only when the
            // row's assistant group already holds a value for that flex field.
            if (maincf.getBoolean("isassist")) {//有辅助项
                //获取分录当前行的辅助项信息
                DynamicObject assgrp = (DynamicObject) getModel().getValue("assgrp", index);
                if (assgrp != null) {
                    //新的辅助项信息
                    Map<String, Object> newValue = new LinkedHashMap<>();
                    String value = assgrp.getString("value");
                    JSONObject valueJson = JSONObject.parseObject(value);
                    DynamicObjectCollection col = (DynamicObjectCollection) maincf.getDynamicObjectCollection("assistentry");
                    for (DynamicObject obj : col) {
                        DynamicObject asstType = BusinessDataServiceHelper.loadSingle(Long.valueOf(obj.getDynamicObject("asstypeid").getLong("id")), "bd_asstacttype");
                        String flexField = asstType.getString("flexfield");//辅助项标识
                        if (null != valueJson.get(flexField)) {
                            // Values of type "3", and entries not marked as detail, are copied
                            // without a leaf check.
                            if (asstType.getString("valuetype").equals("3") || !obj.getBoolean("isdetail")) {
                                // Integer JSON values are widened to Long so that ids keep a
                                // single type in the rebuilt group.
                                if (valueJson.get(flexField) instanceof Integer) {
                                    newValue.put(flexField, Long.valueOf(valueJson.get(flexField).toString()));
                                } else {
                                    newValue.put(flexField, valueJson.get(flexField));
                                }
                            } else {
                                DynamicObject ass = (DynamicObject) asstType.getDynamicObject("valuesource");
                                if (ass != null) {
                                    String num = ass.getString("number");
                                    MainEntityType mainType = EntityMetadataCache.getDataEntityType(num);

                                    // For org sources the value is kept only if the org is a leaf
                                    // in the structure view. That view's tree type comes from the
                                    // assistant type's orgfunc, or is "15" when none is set. Admin
                                    // orgs use tree type "01".
                                    if (num.equals("bos_org") || num.equals("bos_adminorg")) {
                                        QFilter fid = new QFilter("org", "=", Long.valueOf(valueJson.get(flexField).toString()));
                                        QFilter fisleaf = new QFilter("isleaf", "=", "1");
                                        if (num.equals("bos_org")) {
                                            DynamicObject orgfunc = (DynamicObject) asstType.getDynamicObject("orgfunc");
                                            String vt = "15";
                                            if (orgfunc != null) {
                                                vt = orgfunc.getString("id");
                                            }
                                            fid = fid.and(new QFilter("view.treetype", "=", vt));
                                        } else {
                                            fid = fid.and(new QFilter("view.treetype", "=", "01"));
                                        }
                                        if (QueryServiceHelper.exists("bos_org_structure", new QFilter[]{fid, fisleaf})) {
                                            newValue.put(flexField, Long.valueOf(valueJson.get(flexField).toString()));
                                        }
                                    } else if (num.equals("bd_admindivision") || !mainType.getFields().containsKey("parent") || !mainType.getFields().containsKey("isleaf")
                                            || StringUtils.isEmpty(((IDataEntityProperty) mainType.getFields().get("isleaf")).getAlias())) {
                                        if (valueJson.get(flexField) instanceof Integer) {
                                            newValue.put(flexField, Long.valueOf(valueJson.get(flexField).toString()));
                                        } else {
                                            newValue.put(flexField, valueJson.get(flexField));
                                        }
                                    } else {
                                        // The value is kept only when it is a leaf record of its
                                        // source entity.
                                        QFilter fid = new QFilter("id", "=", Long.valueOf(valueJson.get(flexField).toString()));
                                        QFilter fisleaf = new QFilter("isleaf", "=", "1");
                                        if (QueryServiceHelper.exists(num, new QFilter[]{fid, fisleaf})) {
                                            newValue.put(flexField, Long.valueOf(valueJson.get(flexField).toString()));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // When no value survives the checks, mcfassgrp keeps its previous value.
                    if (!newValue.isEmpty()) {
                        //构建新建辅助项
                        long assgrpId = ReciprocalUtils.rebuildAssgrpId(newValue);
                        getModel().setValue("mcfassgrp", assgrpId);
                        FlexEdit flexEdit = getView().getControl("mcfassgrp");
                        flexEdit.setFlexModelValue(assgrpId, 0);
                    }
                }
            }
        }
    }

    /**
     * A main cash flow item takes precedence. The supplementary amount is only computed when the
     * row has no main item.
     */
    private void changeMainAmt(IDataModel model, int index) {
        if (null != model.getValue("maincfitem", index)) {
            DynamicObject maincf = (DynamicObject) model.getValue("maincfitem", index);
            int dc = 1;
            if ("o".equals(maincf.getString("direction")))
                dc = -1;
            BigDecimal creditlocal = (BigDecimal) model.getValue("creditlocal", index);
            BigDecimal debitlocal = (BigDecimal) model.getValue("debitlocal", index);
            // Example: credit 0 and debit 500 give -500. When the item's direction is "o", the
            // result is 500.
            BigDecimal cfamt = creditlocal.subtract(debitlocal);
            if (dc == -1) {
                cfamt = cfamt.negate();
            }
            // The current row is written through the panel field and other rows through the entry
            // field.
            if (index == model.getEntryCurrentRowIndex("entries"))
                model.setValue("maincfamt", cfamt);
            else
                model.setValue("maincfamount", cfamt, index);
        } else if (null != model.getValue("suppcfitem", index)) {
            BigDecimal creditlocal = (BigDecimal) model.getValue("creditlocal", index);
            BigDecimal debitlocal = (BigDecimal) model.getValue("debitlocal", index);
            BigDecimal suppamt = creditlocal.subtract(debitlocal);
            if (index == model.getEntryCurrentRowIndex("entries"))
                model.setValue("suppcfamt", suppamt);
            else
                model.setValue("suppcfamount", suppamt, index);
        }
    }

    private void setVisableEB(DynamicObject acct, int row) {
        VoucherEditExpireDateHelper.handleExpireDate(row, acct, this.getModel(), this.getView());
    }

    private boolean isExistTemVch(String desc) {
        if (StringUtils.isEmpty(desc)) {
            return false;
        }
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        long orgId = org.getLong("id");
        DynamicObject bookType = (DynamicObject) this.getModel().getValue("booktype");
        if (bookType == null) {
            return false;
        }
        long bookTypeId = bookType.getLong("id");

        //根据摘要描述查询模板
        QFilter fdesc = new QFilter("voucherentity.edescription", "=", desc);
        QFilter forgId = new QFilter("org", "=", orgId);
        QFilter fbookTypeId = new QFilter("bookstype", "=", bookTypeId);

        QFilter fapplytype = new QFilter("applytype", "=", "0");
        QFilter enable = new QFilter("enable", "=", Boolean.TRUE);

        DynamicObject template = QueryServiceHelper.queryOne("gl_templatevoucher", "id", new QFilter[]{forgId, fbookTypeId, fdesc, fapplytype, enable});
        if (null != template) {
            // On a match, the template id is left in the page cache as a side effect. When several
            // templates match, queryOne returns only one of them.
            this.getPageCache().put("templateId", template.getString("id"));
            return true;
        }
        return false;
    }


    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        if (e.getEntryProp().getName().equals("entries")) {
            int[] index = e.getRowIndexs();
            IDataModel model = this.getModel();
            boolean isAllowDel = SystemParamHelper.getBooleanParam("allowdelentry", (Long) model.getValue("org_id"), true);
            IPageCache pageCache = getPageCache();
            String jsonIdset = (String) pageCache.get("isReciprocal_cache");
            Set<Long> ierec = new HashSet<>();
            if (jsonIdset != null) {
                ierec = SerializationUtils.fromJsonString(jsonIdset, Set.class);
            }
            for (int i : index) {
                VoucherEditNoticeUtils.befroeDeleteRowValidatorByNotice(getView(), e, i, getCacheManager());
                String status = (String) getModel().getValue("billstatus");
                long entryId = (long) model.getValue("entries.id", i);
                //分录删除校验核销
                if ("B".equals(status) && ierec != null && ierec.contains(entryId)) {
                    getView().showErrorNotification(String.format(ResManager.loadKDString("第%s行分录已核销，不允许删除", "VoucherEdit_36", "fi-gl-formplugin", new Object[0]), i + 1));
                    e.setCancel(true);
                } else if (!isAllowDel && (boolean) model.getValue("isdap", i)) {
                    getView().showErrorNotification(ResManager.loadKDString("机制凭证生成的分录行不允许删除", "VoucherEdit_31", "fi-gl-formplugin", new Object[0]));
                    e.setCancel(true);
                } else {
                    /*隐藏现金流量面板*/
                    if (null != model.getValue("account", i)) {
                        DynamicObject account = (DynamicObject) model.getValue("account", i);
                        int cashCount = Integer.parseInt((String) this.getPageCache().get("cashAcctCount"));
                        int plCount = Integer.parseInt((String) this.getPageCache().get("plAcctCount"));
                        // The panel is hidden and the account reference info is cleared on every
                        // row. The current row moves to each row while it is cleared and is
                        // restored afterwards.
                        if ((GLUtil.isCashAcct(account) && cashCount == 1) || ((!"0".equals(account.getString("pltype"))) && plCount == 1 && cashCount == 0)) {//删除唯一的现金类科目，或无现金类科目时删除唯一的损益类科目
                            hideCashFlow(true, true, i);
                            /*清除各分录的科目引用信息*/
                            int curIndex = model.getEntryCurrentRowIndex("entries");
                            for (int j = 0; j < model.getEntryRowCount("entries"); j++) {
                                if (null != model.getValue("account", j)) {
                                    model.setEntryCurrentRowIndex("entries", j);
                                    clearAcctReferInfo(model, j);
                                }
                            }
                            model.setEntryCurrentRowIndex("entries", curIndex);
                        }
                        // A change from the row's account to null takes the row out of the totals.
                        ChangeData acct = new ChangeData(i, model.getDataEntity(), model.getValue("account", i), null);
                        collectTotalAmt(new ChangeData[]{acct});
                    }
                    if (model.getValue("account", i) != null
                            && (((BigDecimal) model.getValue("creditlocal", i)).compareTo(BigDecimal.ZERO) != 0
                            || ((BigDecimal) model.getValue("debitlocal", i)).compareTo(BigDecimal.ZERO) != 0)) {
                        // The debit side is chosen when debit is nonzero. The balance is reduced
                        // by debit plus credit.
                        String dc = ((BigDecimal) model.getValue("debitlocal", i)).compareTo(BigDecimal.ZERO) != 0 ? "debit" : "credit";
                        subAcctBalance(model, i, dc, ((BigDecimal) model.getValue("debitlocal", i)).add(((BigDecimal) model.getValue("creditlocal", i))));
                    }
                }
            }
            // Cached presets of the deleted row indices are dropped after all rows have been
            // checked.
            clearPresetCashInfo(index);
        }
    }


    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        if (e.getEntryProp().getName().equals("entries")) {
            EntryGrid eg = getControl("entries");
            int[] rows = eg.getSelectRows();
            // Re-clicking the first selected row refreshes the panel for it. With no selection,
            // the currency and balance labels are cleared.
            if (rows.length != 0) {
                if (getModel().getValue("account", rows[0]) != null) {
                    eg.entryRowClick(rows[0]);
                }
            } else {
                this.setLabelText("curlab", "");
                this.setLabelText("curbal", "");
            }
            this.caclSumDebitLocalAmt();
        }
    }

    private void presetCashFlowItem(IDataModel model, int index, String amtfield) {
        /*中断方法调用条件 如果是复制行/隐藏现金流量面板*/
        IPageCache cache = this.getPageCache();
        if (null != cache.get("copyline")) {
            return;
        }

        if (cache.get("isShowMain") == null && cache.get("isShowSupp") == null) {
            return;
        }
        DynamicObject acctObj = (DynamicObject) model.getValue("account", index);
        if (null == acctObj)
            return;
        // Items are looked up only once per row for a given combination of account, assistant
        // group and amount side. The combination is also cached when no item is found, so the same
        // query is not repeated.
        long assgrpId = (long) model.getValue("assgrp_id", index);
        /*判断是否是第一次设置，根据当前分录行id判断，如果之前有缓存，且科目和辅助项没有发生改变不再重新赋值*/
        if (!firstPreset(String.valueOf(index), acctObj.getLong("id"), amtfield, assgrpId)) {
            return;
        }
        DynamicObject account = (DynamicObject) model.getValue("account", index);
        if (account == null) {
            return;
        }
        /* 按主表项目和附表项目批量获取预置现金流量项目 */
        List<PresetCashFlowItemParam> list = new ArrayList<>(2);
        PresetCashFlowItemParam param = new PresetCashFlowItemParam();
        param.setAcctLongnumber(account.getString("longnumber"));
        param.setAssgrp(assgrpId);
        // "1" is sent for the debit side and "-1" for the credit side. Item type "1" asks for a
        // main-table item and "3" for a supplementary item.
        String dc = amtfield.equals("debitlocal") ? "1" : "-1";
        param.setDc(dc);
        param.setItemType("1");
        param.setAcctId(account.getLong("id"));
        list.add(param);

        PresetCashFlowItemParam param2 = new PresetCashFlowItemParam();
        param2.setAcctLongnumber(account.getString("longnumber"));
        param2.setAssgrp(assgrpId);
        param2.setDc(dc);
        param2.setItemType("3");
        param2.setAcctId(account.getLong("id"));
        list.add(param2);

        // The two param objects act as keys of the returned map, so they are used again below to
        // read the results.
        Map<PresetCashFlowItemParam, Long> itemIds = PresetCashItemUtil.batchGetCashFlowItemIds(list, ((DynamicObject) model.getValue("org")).getLong("id"), account.getLong("accounttable_id"));

        if (itemIds.size() != 0) {
            int selIndex = model.getEntryCurrentRowIndex("entries");
            Long mainItem = itemIds.get(param);
            Long supItem = itemIds.get(param2);
            if (cache.get("isShowMain") != null) {
                if (mainItem != null && mainItem.longValue() != 0) {
                    // 两个值相同时设置
                    if (selIndex == index) {
                        model.setValue("maincf", mainItem);
                        // While the main panel is shown, a supplementary item is applied only
                        // after a nonzero main item has been found.
                        if (cache.get("isShowSupp") != null) {
                            if (supItem != null && supItem.longValue() != 0) {
                                model.setValue("suppcf", supItem);
                            }
                        }
                    } else {
                        model.setValue("maincfitem", mainItem, index);
                        DynamicObject maincf = (DynamicObject) model.getValue("maincfitem", index);
                        BigDecimal cof = BigDecimal.ONE;
                        if ("o".equals(maincf.getString("direction")))
                            cof = cof.negate();
                        // Example: credit 0 and debit 300 give -300. With direction "o" the sign
                        // flips and the amount becomes 300.
                        BigDecimal maincfamt = ((BigDecimal) model.getValue("creditlocal", index)).subtract((BigDecimal) model.getValue("debitlocal", index)).multiply(cof);
                        model.setValue("maincfamount", maincfamt, index);
                        if (cache.get("isShowSupp") != null) {
                            if (supItem != null && supItem.longValue() != 0) {
                                model.setValue("suppcfitem", supItem, index);
                                // Example: debit 300 and credit 0 give 300.
                                BigDecimal suppamt = ((BigDecimal) model.getValue("debitlocal", index)).subtract((BigDecimal) model.getValue("creditlocal", index));
                                model.setValue("suppcfamount", suppamt, index);
                            }
                        }
                    }
                }
            } else {
                if (cache.get("isShowSupp") != null) {
                    if (supItem != null && supItem.longValue() != 0) {
                        // 两个值相同时设置
                        if (selIndex == index) {
                            model.setValue("suppcf", supItem);
                        } else {
                            model.setValue("suppcfitem", supItem, index);
                            BigDecimal suppamt = ((BigDecimal) model.getValue("debitlocal", index)).subtract((BigDecimal) model.getValue("creditlocal", index));
                            model.setValue("suppcfamount", suppamt, index);
                        }
                    }
                }
            }
        }
        cachePresetInfo(String.valueOf(index), account.getLong("id"), amtfield, assgrpId);
    }

    private void clearPresetCashInfo() {

        this.getPageCache().remove("presetmap");
    }

    private void clearPresetCashInfo(int[] index) {
        String presetMap = this.getPageCache().get("presetmap");
        if (null == presetMap)
            return;
        // Only the deleted indices are removed. Entries for the other indices are kept unchanged.
        Map<String, String> map = SerializationUtils.fromJsonString(presetMap, Map.class);
        for (int i : index) {
            map.remove(String.valueOf(i));
        }
        this.getPageCache().put("presetmap", SerializationUtils.toJsonString(map));
    }

    private void cachePresetInfo(String index, long acctId, String amtfield, long assgrpId) {
        Map<String, String> map;
        String presetMap = this.getPageCache().get("presetmap");
        if (StringUtils.isNotBlank(presetMap)) {
            map = SerializationUtils.fromJsonString(presetMap, Map.class);
        } else {
            map = new HashMap<>();
        }
        // Cached value format is accountId-assgrpId-amountField, keyed by the row index as a
        // string, e.g. "1001-0-creditlocal".
        map.put(index, acctId + "-" + assgrpId + "-" + amtfield);
        this.getPageCache().put("presetmap", SerializationUtils.toJsonString(map));
    }

    private boolean firstPreset(String index, long acctId, String amtField, long assgrpId) {
        String presetMap = this.getPageCache().get("presetmap");
        if (presetMap == null)
            return true;
        Map<String, String> map = SerializationUtils.fromJsonString(presetMap, Map.class);
        if (map.get(index) == null)
            return true;
        String str = map.get(index);
        String key = acctId + "-" + assgrpId + "-" + amtField;
        // Comparison ignores case. A row with no stored entry always counts as first.
        if (str.equalsIgnoreCase(key)) {
            return false;
        }
        return true;
    }


    /**
     * 清空所有分录
     */
    private void clearAcct() {
        IDataModel model = this.getModel();
        DynamicObjectCollection col = model.getEntryEntity("entries");
        // The entries are replaced by the same number of empty rows, or 8 when there were none.
        int size = col.isEmpty()? 8 : col.size();
        model.deleteEntryData("entries");
        model.batchCreateNewEntryRow("entries", size);
    }


}
