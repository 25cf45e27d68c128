/*
 * Builds the list view of voucher amortization schemes. AccListDataProvider loads each page and
 * then adds two values per row: the amount to amortize in the account book's current period, and
 * the number of the voucher that the scheme generated in that period. It gets the voucher number
 * from getVouncherNumber and reloads each scheme with its entry data to compute the amount.
 * Clicking the voucher number opens that voucher in a new tab through showTabForm. On export,
 * setAssgrp writes assist-group text into each account entry, using assgrpNumberMap as a shared
 * id-to-number cache for each plugin instance.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.property.AmountProp;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.enums.basedata.AssistValueType;
import kd.fi.gl.util.AccountBookHelper;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;
import kd.fi.gl.util.VoucherAmortSchemeUtils;

/**
 * 凭证摊销方案列表插件
 *
 */
public class VoucherAmortSchemeListPlugin extends AbstractFinalProcessList {
    // 使能状态
    private static final String KEY_ENABLE_STATUS = "billstatus";

    private static final String KEY_AMORT_STATUS = "status";
    /**
     * Cache keyed by basedata entity number, each value mapping record id to record number.
     * getAssgrpNumberMap fills it the first time an entity is seen during export, so each entity
     * is queried at most once per plugin instance.
     */
    private Map<String, Map<Long, String>> assgrpNumberMap = new HashMap<>(16);
    private static Log logger = LogFactory.getLog(VoucherAmortSchemeListPlugin.class);

    /**
     * 创建列表数据提供插件
     *
     * @param args 事件参数
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Installs the custom provider before the parent runs, so list pages are produced by
        // AccListDataProvider.getData.
        args.setListDataProvider(new AccListDataProvider());
        super.beforeCreateListDataProvider(args);
    }


    /**
     * 列表数据提供插件，增加本期摊销金额字段及数据处理
     */
    public static class AccListDataProvider extends ListDataProvider {

        /**
         * Makes sure billstatus is among the queried list fields. It is appended only when no
         * field already has that name, so a configured column is never duplicated.
         */
        @Override
        public void setListFields(List<ListField> fields) {
            boolean existBillStatus = false;
            for (ListField listField : fields) {
                if (KEY_ENABLE_STATUS.equals(listField.getFieldName())) {
                    existBillStatus = true;
                }
            }
            if (!existBillStatus) {
                ListField field = new ListField(KEY_ENABLE_STATUS);
                field.setFieldName(KEY_ENABLE_STATUS);
                fields.add(field);
            }
            super.setListFields(fields);
        }

