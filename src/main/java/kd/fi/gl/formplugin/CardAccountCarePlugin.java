/*
 * Shows the current user's watched accounts for the current account book in two grids. One grid
 * compares each account with the same period of the previous year, the other with the previous
 * period. initValue reads the user's gl_myattention records for the book's org and groups account
 * ids by balance type; createEntry then gets current and comparison balances through combineAmount
 * and queryBalance, computes the change and its percentage, and fills the grid sorted by account
 * number. The page-cache key "isMonthCompare" ("0" year grid, "1" period grid) is set on creation
 * and on tab switch. The add, edit and delete buttons, the dialog close callback and hyperlink
 * clicks all read it to pick the grid they act on.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.report.NavToSubLedgerRpt;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;

/**
 * 科目关注
 */

public class CardAccountCarePlugin extends CardHomePlugin implements TabSelectListener, HyperLinkClickListener {

    /**
     * Button keys dispatched in click; each maps to one of addRow, editRow or delRow.
     */
    private static final String ADD_ROW = "addrow";
    private static final String EDIT_ROW = "editrow";
    private static final String DEL_ROW = "delrow";
    /**
     * Tab keys matched in tabSelected to decide which grid to reload and which flag value to
     * cache.
     */
    private static final String YEAR_COMPARE = "yearcompare";
    private static final String MONTH_COMPARE = "monthcompare";
    // 同比分录
    private static final String YEARCOMPARE_ENTRY = "yearcompareentry";
    // 环比分录
    private static final String MONTHCOMPARE_ENTRY = "monthcompareentry";
    // 字段
    private static final String[] TYPE_ARRAY = {"beginlocal", "debitlocal", "creditlocal", "endlocal",
            "yeardebitlocal", "yearcreditlocal"};

