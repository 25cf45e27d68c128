/*
 * Validates and enriches imported voucher rows. initImportData builds a
 * VoucherImportDataCollection and the thread's VoucherImportContext, then makes two passes over
 * the vouchers. The first pass resolves the organisation, book type, book, period and account
 * table, and groups the entries' account numbers by organisation, account table and period. The
 * second pass attaches the account details fetched for each group and fills in entry defaults.
 * beforeImportData runs this set-up for a single row when it is not yet done, then checks the
 * resolved values. afterImportData sets source fields on the model.
 */
package kd.fi.gl.formplugin.voucher.ipt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.service.balance.AppHelper;
import kd.fi.gl.util.AccountUtils;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.SystemParamHelper;

public class VoucherImportHandler {

    private static final Log LOG = LogFactory.getLog(VoucherImportHandler.class);

    public static final String FI_GL_FORMPLUGIN = "fi-gl-formplugin";

    /**
     * 总账-凭证批量引入-核算维度值按实体基础资料编码引入启用标识（默认值： true）
     */
    public final Boolean isEnableAccountBankNumberToId = Boolean.parseBoolean(AppHelper.getSystemProperty("fi.gl.voucher.import.accountBankTransId.enable", Boolean.TRUE.toString()));

    public VoucherImportHandler() {
        LOG.info("voucher_import account bank trans id enable:" + isEnableAccountBankNumberToId);
    }

    /**
     * 在凭证数据引入后，补充字段处理
     *
     * @param eventArgs 引入事件参数
     * @param model     视图模型
     */
    public void afterImportData(ImportDataEventArgs eventArgs, IDataModel model) {
        //数据库中不存在则是新增模式
        if (!model.getDataEntity().getDataEntityState().getFromDatabase()) {
            // Entities not loaded from the database always get this value, even if the import
            // supplied one. The blank checks below only fill values that are still empty.
            model.setValue("sourcetype", "8");
        }
        if (StringUtils.isBlank(model.getValue("sourcetype"))) {
            model.setValue("sourcetype", "0");
        }
        if (StringUtils.isBlank(model.getValue("sourcebilltype"))) {
            model.setValue("sourcebilltype", "gl_voucher");
        }
        if (StringUtils.isBlank(model.getValue("sourcesys"))) {
            model.setValue("sourcesys", "83bfebc8000017ac");
        }
    }