        /**
         * 列表数据增加本期摊销金额字段，并且处理金额计算
         *
         * @param start 开始位置
         * @param limit 每页数据条数
         * @return 列表数据集合
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Default page query; these rows hold only the displayed list columns, so the scheme
            // entries needed for the amount are loaded separately below.
            DynamicObjectCollection listDyns = super.getData(start, limit);

            // The curamortamount property is added to the type of the first row only when the page
            // has rows; set("curamortamount") below relies on it.
            if (!listDyns.isEmpty()) {
                DynamicObject dyn = listDyns.get(0);
                DynamicObjectType entityType = dyn.getDynamicObjectType();
                DataEntityPropertyCollection properties = entityType.getProperties();
                properties.add(new DynamicSimpleProperty("curamortamount", AmountProp.class, null));
            }
            DynamicProperty dproperty = new DynamicSimpleProperty("vouchernumber", String.class, "");
            listDyns.getDynamicObjectType().addProperty(dproperty);
            // 收集方案id，查询当前期间生成的凭证编号
            List<Long> ids = new ArrayList<>();
            for (DynamicObject dyn : listDyns) {
                ids.add(dyn.getLong("id"));
            }
            // Keys are scheme ids as strings, matching the getPkValue().toString() lookup below.
            // Schemes with no voucher in the current period have no key.
            Map<String, String> idAndVouncherNumber = getVouncherNumber(ids);

            // Reloads the same schemes with plan counts, dates, policy entries, custom-policy
            // entries and target-account rates, none of which the list query returns.
            DynamicObject[] dataDyns = BusinessDataServiceHelper.load(
                    "gl_voucheramortacheme",
                    "id,amortstyle,org_id,accountbooks_id,begindate,enddate,startperiod_id,status,billstatus,totalamount,amortamount,periodamortamount," +
                            "planperiod,amortperiod,policies.period,policies.amount,custompolicies.camount,custompolicies.cperiod,targetaccounts.rate",
                    new QFilter[]{new QFilter("id", "in", ids)});

            // Indexes the reloaded schemes by id so each list row can find its full record.
            Map<Long, DynamicObject> dbDynMap = new HashMap<>(dataDyns.length);
            for (DynamicObject dyn : dataDyns) {
                dbDynMap.put(dyn.getLong("id"), dyn);
            }

            for (DynamicObject listDyn : listDyns) {
                // The voucher number stays null for rows with no voucher in the book's current
                // period.
                listDyn.set("vouchernumber", idAndVouncherNumber.get(listDyn.getPkValue().toString()));
                DynamicObject dbDyn = dbDynMap.get(listDyn.getLong("id"));
                // 使能状态
                dbDyn.getString("billstatus");

                // 组织
                long orgId = dbDyn.getLong("org_id");
                // 账簿类型
                long bookTypeId = dbDyn.getLong("accountbooks_id");

                // 摊销开始日期和结束日期
                Date dateBegin = null;
                Date dateEnd = null;

                // 结束期间
                Long endPeriodId = 0L;

                // 摊销类型
                String amortTypeVal = dbDyn.getString("amortstyle");

                // The book is resolved only when both org and book type are set. Without a book
                // there is no current period, so the row is skipped and curamortamount stays
                // unset.
                AccountBookInfo bookInfo = null;
                if (orgId != 0 && bookTypeId != 0) {
                    bookInfo = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
                }
                if (null == bookInfo) {
                    // 没有账簿期间
                    continue;
                }
                // 从账簿期间获取当前期间
                Long curPeriodId = bookInfo.getCurPeriodId();

                // 开始期间加计划期间和已摊销期间算出结束期间
                if (!"3".equals(amortTypeVal)) {
                    // When amortstyle is not "3", the end period comes from the start period and
                    // the sum of planned and amortized period counts; for example, planperiod 10
                    // and amortperiod 2 pass a count of 12.
                    int planperiod = dbDyn.getInt("planperiod");
                    int amortperiod = dbDyn.getInt("amortperiod");
                    endPeriodId = GLUtil.getMaxPeriodIdByCount(dbDyn.getLong("startperiod_id"), planperiod + amortperiod);
                } else {
                    // 根据开始日期和结束日期算出结束期间
                    dateBegin = dbDyn.getDate("begindate");
                    // When amortstyle is "3", the end period is the book period that contains
                    // enddate. These two dates are read only in this branch, so they are null
                    // later for other styles.
                    dateEnd = dbDyn.getDate("enddate");
                    if (null == dateEnd || null == dateBegin) {
                        // A missing begin or end date skips the row.
                        continue;
                    }
                    // 获取会计期间
                    DynamicObject endPeriod = GLUtil.getPeriodByDate(dateEnd, bookInfo.getPeriodTypeId());
                    // If no period of the book's period type covers enddate, the row is skipped.
                    if (null == endPeriod) {
                        continue;
                    }
                    endPeriodId = endPeriod.getLong("id");
                }

                // 摊销状态
                String status = dbDyn.getString("status");

                // 当前期间等于结束期间
                if (curPeriodId.equals(endPeriodId)) {
                    // In the last period with status "3", the amount comes from the first policy
                    // entry whose period is the current one; if no entry matches, the amount stays
                    // unset.
                    if ("3".equals(status)) {
                        DynamicObjectCollection policys = dbDyn.getDynamicObjectCollection("policies");
                        for (DynamicObject policy : policys) {
                            DynamicObject period = policy.getDynamicObject("period");
                            if (null == period) {
                                continue;
                            }
                            Long periodId = period.getLong("id");
                            if (periodId.equals(curPeriodId)) {
                                listDyn.set("curamortamount", policy.getBigDecimal("amount"));
                                break;
                            }
                        }
                    } else {
                        // 本期摊销金额=总金额-已摊销金额
                        BigDecimal total = dbDyn.getBigDecimal("totalamount");
                        // In the last period, any other status takes the remaining balance, with
                        // null amounts treated as zero; for example, total 1200 minus amortized
                        // 1100 gives 100.
                        total = total != null ? total : BigDecimal.ZERO;
                        BigDecimal amortAmountVal = dbDyn.getBigDecimal("amortamount");
                        amortAmountVal = amortAmountVal != null ? amortAmountVal : BigDecimal.ZERO;
                        BigDecimal unAmortAmountVal = total.subtract(amortAmountVal);
                        listDyn.set("curamortamount", unAmortAmountVal);
                    }
                } else {
                    if ("3".equals(status)) {
                        // Before the last period with status "3", the amount is the per-period
                        // amount times the count that queryCurPeriodAmortPeriod returns for the
                        // book, dates and plan count; for example, 100 × 2 = 200. For styles other
                        // than "3", the two dates passed here are still null.
                        BigDecimal periodAmt = dbDyn.getBigDecimal("periodamortamount");
                        BigDecimal curAmortPeriod = VoucherAmortSchemeUtils.queryCurPeriodAmortPeriod(
                                orgId,
                                bookTypeId,
                                dateBegin,
                                dateEnd,
                                dbDyn.getBigDecimal("planperiod"));
                        listDyn.set("curamortamount", periodAmt.multiply(curAmortPeriod));
                    } else {
                        // For the custom style, each custom-policy entry dated in the current
                        // period sets the amount to its camount times the rate of the first
                        // target-account entry, for example 500 × 0.4 = 200. Because the loop has
                        // no break, a later matching entry overwrites an earlier one.
                        if (AmortStyle.CUSTOME.getValue().equals(amortTypeVal)) {
                            DynamicObjectCollection dynamicObjectCollection = dbDyn.getDynamicObjectCollection("custompolicies");
                            if (!CollectionUtils.isEmpty(dynamicObjectCollection)) {
                                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                                    DynamicObject period = dynamicObject.getDynamicObject("cperiod");
                                    if (null == period) {
                                        continue;
                                    }
                                    Long periodId = period.getLong("id");
                                    if (periodId.equals(curPeriodId)) {
                                        listDyn.set("curamortamount", dynamicObject.getBigDecimal("camount").multiply(
                                                dbDyn.getDynamicObjectCollection("targetaccounts").get(0)
                                                        .getBigDecimal("rate")));
                                    }
                                }
                            }
                        } else {
                            // 本期摊销金额为每期摊销金额
                            listDyn.set("curamortamount", dbDyn.getBigDecimal("periodamortamount"));
                        }
                    }
                }
            }

            // 设置金额字段的格式化
            QueryBuilder qb = this.getQueryBuilder();
            // Formatting covers the query builder's decimal fields plus the added curamortamount,
            // which is not among them. The list is sized one larger for that extra field.
            List<ListField> decimalFields = qb.getDecimalFields();
            List<FmtField> fmtFields = new ArrayList<>(decimalFields.size() + 1);

            // 把本期摊销金额的字段加上格式化
            AmountProp amountProp = (AmountProp) this.getQueryBuilder().getEntityType().getProperties().get("curamortamount");
            // Gives curamortamount the "currency" field as its control field for number
            // formatting.
            FmtField fmtFieldCuramort = new FmtField(amountProp, "curamortamount", "currency");
            fmtFields.add(fmtFieldCuramort);
            for (ListField field : decimalFields) {
                FmtField fmtField = new FmtField(
                        field.getSrcFieldProp(),
                        field.getListFieldKey().replace('.', '_'),
                        field.getControlField() != null ? field.getControlField().getFieldName() : "");
                fmtField.setControlFieldKey(
                        field.getControlField() != null ? field.getControlField().getListFieldKey() : "");
                fmtFields.add(fmtField);
            }
            // Attaching the provider to the query result makes this page's amount columns,
            // including the added one, display with their formats.
            NumberFormatProvider numberFormatProvider = new NumberFormatProvider(fmtFields, listDyns);
            this.getQueryResult().setNumberFormatProvider(numberFormatProvider);
            return listDyns;
        }

    }

    /**
     * Maps each scheme id, as a string, to the number of the voucher it generated in its book's
     * current period. It returns null for an empty id list or when no scheme loads. Schemes
     * without such a voucher, or with a blank number, are left out.
     */
    public static Map<String, String> getVouncherNumber(List<Long> sourceBillIdList) {
        if (CollectionUtils.isEmpty(sourceBillIdList)) {
            return null;
        }
        // 查询上游单据
        String bookTypeField = "accountbooks";
        DynamicObject[] sourceBillDynObjs = BusinessDataServiceHelper.load("gl_voucheramortacheme",
                "org," + bookTypeField, new QFilter[]{new QFilter("id", "in", sourceBillIdList)});
        if (sourceBillDynObjs.length == 0) {
            return null;
        }
        // The org and book type lists are built in parallel, one entry per scheme, and
        // queryAcctBooks reads the current period of each book.
        List<Long> orgIDs = Arrays.stream(sourceBillDynObjs)
                .map(schemeDyo -> schemeDyo.getLong("org.id"))
                .collect(Collectors.toList());
        List<Long> bookTypeIDs = Arrays.stream(sourceBillDynObjs)
                .map(schemeDyo -> schemeDyo.getLong(bookTypeField + ".id"))
                .collect(Collectors.toList());
        // Results are keyed by AccountBookHelper.Key(org, book type), the same key used in the
        // per-scheme lookup at the end.
        Map<AccountBookHelper.Key, DynamicObject> curPeriodRepo = AccountBookHelper.get().queryAcctBooks(orgIDs, bookTypeIDs, "curperiod");
        // Collects the distinct current periods of all books; it is used only as a coarse filter
        // on the voucher query.
        Set<Long> curPeriodIdList = curPeriodRepo.values().stream().map(x -> x.getLong("curperiod")).collect(Collectors.toSet());

        // 查询原始单据的下游生成的凭证
        QFBuilder qfBuilder = new QFBuilder();
        // gl_voucherrelation rows link a source scheme (srcentity) to a generated voucher
        // (targentity) in a given period.
        qfBuilder.add("srcentity", "in", sourceBillIdList);
        // <srcentity,<period,Voucher>>
        Map<Long, Map<Long, Long>> srcId2Period2VchId = new HashMap<>(sourceBillIdList.size());
        try (DataSet relationDataSet = QueryServiceHelper.queryDataSet(
                VoucherAmortSchemeListPlugin.class.getName(),
                "gl_voucherrelation",
                String.join(",", "targentity", "srcentity", "period"), // 目标实体，源实体，期间
                qfBuilder.toArray(),
                null
        )) {
            for (Row row : relationDataSet) {
                Long srcBillId = row.getLong("srcentity");
                // Builds a map from source, to period, to voucher. If two relation rows share a
                // source and period, the later row overwrites the earlier one.
                srcId2Period2VchId.putIfAbsent(srcBillId, new HashMap<>(16));
                srcId2Period2VchId.get(srcBillId).put(row.getLong("period"), row.getLong("targentity"));
            }
        }
        Collection<Long> voucherIdCollection = srcId2Period2VchId.values().stream()
                .flatMap(x -> x.values().stream())
                .collect(Collectors.toList());


        // 查询凭证ID-期间对应的凭证编号
        Map<String, String> voucherIdPeriodVoucherNoMap = new HashMap<>(voucherIdCollection.size());
        // The builder is cleared before reuse so the relation filter does not carry into the
        // voucher query.
        qfBuilder.clear();
        qfBuilder.add("id", "in", voucherIdCollection);
        // A voucher that passes this filter may still sit in another book's current period. The
        // exact pairing of voucher and period is checked later through the combined key.
        qfBuilder.add("period", "in", curPeriodIdList);
        try (DataSet voucherDataSet = VoucherQueryUtils.queryDataSet(
                String.join(",", "id", "period", "billno"),
                qfBuilder.toArray(),
                null,
                -1
        )) {
            for (Row row : voucherDataSet) {
                Long voucherId = row.getLong("id");
                Long periodId = row.getLong("period");
                String voucherNo = row.getString("billno");
                // 作为map的key：凭证ID_期间ID
                String key = voucherId + "_" + periodId;
                voucherIdPeriodVoucherNoMap.put(key, voucherNo);
            }
        }

        // 根据凭证摊销方案ID--获取方案对应当前期间生成的凭证编号
        Map<String, String> sourceBillIdVoucherNoMap = new HashMap<>(sourceBillDynObjs.length);
        for (DynamicObject sourceBillDynObj : sourceBillDynObjs) {
            long sourceBillId = sourceBillDynObj.getLong("id");
            Long orgID = sourceBillDynObj.getLong("org.id");
            Long bookTypeID = sourceBillDynObj.getLong(bookTypeField + ".id");
            DynamicObject acctBookDyn = curPeriodRepo.get(new AccountBookHelper.Key(orgID, bookTypeID));
            // A scheme whose book is not found uses period 0. The voucher lookup then returns
            // null, the key becomes "null_0", and nothing matches.
            long curPeriodId = acctBookDyn == null ? 0L : acctBookDyn.getLong("curperiod");
            // 方案id--当前期间--凭证id--当前期间--凭证编号
            Long voucherId = srcId2Period2VchId.getOrDefault(sourceBillId, Collections.emptyMap()).get(curPeriodId);
            // 作为map的key：凭证ID_期间ID
            String key = voucherId + "_" + curPeriodId;
            String voucherNo = voucherIdPeriodVoucherNoMap.get(key);
            if (StringUtils.isNotBlank(voucherNo)) {
                // 当前期间生成的凭证编号
                sourceBillIdVoucherNoMap.put(String.valueOf(sourceBillId), voucherNo);
            }
        }
        return sourceBillIdVoucherNoMap;
    }

