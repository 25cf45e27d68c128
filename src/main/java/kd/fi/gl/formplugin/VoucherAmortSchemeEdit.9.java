package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.constant.basedata.AssistantDataDetailConstant;
import kd.fi.gl.constant.basedata.AsstactTypeConstant;
import kd.fi.gl.constant.basedata.BaseDataConstant;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.finalprocess.info.scheme.DynamicEntity;
import kd.fi.gl.finalprocess.info.scheme.PropertyKey;
import kd.fi.gl.util.TaxReportFormHelper;
import kd.fi.gl.util.VoucherAmortSchemeUtils;

@SuppressWarnings("unchecked")
public class VoucherAmortSchemeEdit extends AbstractBillPlugIn implements ClickListener {
    // 数据变更开关，为true才激活rowChange变更
    private boolean isDataChanged = true;

    //region 导入

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        // Passing null makes every failed check throw a KDBizException instead of showing a tip.
        checkForSave(null);
        //完成导入立刻校验
    }


	//endregion 导入

    /**
     * 使用会计科目编码查科目ID。
     */
    private Long queryAccIdByNumber(Long orgId, Long accountTable, String number) {
        // The result stays null when no account with this number exists in the table for the
        // organization.
        Long accId = null;
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("accounttable", "=",
                accountTable));// 科目表
        // Limits the query to accounts that the organization is allowed to use.
        QFilter qids = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);// 使用组织生成科目过滤
        filters.add(qids);
        filters.add(new QFilter("number", "=", number));
        DynamicObject dyn = QueryServiceHelper.queryOne("bd_accountview",
                "id", filters.toArray(new QFilter[0]));
        if (dyn != null) {
            accId = dyn.getLong("id");
        }
        return accId;
    }

    /**
     * 插入自动分录账号对应的辅助项目
     */
    private Map<String, Object> newAmortassgrp(String assgrp, List<Long> assists, Long org, String autorowid,
                                               String number, int index) {

        Map<String, Object> result = new HashMap<>(2);
        // Parses text like "Customer:C001,C002;Dept" into {Customer=[C001, C002], Dept=[]}. A name
        // with no colon gets an empty value array.
        String[] assgrpArray = assgrp.split(";");
        Map<String, String[]> map = new HashMap<>(assgrpArray.length);
        List<String> assgrpName = new ArrayList<>(assgrpArray.length);
        for (int i = 0; i < assgrpArray.length; i++) {
            String[] keyValue = assgrpArray[i].split(":");
            // A part with two or more colons, such as "A:B:C", is rejected for the given template
            // number and entry index.
            if (keyValue.length > 2) {
                throw new KDBizException(ResManager.loadKDString(
                        String.format("编码为：%1$s的模板第%2$s条分录核算维度填写不正确", number, index),
                        "VoucherAmortSchemeEdit_39", "fi-gl-formplugin", new Object[0]));
            }
            if (keyValue.length == 1) {
                map.put(keyValue[0], new String[0]);
            } else {
                String[] values = keyValue[1].split(",");
                map.put(keyValue[0], values);
            }
            assgrpName.add(keyValue[0]);
        }


        List<QFilter> list = new ArrayList<>(2);
        list.add(new QFilter("id", "in", assists));
        list.add(new QFilter("name", "in", assgrpName));
        List<DynamicEntity> asstactTypeEntityList = new AsstactTypeConstant().loadEntity(list,
                new PropertyKey[]{AsstactTypeConstant.Entity_ID, AsstactTypeConstant.Entity_Name,
                AsstactTypeConstant.Entity_Number, AsstactTypeConstant.Entity_BaseDataType,
                AsstactTypeConstant.Entity_AssistantType, AsstactTypeConstant.Entity_ValueType});
        if (!asstactTypeEntityList.isEmpty()) {
            int count = 0;// 记录辅助项数量
            MainEntityType autoExpEntityType = EntityMetadataCache.getDataEntityType("gl_finalprocess_assgrp");
            DynamicObject assgrpEntity = (DynamicObject) autoExpEntityType.createInstance();
            assgrpEntity.set("org", org);
            assgrpEntity.set("assgrprow", autorowid);
            for (DynamicEntity asstactTypeEntity : asstactTypeEntityList) {
                String asstactTypeName = asstactTypeEntity.getLocalString(AsstactTypeConstant.Entity_Name);
                // The type query was filtered on these names, so each found name has a map entry.
                // The array is empty when no values followed the name.
                String[] asstactValueNumber = map.get(asstactTypeName);
                // 辅助项目档案存的编码加过滤，精确到某个核算项目：
                QFilter numberFilter = AssistantDataDetailConstant.Entity_Number.getFilter("in",
                        asstactValueNumber);
                // 1.查找取值来源；2.按值类型追加过滤
                // 其中，利用辅助项目id和导入的编码，查找辅助项目值
                String valueSource = asstactTypeEntity
                        .getInnerString(new PropertyKey[]{AsstactTypeConstant.Entity_BaseDataType, BaseDataConstant.Entity_Number});
                String valueType = asstactTypeEntity.getString(AsstactTypeConstant.Entity_ValueType);
                switch (AssistValueType.getTypeEnum(valueType)) {
                    case baseData:
                        Optional<QFilter> baseDataF = Optional
                                .ofNullable(BaseDataServiceHelper.getBaseDataFilter(valueSource, org));
                        baseDataF.ifPresent(numberFilter::and);
                        break;
                    case assistData:
                        valueSource = "bos_assistantdata_detail";
                        numberFilter.and(AssistantDataDetailConstant.Entity_Group.getFilter("=",
                                asstactTypeEntity.getLong(AsstactTypeConstant.Entity_AssistantType)));
                        break;
                    case none:
                        // Types whose value type is none add no row and do not count toward the
                        // result.
                        continue;
                    default:
                        break;
                }
                DynamicObjectCollection entrys = assgrpEntity.getDynamicObjectCollection("entryentity");
                DynamicObject row = entrys.addNew();
                row.set("fieldname", asstactTypeEntity.getLong(AsstactTypeConstant.Entity_ID));
                if (AssistValueType.isManualTxt(valueType)) {
                    // Values were already split on commas, so manual text values are joined back
                    // with ";". For example, ["a", "b"] becomes "a;b".
                    row.set("txtval", String.join(";", asstactValueNumber));// 对于文本值，不能有逗号，否则会执行分割
                    count++;
                    continue;
                }
                // 查出辅助项目值
                DynamicObjectCollection multiBaseDataValueEntry = row.getDynamicObjectCollection("value");
                DynamicObjectCollection assistItemValueDOC = QueryServiceHelper.query(valueSource, "id,name,number",
                        new QFilter[]{numberFilter});
                for (DynamicObject assistItemValue : assistItemValueDOC) {
                    // Rewrites each matched value number to its name in the returned message text.
                    // For example, "Customer:C001" becomes "Customer:" followed by the name found
                    // for C001.
                    assgrp = assgrp.replace(assistItemValue.getString("number"), assistItemValue.getString("name"));
                    DynamicObject mulBaseRow = new DynamicObject(multiBaseDataValueEntry.getDynamicObjectType());
                    mulBaseRow.set("fbasedataid", assistItemValue.get("id"));
                    multiBaseDataValueEntry.add(mulBaseRow);
                }
                count++;
            }
            // The map stays empty when no types matched or every matched type was none, so callers
            // see neither "dyn" nor "msg".
            if (count > 0) {
                result.put("dyn", assgrpEntity);
                result.put("msg", assgrp);
            }
        }
        return result;
    }

    /**
     * 查询科目的核算维度ID
     */
    private static List<Long> queryAccountAssist(Long accountId) {
        List<Long> idList = new ArrayList<>();
        // 查科目核算维度
        DynamicObjectCollection dyns = QueryServiceHelper.query("bd_accountview",
                "checkitementry.asstactitem asstactitem", new QFilter("id", "=", accountId).toArray());
        for (DynamicObject dyn : dyns) {
            idList.add(dyn.getLong("asstactitem"));
        }
        // 0L boxes to Long, so this is remove(Object) and not remove by index. Only the first
        // entry equal to 0 is dropped.
        idList.remove(0L);
        return idList;
    }

    /**
     * 查询科目当前期间的期末余额
     */
    private BigDecimal getBalanceAmountForImport(Long orgId, Long bookTypeId, Long accountTableId, Long acctId, Long currency) {
        BigDecimal endfor = BigDecimal.ZERO;
        QueryParam param = new QueryParam();
        param.setAccountFilter(new QFilter("id", "=", acctId));
        param.setCurrencyIds(new Long[]{currency});
        param.setOnlyLeafAcctBal(true);
        // 获取当前时间所在的会计期间
        Long beginPeriodId = TaxReportFormHelper.getCurPeriod(orgId, bookTypeId);// 所在期间
        Long endPeriodId = beginPeriodId;
        // The start and end period are both the current period, so only that period's closing
        // balance is read. The try block closes the DataSet.
        try (DataSet dt = BalanceQueryExecutor.getInstance().getBalance("endfor", new Long[]{orgId},
                bookTypeId, accountTableId, beginPeriodId, endPeriodId, param)) {
            Iterator<Row> irow = dt.iterator();
            // Only the first row is read. The result is zero when the query returns no rows.
            if (irow.hasNext()) {
                Row next = irow.next();
                endfor = next.getBigDecimal("endfor");
            }
        }
        return endfor;
    }

    //region 校验保存

    /**
     * 通用保存校验。
     *
     * @return boolean
     */
    private boolean checkForSave(BeforeDoOperationEventArgs args) {
        IDataModel model = getModel();
        // 首先校验所有分录行
        if (AmortStyle.isCustome(model.getValue("amortstyle").toString())) {
            // 自定义模板的核算维度校验
            if (!customAmortCheck(args)) {
                return false;
            }
        } else {
            // 非自定义分录的核算维度校验
            if (!noCustomAmortCheck(args)) {
                return false;
            }
        }


        // 转入科目的方向一致性检查
        DynamicObjectCollection destColl = model.getEntryEntity("destaccounts");
        int destdirction = 0;
        for (DynamicObject dyn : destColl) {
            int dirction = dyn.getInt("destdirection");
            // 0 means no direction has been seen yet. The first row sets the reference and every
            // later row must equal it.
            if (destdirction == 0) {
                // 初始化方向
                destdirction = dirction;
                continue;
            }
            if (destdirction != dirction) {
                setCancelInfo(args, ResManager.loadKDString("请重新设置转入科目生成方向，转入生成方向需一致。", "VoucherAmortSchemeEdit_69", "fi-gl-formplugin", new Object[0]));
                return false;
            }
        }

        // 校验待摊科目（合计金额不能为0，每个科目值金额都不能为0）
        if (((BigDecimal) model.getValue("totalamount")).compareTo(BigDecimal.ZERO) == 0) {
            setCancelInfo(args, ResManager.loadKDString("待摊科目金额相加为0，无法生成有效凭证，请重新建立凭证摊销方案。",
                    "VoucherAmortSchemeEdit_56", "fi-gl-formplugin", new Object[0]));
            return false;
        }
        // 待摊科目生成方向一致性检查，并校验分录金额为0问题
        DynamicObjectCollection targetColl = model.getEntryEntity("targetaccounts");
        // The rows are cloned so that the removals during pairing only shrink the copy and never
        // delete rows from the form's entry.
        DynamicObjectCollection targetCollCopy = (DynamicObjectCollection) targetColl.clone();
        Iterator<DynamicObject> targeIterator = targetCollCopy.iterator();
        int plandirection = 0;
        // The copy is walked in rounds. Each round takes the first remaining row, removes it,
        // compares it with every row after it, and then the loop update fetches a fresh iterator
        // over what is left. With n rows this makes n(n-1)/2 comparisons, and each pair is
        // compared only once.
        for (; targeIterator.hasNext(); targeIterator = targetCollCopy.iterator()) {
            DynamicObject entry1 = targeIterator.next();
            if (BigDecimal.ZERO.compareTo(entry1.getBigDecimal("planamount")) == 0) {
                setCancelInfo(args, ResManager.loadKDString("待摊金额取值为空，请检查设置。", "VoucherAmortSchemeEdit_16",
                        "fi-gl-formplugin", new Object[0]));
            }
            // 待摊科目生成方向一致性检查
            int dirction = entry1.getInt("plandirection");
            // The first target row fixes the direction. Any later row with a different direction
            // cancels the save.
            if (plandirection == 0) {
                plandirection = dirction;
            } else if (plandirection != dirction) {
                setCancelInfo(args, ResManager.loadKDString("请重新设置待摊科目生成方向，待摊科目生成方向需一致。", "VoucherAmortSchemeEdit_70", "fi-gl-formplugin", new Object[0]));
                args.setCancel(true);
                return false;
            }
            // 比对所有待摊分录行，是否在科目+币别+核算维度组合上重复
            // 已经拿到的数据要删掉，下一轮从剩余数据重新开始比对
            targeIterator.remove();
            while (targeIterator.hasNext()) {
                DynamicObject entry2 = targeIterator.next();
                if (compareEntry(entry1, entry2, "targetaccount_id", "targetcurrency_id", "targetrowid")) {
                    setCancelInfo(args,
                            String.format(
                                    ResManager.loadKDString("待摊科目第%1$s行与第%2$s行科目币别及核算维度设置相同，请重新设置",
                                            "VoucherAmortSchemeEdit_17", "fi-gl-formplugin", new Object[0]),
                                    entry1.getString("seq"), entry2.getString("seq")));
                    return false;
                }
            }
        }


        // 比对所有转入分录行，是否在科目+币别+核算维度组合上重复
        DynamicObjectCollection destCollCopy = (DynamicObjectCollection) destColl.clone();
        // Same round-based pairing as for the target rows. The clone keeps the form's destination
        // entry untouched while rows are removed.
        for (Iterator<DynamicObject> destIterator = destCollCopy.iterator(); destIterator.hasNext(); destIterator = destCollCopy.iterator()) {
            DynamicObject entry1 = destIterator.next();
            // 已经拿到的数据要删掉，下一轮从剩余数据重新开始比对
            destIterator.remove();
            while (destIterator.hasNext()) {
                DynamicObject entry2 = destIterator.next();
                if (compareEntry(entry1, entry2, "destaccount_id", "destcurrency_id", "destrowid")) {
                    setCancelInfo(args,
                            String.format(
                                    ResManager.loadKDString("转入科目第%1$s行与第%2$s行科目币别及核算维度设置相同，请重新设置",
                                            "VoucherAmortSchemeEdit_18", "fi-gl-formplugin", new Object[0]),
                                    entry1.getString("seq"), entry2.getString("seq")));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * A null args means the import path, so the message is thrown and the import stops. During a
     * save operation the message is shown as a tip and the operation is cancelled instead.
     */
    private void setCancelInfo(BeforeDoOperationEventArgs args, String info) {
        if (args != null) {
            getView().showTipNotification(info);
            args.setCancel(true);
        } else {
            throw new KDBizException(info);
        }
    }

    /**
     * 核算币别检查
     *
     * @param acctID       科目ID
     * @param currencyId   核算币别
     * @param baseCurrency 企业本位币
     * @return true：通过检查，false：币别校验失败
     */
    private boolean checkCurrency(Long acctID, Long currencyId, Long baseCurrency) {
        // 科目类型
        String select = "acctcurrency,currencyentry.currency";
        DynamicObject accountview = BusinessDataServiceHelper.loadSingle(acctID, "bd_accountview", select);
        // An account that cannot be loaded passes the check.
        if (accountview != null) {
            Set<Long> currencySet = new HashSet<>();
            String acctCurrency = accountview.getString("acctcurrency");
            // "allcurrency" accepts any currency. "descurrency" accepts only the listed
            // currencies, and "nocurrency" accepts only the base currency. Any other value leaves
            // the set empty, so the check fails.
            if ("allcurrency".equals(acctCurrency)) {
                return true;
            } else if ("descurrency".equals(acctCurrency)) {
                DynamicObjectCollection currencyentry = accountview
                        .getDynamicObjectCollection("currencyentry");
                for (DynamicObject currencyRow : currencyentry) {
                    DynamicObject currency = (DynamicObject) currencyRow.get("currency");
                    if (currency != null) {
                        long cuId = currency.getLong("id");
                        currencySet.add(cuId);
                    }
                }
            } else if ("nocurrency".equals(acctCurrency)) {
                // 本位币
                currencySet.add(baseCurrency);
            }
            if (!currencySet.contains(currencyId)) {
                return false;
            }
        }
        return true;
    }

    //endregion 校验保存

    /**
     * 采用赋0的方式
     */
    private void setAllZeroToDestRow(int rowIndex) {
        // Turning the flag off keeps row-change handling from reacting while the three amounts are
        // zeroed. The flag is switched back on afterwards.
        isDataChanged = false;
        IDataModel model = getModel();
        model.setValue("destratio", BigDecimal.ZERO, rowIndex);
        model.setValue("destamount", BigDecimal.ZERO, rowIndex);
        model.setValue("destlocal", BigDecimal.ZERO, rowIndex);
        isDataChanged = true;
    }

    /**
     * 币别汇率带出设置
     */
    private void setRate(int rowIndex) {
        IDataModel model = getModel();
        Long currencyId = (Long) model.getValue("targetcurrency_id", rowIndex);
        AccountBookInfo bookInfo = getBookByOrg();
        if (bookInfo == null) {
            return;
        }

        long exrateTableId = bookInfo.getExrateTableId();
        long baseCurrencyId = bookInfo.getBaseCurrencyId();
        BigDecimal rate = BigDecimal.ONE;
        Date newDate = new Date();
        // A currency id of 0 means none is chosen, so the book's base currency is filled in. The
        // rate then stays 1.
        if (currencyId == 0L && baseCurrencyId != 0L) {
            // 给出本位币
            model.setValue("targetcurrency", baseCurrencyId);
        } else {
            // A foreign currency shows the rate field and needs a rate on the current date. With
            // no rate the change is refused.
            if (currencyId != baseCurrencyId) {
                getView().setVisible(true, "rate");
                rate = (BigDecimal) Optional.ofNullable(BaseDataServiceHelper.getExchangeRate(exrateTableId,
                                currencyId, baseCurrencyId, newDate))
                        .orElseThrow(() -> new KDBizException(ResManager.loadKDString("没有对应汇率，请修改币别。",
                                "VoucherAmortSchemeEdit_28", "fi-gl-formplugin", new Object[0])));
            }
        }
        model.setValue("rate", rate, rowIndex);
    }


    /**
     * 校验字符串是否是数字，包括正负数、小数
     */
    private boolean isNumberMatches(String str) {
        if (StringUtils.isEmpty(str)) {
            return false;
        }
        Pattern pattern;
        // "-12.5" and "7" match, while "+1", ".5" and "1." do not.
        pattern = Pattern.compile("^(-?\\d+)(\\.\\d+)?$");
        return pattern.matcher(str).matches();
    }


    /**
     * 按摊销期间重排自定义摊销分录的期间
     */
    @SuppressWarnings("rawtypes")
    private void amendCustomAmort() {
        DynamicObjectCollection custompolicies = getModel().getEntryEntity("custompolicies");
        // Rows are sorted by period id first, so the reassigned periods follow the existing row
        // order.
        custompolicies.sort(Comparator.comparingLong(row -> row.getLong("cperiod_id")));

        List<Long> toReplace = VoucherAmortSchemeUtils
                .getPeriods((Long) getModel().getValue("startperiod_id"),
                        ((BigDecimal) getModel().getValue("planperiod")).intValue())
                .stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        // With fewer rows than periods nothing is changed. Only a tip asks for more rows.
        if (custompolicies.size() < toReplace.size()) {
            getView().showTipNotification(
                    ResManager.loadKDString("自定义摊销分录行少于摊销期间数，请点击“新增”补充分录行。", "VoucherAmortSchemeEdit_73", "fi-gl-formplugin", new Object[0]));
            return;
        }
        // Only the first planperiod rows get new periods. For example, with 3 periods and 5 rows,
        // rows 0 to 2 are reassigned and rows 3 and 4 keep theirs.
        for (int i = 0; i < toReplace.size(); i++) {
            ((DynamicObject) custompolicies.get(i)).set("cperiod",
                    BusinessDataServiceHelper.loadSingleFromCache(toReplace.get(i), "bd_period"));
        }
        getView().updateView("custompolicies");
    }

    //region 明细操作
    private void createDetailEntry(int index, Long accountId, Long assgrpid, BigDecimal ori, BigDecimal local) {
        IDataModel model = getModel();
        String targetRowid = (String) model.getValue("targetrowid", index);
        // Each new detail row is inserted at position 0, so the newest row comes first and every
        // value is written to row 0.
        model.insertEntryRow("detailentry", 0);
        model.setValue("detailrowid", targetRowid, 0);
        model.setValue("detailaccount", accountId, 0);
        model.setValue("detailassgrp", assgrpid, 0);
        model.setValue("detailoritotal", ori, 0);
        model.setValue("detailloctotal", local, 0);
    }

    private void removeDetailEntry(int index) {
        IDataModel model = getModel();
        String targetRowid = (String) model.getValue("targetrowid", index);
        // seq is 1-based, so subtracting 1 gives the row index that deleteEntryRows expects.
        int[] remove = getModel().getEntryEntity("detailentry").stream().filter(row -> row.getString("detailrowid").equals(targetRowid)).map(x -> x.getInt("seq") - 1).mapToInt(Integer::valueOf).toArray();
        model.deleteEntryRows("detailentry", remove);
    }

    private void updateWithoutPropertyChanged(Runnable runnable) {
        // Changes made between beginInit and endInit do not raise property-change events.
        getModel().beginInit();
        runnable.run();
        getModel().endInit();
    }
    //endregion


    /**
     * 方向一致
     */
    private boolean isDirectionConsistent() {
        IDataModel model = getModel();

        Object planDirection = model.getValue("plandirection");
        // An empty plan direction counts as not consistent.
        return Objects.nonNull(planDirection) && planDirection.equals(model.getValue("destdirection"));
    }

    /**
     * 方向一致时为-1，否则为1
     */
    private BigDecimal getCof() {
        // Returns -1 only when both directions are set and equal. Otherwise it returns 1, which
        // includes an empty plan direction.
        return isDirectionConsistent() ? new BigDecimal("-1") : new BigDecimal("1");
    }
}