    /**
     * 在凭证数据开始凭证模板引入之前，做相关前置检查
     *
     * @param eventArgs 引入事件参数
     */
    public List<String> beforeImportData(BeforeImportDataEventArgs eventArgs) {

        // Each check adds a localised message and keeps going, so one call can report several
        // problems. An empty list means the row passed.
        List<String> errorMsgList = new ArrayList<>(10);
        Map<String, Object> sourceData = eventArgs.getSourceData();
        VoucherImportInfo voucherImportInfo = new VoucherImportInfo(sourceData);
        // Rows already set up by a batch initImportData call are reused; otherwise this single row
        // is set up on its own and the info object is rebuilt to see the resolved ids.
        if (Boolean.FALSE.equals(voucherImportInfo.isInited())) {
            initImportData(Collections.singletonList(sourceData));
            voucherImportInfo = new VoucherImportInfo(sourceData);
        }
        LOG.info("vch_ipt before data is : " + sourceData);

        long orgId = voucherImportInfo.getOrgId();
        // An id of 0 means the lookup in initHeadInfo found nothing.
        if (orgId == 0L) {
            errorMsgList.add(String.format(ResManager.loadKDString("找不到编码为：%s的组织，或者该组织没有凭证的查看权限。",
                    "VoucherImportHandler_0", FI_GL_FORMPLUGIN), voucherImportInfo.getOrgNumber()));
        }

        long bookTypeId = voucherImportInfo.getBookTypeId();
        if (bookTypeId == 0L) {
            errorMsgList.add(String.format(ResManager.loadKDString("找不到编码为：%s的账簿类型。",
                    "VoucherImportHandler_1", FI_GL_FORMPLUGIN), voucherImportInfo.getBookTypeNumber()));
        }

        long bookId = voucherImportInfo.getBookId();
        if (bookId == 0L) {
            errorMsgList.add(String.format(ResManager.loadKDString("找不到组织：%1$s,账簿类型：%2$s对应的实体账簿，请前往基础资料维护账簿。",
                    "VoucherImportHandler_2", FI_GL_FORMPLUGIN), voucherImportInfo.getOrgNumber(), voucherImportInfo.getBookTypeNumber()));
        }

        // Head errors return early because the period and account checks below depend on a
        // resolved organisation, book type and book.
        if (!errorMsgList.isEmpty()) {
            return errorMsgList;
        }
        VoucherImportPeriodInfo periodInfo = voucherImportInfo.getPeriodInfo();
        // initHeadInfo leaves the period null when no period matched, or when the matching periods
        // are closed for the book.
        if (null == periodInfo) {
            errorMsgList.add(ResManager.loadKDString("根据记账日期或期间编码未找到可用的期间，或者期间已结账。",
                    "VoucherImportHandler_3", FI_GL_FORMPLUGIN));
        } else {
            if (periodInfo.getId() == 0L) {
                errorMsgList.add(ResManager.loadKDString("根据记账日期或期间编码未找到可用的期间，或者期间已结账。",
                        "VoucherImportHandler_3", FI_GL_FORMPLUGIN));
            } else {
                Date bookedDate = voucherImportInfo.getBookedDate();
                if (null == bookedDate) {
                    errorMsgList.add(ResManager.loadKDString("记账日期未填写。",
                            "VoucherImportHandler_4", FI_GL_FORMPLUGIN));
                } else {
                    Date beginDate = periodInfo.getBeginDate();
                    Date endDate = periodInfo.getEndDate();
                    // Both bounds are inclusive. A booked date on the period's last day passes;
                    // one day later fails. If either bound is missing, the range check is skipped.
                    if (null != beginDate && null != endDate &&
                            (bookedDate.compareTo(beginDate) < 0 || bookedDate.compareTo(endDate) > 0)) {
                        errorMsgList.add(ResManager.loadKDString("记账日期不在期间的范围内。",
                                "VoucherImportHandler_5", FI_GL_FORMPLUGIN));
                    }
                }
            }
        }

        // Entry checks only run once the header and period are valid.
        if (!errorMsgList.isEmpty()) {
            return errorMsgList;
        }

        // This org-level parameter defaults to false, so required-dimension checks are skipped
        // unless it is turned on.
        boolean checkAssistMustInput = SystemParamHelper.getBooleanParam("checkassgrpinput", orgId, Boolean.FALSE);
        VoucherImportEntryInfoCollection voucherImportEntryInfoCollection = voucherImportInfo.getVoucherImportEntryInfoCollection();
        // Row numbers in the messages start at 1 and follow the order of the entry collection.
        int index = 1;
        for (VoucherImportEntryInfo entryInfo : voucherImportEntryInfoCollection) {

            long accountId = entryInfo.getAccountId();
            if (accountId == 0L) {
                errorMsgList.add(String.format(ResManager.loadKDString("第%d行根据科目编码：%s找不到可以使用的明细科目，或者该科目不支持手工录入。",
                        "VoucherImportHandler_6", FI_GL_FORMPLUGIN), index, entryInfo.getAccountNumber()));
            }
            if (checkAssistMustInput) {
                // The map comes from getAccountInfoMap: each dimension name is mapped to its
                // required flag. A dimension counts as missing only when the entry has no non-null
                // value under that exact name.
                Map<String, Boolean> flexNameMustInputMap = entryInfo.getAccountInfo().getFlexNameMustInput();
                Map<String, Object> assgrpInfo = entryInfo.getAssgrpInfo();
                for (Map.Entry<String, Boolean> flexNameMustInput : flexNameMustInputMap.entrySet()) {
                    String flexName = flexNameMustInput.getKey();
                    boolean mustInput = flexNameMustInput.getValue();
                    if (mustInput) {
                        Object assgrpValue = assgrpInfo.get(flexName);
                        if (null == assgrpValue) {
                            errorMsgList.add(String.format(ResManager.loadKDString("第%d行核算维度%s为必录项。",
                                    "VoucherImportHandler_7", FI_GL_FORMPLUGIN), index, flexName));
                        }
                    }
                }
            }
            index++;
        }

        return errorMsgList;
    }