    /**
     * Only the year-compare grid is filled at creation; the period grid stays empty until its tab
     * is selected, and the cached flag starts as "0" to match.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 创建同比页面
        initValue(false);
        // 是否是环比,默认同比
        getPageCache().put("isMonthCompare", "0");
    }

    @Override
    public void registerListener(EventObject e) {
        // Parent listeners are registered first so this plugin's registrations add to them rather
        // than replace them.
        super.registerListener(e);
        // 新增,编辑,删除注册监听
        this.addClickListeners(ADD_ROW, EDIT_ROW, DEL_ROW);
        // tab切换注册监听
        Tab tab = this.getControl("tabap");
        // Every tab switch reloads the chosen grid from the database, so figures are fresh each
        // time a tab is opened.
        tab.addTabSelectListener(this);
        // 超链接事件
        EntryGrid entry = this.getControl(YEARCOMPARE_ENTRY);
        // Both grids send hyperlink clicks to the same handler, which uses the cached flag, not
        // the event source, to know which grid the row index belongs to.
        entry.addHyperClickListener(this);
        EntryGrid entry2 = this.getControl(MONTHCOMPARE_ENTRY);
        entry2.addHyperClickListener(this);
    }


    /**
     * 初始化页面分录数据
     * 
     * @param isMonthCompare 环比(true) / 同比(false)
     */
    private void initValue(boolean isMonthCompare) {

        // Without an account book nothing is cleared or loaded, so the grid keeps whatever rows it
        // had.
        if (this.getAccountBook() == null) {
            return;
        }
        // 清空分录
        if (isMonthCompare) {
            // Only the grid being reloaded is cleared; rows are rebuilt in full, so without this
            // the new batch would be appended after the old rows.
            this.getModel().deleteEntryData(MONTHCOMPARE_ENTRY);
        } else {
            this.getModel().deleteEntryData(YEARCOMPARE_ENTRY);
        }

        AccountBookInfo accountBook = this.getAccountBook();

        // Records are restricted to the current user as creator and the book's org; accounts from
        // several records with the same type are merged into one list below.
        QFilter userFilter = new QFilter("creator", "=", ContextUtil.getUserId());
        QFilter orgFilter = new QFilter("org", "=", accountBook.getOrgId());
        DynamicObject[] colls = BusinessDataServiceHelper.load("gl_myattention", "account,type",
                new QFilter[] {userFilter, orgFilter});
        // 关注信息
        HashMap<String, ArrayList<HashMap<String, String>>> dataMap = new HashMap<>();
        // 科目和主数据映射关系
        HashMap<String, String> accountIdAndMasterIdMap = new HashMap<>();

        // Example: a record of type "debitlocal" holding accounts id 10 (number 1001) and id 11
        // (number 1002) yields dataMap {"debitlocal": [{10=1001}, {11=1002}]}; each inner map
        // holds exactly one id-number pair, which createEntry relies on when it reads element 0.
        for (DynamicObject db : colls) {
            String type = db.getString("type");
            // 每条数据的单独信息
            ArrayList<HashMap<String, String>> dataList = null;
            if (dataMap.get(type) == null) {
                dataList = new ArrayList<>();
            } else {
                dataList = dataMap.get(type);
            }

            DynamicObjectCollection accounts = db.getDynamicObjectCollection("account");
            for (DynamicObject singleAccout : accounts) {
                HashMap<String, String> singleVlaue = new HashMap<>();
                DynamicObject account = singleAccout.getDynamicObject("fbasedataid");

                // Entries whose base data is null are skipped, so they produce no grid row.
                if (account == null) {
                    continue;
                }
                String accountId = account.getString("id");
                // 科目id,编码
                singleVlaue.put(accountId, account.getString("number"));
                // 科目id和主数据
                accountIdAndMasterIdMap.put(accountId, account.getString("masterid"));
                dataList.add(singleVlaue);
                // The type is put into dataMap only once an account is added, so a record with no
                // usable accounts adds no key and no rows.
                dataMap.put(type, dataList);
            }

        }

        // Even when no records are found, createEntry is still called with empty maps and leaves
        // the cleared grid empty.
        createEntry(dataMap, isMonthCompare, accountIdAndMasterIdMap);
    }

    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // With no account book, none of the row actions run; the parent's click handling has
        // already happened.
        if (this.getAccountBook() == null) {
            return;
        }
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        switch (key) {
            case ADD_ROW:
                addRow();
                break;
            case EDIT_ROW:
                editRow();
                break;
            case DEL_ROW:
                delRow();
                break;
            default:
                break;
        }
    }

    /**
     * 删除分录
     */
    private void delRow() {
        AccountBookInfo accountBook = this.getAccountBook();
        // 获取首页当前选定页面
        String isMonthCompare = this.getPageCache().get("isMonthCompare");
        HashMap<String, ArrayList<String>> editData = new HashMap<>();
        // "0" means the year grid is active; any other cached value sends the action to the period
        // grid and its "1"-suffixed fields.
        if (isMonthCompare.equals("0")) {
            // 获取编辑行信息
            editData = getEntryAccountData(YEARCOMPARE_ENTRY, "account", "type", true);
        } else {
            editData = getEntryAccountData(MONTHCOMPARE_ENTRY, "account1", "type1", true);
        }
        String userid = this.getUserId();
        for (Map.Entry<String, ArrayList<String>> editSinleData : editData.entrySet()) {
            String accountType = editSinleData.getKey();
            ArrayList<String> accountValue = editSinleData.getValue();
            // One gl_myattention record is located per selected type; only its id comes back, so
            // the full record is loaded next to edit its account collection.
            DynamicObject attentionData = this.getAttentionData(Long.valueOf(userid), accountBook.getOrgId(), accountType);
            if (attentionData == null) {
                continue;
            }
            long primaryKey = attentionData.getLong("id");
            DynamicObject attentionSingleDb =
                    BusinessDataServiceHelper.loadSingle(primaryKey, "gl_myattention");

            // 分录
            DynamicObjectCollection attentionColl = attentionSingleDb.getDynamicObjectCollection("account");
            // An explicit iterator is used so matching entries can be removed while the collection
            // is being traversed.
            Iterator<DynamicObject> iter = attentionColl.iterator();
            while (iter.hasNext()) {
                DynamicObject basedata = iter.next().getDynamicObject("fbasedataid");
                if (basedata == null) {
                    continue;
                }
                Long basedataId = basedata.getLong("id");
                // 移除选中数据
                if (accountValue.contains(String.valueOf(basedataId))) {
                    iter.remove();
                }
            }
            // 当没有数据时删除单据
            if (attentionColl.size() == 0) {
                DeleteServiceHelper.delete(attentionSingleDb.getDataEntityType(), new Object[] {primaryKey});
            } else {
                SaveServiceHelper.save(new DynamicObject[] {attentionSingleDb});
            }

        }
    }
    

    /**
     * 编辑分录
     */
    private void editRow() {
        // 获取首页当前选定页面
        String isMonthCompare = this.getPageCache().get("isMonthCompare");
        HashMap<String, ArrayList<String>> editData = new HashMap<>();
        if (isMonthCompare.equals("0")) {
            // 获取编辑行信息
            editData = getEntryAccountData(YEARCOMPARE_ENTRY, "account", "type", false);
        } else {
            editData = getEntryAccountData(MONTHCOMPARE_ENTRY, "account1", "type1", false);
        }
        // With no selected rows no dialog is opened.
        if (editData.size() == 0) {
            return;
        }
        // id,科目和类型
        showAttentionAccount(true, editData);
    }

    /**
     * 获取页面选中分录信息
     * 
     * @param entryName 分录标识
     * @param accountTag 科目字段
     * @param typeTag 类型字段
     * @param isDel 是否删除
     * 
     * @return 返回选中的科目类型和id
     */
    private HashMap<String, ArrayList<String>> getEntryAccountData(String entryName, String accountTag,
            String typeTag, boolean isDel) {
        HashMap<String, ArrayList<String>> editData = new HashMap<>();

        EntryGrid entry = this.getControl(entryName);
        // 编辑
        int[] selectRows = entry.getSelectRows();
        for (int selectRow : selectRows) {
            DynamicObject singleEntry = this.getModel().getEntryRowEntity(entryName, selectRow);
            // The row's account field is read without a null check, so only null rows themselves
            // are skipped.
            if (singleEntry != null) {
                // 获取所选科目信息
                String accountId = String.valueOf(singleEntry.getDynamicObject(accountTag).getLong("id"));
                String type = singleEntry.getString(typeTag);
                // 同个类型的信息
                ArrayList<String> dataList = null;
                // Example: selected rows (id 10, debitlocal), (id 11, debitlocal), (id 12,
                // endlocal) give {"debitlocal": ["10", "11"], "endlocal": ["12"]}.
                if (editData.get(type) == null) {
                    dataList = new ArrayList<>();
                } else {
                    dataList = editData.get(type);
                }
                dataList.add(accountId);
                editData.put(type, dataList);
            }
        }
        // 删除行
        if (isDel) {
            // Rows are deleted only after all of them are read, because deleting first would shift
            // the indexes in selectRows.
            this.getModel().deleteEntryRows(entryName, selectRows);
        }
        return editData;
    }

    /**
     * 添加分录
     */
    private void addRow() {
        // Null edit data tells the dialog this is an add; it is serialized like the edit map.
        showAttentionAccount(false, null);

    }

    /**
     * 打开添加/编辑关注科目页面
     * 
     * @param isedit 是否编辑
     * @param editData 编辑信息
     */
    private void showAttentionAccount(boolean isedit, HashMap<String, ArrayList<String>> editData) {
        AccountBookInfo accountBook = this.getAccountBook();
        long orgId = accountBook.getOrgId();

        // The same gl_myattention form serves add and edit; the isedit flag and the serialized
        // edit map tell it which.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gl_myattention");
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        HashMap<String, Object> param = new HashMap<>();
        // The book is passed serialized so the dialog works on the same book and org as this card.
        param.put("accountbookinfo", GLUtil.toSerializedString(accountBook));
        param.put("org", String.valueOf(orgId));
        // 是否是编辑
        param.put("isedit", isedit);
        // 编辑信息
        param.put("editData", SerializationUtils.toJsonString(editData));

        parameter.setCustomParam("param", param);
        // The action id "addMyAttention" is matched case-insensitively in closedCallBack.
        CloseCallBack closeCall = new CloseCallBack(this, "addMyAttention");
        parameter.setCloseCallBack(closeCall);
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The active grid is reloaded whenever the dialog closes, whether or not anything was
        // saved.
        if ("addMyAttention".equalsIgnoreCase(e.getActionId())) {
            // 获取首页当前选定页面
            String isMonthCompare = this.getPageCache().get("isMonthCompare");
            if (isMonthCompare.equals("0")) {
                this.initValue(false);
            } else {
                this.initValue(true);
            }
        }
    }

    /**
     * 创建分录信息
     * 
     * @param data 存储关注的科目和类型
     * @param isMonthCompare 是否是同比/环比
     * @param idAndMasterIdMap 科目id和主数据id
     */
    private void createEntry(HashMap<String, ArrayList<HashMap<String, String>>> data, boolean isMonthCompare,
            HashMap<String, String> idAndMasterIdMap) {

        AccountBookInfo accountBook = this.getAccountBook();
        Long curPeroidId = accountBook.getCurPeriodId();

        // With no current period the method returns after initValue has already cleared the grid,
        // so it stays empty.
        if (curPeroidId == null || curPeroidId == 0) {
            return;
        }

        // Every row shows the base currency, matching the local-currency balance columns queried.
        Long baseCurrencyId = accountBook.getBaseCurrencyId();

        Long orgId = accountBook.getOrgId();
        Long bookTypeId = accountBook.getBookTypeId();
        Long accountTableId = accountBook.getAccountTableId();
        IDataModel model = this.getModel();
        // 定义分录
        TableValueSetter vs = new TableValueSetter();
        // The period grid uses the same fields with a "1" suffix; the order of addField calls must
        // match the value order in the addRow array further down.
        if (isMonthCompare) {
            vs.addField("account1");
            vs.addField("type1");
            vs.addField("currency1");
            vs.addField("curamount1");
            vs.addField("yearamount1");
            vs.addField("rangetext1");
            vs.addField("rangecombo1");

        } else {
            vs.addField("account");
            vs.addField("type");
            vs.addField("currency");
            vs.addField("curamount");
            vs.addField("yearamount");
            vs.addField("rangetext");
            vs.addField("rangecombo");
        }

        // 所有中文总账科目id
        ArrayList<String> accountList = new ArrayList<>();

        // Ids of all types are gathered into one list so each period needs only one balance query;
        // an id watched under several types appears more than once.
        for (Map.Entry<String, ArrayList<HashMap<String, String>>> entry : data.entrySet()) {
            ArrayList<HashMap<String, String>> value = entry.getValue();
            for (HashMap<String, String> valueMap : value) {
                accountList.addAll(valueMap.keySet());
            }
        }

        // 当期/本年金额
        HashMap<String, HashMap<String, BigDecimal>> curAmountMap =
                this.combineAmount(curPeroidId, orgId, bookTypeId, accountTableId, accountList, isMonthCompare, true);

        // 环比/同期
        HashMap<String, HashMap<String, BigDecimal>> otherAmountMap =
                this.combineAmount(curPeroidId, orgId, bookTypeId, accountTableId, accountList, isMonthCompare, false);
        ArrayList<HashMap<String, Object>> dataList = new ArrayList<>();
        for (Map.Entry<String, ArrayList<HashMap<String, String>>> entry : data.entrySet()) {
            // 类型(如期初借方等)
            String key = entry.getKey();
            ArrayList<HashMap<String, String>> value = entry.getValue();
            for (HashMap<String, String> singleValue : value) {
                // Each inner map has a single entry, so element 0 of keys and values is that
                // account's id and number.
                String accountId = new ArrayList<>(singleValue.keySet()).get(0);
                String accountNumber = new ArrayList<>(singleValue.values()).get(0);

                // A missing master id becomes the key "null", which matches nothing, so both
                // amounts stay zero.
                String masterid = idAndMasterIdMap.get(accountId);
                // 本期/本年累计金额
                BigDecimal curAmount = new BigDecimal(0);
                BigDecimal otherAmount = new BigDecimal(0);

                // The type key such as "debitlocal" selects the balance column; a missing column
                // or account, or a null balance, leaves the amount zero.
                if (curAmountMap.get(key) != null) {
                    curAmount = curAmountMap.get(key).get(String.valueOf(masterid)) == null
                            ? new BigDecimal(0)
                            : curAmountMap.get(key).get(String.valueOf(masterid));
                }
                if (otherAmountMap.get(key) != null) {
                    otherAmount = otherAmountMap.get(key).get(String.valueOf(masterid)) == null
                            ? new BigDecimal(0)
                            : otherAmountMap.get(key).get(String.valueOf(masterid));
                }

                // 浮动范围比例
                String range = "100%";
                // 下拉选项(小-2,大-1,一样-0)
                int rangeCombo = 0;
                // 当期金额-上期金额
                BigDecimal endAmount = curAmount.subtract(otherAmount);

                // Example: current 150, other 100 gives change 50, ratio 0.50, text "50.00%" and
                // combo 1; current 80 gives change -20 and "20.00%" with combo 2. The ratio keeps
                // two decimals, so a change of 0.4 on 100 shows "0.00%".
                if (otherAmount.compareTo(new BigDecimal(0)) != 0) {
                    // 计算浮动比例
                    BigDecimal rangeBig = endAmount.divide(otherAmount, 2, RoundingMode.HALF_UP);
                    // Direction comes from the sign of the change, not of the ratio: current -50
                    // against -100 gives ratio -0.50 yet "50.00%" with combo 1.
                    if (endAmount.compareTo(new BigDecimal(0)) < 0) {
                        range = rangeBig.abs().multiply(new BigDecimal(100)) + "%";
                        rangeCombo = 2;
                    } else if (endAmount.compareTo(new BigDecimal(0)) > 0) {
                        range = rangeBig.abs().multiply(new BigDecimal(100)) + "%";
                        rangeCombo = 1;
                    } else {
                        // No change shows empty text with combo 0.
                        rangeCombo = 0;
                        range = "";
                    }
                } else {
                    // With a zero comparison amount any nonzero change is shown as "100%", for
                    // example 0 to 30 gives "100%" with combo 1.
                    if (endAmount.compareTo(new BigDecimal(0)) < 0) {
                        range = "100%";
                        rangeCombo = 2;
                    } else if (endAmount.compareTo(new BigDecimal(0)) > 0) {
                        range = "100%";
                        rangeCombo = 1;
                    } else {
                        rangeCombo = 0;
                        range = "";
                    }
                }

                // The keys follow the year-grid names, but rows are written by position, so they
                // fill the period grid as well; "accountnumber" is used only for sorting.
                HashMap<String, Object> singleRow = new HashMap<>();
                singleRow.put("account", accountId);
                singleRow.put("accountnumber", accountNumber);
                singleRow.put("type", key);
                singleRow.put("currency", baseCurrencyId);
                singleRow.put("curamount", curAmount);
                singleRow.put("yearamount", otherAmount);
                singleRow.put("rangetext", range);
                singleRow.put("rangecombo", rangeCombo);
                dataList.add(singleRow);
            }
        }

        // 排序
        Collections.sort(dataList, new Comparator<HashMap<String, Object>>() {

            // Numbers compare as strings, so "1002" sorts before "112".
            @Override
            public int compare(HashMap<String, Object> m1, HashMap<String, Object> m2) {
                String number1 = (String) m1.get("accountnumber");
                String number2 = (String) m2.get("accountnumber");
                return number1.compareTo(number2);
            }
        });

        for (HashMap<String, Object> singleData : dataList) {
            vs.addRow(new Object[] {singleData.get("account"), singleData.get("type"), singleData.get("currency"),
                    singleData.get("curamount"), singleData.get("yearamount"), singleData.get("rangetext"),
                    singleData.get("rangecombo")});
        }

        // The rows are created in one batch between beginInit and endInit, and only the grid just
        // filled is refreshed on the view.
        AbstractFormDataModel model2 = (AbstractFormDataModel) model;
        model2.beginInit();
        // 环比
        if (isMonthCompare) {
            model2.batchCreateNewEntryRow(MONTHCOMPARE_ENTRY, vs);
            model2.endInit();
            this.getView().updateView(MONTHCOMPARE_ENTRY);
        } else {
            // 同比
            model2.batchCreateNewEntryRow(YEARCOMPARE_ENTRY, vs);
            model2.endInit();
            this.getView().updateView(YEARCOMPARE_ENTRY);
        }
    }

    /**
     * 求和金额
     * 
     * @param curPeroidId 当前期间id
     * @param orgId 组织id
     * @param bookTypeId 账簿类型id
     * @param accountTableId 科目表id
     * @param accountList 中文总账科目list
     * @param isMonthCompare 环比/同比
     * @param isCur 累计额/累计额(环比/同比)
     * @return 科目(master id)和金额
     */
    private HashMap<String, HashMap<String, BigDecimal>> combineAmount(Long curPeroidId, Long orgId, Long bookTypeId,
            Long accountTableId, ArrayList<String> accountList, boolean isMonthCompare, boolean isCur) {
        
        DynamicObject comparePeroid = null;
        Long comparePeroidId = 0L;
        // The comparison period is worked out even when isCur is true, but only used for the
        // comparison query.
        if (isMonthCompare) {
            comparePeroid = GLUtil.getPreviousPeriod(curPeroidId);
        } else {
            // 上一年同期
            comparePeroid = GlFormUtil.getSamePeriodOfYear(curPeroidId, 1);
        }
        // No comparison period leaves the id at 0, which skips the query and returns an empty map.
        if (comparePeroid != null) {
            comparePeroidId = comparePeroid.getLong("id");
        }
        HashMap<String, HashMap<String, BigDecimal>> balanceMap = new HashMap<>(16);
        if (isCur) {
            balanceMap = this.queryBalance(curPeroidId, orgId, bookTypeId, accountTableId, accountList);
        } else if (comparePeroidId != 0) {
            balanceMap = this.queryBalance(comparePeroidId, orgId, bookTypeId, accountTableId, accountList);
        }

        return balanceMap;
    }

    /**
     * 查询金额
     * 
     * @param curPeroidId 查询期间
     * @param orgId 组织id
     * @param bookTypeId 账簿类型id
     * @param accountTableId 科目表id
     * @param accountList 中文总账科目list
     * @return 科目(master id)和金额
     */
    private HashMap<String, HashMap<String, BigDecimal>> queryBalance(Long curPeroidId, Long orgId, Long bookTypeId,
            Long accountTableId, ArrayList<String> accountList) {
        // 查询引擎
        QueryParam queryParam = new QueryParam();
        // The string ids are parsed back to longs for the "in" filter; duplicates are harmless
        // there.
        List<Long> accountIds = accountList.stream().mapToLong(t -> Long.parseLong(t)).boxed().collect(Collectors.toList());
        QFilter accountFilter = new QFilter("id", "in", accountIds);
        queryParam.setAccountFilter(accountFilter);

        // 查询字段
        String selectField = "beginlocal,debitlocal,creditlocal,endlocal,yeardebitlocal,yearcreditlocal,account";

        HashMap<String, HashMap<String, BigDecimal>> dataMap = new HashMap<>(16);
        // Start and end period are the same, so each balance row covers the single queried period;
        // try-with-resources closes the data set.
        try (DataSet balanceData = BalanceQueryExecutor.getInstance().getBalance(selectField, new Long[] {orgId},
                bookTypeId, accountTableId, curPeroidId, curPeroidId, queryParam)) {
            while (balanceData.hasNext()) {
                Row row = balanceData.next();
                // 获取当前id(中文总账id)
                Long accountIdLongVal = row.getLong("account");
                // 先默认当前id
                String accountId = String.valueOf(accountIdLongVal);
                
                
                // 查询master id
                QFilter qf = new QFilter("id", "=", accountIdLongVal);
                // One lookup per balance row maps the account id to its master id so the result
                // lines up with the keys createEntry uses.
                DynamicObject db = QueryServiceHelper.queryOne("bd_accountview", "masterid", new QFilter[] {qf});
                // 如果查到了,替换为master id
                if (db != null) {
                    // If no account view is found the key stays the row's own account id.
                    accountId = String.valueOf(db.getLong("masterid"));
                }
                // 每种类型(期初借方等)
                for (String singleType : TYPE_ARRAY) {
                    // 单种科目
                    HashMap<String, BigDecimal> accountMap = null;
                    if (dataMap.get(singleType) == null) {
                        accountMap = new HashMap<>();
                    } else {
                        accountMap = dataMap.get(singleType);
                    }
                    accountMap.put(accountId, row.getBigDecimal(singleType));
                    dataMap.put(singleType, accountMap);
                }
            }
        }
        return dataMap;
    }

    /**
     * tab切换
     */
    @Override
    public void tabSelected(TabSelectEvent e) {
        String key = e.getTabKey();
        switch (key) {
            case YEAR_COMPARE:
                // initValue does not read the flag, so reloading before updating it is harmless;
                // unknown tab keys change neither grid nor flag.
                this.initValue(false);
                // 标识切换到同比界面
                this.getPageCache().put("isMonthCompare", "0");
                break;
            case MONTH_COMPARE:
                this.initValue(true);
                // 标识切换到环比界面
                this.getPageCache().put("isMonthCompare", "1");
                break;
            default:
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        if (this.getAccountBook() == null) {
            return;
        }
        // The row index is taken from the event, while the grid is chosen by the cached flag.
        int selectRow = e.getRowIndex();
        // 当前页面是哪一个,环比还是同比
        String isMonthCompare = this.getPageCache().get("isMonthCompare");
        // 获取科目id
        Long account = 0L;
        if (isMonthCompare.equals("0")) {
            account = this.getModel().getEntryRowEntity(YEARCOMPARE_ENTRY, selectRow).getDynamicObject("account")
                    .getLong("id");
        } else {
            account = this.getModel().getEntryRowEntity(MONTHCOMPARE_ENTRY, selectRow).getDynamicObject("account1")
                    .getLong("id");
        }
       
        // The report opens for the clicked account with the same filters the card uses.
        ReportQueryParam queryParam = createQueryParm(account);
        new NavToSubLedgerRpt.SLBuilder(queryParam, this.getView()).accountId(account).build().apply();
    }
    
    /**
     * 新建报表参数
     */
    private ReportQueryParam createQueryParm(Long accId){

        // The account view is loaded only to pass its level to the report filter.
        DynamicObject accountView = BusinessDataServiceHelper.loadSingle(accId, "bd_accountview");
        AccountBookInfo accountBook = this.getAccountBook();
        FilterInfo filter = new FilterInfo();

        filter.addFilterItem("org", accountBook.getOrgId());
        filter.addFilterItem("booktype", accountBook.getBookTypeId());
        filter.addFilterItem("periodtype", accountBook.getPeriodTypeId());
        // Start and end are both the book's current period, so the ledger shows just that period.
        filter.addFilterItem("startperiod", accountBook.getCurPeriodId());
        filter.addFilterItem("endperiod", accountBook.getCurPeriodId());
        filter.addFilterItem("accounttable", accountBook.getAccountTableId());
        filter.addFilterItem("account", accId);
        filter.addFilterItem("accountlevel", accountView.getString("level"));
        // The report is filtered to base currency, matching the local amounts shown on the card.
        filter.addFilterItem("currency", "basecurrency");
        filter.addFilterItem("showdailysum", Boolean.FALSE);
        filter.addFilterItem("showqty", Boolean.FALSE);
        filter.addFilterItem("showleafaccount", Boolean.FALSE);
        filter.addFilterItem("nodisplayforzero", Boolean.FALSE);

        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        return queryParam;
    }

    /**
     * 获取我的关注的当前数据
     * 
     * @param creator 用户id
     * @param org 组织id
     * @param type 所选类型(期初借方等)
     * @return 符合条件的数据单据
     */
    private DynamicObject getAttentionData(Long creator, Long org, String type) {

        QFilter userFilter = new QFilter("creator", "=", creator);
        QFilter fieldFilter = new QFilter("type", "=", type);
        QFilter orgFilter = new QFilter("org", "=", org);

        // Only the id field is fetched; the result is null when nothing matches, and a single
        // record when several do.
        DynamicObject cols = QueryServiceHelper.queryOne("gl_myattention", "id",
                new QFilter[] {userFilter, fieldFilter, orgFilter});
        return cols;
    }
}