    /**
     * Works only outside lookup mode. A click on vouchernumber cancels the default handling and
     * opens the selected scheme's voucher for the current period; clicks on other fields keep
     * their default behaviour.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        IFormView view = getView();
        ListShowParameter listShowParameter = (ListShowParameter) view.getFormShowParameter();
        // 是否查询界面
        boolean lookUp = listShowParameter.isLookUp();
        // 查询界面不能点击穿透
        if (!lookUp) {
            HyperLinkClickEvent hyperClick = args.getHyperLinkClickEvent();
            BillList billList = getControl("BillListAp");
            String booksName = "accountbooks";
            if ("vouchernumber".equals(hyperClick.getFieldName())) {
                args.setCancel(true);
                Object fid = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
                // Loads only the org and book type of the selected scheme, which identify its
                // account book.
                DynamicObject data = BusinessDataServiceHelper.loadSingle(billList.getBillFormId(),
                        "org," + booksName, new QFilter[]{new QFilter("id", "=", fid)});

                if (data != null) {
                    // 查询账簿当前期间
                    DynamicObject accountbook = BusinessDataServiceHelper.loadSingle(
                            "gl_accountbook",
                            "curperiod.id",
                            new QFilter[]{
                                    new QFilter("org", "=", data.get("org.id")),
                                    new QFilter("bookstype", "=", data.get(booksName + ".id")),
                            });
                    // 查询凭证关系表，根据摊销方案id，获取当前期间下游生成的凭证
                    QFBuilder qfBuilder = new QFBuilder();
                    // Finds every voucher linked to this scheme, in any period.
                    qfBuilder.add("srcentity", "=", fid);
                    try (DataSet voucherRelationDataSet = QueryServiceHelper.queryDataSet(
                            this.getClass().getName(),
                            "gl_voucherrelation",
                            "targentity",
                            qfBuilder.toArray(),
                            null
                    )) {
                        List<Long> voucherIdList = new ArrayList<>(10);
                        for (Row row : voucherRelationDataSet) {
                            voucherIdList.add(row.getLong("targentity"));
                        }
                        qfBuilder.clear();
                        qfBuilder.add("id", "in", voucherIdList);
                        // Keeps only vouchers in the book's current period, and the query below
                        // asks for at most one key.
                        qfBuilder.add("period", "=", accountbook.getLong("curperiod.id"));
                        List<Object> voucherPkValueList = VoucherQueryUtils.queryPrimaryKeys(qfBuilder.toArray(), null, 1);
                        // Nothing opens when the scheme has no voucher in the current period.
                        if (voucherPkValueList != null && !voucherPkValueList.isEmpty()) {
                            VoucherAmortSchemeListPlugin.showTabForm(
                                    "gl_voucher",
                                    ResManager.loadKDString("凭证", "ListSetVoucherNumber_0", "fi-gl-formplugin", new Object[0]),
                                    voucherPkValueList.get(0),
                                    this.getView());
                        }
                    }
                }
            }

        }
    }

    /**
     * After the parent's export handling, fills assist-group text for both account entry
     * collections of each exported scheme.
     */
    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);
        DynamicObject[] queryVals = e.getQueryValues();
        for (DynamicObject queryVal : queryVals) {
            setAssgrp(queryVal, "targetaccounts", "targetrowid", "targetassgrp");
            setAssgrp(queryVal, "destaccounts", "destrowid", "destassgrp");
        }
    }

    /**
     * Opens formId for pkValue in edit status as a new main tab, with target key "tabap" and the
     * current form's parent form as its parent.
     */
    public static void showTabForm(String formId, String formName, Object pkValue, IFormView view) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setPkId(pkValue);
        parameter.setCaption(formName);
        parameter.getOpenStyle().setTargetKey("tabap");
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId(formId);
        view.showForm(parameter);
    }

    /**
     * Writes one "name:value;" segment per assist-group item into assgrpRowName. For example,
     * manual text "a;b" gives "Dept:a,b;", basedata numbers 01 and 02 give "Dept:01,02;", and an
     * empty value list gives "Dept:;". Rows whose assist group is not found are left unchanged.
     */
    private void setAssgrp(DynamicObject queryVal, String accountsRowName, String rowidRowName, String assgrpRowName) {
        Long orgId = queryVal.getDynamicObject("org").getLong("id");
        DynamicObjectCollection entryEntity = queryVal.getDynamicObjectCollection(accountsRowName);
        for (DynamicObject entryRow : entryEntity) {
            StringBuilder desc = new StringBuilder();
            String targetrowid = entryRow.getString(rowidRowName);
            DynamicObject assgrpDyn = FPFormUtil.queryFinalProcessAssgrpDyn(targetrowid, orgId);
            if (assgrpDyn != null) {
                DynamicObjectCollection entries = assgrpDyn.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entries) {
                    String name = entry.getDynamicObject("fieldname").getString("name");
                    String valuetype = entry.getDynamicObject("fieldname").getString("valuetype");
                    if (AssistValueType.isManualTxt(valuetype)) {
                        desc.append(name).append(':');
                        // 手工录入
                        String value = entry.getString("txtval");
                        // Semicolons separate the segments, so any inside manual text are turned
                        // into commas.
                        value = value.replaceAll(";", ",");
                        desc.append(value);
                        desc.append(';');
                        // This intermediate write is overwritten by the full text at the end of
                        // the row.
                        entryRow.set(assgrpRowName, desc.toString());
                    } else {// 基础资料
                        DynamicObject valuesource = entry.getDynamicObject("fieldname").getDynamicObject("valuesource");
                        // Basedata items without a value source add no segment.
                        if (valuesource == null) {
                            continue;
                        }
                        String fieldnumber = valuesource.getString("number");
                        // Loads the id-to-number table for this entity only on first use; later
                        // rows read it from the cache.
                        if (!assgrpNumberMap.containsKey(fieldnumber)) {
                            assgrpNumberMap = getAssgrpNumberMap(assgrpNumberMap, fieldnumber);
                        }
                        DynamicObjectCollection values = entry.getDynamicObjectCollection("value");
                        if (!values.isEmpty()) {
                            desc.append(name).append(':');
                            for (int i = 0; i < values.size(); i++) {
                                DynamicObject value = values.get(i);
                                String number = assgrpNumberMap.get(fieldnumber).get(value.getLong("fbasedataid_id"));
                                desc.append(number).append(',');
                            }
                            // Removes the trailing comma left after the last number.
                            desc.deleteCharAt(desc.length() - 1);
                            desc.append(';');
                        } else {
                            desc.append(name).append(':').append(';');
                        }
                    }
                }
                // Stores the text built from all items of this row's assist group.
                entryRow.set(assgrpRowName, desc.toString());
            }
        }
    }

    /**
     * Reads id and number for every record of the entity, with no filter, puts the table into the
     * given map under fieldnumber, and returns that same map.
     */
    private Map<String, Map<Long, String>> getAssgrpNumberMap(Map<String, Map<Long, String>> assgrpNumberMap, String fieldnumber) {
        DynamicObjectCollection dyns = QueryServiceHelper.query(fieldnumber, "id,number", null);
        Map<Long, String> map = new HashMap<>(dyns.size());
        for (DynamicObject dyn : dyns) {
            map.put(dyn.getLong("id"), dyn.getString("number"));
        }
        assgrpNumberMap.put(fieldnumber, map);
        return assgrpNumberMap;
    }


}