    public List<Map<String, Object>> initImportData(List<Map<String, Object>> sourceDataList) {
        // The context is created or reused for the current thread and loaded with lookups for the
        // whole batch. initHeadInfo reads it through VoucherImportContext.get(), so init must run
        // first.
        VoucherImportDataCollection voucherImportDataCollection = new VoucherImportDataCollection(sourceDataList);
        VoucherImportContext voucherImportContext = VoucherImportContext.getOrCreate();
        voucherImportContext.init(voucherImportDataCollection);

        // Bank account numbers are collected across all vouchers, so they can be resolved to ids
        // with one query. The map is empty when the feature flag is off or no bank dimension
        // values are present.
        Set<String> bankFlexValueNumberSet = getBankFlexValueNumberSet(voucherImportDataCollection);
        Map<String, Long> bankAccountNumberIdMap = getBankAccountNumberIdMap(bankFlexValueNumberSet);
        final boolean isHandleBankAccount = !bankAccountNumberIdMap.isEmpty();

        Map<String, Set<String>> accountNumberMap = new HashMap<>(voucherImportContext.getOrgNumberIdMap().size());

        // First pass: resolve each voucher's header, then merge its account numbers into the set
        // for its key. For example, two vouchers with organisation 100, account table 200 and
        // period 300 share the key "100-200-300" and one set of numbers.
        for (VoucherImportInfo voucherImportInfo : voucherImportDataCollection) {
            voucherImportInfo.setInited();
            initHeadInfo(voucherImportInfo);
            String accountInfoMapKey = getAccountInfoMapKey(voucherImportInfo.getOrgId(), voucherImportInfo.getAccountTableId(), voucherImportInfo.getPeriodId());
            accountNumberMap.compute(accountInfoMapKey, (k, v) -> {
                if (null == v) {
                    v = new HashSet<>(voucherImportInfo.getVoucherImportEntryInfoCollection().getAccountNumberSet().size());
                }
                v.addAll(voucherImportInfo.getVoucherImportEntryInfoCollection().getAccountNumberSet());
                return v;
            });
        }

        // One account query runs per distinct key rather than per voucher.
        Map<String, Map<String, VoucherImportAccountInfo>> accountInfoMap = getAccountInfoMap(accountNumberMap, voucherImportContext.getPeriodIdEndDateMap());

        Set<String> bankAccountNameSet = getBankAccountNameSet();

        for (VoucherImportInfo voucherImportInfo : voucherImportDataCollection) {
            String accountInfoMapKey = getAccountInfoMapKey(voucherImportInfo.getOrgId(), voucherImportInfo.getAccountTableId(), voucherImportInfo.getPeriodId());
            // This is null when the key was skipped in getAccountInfoMap, for example because of
            // an unresolved id or a missing period end date.
            Map<String, VoucherImportAccountInfo> accountNumberInfoMap = accountInfoMap.get(accountInfoMapKey);
            VoucherImportEntryInfoCollection voucherImportEntryInfoCollection = voucherImportInfo.getVoucherImportEntryInfoCollection();
            voucherImportEntryInfoCollection.setAccountInfo(accountNumberInfoMap);
            for (VoucherImportEntryInfo entryInfo : voucherImportEntryInfoCollection) {
                initEntryInfo(voucherImportInfo, entryInfo, isHandleBankAccount, bankAccountNumberIdMap, bankAccountNameSet);
            }
            LOG.info("vch_ipt init data is : " + voucherImportInfo.getSourceDataInfoMap());
        }
        // The caller gets the collection's source data list after both passes have run.
        return voucherImportDataCollection.getSourceDataList();
    }


    /**
     * Fills the voucher's header ids from the batch context. Unknown organisation and book type
     * numbers become 0, which beforeImportData reports. A blank book type falls back to the
     * context's main book type, when there is one.
     */
    private void initHeadInfo(VoucherImportInfo voucherImportInfo) {
        VoucherImportContext voucherImportContext = VoucherImportContext.get();
        Long orgId = voucherImportContext.getOrgNumberIdMap().getOrDefault(voucherImportInfo.getOrgNumber(), 0L);
        voucherImportInfo.setOrgId(orgId);
        String bookTypeNumber = voucherImportInfo.getBookTypeNumber();
        long bookTypeId = 0L;
        if (StringUtils.isBlank(bookTypeNumber)) {
            Tuple<String, Long> mainBookType = voucherImportContext.getMainBookType();
            if (mainBookType != null) {
                voucherImportInfo.setBookTypeNumber(mainBookType.item1);
                bookTypeId = mainBookType.item2;
            }
        } else {
            bookTypeId = voucherImportContext.getBookTypeNumberIdMap().getOrDefault(bookTypeNumber, 0L);
        }
        voucherImportInfo.setBookTypeId(bookTypeId);

        voucherImportInfo.setBookInfo(
                voucherImportContext.getBookInfoMap().getOrDefault(orgId, Collections.emptyMap()).get(bookTypeId)
        );
        // Looks up an explicit period first, by period number and then by the voucher's period
        // type.
        VoucherImportPeriodInfo periodInfo = voucherImportContext.getPeriodNumberTypeInfoMap().getOrDefault(voucherImportInfo.getPeriodNumber(), Collections.emptyMap())
                .get(voucherImportInfo.getPeriodTypeId());

        VoucherImportBookInfo bookInfo = voucherImportInfo.getBookInfo();
        // These are the period ids that count as open for this organisation and book type, even
        // when they fall before the book's current period.
        Set<Long> openPeriodIdSet = voucherImportContext.getOpenedPeriodIdMap().getOrDefault(orgId, Collections.emptyMap()).getOrDefault(bookTypeId, Collections.emptySet());

        // With no explicit period, the booked date decides. Up to two periods can cover it, and
        // the earlier one by begin date is taken as the normal period. For example, with current
        // period 5, normal period 4 (not open) and adjust period 7, the normal period counts as
        // closed, and 7 >= 5 selects the adjust period.
        if (periodInfo == null) {
            List<VoucherImportPeriodInfo> importPeriodInfoList = voucherImportContext.getPeriodTypePeriodInfoMap().get(voucherImportInfo.getPeriodTypeId());
            VoucherImportPeriodInfo[] periodInfoByBookedDate = getPeriodInfoByBookedDate(importPeriodInfoList, voucherImportInfo.getBookedDate());
            if (periodInfoByBookedDate.length == 0) {
                voucherImportInfo.setPeriodInfo(null);
            } else if (periodInfoByBookedDate.length == 1) {
                voucherImportInfo.setPeriodInfo(periodInfoByBookedDate[0]);
            } else if (periodInfoByBookedDate.length == 2) {
                VoucherImportPeriodInfo normalPeriod = periodInfoByBookedDate[0];
                VoucherImportPeriodInfo adjustPeriod = periodInfoByBookedDate[1];
                if (bookInfo == null) {
                    voucherImportInfo.setPeriodInfo(normalPeriod);
                } else {
                    long curPeriodId = bookInfo.getCurPeriodId();
                    //如果正常期间还没被结账
                    if (normalPeriod.getId() >= curPeriodId || openPeriodIdSet.contains(normalPeriod.getId())) {
                        voucherImportInfo.setPeriodInfo(normalPeriod);
                    } else {
                        //正常期间已被结账,判断调整期
                        if (adjustPeriod.getId() >= curPeriodId || openPeriodIdSet.contains(adjustPeriod.getId())) {
                            voucherImportInfo.setPeriodInfo(adjustPeriod);
                        } else {
                            //正常期和调整期都被结账，设置为空
                            voucherImportInfo.setPeriodInfo(null);
                        }
                    }
                }
            }
        } else {
            // Without book info the current period is 0, so any non-negative period id is
            // accepted.
            long curPeriodId = bookInfo == null ? 0L : bookInfo.getCurPeriodId();
            if (periodInfo.getId() >= curPeriodId || openPeriodIdSet.contains(periodInfo.getId())) {
                voucherImportInfo.setPeriodInfo(periodInfo);
            } else {
                voucherImportInfo.setPeriodInfo(null);
            }
        }

        // This runs last because the account table depends on the period id chosen above.
        voucherImportInfo.setAccountTableId(
                AccountRefUtils.getCurPeriodAccountTableId(voucherImportInfo.getOrgId(), voucherImportInfo.getBookTypeId(), voucherImportInfo.getPeriodId()));
    }

    private void initEntryInfo(VoucherImportInfo voucherImportInfo, VoucherImportEntryInfo entryInfo, boolean isHandleBankAccount, Map<String, Long> bankAccountNumberIdMap, Set<String> bankAccountNameSet) {

        // A currency counts as missing only when both the id is 0 and the number is blank. In that
        // case it defaults to the voucher's base currency.
        boolean isCurrencyEmpty = entryInfo.getCurrencyId() == 0L && StringUtils.isBlank(entryInfo.getCurrencyNumber());
        if (isCurrencyEmpty) {
            entryInfo.setCurrencyId(voucherImportInfo.getBaseCurrencyId());
            entryInfo.setCurrencyNumber(voucherImportInfo.getBaseCurrcncyNumber());
        }
        boolean isBaseCurrency = (entryInfo.getCurrencyId() == voucherImportInfo.getBaseCurrencyId()) ||
                entryInfo.getCurrencyNumber().equals(voucherImportInfo.getBaseCurrcncyNumber());
        // Entries in the base currency always get an exchange rate of 1, even if the import
        // supplied another rate.
        if (isBaseCurrency) {
            entryInfo.setRate(BigDecimal.ONE);
        }
        // For accounts flagged accheck, a missing due date defaults to the booked date.
        boolean isNeedDueDate = entryInfo.getAccountInfo().isAccheck() && entryInfo.getDueDate() == null;
        if (isNeedDueDate) {
            entryInfo.setDueDate(voucherImportInfo.getBookedDate());
        }

        // Rewrites bank-type dimension values in place. When a value is a map whose "number"
        // matches a loaded bank account, its "id" is set to the resolved id. Numbers with no match
        // are left untouched.
        if (isHandleBankAccount) {
            Map<String, Object> assgrpInfo = entryInfo.getAssgrpInfo();
            if (assgrpInfo != null) {
                for (Map.Entry<String, Object> assgrpEntry : assgrpInfo.entrySet()) {
                    if (bankAccountNameSet.contains(assgrpEntry.getKey())) {
                        Object value = assgrpEntry.getValue();
                        if (value instanceof Map) {
                            Map<String, Object> valueMap = (Map<String, Object>) value;
                            Object numberValue = valueMap.get("number");
                            if (numberValue instanceof String) {
                                String number = (String) numberValue;
                                if (bankAccountNumberIdMap.get(number) != null) {
                                    valueMap.put("id", bankAccountNumberIdMap.get(number));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the periods that contain the booked date, up to two, with both bounds inclusive and
     * ordered by begin date. The list from the context is sorted in place, so later calls see it
     * already sorted.
     */
    private VoucherImportPeriodInfo[] getPeriodInfoByBookedDate(List<VoucherImportPeriodInfo> periodInfoList, Date bookedDate) {
        if (periodInfoList == null || bookedDate == null || periodInfoList.isEmpty()) {
            return new VoucherImportPeriodInfo[0];
        }
        List<VoucherImportPeriodInfo> voucherImportPeriodInfoList = new ArrayList<>(2);
        periodInfoList.sort(Comparator.comparing(VoucherImportPeriodInfo::getBeginDate));
        for (VoucherImportPeriodInfo voucherImportPeriodInfo : periodInfoList) {
            // Stops after two matches; any further periods covering the date are ignored.
            if (voucherImportPeriodInfoList.size() == 2) {
                break;
            }
            if (voucherImportPeriodInfo.getBeginDate().compareTo(bookedDate) <= 0 && voucherImportPeriodInfo.getEndDate().compareTo(bookedDate) >= 0) {
                voucherImportPeriodInfoList.add(voucherImportPeriodInfo);
            }
        }
        return voucherImportPeriodInfoList.toArray(new VoucherImportPeriodInfo[0]);
    }

    /**
     * Builds the map from each grouping key to account details by account number. Only accounts
     * with ismanual true and a number in the group's set are loaded, as of the period's end date.
     */
    private Map<String, Map<String, VoucherImportAccountInfo>> getAccountInfoMap(Map<String, Set<String>> accountNumberMap, Map<Long, Date> periodIdEndDateMap) {
        Map<String, Map<String, VoucherImportAccountInfo>> accountInfoMap = new HashMap<>(accountNumberMap.size());

        for (Map.Entry<String, Set<String>> entry : accountNumberMap.entrySet()) {
            String[] keySplit = entry.getKey().split("-");
            // Keys are built by getAccountInfoMapKey. A key that does not split into exactly three
            // parts is skipped.
            if (keySplit.length != 3) {
                continue;
            }

            long orgId = Long.parseLong(keySplit[0]);
            long accountTableId = Long.parseLong(keySplit[1]);
            long periodId = Long.parseLong(keySplit[2]);
            Date endDate = periodIdEndDateMap.get(periodId);
            if (orgId == 0L || accountTableId == 0L || periodId == 0L || endDate == null) {
                continue;
            }

            Set<String> accountNumberSet = entry.getValue();
            if (accountNumberSet.isEmpty()) {
                continue;
            }
            QFilter customFilter = new QFilter("number", "in", accountNumberSet).and(new QFilter("ismanual", "=", Boolean.TRUE));
            String flexKey = String.join(".", "checkitementry", "asstactitem", "name");
            String flexMustInput = String.join(".", "checkitementry", "isrequire");
            // The query joins the check item entries, so one account can return several rows, one
            // per dimension. The try-with-resources closes the DataSet after it has been read.
            try (DataSet accountDataSet = AccountUtils.getAccountDataSet(orgId, accountTableId, endDate, Boolean.TRUE, customFilter, new String[]{"id", "number", "accheck", flexKey, flexMustInput})) {
                Map<String, VoucherImportAccountInfo> accountNumberInfoMap = new HashMap<>(accountNumberSet.size());
                for (Row row : accountDataSet) {
                    VoucherImportAccountInfo accountInfo = accountNumberInfoMap.get(row.getString("number"));
                    Long accountId = row.getLong("id");
                    String flexName = row.getString(flexKey);
                    Boolean mustInput = row.getBoolean(flexMustInput);
                    // The first row for a number creates the account info. Later rows with the
                    // same id only add their dimension name. For example, rows (id 9, customer,
                    // true) and (id 9, supplier, false) give one info object whose map is
                    // {customer=true, supplier=false}.
                    if (accountInfo == null) {
                        Map<String, Boolean> flexMustInputMap = new HashMap<>(1);
                        if (StringUtils.isNotBlank(flexName)) {
                            flexMustInputMap.put(flexName, mustInput);
                        }
                        accountNumberInfoMap.put(row.getString("number"), new VoucherImportAccountInfo(accountId, row.getBoolean("accheck"), flexMustInputMap));
                    } else if (accountInfo.getId() == accountId && StringUtils.isNotBlank(flexName)) {
                        accountInfo.getFlexNameMustInput().put(flexName, mustInput);
                    }
                }
                accountInfoMap.put(entry.getKey(), accountNumberInfoMap);
            }
        }

        return accountInfoMap;
    }

    /**
     * Returns the locale names of dimension types whose value source is either bank account
     * entity. The result is cached per thread under this class's name, so repeated calls in one
     * thread skip reloading.
     */
    private Set<String> getBankAccountNameSet() {
        if (!isEnableAccountBankNumberToId) {
            return Collections.emptySet();
        }
        return ThreadCache.get(VoucherImportHandler.class.getName() + "#getBankAccountNameSet", () ->
                FlexUtils.getAllFlexType().stream()
                        .filter(x -> "am_accountbank".equals(x.getValueSource()) || "bd_accountbanks".equals(x.getValueSource()))
                        .map(x -> x.getName().getLocaleValue())
                        .collect(Collectors.toSet())
        );
    }

    /**
     * Collects every value number supplied for a dimension whose name is a bank dimension name.
     */
    private Set<String> getBankFlexValueNumberSet(VoucherImportDataCollection voucherImportDataCollection) {
        if (!isEnableAccountBankNumberToId) {
            return Collections.emptySet();
        }
        final Map<String, Set<String>> flexNameBaseValueNumberSetMap = voucherImportDataCollection.getFlexNameBaseValueNumberSetMap();
        Set<String> bankAccountNameSet = getBankAccountNameSet();

        return bankAccountNameSet.stream()
                .map(x -> flexNameBaseValueNumberSetMap.getOrDefault(x, Collections.emptySet()))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    /**
     * Maps each bank account number to its masterid when that is positive, otherwise to its own
     * id. For example, a row with id 12 and masterid 0 maps its number to 12.
     */
    private Map<String, Long> getBankAccountNumberIdMap(Set<String> bankAccountNumberSet) {
        if (bankAccountNumberSet.isEmpty()) {
            return Collections.emptyMap();
        }
        QFilter numberFilter = new QFilter("number", "in", bankAccountNumberSet);
        Map<Object, DynamicObject> bankAccountFromDb = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", "id,number,masterid", numberFilter.toArray());

        /**
         * 编号可能并未按倒序添加进去，两条编号相同的，不保证后更新前保留
         */
        return bankAccountFromDb.values().stream()
                .collect(Collectors.toMap(x -> x.getString("number"), x -> {
                            long masterId = x.getLong("masterid");
                            if (masterId > 0) {
                                return masterId;
                            }
                            return x.getLong("id");
                        },
                        (oldVal, newVal) -> newVal));
    }



    /**
     * Joins the three ids with hyphens, for example 100, 200 and 300 give "100-200-300".
     * getAccountInfoMap splits on the same character to read them back.
     */
    private String getAccountInfoMapKey(long orgId, long accountTableId, long periodId) {
        return StringUtils.join(new Object[]{orgId, accountTableId, periodId}, "-");
    }
}
