/*
 * Drives an interactive T-account cash flow designation page with a debit grid and a credit grid.
 * doQuery sorts the filtered vouchers into cash and non-cash totals per side and writes level-1
 * rows. Each row's info field is a key into a page-cache map from key to voucher id set, and later
 * expansions query only those vouchers. Row operations expand a row into accounts, cash flow items
 * or assist groups through updateModel and collapse it through fold, keeping each row's count
 * equal to its shown children. Designation and cancellation write to vouchers through
 * CashFlowItemHelper, after which reload rebuilds the affected branch; preset designates mapped
 * items in batches of 999 vouchers.
 */
package kd.fi.gl.formplugin;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.bd.util.DebugTrace;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.Tuple;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.formplugin.accoutdesignation.AccDesignateExportHelper;
import kd.fi.gl.util.CashFlowItemHelper;
import kd.fi.gl.util.GLUtil;

/**
 * 指定现金流量编辑页面
 */
public class MainDesignateEdit extends DesignateCommonPlugin implements HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(MainDesignateEdit.class);
    /**
     * Counters of rows, loads and elapsed milliseconds. preset and designateV1Single reset them,
     * designateV1In, batchLoadVch and batchLoadCfItem add to them, and preset logs them at its
     * end.
     */
    private LogFacts logFacts = new LogFacts();
    /**
     * Suffixes of the row fields. Every column key is the prefix debit or credit plus one of
     * these, so debit plus amount addresses the debitamount column, and the same code serves both
     * grids.
     */
    private static final String ENTRY_D = "debitentry";
    private static final String ENTRY_C = "creditentry";
    private static final String ACCT = "account";
    private static final String ACCTID = "accountid";
    private static final String AMT = "amount";
    private static final String INFO = "info";
    private static final String CFTYPE = "cftype";
    private static final String TYPE = "type";
    private static final String COUNT = "count";
    private static final String LEVEL = "level";
    private static final String LEVELRE = "levelre";
    private static final String CFITEMID = "cfitemid";
    /**
     * These code values are shared by two columns. In cftype, TYPE_ACC marks the cash branch and
     * TYPE_CF the non-cash branch; in type, they mark account rows and cash flow item rows.
     * Assist-group rows use type values starting with 3, which showAssgrp builds.
     */
    public static final String TYPE_ACC = "1";
    public static final String TYPE_CF = "2";
    /**
     * Upper bound of vouchers per designation pass. transToBatchList, designateV1 and
     * designateV1Single all cut their work at this size, so no voucher id list in one pass exceeds
     * it.
     */
    public static final int DEFAULT_BATCH_SIZE = 999;
    /**
     * ThreadCache key under which designateV1 keeps a DesignateV1Params buffer between calls;
     * preset flushes it and removes the key after its loop.
     */
    public static final String DESIGNATE_V1_PARAMS_CACHE = "designateV1Params";
    /**
     * Every cash flow item keyed by id, filled on first use by batchLoadCfItem and kept for the
     * rest of this plugin instance. getSubAcct and designateV1In read the field directly, so
     * batchLoadCfItem must run before them.
     */
    private Map<Long, DynamicObject> cfItemMapCache = null;

    /**
     * These labels also act as row identifiers. Top rows and the unhandled row store them in the
     * account column, and lookups such as getUncashIndex and getUnhandleIndex compare that column
     * with them, so the loaded text decides which rows match.
     */
    private static String getCash() {
        return ResManager.loadKDString("现金类", "MainDesignateEdit_0", "fi-gl-formplugin", new Object[0]);
    }

    private static String getUncash() {
        return ResManager.loadKDString("非现金类", "MainDesignateEdit_1", "fi-gl-formplugin", new Object[0]);
    }

    /**
     * Key and display name that buildAssgrpItem uses for entries whose assist group id is 0;
     * makeOperationColItems hides two more items on rows showing it.
     */
    private static String getNonassgrp() {
        return ResManager.loadKDString("非核算项目", "MainDesignateEdit_2", "fi-gl-formplugin", new Object[0]);
    }

    private static String getUnhandle() {
        return ResManager.loadKDString("未处理现金流量", "MainDesignateEdit_3", "fi-gl-formplugin", new Object[0]);
    }

    /**
     * Both grids get a package-data listener for their own operation column before the page
     * renders, so every row packed later gets its item visibility from makeOperationColItems.
     */
    @Override
    public void initialize() {
        super.initialize();
        optionColumn(ENTRY_D, "debit", "operationcolumnd");
        optionColumn(ENTRY_C, "credit", "operationcolumnc");
    }

    /**
     * Toolbar clicks go to itemClick. Hyperlink clicks in either grid go to hyperLinkClick, which
     * tells the grids apart by the field name prefix.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 工具栏按钮监听
        addItemClickListeners("toolbarap");
        EntryGrid entryc = this.getControl(ENTRY_C);
        entryc.addHyperClickListener(this);
        EntryGrid entryd = this.getControl(ENTRY_D);
        entryd.addHyperClickListener(this);
    }

    /**
     * The listener fires for every cell the grid packs, but only the cell of the named operation
     * column is handled, and its six items are shown or hidden from the live row data. The code
     * indexes items 0 to 5, so the column needs at least six items in the same order that
     * flushLashtoptionColumn uses.
     */
    private void optionColumn(String entryKey, String prefix, String opCols) {
        EntryGrid entryGridd = this.getControl(entryKey);
        // 监听包装数据回调
        entryGridd.addPackageDataListener(pkEvent -> {
                    // 只处理指定的操作列
                    if (pkEvent.getSource() instanceof OperationColumn
                        && opCols.equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                        //从当前行的数据属性上实时取值设置
                        DynamicObject obj = pkEvent.getRowData();
                        // The row data is read at pack time, so a row packed right after an insert
                        // sees the values set by addNewEntryRow or the cached copy in
                        // newrowdatamap.
                        boolean[] ocim = makeOperationColItems(obj, prefix);
                        List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                        operationColItems.get(0).setVisible(ocim[0]);
                        operationColItems.get(1).setVisible(ocim[1]);
                        operationColItems.get(2).setVisible(ocim[2]);
                        operationColItems.get(3).setVisible(ocim[3]);
                        operationColItems.get(4).setVisible(ocim[4]);
                        operationColItems.get(5).setVisible(ocim[5]);
                    }
                }
        );
    }

    /**
     * Starts with all six items visible and switches some off by row kind. Item 0 is the roll-up
     * per the comment below, and item 5 is hidden whenever count is 0. For example, take a
     * non-cash account row with levelre 2, count 3 and type 1 whose account still has vouchers on
     * sub-accounts. It keeps item 0, item 1 is forced on by the levelre 2 rule, and item 5 stays,
     * so all six are visible.
     */
    private boolean[] makeOperationColItems(DynamicObject obj, String prefix) {
        boolean[] oci = new boolean[]{true, true, true, true, true, true};
        String cftype = obj.getString(prefix + CFTYPE);
        String type = obj.getString(prefix + TYPE);
        String level = obj.getString(prefix + LEVEL);
        String levelre = obj.getString(prefix + LEVELRE);
        int count = obj.getInt(prefix + COUNT);
        String acctInfo = obj.getString(prefix + ACCT);
        String inforKey = obj.getString(prefix + INFO);
        // Account column text has the form number_name, so splitting on the underscore yields the
        // number, for example 1002 from 1002_Bank. Label rows yield the whole label.
        String acct = acctInfo.split("_")[0];
        //末级科目不显示上卷
        if (!(Integer.parseInt(level) == 1)) {
            if (TYPE_ACC.equals(type)) {
                if (isLastLevel(inforKey, acct)) {
                    oci[0] = false;
                }
            }
        }
        // 现金类
        if (TYPE_ACC.equals(cftype)) {
            oci[1] = false;
            oci[2] = false;
            oci[3] = false;
            oci[4] = false;
            if (count == 0) {
                oci[5] = false;
            }
        } else if (TYPE_CF.equals(cftype)) {
            // 新插入行的数据从页面缓存中取
            String newrowdatamap = this.getPageCache().get("newrowdatamap");
            if (StringUtils.isNotEmpty(newrowdatamap)) {
                this.getPageCache().remove("newrowdatamap");
                Map<String, Object> rowData = SerializationUtils.fromJsonString(newrowdatamap, Map.class);
                String acctNew = (String) rowData.get(ACCT);
                if (acctInfo.equals(acctNew)) {
                    levelre = rowData.get(LEVELRE) + "";
                    count = (int) rowData.get(COUNT);
                    type = (String) rowData.get(TYPE);
                    oci[1] = false;
                }
            }
            // count may come from the cached row data here, so a just-inserted row that shows no
            // children hides item 5.
            if (count == 0) {
                oci[5] = false;
            }

            // The type rules run after the count rule and may switch item 1 back on. levelre is
            // read with getString, so the numeric 2 compares as the text 2.
            if (StringUtils.isNotEmpty(type)) {
                if (TYPE_ACC.equals(type)) {
                    if ("2".equals(levelre)) {
                        oci[1] = true;
                    }
                } else if (TYPE_CF.equals(type)) {
                    oci[1] = false;
                } else if (type.startsWith("3")) {
                    // 核算维度行
                    oci[0] = false;
                    oci[1] = false;
                    oci[2] = false;
                    oci[5] = false;
                    if(acctInfo.equals(getNonassgrp())){
                        oci[3] = false;
                        oci[4] = false;
                    }
                }
            }
            // Rows at levelre 3 never show item 1, and cash flow item rows there also lose item 0.
            // These checks run after the type rules and override them.
            if ("3".equals(levelre)) {
                oci[1] = false;
                if (TYPE_CF.equals(type)) {
                    oci[0] = false;
                }
            }
            // The unhandled row and the non-cash top row are matched by their label text. The
            // non-cash row additionally hides items 3 and 4.
            if (acctInfo.equals(getUnhandle())) {
                oci[2] = false;
            }
            else if (acctInfo.equals(getUncash())) {
                oci[2] = false;
                oci[3] = false;
                oci[4] = false;
            }
        }

        return oci;
    }

    /**
     * Returns true when the account has no leaf descendants other than itself. It also returns
     * true when no voucher exists that matches the page filter, the row's voucher set and those
     * leaves. For example, account 1002 with leaf children 100201 and 100202 yields those two ids;
     * if any voucher in the row's set posts to either, the row is not last level.
     */
    private boolean isLastLevel(String infoKey, String acctNum) {
        long isLastLevelStart = System.currentTimeMillis();
        logger.info("[T_preset]isLastLevel_param, infoKey: {}, acctNum: {}", infoKey, acctNum);
        boolean isLastLevel = true;
        Set<Long> leafAccountIds = getLeafAccountExSelf(acctNum);
        logger.info("[T_preset]isLastLevel_param, infoKey: {}, acctNum: {}, leafAccountIds: {}", infoKey, acctNum, leafAccountIds);
        if (leafAccountIds.size() > 0) {
            FilterContext filterContext = getFilterContextFromPageCache();
            QFilter qfilter = filterContext.getqFilter();
            Set<Long> cacheVoucherIds = getCacheVoucherIds(infoKey);
            // The row's voucher set narrows the check only when it is non-empty. Without it, the
            // exists query spans every voucher of the page filter.
            if (cacheVoucherIds != null && cacheVoucherIds.size() > 0) {
                qfilter.and(new QFilter("id", "in", cacheVoucherIds));
            }
            // Leaf ids only, so postings on the account itself never make it look like a parent.
            qfilter.and(new QFilter("entries.account", "in", leafAccountIds));
            long start = System.currentTimeMillis();
            // 下级科目有凭证则不是末级
            isLastLevel = !QueryServiceHelper.exists("gl_voucher", qfilter.toArray());
            long end = System.currentTimeMillis();
            logger.info("[T_preset]isLastLevel_exists_cost: {} ms", (end - start));
        }
        long isLastLevelEnd = System.currentTimeMillis();
        logger.info("[T_preset]isLastLevel:{}, isLastLevel_cost: {} ms", isLastLevel, (isLastLevelEnd - isLastLevelStart));
        return isLastLevel;
    }

    /**
     * refresh rebuilds both grids from the stored filter and discards all expansions. preset only
     * asks for confirmation, and confirmCallBack runs preset when the answer is Yes.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String operateKey = evt.getItemKey();
        switch (operateKey) {
            case "refresh":
                // 刷新 查询
                FilterContext filterContext = getFilterContextFromPageCache();
                doQuery(filterContext);
                break;
            case "preset":
                showPreSetConfirmTip();
                break;
        }
    }

    private void showPreSetConfirmTip() {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appId = AppMetadataCache.getAppInfo("gl").getId();
        // Denies when the permission lookup returns nothing or grants neither all organizations
        // nor any single one; afterDoOperation guards export with the same test.
        HasPermOrgResult hasPermOrg = PermissionServiceHelper.getAllPermOrgs(userId, "10", appId, "gl_accdesignate", "0YH1QK63ECUV");
        if (null == hasPermOrg || (!hasPermOrg.hasAllOrgPerm() && hasPermOrg.getHasPermOrgs().size() == 0)) {
            this.getView().showErrorNotification(ResManager.loadKDString("无[T型账户指定]的操作[应用预设]的功能权限，请联系管理员。", "MainDesignateEdit_4", "fi-gl-formplugin", new Object[0]));
            return;
        }
        // The callback id preset routes the answer back to confirmCallBack.
        ConfirmCallBackListener designate = new ConfirmCallBackListener("preset");
        this.getView().showConfirm(ResManager.loadKDString("此操作将会用预设的现金流量项目替换所有的现金流量项目,是否继续？", "MainDesignateEdit_5", "fi-gl-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, designate);
    }

    /**
     * Summarizes non-cash entries of the filtered vouchers by account, side and assist group,
     * checks them, asks PresetCashItemUtil for a preset item per group, and designates each mapped
     * group. Any failing check shows a tip and stops before anything is written to vouchers.
     */
    private void preset() {
        long presetStart = System.currentTimeMillis();
        CashFlowItemHelper.logFacts.init();
        logFacts.init();
        // Must run before getSubAcct, which reads cfItemMapCache directly without loading it.
        batchLoadCfItem();
        // 1.查询凭证上科目汇总明细
        FilterContext filterContext = getFilterContextFromPageCache();
        QFilter filters = filterContext.getqFilter();
        // Group keys join master id, d or c, the constant 1 and the assist group id with hyphens.
        // The LinkedHashMap keeps first-seen order, so designation follows the order in which
        // entries were read.
        Map<String, PresetCashFlowDesignate> subAcct = getSubAcct(filters, "1");
        List<PresetCashFlowItemParam> paramList = new ArrayList<>(subAcct.size());
        Set<Long> voucherIdSet = new HashSet<>(subAcct.size());
        String checkMsg = null;
        // Fills paramList and voucherIdSet from the groups; a non-null return is a message that
        // aborts the preset.
        checkMsg = initPresetParamAndVoucherIds(subAcct, paramList, voucherIdSet);
        if (checkMsg != null) {
            this.getView().showTipNotification(checkMsg, 2000);
            return;
        }

        AccountBookInfo book = filterContext.getBook();
        // Period checks cover every voucher of every group, so one voucher in a blocked period
        // stops the whole preset.
        checkMsg = checkPeriod(book, voucherIdSet);
        if (checkMsg != null) {
            this.getView().showTipNotification(checkMsg, 2000);
            return;
        }
        // Blocks when checkModifyHisCf reports vouchers whose cash flow may not be changed in a
        // closed period.
        if (checkModifyHisCf(voucherIdSet)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前期间已结账，如需修改现金流量，请打开“修改结账期间现金流量”参数", "MainDesignateEdit_8",
                    "fi-gl-formplugin", new Object[0]), 2000);
            return;
        }
        long orgId = book.getOrgId();
        long accountTableId = book.getAccountTableId();
        // 2.查询预设映射
        long batchGetCashFlowItemIdsStart = System.currentTimeMillis();
        // One call resolves all groups. The lookups below depend on buildPresetParam producing
        // keys equal to the ones placed in paramList.
        Map<PresetCashFlowItemParam, Long> presetMap = PresetCashItemUtil.batchGetCashFlowItemIds(paramList, orgId, accountTableId);
        long batchGetCashFlowItemIdsEnd = System.currentTimeMillis();
        logger.info("[T_preset]batchGetCashFlowItemIds_cost: {} ms", (batchGetCashFlowItemIdsEnd - batchGetCashFlowItemIdsStart));
        // An empty mapping means no group can be designated, so nothing is written.
        if (CollectionUtils.isEmpty(presetMap)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有设置科目映射关系", "MainDesignateEdit_6", "fi-gl-formplugin", new Object[0]), 2000);
            return;
        }
        logger.info("[T_preset]mapping_pattern:acctId-acctLongnumber-assgrp-dc-itemType=value,map={}", presetMapToString(presetMap));

        // 3.进行现金流量项目的指定
        boolean isDesignateSuccess = false;
        // Groups without a preset item are skipped. Each mapped group goes to designateV1, which
        // writes at once when the group has at least DEFAULT_BATCH_SIZE voucher-entry pairs and
        // otherwise buffers it in ThreadCache.
        for (Map.Entry<String, PresetCashFlowDesignate> entry : subAcct.entrySet()) {
            PresetCashFlowDesignate value = entry.getValue();
            PresetCashFlowItemParam key = buildPresetParam(value);
            Long cfItem = presetMap.get(key);
            logger.info("[T_preset]preset_cfItem={}, key={}", cfItem, key);
            if (cfItem == null) {
                continue;
            }

            designateV1(cfItem, value.getAssgrpId(), value.getVchIdEntriesIdMap());
            isDesignateSuccess = true;
        }
        // Groups still buffered below the batch size are written here; without this flush they
        // would never reach the vouchers. Removing the key keeps a later call on the same thread
        // from inheriting them.
        Object designateV1ParamsCache = ThreadCache.get(DESIGNATE_V1_PARAMS_CACHE);
        if (null != designateV1ParamsCache) {
            DesignateV1Params designateV1Params = (DesignateV1Params) designateV1ParamsCache;
            designateV1Pack(designateV1Params);
            ThreadCache.remove(DESIGNATE_V1_PARAMS_CACHE);
            isDesignateSuccess = true;
        }
        // Success is reported when at least one group was designated or a buffer was flushed. The
        // grids are then rebuilt, because designation changes the totals.
        if (isDesignateSuccess) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("预设成功", "MainDesignateEdit_9", "fi-gl-formplugin", new Object[0]), 2000);
            doQuery(filterContext);
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("没有设置科目映射关系", "MainDesignateEdit_6", "fi-gl-formplugin", new Object[0]), 2000);
        }

        long presetEnd = System.currentTimeMillis();
        logger.info("[T_preset]c_logFacts: {} ,logFacts:{} ", CashFlowItemHelper.logFacts, this.logFacts);
        logger.info("[T_preset]preset_cost: {} ms", (presetEnd - presetStart));


    }

    /**
     * 获取非现金科目汇总明细
     */
    private Map<String, PresetCashFlowDesignate> getSubAcct(QFilter filters, String newL) {
        // Amounts are signed so that designated and undesignated entries can be added. A
        // designated entry contributes maincfamount times its item's direction sign; an
        // undesignated one contributes credit minus debit. For example, an undesignated entry with
        // debit 100 contributes -100, and a designated one with maincfamount 50 on a direction o
        // item contributes -50.
        long getSubAcctStart = System.currentTimeMillis();
        Map<String, PresetCashFlowDesignate> map = new LinkedHashMap<>();
        logger.info("[T_preset]getSubAcct_doQuery qFilter: {}", filterToString(filters));
        String selectFields = "id,entries.id entryid, entries.maincfitem maincfitem, entries.maincfamount maincfamount, entries.entrydc entrydc," +
                "entries.assgrp assgrp, entries.account account, " +
                "entries.debitlocal debitlocal,entries.creditlocal creditlocal";
        // Only vouchers with mainstatus 3, 2 or 1 are summarized, and the page filter is appended
        // to this status filter.
        QFilter mainstatusQF = new QFilter("mainstatus", "in", Arrays.asList("3", "2", "1"));
        mainstatusQF.and(filters);
        // The non-cash account ids are loaded once here, and getInitDataSet restricts entries to
        // the same kind of account. buildAcctRow then reads number, name, master id and long
        // number from accMap instead of querying per row.
        Set<Long> uncashAccIds = getCashAccIds(false);
        Map<Long, DynamicObject> accMap = getAccDO(uncashAccIds);
        // 查询数据
        try (DataSet ds = getInitDataSet(mainstatusQF, selectFields, false)) {
            long getInitDataSetEnd = System.currentTimeMillis();
            logger.info("[T_preset]getSubAcct_getInitDataSet_cost: {} ms", getInitDataSetEnd - getSubAcctStart);
            int buildNum = 0;
            for (Row row : ds) {
                buildNum++;
                Long accountId = row.getLong("account");
                DynamicObject accDO = accMap.get(accountId);
                Long entryItemId = row.getLong("maincfitem");
                // A zero maincfitem means the entry carries no item yet.
                if (entryItemId != 0) {
                    // 获取分录的现金流量方向
                    DynamicObject cfItem1 = cfItemMapCache.get(entryItemId);
                    BigDecimal dc1 = BigDecimal.ONE;
                    if ("o".equals(cfItem1.getString("direction"))) {
                        dc1 = dc1.negate();
                    }
                    // The item's direction sign is applied once here, so groups mixing designated
                    // and undesignated entries add compatible values.
                    buildAcctRow(row.getBigDecimal("maincfamount").multiply(dc1), row, map, newL, accDO);
                } else {
                    buildAcctRow(row.getBigDecimal("creditlocal").subtract(row.getBigDecimal("debitlocal")), row, map, newL, accDO);
                }
            }
            long getSubAcctEnd = System.currentTimeMillis();
            logger.info("[T_preset]getSubAcct_cost: {} ms, map.size: {}, buildNum: {}", getSubAcctEnd - getSubAcctStart, map.size(), buildNum);
        }
        return map;
    }

    /**
     * Maps each id to its loaded bd_accountview object with the fields buildAcctRow reads; ids not
     * found are absent from the map.
     */
    private Map<Long, DynamicObject> getAccDO(Set<Long> accIds) {
        Map<Long, DynamicObject> vchMap = new HashMap<>(accIds.size());
        QFilter qFilter = new QFilter("id", "in", accIds);
        DynamicObject[] AccArr = BusinessDataServiceHelper.load("bd_accountview",
                "id, masterid, name, number, longnumber", new QFilter[]{qFilter});
        for (int i = 0; i < AccArr.length; i++) {
            DynamicObject vch = AccArr[i];
            long id = vch.getLong("id");
            vchMap.put(id, vch);
        }
        return vchMap;
    }

    /**
     * Merges one entry row into the group keyed by account master id, side, the constant 1 and
     * assist group; for example, master id 123, entrydc 1 and assgrp 0 give 123-d-1-0. The first
     * row creates the group with amount, voucher id set, entry id list, voucher-to-entries
     * multimap and the preset key fields. Later rows add to the amount and append their ids.
     */
    private void buildAcctRow(BigDecimal amt, Row row, Map<String, PresetCashFlowDesignate> map, String newL, DynamicObject accDO) {
        String name = accDO.getString("number") + "_" + accDO.getString("name");
        Long account = accDO.getLong("masterid");
        String longnumber = accDO.getString("longnumber");
        // 借1 贷2
        String entrydc = row.getString("entrydc");
        // Any entrydc other than 1 becomes c.
        String entryDc = "1".equals(entrydc) ? "d" : "c";
        Long assgrp = row.getLong("assgrp");
        String idKey = account + "-" + entryDc + "-" + "1" + "-" + assgrp;
        Long id = row.getLong("id");
        Long entryid = row.getLong("entryid");
        if (map.get(idKey) == null) {
            Set<Long> ids = new HashSet<>(16);
            ids.add(id);

            PresetCashFlowDesignate cf = new PresetCashFlowDesignate();
            map.put(idKey, cf);
            cf.setAmt(amt);
            cf.setName(name);
            cf.setEntryIds(ids);
            cf.setType(TYPE_ACC);
            cf.setLevel(newL);
            List<Long> entryIds = new ArrayList<>(16);
            entryIds.add(entryid);
            cf.setVoucherEntryIds(entryIds);

            // The multimap keeps every entry under its voucher id; designateV1 and
            // transToBatchList later split work along these voucher keys.
            Multimap<Long, Long> vchIdEntriesIdMap = ArrayListMultimap.create();
            vchIdEntriesIdMap.put(id, entryid);
            cf.setVchIdEntriesIdMap(vchIdEntriesIdMap);
            // 预设映射key
            cf.setAcctId(account);
            cf.setAcctLongNumber(longnumber);
            cf.setItemType("1");
            cf.setAssgrpId(assgrp);
            // dc keeps the raw entrydc value, not the d or c letter used in the key.
            cf.setDc(entrydc);
        } else {
            PresetCashFlowDesignate cf = map.get(idKey);
            cf.setAmt(cf.getAmt().add(amt));
            cf.getEntryIds().add(id);
            cf.getVoucherEntryIds().add(entryid);
            Multimap<Long, Long> vchIdEntriesIdMap = cf.getVchIdEntriesIdMap();
            vchIdEntriesIdMap.put(id, entryid);
        }
    }

    /**
     * Finds account rows with the given number that are visible to the book's organization and
     * belong to the account table current for the org, book type and period type. The caller owns
     * the returned DataSet; getLeafAccount and getLeafAccountExSelf close it after iterating.
     */
    private DataSet getDataSetByNumber(String acctNum) {
        FilterContext filterContext = getFilterContextFromPageCache();
        AccountBookInfo book = filterContext.getBook();
        long org = book.getOrgId();
        long accountTableId = AccSysUtil.getCurPeriodAccountTableId(filterContext.getOrgId(), book.getBookTypeId(), book.getPeriodTypeId());

        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", org);
        QFilter atFilter = new QFilter("accounttable", "=", accountTableId);
        QFilter numFilter = new QFilter("number", "=", acctNum);
        String sel = "id,isleaf,number,level,masterid";

        return QueryServiceHelper.queryDataSet("", "bd_accountview", sel, new QFilter[]{orgFilter, atFilter, numFilter}, null);
    }

    /**
     * 返回科目的末级科目id（不含科目自身）
     */
    private Set<Long> getLeafAccountExSelf(String acctNum) {
        // Suppose 1002 is non-leaf with leaf 100201 and non-leaf 100202, whose child 10020201 is a
        // leaf; the result is the ids of 100201 and 10020201. If 1002 is itself a leaf, its id is
        // added and then removed, leaving an empty set, so isLastLevel treats it as last level
        // without a voucher query.
        DataSet dataSetByNumber = getDataSetByNumber(acctNum);
        Set<Long> result = new HashSet<>(8);
        Set<Long> self = new HashSet<>(8);
        Set<Long> parentIds = new HashSet<>(8);
        for (Row row : dataSetByNumber) {
            if (row.getBoolean("isleaf")) {
                result.add(row.getLong("id"));
                self.add(row.getLong("id"));
            } else {
                // Both master id and row id of each non-leaf row go into the parent filter used
                // for the next level.
                parentIds.add(row.getLong("masterid"));
                parentIds.add(row.getLong("id"));
            }
        }
        // Closed here because the caller only receives the id set.
        dataSetByNumber.close();

        if (parentIds.size() != 0) {
            QFilter pFilter = new QFilter("parent", "in", parentIds);

            FilterContext filterContext = getFilterContextFromPageCache();
            AccountBookInfo book = filterContext.getBook();
            long org = book.getOrgId();
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", org);

            // Children are filtered by parent and organization visibility only; getLeafAccountId
            // descends further and closes this DataSet.
            DataSet children = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".account", "bd_accountview", "id,number,isleaf,masterid", new QFilter[]{pFilter, orgFilter}, null);
            Set<Long> childrenResult = getLeafAccountId(children);
            result.addAll(childrenResult);
        }

        // Removing the matched leaf rows leaves only descendants, which is what isLastLevel needs.
        if (self.size() > 0) {
            result.removeAll(self);
        }

        return result;
    }

    /**
     * Descends one tree level per recursive call, with one query per level covering every non-leaf
     * row found there, and stops at a level without non-leaf rows. It closes the DataSet it is
     * given before querying the next level.
     */
    private Set<Long> getLeafAccountId(DataSet dyn) {
        Set<Long> result = new HashSet<>(8);
        Set<Long> parentIds = new HashSet<>(8);
        for (Row row : dyn) {
            if (row.getBoolean("isleaf")) {
                result.add(row.getLong("id"));
            } else {
                parentIds.add(row.getLong("masterid"));
                parentIds.add(row.getLong("id"));
            }
        }
        dyn.close();
        if (parentIds.size() != 0) {
            QFilter pFilter = new QFilter("parent", "in", parentIds);
            FilterContext filterContext = getFilterContextFromPageCache();
            AccountBookInfo book = filterContext.getBook();
            long org = book.getOrgId();
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", org);
            DataSet children = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".account", "bd_accountview", "id,number,isleaf,masterid", new QFilter[]{pFilter, orgFilter}, null);
            Set<Long> childrenResult = getLeafAccountId(children);
            result.addAll(childrenResult);
        }

        return result;
    }

    /**
     * Same descent as getLeafAccountId, but collects leaf numbers into the caller's set, which
     * callers turn into number filters. A leaf account passed in yields just its own number.
     */
    private void getLeafAccount(DataSet dyn, Set<String> result) {
        Set<Long> parentIds = new HashSet<>();
        for (Row row : dyn) {
            if (row.getBoolean("isleaf")) {
                result.add(row.getString("number"));
            } else {
                parentIds.add(row.getLong("masterid"));
                parentIds.add(row.getLong("id"));
            }
        }
        dyn.close();

        if (parentIds.size() != 0) {
            QFilter pFilter = new QFilter("parent", "in", parentIds);
            FilterContext filterContext = getFilterContextFromPageCache();
            AccountBookInfo book = filterContext.getBook();
            long org = book.getOrgId();
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", org);
            DataSet children = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".account", "bd_accountview", "id,number,isleaf,masterid", new QFilter[]{pFilter, orgFilter}, null);
            getLeafAccount(children, result);
        }
    }

    /**
     * Handles the row operations of both grids before the standard operation runs, changing the
     * model directly. Designate and cancel are stopped when the book is disabled, and designate is
     * also stopped when a period check fails; the other keys always proceed.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate eo = (FormOperate) args.getSource();
        String key = eo.getOperateKey();
        //依key取entry
        String entry = key.endsWith("_d") ? ENTRY_D : ENTRY_C;

        printEntryInfos(entry, key);
        //根据按钮key 进入不同处理逻辑
        switch (key) {
            // 上卷指定
            case "byacct_d":
            case "byacct_c": {
                // Roll-up replaces the current row's children with account rows built by
                // buildAcctCFitemData.
                showAcct(entry);
                break;
            }
            // 展开指定
            case "bycf_d":
            case "bycf_c": {
                // Expansion replaces whatever children the current row had with cash flow item
                // rows.
                int curIndex = this.getModel().getEntryCurrentRowIndex(entry);
                showCashFlowItem(entry, curIndex);
                break;
            }
            // 核算维度展开指定
            case "byassgrp_d":
            case "byassgrp_c":
                showAssgrp(entry);
                break;
            // 指定现金流量
            case "designatecf_d":
            case "designatecf_c": {
                FilterContext filterContext = getFilterContextFromPageCache();
                AccountBookInfo book = filterContext.getBook();
                // A book enable value of 0 blocks designation before any voucher check.
                if ("0".equals(book.getEnable())) {
                    getView().showTipNotification(ResManager.loadKDString("账簿已禁用，不能进行该操作", "MainDesignateEdit_12",
                            "fi-gl-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
                IDataModel model = getModel();
                String infoKey = (String) model.getValue(prefix + "info", model.getEntryCurrentRowIndex(entry));
                // The current row's voucher set decides which periods are checked, so only
                // vouchers under that row are tested.
                Set<Long> voucherIdList = getCacheVoucherIds(infoKey);
                String checkMsg = checkPeriod(book, voucherIdList);
                if (checkMsg != null) {
                    this.getView().showTipNotification(checkMsg, 2000);
                    args.setCancel(true);
                    return;
                }
                if (checkModifyHisCf(voucherIdList)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前期间已结账，如需修改现金流量，请打开“修改结账期间现金流量”参数",
                            "MainDesignateEdit_8", "fi-gl-formplugin", new Object[0]), 2000);
                    args.setCancel(true);
                    return;
                }
                // The grid key is kept because the confirm box, the item list and the optional
                // assist dialog all return through callbacks. setCFItem and reload read the key
                // there and use the grid's current row at that moment.
                this.getPageCache().put("entrykey", entry);
                showConfirmTip(ResManager.loadKDString("此操作将会用选择的现金流量主表项目替换已选行的现金流量主表项目,是否继续？", "MainDesignateEdit_13", "fi-gl-formplugin", new Object[0]));
                break;
            }
            // 取消指定
            case "cancelcf_d":
            case "cancelcf_c": {
                FilterContext filterContext = getFilterContextFromPageCache();
                AccountBookInfo book = filterContext.getBook();
                if ("0".equals(book.getEnable())) {
                    getView().showTipNotification(ResManager.loadKDString("账簿已禁用，不能进行该操作", "MainDesignateEdit_12",
                            "fi-gl-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // cancelCFItem writes to the vouchers first, then reload rebuilds the branch
                // around the current row from the new data.
                cancelCFItem(entry);
                reload(entry);
                break;
            }
            // 合并
            case "fold_d":
            case "fold_c": {
                // fold changes the model only, so the grid is refreshed explicitly.
                fold(entry, getModel().getEntryCurrentRowIndex(entry));
                this.getView().updateView(entry);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Runs only when DebugTrace is enabled. Any failure while reading rows, such as casting a null
     * value, is logged and swallowed, so tracing never blocks the operation.
     */
    private void printEntryInfos(String entry, String key) {
        if (DebugTrace.enable()) {
            try {
                String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
                IDataModel model = getModel();
                int curri = model.getEntryCurrentRowIndex(entry);
                int entryRowCount = model.getEntryRowCount(entry);
                logger.info("[T_preset]printEntryInfos, key: {},entry: {},curri: {},entryRowCount: {}",
                        key, entry, curri, entryRowCount);
                for (int i = 0; i < entryRowCount; i++) {
                    String info = (String) model.getValue(prefix + INFO, i);
                    String cftype = (String) model.getValue(prefix + CFTYPE, i);
                    String type = (String) model.getValue(prefix + TYPE, i);
                    int count = (int) model.getValue(prefix + COUNT, i);
                    int levelre = (int) model.getValue(prefix + LEVELRE, i);
                    int level = (int) model.getValue(prefix + LEVEL, i);
                    String accountid = (String) model.getValue(prefix + ACCTID, i);
                    String account = (String) model.getValue(prefix + ACCT, i);
                    BigDecimal amt = (BigDecimal) model.getValue(prefix + AMT, i);
                    logger.info("[T_preset]printEntryInfos, i: {},info: {}, cftype: {}, type: {}, count: {}, levelre: {}, level: {}, accountid: {}, account: {}, amt: {}",
                            i, info, cftype, type, count, levelre, level, accountid, account, amt);
                }
            } catch (Exception e) {
                logger.error("[T_preset]printEntryInfos error, entry: {}", entry, e);
            }
        }
    }

    /**
     * Replaces the current row's children with assist-group rows. Account rows keep entries with
     * exactly the row's account number and group by entries.assgrp under type 31. Cash flow item
     * rows keep entries of any item with that number and group by maincfassgrp under type 32. The
     * resulting type values, like 31_555, are parsed again by setCFItem.
     */
    private void showAssgrp(String entry) {
        IDataModel model = getModel();
        int curIndex = getModel().getEntryCurrentRowIndex(entry);
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        String infoKey = (String) model.getValue(prefix + INFO, curIndex);
        Set<Long> ids = getCacheVoucherIds(infoKey);
        FilterContext filterContext = getFilterContextFromPageCache();
        final QFilter qfilter = filterContext.getqFilter();
        final QFilter idQFilter = new QFilter("id", "in", ids);
        idQFilter.and(qfilter);
        DataSet ds = null;
        String assgrpField = null;
        String assgrptype = null;
        String selectedFields = "id,mainstatus,entries.id entryid,entries.account account,entries.account.number number," +
                "entries.debitlocal debitlocal,entries.creditlocal creditlocal,entries.maincfitem maincfitem,entries.maincfamount maincfamount," +
                "entries.assgrp assgrp,entries.maincfassgrp mcfassgrp";
        try {
            ds = getInitDataSet(idQFilter, selectedFields, false);
            // Keeps entries of vouchers whose mainstatus is not 3, plus any entry that already has
            // an item. buildCFItemData, getCollCashFlowDesignate and buildAcctCFitemData apply the
            // same filter, so amounts agree across views.
            ds = ds.filter("mainstatus != '3' or maincfitem != 0L");

            String type = (String) model.getValue(prefix + TYPE, curIndex);
            String acct = (String) model.getValue(prefix + ACCT, curIndex);
            if (TYPE_ACC.equals(type)) {
                // The number is compared exactly, so entries on sub-accounts of this account are
                // not grouped here.
                String acctnumber = acct.split("_")[0];
                acctnumber = acctnumber.trim();
                String exp = "number='" + acctnumber + "'";

                ds = ds.filter(exp);
                assgrpField = "assgrp";
                if (prefix.equals("debit")) {
                    // Debit grid amounts are credit minus debit and credit grid amounts the
                    // reverse; an entry with credit 300 shows 300 under debit and -300 under
                    // credit.
                    ds = ds.addField("creditlocal-debitlocal", "amt");
                } else {
                    ds = ds.addField("debitlocal-creditlocal", "amt");
                }
                assgrptype = "31";
            } else if (TYPE_CF.equals(type)) {
                String maincfnumber = acct.split("_")[0];
                // 按现金流量项目核算维度分组
                String maincfIdExp = createMaincfIdExp(maincfnumber);
                ds = ds.filter(maincfIdExp);
                assgrpField = "mcfassgrp";
                if (prefix.equals("debit")) {
                    // Designated entries use maincfamount as stored; only undesignated entries
                    // fall back to the local amount difference.
                    ds = ds.addField("case when maincfitem!=0 then maincfamount else (creditlocal-debitlocal) end", "amt");
                } else {
                    ds = ds.addField("case when maincfitem!=0 then maincfamount else (debitlocal-creditlocal) end", "amt");
                }
                assgrptype = "32";
            }
            Map<String, CashFlowDesignate> map = buildAssgrpItem(ds, assgrpField, assgrptype);

            // Children are written with cftype TYPE_CF, so assist rows always belong to the
            // non-cash branch.
            updateModel(entry, prefix, model, curIndex, map, TYPE_CF);
        } finally {
            // The DataSet is closed in finally even when grouping or the model update throws.
            if (null != ds) {
                ds.close();
            }
        }
    }

    /**
     * Rows after the non-cash top row are all its descendants, because doQuery adds that row after
     * the cash row and children are always inserted below their parent. For example, levels 2, 3,
     * 3, 2 below it give a count of 2.
     */
    private void reloadCount(String entry) {
        IDataModel model = getModel();
        model.updateCache();
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        int uncashIndex = getUncashIndex(entry, prefix);
        int entryRowCount = model.getEntryRowCount(entry);
        // 非现金类下的二级行数
        int count = 0;
        for (int i = uncashIndex + 1; i < entryRowCount; i++) {
            int lever = (int) model.getValue(prefix + LEVEL, i);
            if (2 == lever) {
                count++;
            }
        }
        model.setValue(prefix + COUNT, count, uncashIndex);
        logger.info("reloadCount count : " + count);
        model.updateCache();
    }

    /**
     * Rebuilds the tree after a designation or cancellation, choosing a strategy from the current
     * row and from how the non-cash branch is expanded. Every branch except the non-cash top row
     * ends with reloadCount, so that row's count matches its level-2 children.
     */
    private void reload(String entry) {
        IDataModel model = getModel();
        int curIndex = model.getEntryCurrentRowIndex(entry);
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        String type = (String) model.getValue(prefix + TYPE, curIndex);
        String acctInfo = (String) model.getValue(prefix + ACCT, curIndex);
        // On the non-cash top row itself, the whole branch is collapsed and re-expanded by cash
        // flow item.
        if (acctInfo.trim().equals(getUncash())) {
            fold(entry, curIndex);
            showCashFlowItem(entry, curIndex);
        } else {
            String typeAcctOrCfByUncashIndex = checkEntryTypeAcctOrCfByUncashIndex(entry);
            int levelre = (int) model.getValue(prefix + LEVELRE, curIndex);

            // The non-cash branch may be expanded by cash flow item first, with the current row an
            // item or assist row at levelre 3 or deeper. In that case relodaCaseAcctFunc moves the
            // row between item rows.
            if (TYPE_CF.equals(typeAcctOrCfByUncashIndex) && levelre >= 3 && (type.equals(TYPE_CF) || type.startsWith("3"))) {
                reloadByTypeExpandCf(entry);
            }
            // 当前行是现金流量项目或核算维度
            else if (levelre >= 3 && (type.equals(TYPE_CF) || type.startsWith("3"))) {
                // Walks up to the nearest level-2 row, or to the nearest account row above that
                // isLastLevel reports as last level, then collapses that row and re-expands it by
                // cash flow item. The loop reads the level field into levelre.
                for (int i = curIndex; i > 0; i--) {
                    levelre = (int) model.getValue(prefix + LEVEL, i);
                    if (levelre == 2) {
                        curIndex = i;
                        break;
                    }
                    String prefixtype = (String) model.getValue(prefix + TYPE, i - 1);
                    String infoKey = (String) model.getValue(prefix + INFO, i - 1);
                    String acct = (String) model.getValue(prefix + ACCT, i - 1);
                    acct = acct.split("_")[0];
                    if (TYPE_ACC.equals(prefixtype) && isLastLevel(infoKey, acct)) {
                        curIndex = i - 1;
                        break;
                    }
                }
                fold(entry, curIndex);
                showCashFlowItem(entry, curIndex);
            } else if (levelre == 2 && type.equals(TYPE_ACC)) {
                //2级科目 指定后展开现金流量项目
                fold(entry, curIndex);
                updateAccountAmt(entry, curIndex);
                showCashFlowItem(entry, curIndex);
            } else if (TYPE_ACC.equals(typeAcctOrCfByUncashIndex)) {
                // In an account-first branch, an assist row is rebuilt from the row directly above
                // it.
                if (type.startsWith("3")) {
                    fold(entry, curIndex - 1);
                    updateAccountAmt(entry, curIndex - 1);
                    showCashFlowItem(entry, curIndex - 1);
                }
            }
            else if (levelre == 3 && type.equals(TYPE_ACC)) {
                this.relodaCaseAcctFunc(entry);
            } else if (levelre <= 3) {
                // 定位到非现金类行后展开
                DynamicObjectCollection col = model.getEntryEntity(entry);
                // When no row carries the non-cash label, curIndex keeps the current row.
                int i = 0;
                for (DynamicObject obj : col) {
                    if (obj.getString(prefix + ACCT).trim().equals(getUncash())) {
                        curIndex = i;
                        break;
                    }
                    i++;
                }
                showCashFlowItem(entry, curIndex);
            } else {
                this.relodaCaseAcctFunc(entry);
            }
            reloadCount(entry);
        }
    }

    /**
     * 非现金类下级为现金流量项目时，重新计算当前行
     */
    private void reloadByTypeExpandCf(String entry) {
        // Repeats the caller's levelre and type test on the current row before delegating, so
        // account rows are left alone.
        IDataModel model = getModel();
        int curIndex = model.getEntryCurrentRowIndex(entry);
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        String type = (String) model.getValue(prefix + TYPE, curIndex);
        int levelre = (int) model.getValue(prefix + LEVELRE, curIndex);
        if (levelre >= 3 && (type.equals(TYPE_CF) || type.startsWith("3"))) {
            this.relodaCaseAcctFunc(entry);
        }
    }

    /**
     * 返回非现金类行下一行的类型（科目或现金流量项目）
     */
    private String checkEntryTypeAcctOrCfByUncashIndex(String entry) {
        IDataModel model = getModel();
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        int uncashIndex = getUncashIndex(entry, prefix);
        // The result tells reload whether the non-cash branch was expanded by account, giving
        // TYPE_ACC, or by cash flow item, giving TYPE_CF.
        int nextIndex = uncashIndex + 1;
        String type = (String) model.getValue(prefix + TYPE, nextIndex);
        return type;
    }

    private void relodaCaseAcctFunc(String entry) {
        // Moves the current account path from its old cash flow item row to the target item row
        // after a designation, or to the unhandled row after a cancellation. It finds or creates
        // the target row, adjusts the target's count, and refreshes the info keys and amounts of
        // both item rows from a fresh grouping. It then rebuilds the rows under them according to
        // whether the target is expanded and whether it lies above or below the current row.
        IDataModel model = getModel();
        model.getDataEntity(true);
        int curIndex = model.getEntryCurrentRowIndex(entry);
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        String acctN = (String) model.getValue(prefix + ACCT, curIndex);
        acctN = acctN.trim();
        // 查询现金流量是否存在，获取行号
        int targetIndex = 0;
        String cfitemName = "";
        // cancelCFItem stores the cancelled row's account text. A match with the current row marks
        // the cancel path, and the key is removed so the next call takes the designate path.
        String cancel = this.getPageCache().get("cancelcfitem");
        if (StringUtils.isNotEmpty(cancel) && acctN.equals(cancel)) {
            this.getPageCache().remove("cancelcfitem");
            cfitemName = getUnhandle();
            targetIndex = this.getUnhandleIndex(entry, prefix);
        } else {
            // getCfitemName consumes the addCFItem value that closedCallBack stored before calling
            // reload.
            cfitemName = getCfitemName();
            // 查询选择的现金流量是否存在
            targetIndex = getTargetCFIndex(entry, cfitemName);
        }

        // 获取当前科目最上级行号
        int acctNumS = getAcctIndexS(entry, curIndex);
        boolean isTargetExpand = true;
        //1.没有这个现金流量行就先创建一行现金流量行
        if (0 == targetIndex) {
            Map<String, Object> newCFItemRowResult = newCFItemRow(entry, curIndex, cfitemName);
            Object success = newCFItemRowResult.get("success");
            // newCFItemRow has already refreshed the grids when it fails, so nothing else is done.
            if (false == (Boolean) success) {
                return;
            }
            targetIndex = (int) newCFItemRowResult.get("targetIndex");
            isTargetExpand = false;
            // A row inserted at or above the current row shifts it down; current row 7 and a new
            // row at 5 move the current row to 8.
            curIndex = curIndex >= targetIndex ? curIndex + 1 : curIndex;
            model.updateCache();
        } else {
            int targetCount = (int) model.getValue(prefix + COUNT, targetIndex);
            String targetAcct = model.getValue(prefix + ACCT, targetIndex).toString();
            // A positive count means the target row is expanded, and its shown children must stay
            // consistent with the count.
            isTargetExpand = !(targetCount <= 0);
            // 目标现金流量已展开且下级不包含当前科目时，数量加一
            if (isTargetExpand && !targetAcct.equals(getUnhandle())) {
                boolean containsAcct = false;
                // 去掉名称后再获取
                String curAcct = ((String) model.getValue(prefix + ACCT, acctNumS)).trim().split("_")[0];
                LinkedHashMap<String, Map<String, Object>> acctCurMap = getAcctCurIndexMap(entry, targetIndex, curIndex);
                for (Map.Entry<String, Map<String, Object>> acctCurMapEntry : acctCurMap.entrySet()) {
                    String acct = acctCurMapEntry.getKey().split("_")[0];
                    if (curAcct.split("_")[0].contains(acct)) {
                        containsAcct = true;
                        break;
                    }
                }
                if (!containsAcct) {
                    model.setValue(prefix + COUNT, targetCount + 1, targetIndex);
                }
            }
        }
        acctNumS = getAcctIndexS(entry, curIndex);
        int uncashIndex = getUncashIndex(entry, prefix);

        //2.分录已变化，重新构建现金流量数据
        Map<String, CashFlowDesignate> cfitmMap = buildCFItemData(entry, uncashIndex);
        // 获取待指定的现金流量
        String targetCfitem = (String) model.getValue(prefix + ACCT, targetIndex);
        CashFlowDesignate targetCfitemInfo = cfitmMap.get(targetCfitem);
        Map<Long, Set<Long>> key2Voucherids = getCache();
        if (null != targetCfitemInfo) {
            // An info value of 0 means the row has no cache key yet, so a fresh global id is
            // created. The key is then mapped to the item's voucher ids, so later expansions of
            // the row query the right vouchers.
            long key = Long.parseLong(model.getValue(prefix + INFO, targetIndex).toString());
            if (key == 0) {
                key = batchGenGlobalIds(1)[0];
            }
            key2Voucherids.put(key, targetCfitemInfo.getEntryIds());
            model.setValue(prefix + INFO, Long.toString(key), targetIndex);
            model.setValue(prefix + AMT, targetCfitemInfo.getAmt(), targetIndex);
        }

        // 更新当前行所属的现金流量行
        int cfItemeIndex = getCFItemeIndex(entry, acctNumS);
        String cfItemeCur = (String) model.getValue(prefix + ACCT, cfItemeIndex);
        CashFlowDesignate cfitemCurInfo = cfitmMap.get(cfItemeCur);
        if (null != cfitemCurInfo) {
            long key = Long.parseLong(model.getValue(prefix + INFO, cfItemeIndex).toString());
            if (key == 0) {
                key = batchGenGlobalIds(1)[0];
            }
            key2Voucherids.put(key, cfitemCurInfo.getEntryIds());
            model.setValue(prefix + INFO, Long.toString(key), cfItemeIndex);
            model.setValue(prefix + AMT, cfitemCurInfo.getAmt(), cfItemeIndex);
        }

        // The cache map is written back once, after both rows are updated.
        putCache(key2Voucherids);
        int acctNumNew = getAcctIndexS(entry, curIndex);

        //3.科目/现金流量数据展开
        if (!isTargetExpand) {
            LinkedHashMap<String, Map<String, Object>> acctCurMap = getAcctCurIndexMap(entry, acctNumNew, curIndex);
            reloadEntryLastData(entry, curIndex, acctNumNew, acctCurMap);
        } else if (curIndex > targetIndex) {
            // 待指定现金流量行在当前行上方
            String targetAcct = model.getValue(prefix + ACCT, targetIndex).toString();
            if (!targetAcct.equals(getUnhandle())) {
                // 收拢最上级
                curIndex = reloadTopAcct(entry, curIndex, targetIndex, acctNumS);
                acctNumNew = getAcctIndexS(entry, curIndex);
                LinkedHashMap<String, Map<String, Object>> acctCurMap = getAcctCurIndexMap(entry, acctNumNew, curIndex);
                // 最末级单独处理
                Map<String, Object> row = new HashMap<>();
                row.put("index", curIndex);
                row.put("count", model.getValue(prefix + COUNT, curIndex));
                String acct = ((String) model.getValue(prefix + ACCT, curIndex)).trim();
                acctCurMap.put(acct, row);
                reloadEntryLastData(entry, curIndex, acctNumNew, acctCurMap);
                int targetloopIndex = targetIndex;
                reloadEntryTargetData(entry, acctCurMap, targetloopIndex);
            }
        } else {
            // 待指定现金流量行在当前行下方或当前行
            // 收拢最上级
            reloadTopAcct(entry, curIndex, targetIndex, acctNumS);
            // 展开
            int targetloopIndex = targetIndex;
            // When the target is below or at the current row, rows inserted under it leave the
            // path's indices unchanged. The path is still collected again before it is reduced.
            LinkedHashMap<String, Map<String, Object>> acctCurMap = getAcctCurIndexMap(entry, acctNumS, curIndex);
            reloadEntryTargetData(entry, acctCurMap, targetloopIndex);
            // 收拢
            acctCurMap = getAcctCurIndexMap(entry, acctNumS, curIndex);
            reloadEntryLastData(entry, curIndex, acctNumNew, acctCurMap);
        }
        // 选中目标行
        EntryGrid eg = this.getControl(entry);
        eg.selectRows(targetIndex);
        model.updateCache();
    }

    /**
     * 获取当前账户科目路径
     */
    private LinkedHashMap<String, Map<String, Object>> getAcctCurIndexMap(String entry, int acctNumS, int curAcctIndex) {
        // Collects rows from acctNumS to the end of its getAssIndex run, skipping rows at the
        // first child level whose number does not contain the current top account number. Keys are
        // trimmed account texts, and values hold row index and count. Insertion order is top-down,
        // which reloadEntryLastData walks in reverse, and a repeated text keeps only its later
        // index.
        IDataModel model = getModel();
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        int assIndex = getAssIndex(entry, acctNumS);
        LinkedHashMap<String, Map<String, Object>> acctCurMap = new LinkedHashMap<>(assIndex - acctNumS + 1);
        // When the run holds only acctNumS, the first child level is taken from acctNumS itself.
        int level = (int) model.getValue(prefix + LEVEL, assIndex > acctNumS ? acctNumS + 1 : acctNumS);
        int curAcctNumS = getAcctIndexS(entry, curAcctIndex);
        // 获取当前账户的账户编号去掉名称
        String curAcct = ((String) model.getValue(prefix + ACCT, curAcctNumS)).trim().split("_")[0];
        for (int i = acctNumS; i <= assIndex; i++) {
            String acct = ((String) model.getValue(prefix + ACCT, i)).trim();
            int levelLoop = (int) model.getValue(prefix + LEVEL, i);
            if (levelLoop == level && !acct.split("_")[0].contains(curAcct)) {
                continue;
            }
            Map<String, Object> row = new HashMap<>();
            row.put("index", i);
            row.put("count", model.getValue(prefix + COUNT, i));
            acctCurMap.put(acct, row);
        }
        return acctCurMap;
    }

    /**
     * 重新计算目标显示
     */
    private void reloadEntryTargetData(String entry, LinkedHashMap<String, Map<String, Object>> acctCurMap, int targetloopIndex) {
        // For each row of the old path, the row with the same text inside the target's run is
        // found. If the path row was expanded, that twin is expanded through showAcct; otherwise
        // rows under the twin that already show children are expanded. The run end is recomputed
        // per entry because showAcct inserts rows.
        IDataModel model = getModel();
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        for (Map.Entry<String, Map<String, Object>> acctCurMapEntry : acctCurMap.entrySet()) {
            String acct = acctCurMapEntry.getKey();
            int assIndexTarget = getAssIndex(entry, targetloopIndex);
            int targetAcctIndex = getAcctIndexByNum(entry, prefix, acct, targetloopIndex, assIndexTarget);
            if (0 != targetAcctIndex) {
                int count = (int) acctCurMapEntry.getValue().get("count");
                if (count > 0) {
                    showAcct(entry, targetAcctIndex);
                } else {
                    reloadEntryTargetDataShowAcct(entry, targetAcctIndex);
                }
            }
            model.updateCache();
        }
    }

    /**
     * reloadEntryTargetData 辅助方法
     */
    private void reloadEntryTargetDataShowAcct(String entry, int targetStartIndex) {
        // Collects the rows from targetStartIndex through its run and expands each one with a
        // positive count; a result of 0 means no match and is skipped.
        IDataModel model = getModel();
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        LinkedHashMap<String, Map<String, Object>> acctTargetMap = getAcctCurIndexMap(entry, targetStartIndex, targetStartIndex);
        for (Map.Entry<String, Map<String, Object>> acctTargetMapEntry : acctTargetMap.entrySet()) {
            String acct = acctTargetMapEntry.getKey();
            int assIndexTarget = getAssIndex(entry, targetStartIndex);
            int targetAcctIndex = getAcctIndexByNum(entry, prefix, acct, targetStartIndex, assIndexTarget);
            if (0 != targetAcctIndex) {
                int count = (int) acctTargetMapEntry.getValue().get("count");
                if (count > 0) {
                    showAcct(entry, targetAcctIndex);
                }
            }
            model.updateCache();
        }
    }

    /**
     * 目标现金流量下没有当前最上级科目时，插入最上级科目行
     */
    private int reloadTopAcct(String entry, int curIndex, int targetIndex, int acctNumS) {
        // If the target's run has no row with the top account's text, a copy of the top account
        // row is inserted just below the target. The copy gets count 0, the current row's amount
        // and a new info key mapped to the current row's voucher set. After an insertion the
        // return value is the current index plus one, which is exact when the target lies above
        // the current row.
        int tc = targetIndex + 1;
        IDataModel model = getModel();
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        // 获取选中的最上级
        String acctNew = (String) model.getValue(prefix + ACCT, acctNumS);
        int assIndexTarget = getAssIndex(entry, targetIndex);
        int targetAcctTopIndex = getAcctIndexByNum(entry, prefix, acctNew, targetIndex, assIndexTarget);
        if (0 == targetAcctTopIndex) {
            Map<Long, Set<Long>> infoKey2Voucherids = getCache();
            long[] infoKeys = batchGenGlobalIds(1);
            Map<String, Object> rowData = new HashMap<>();
            rowData.put(AMT, model.getValue(prefix + AMT, curIndex));
            rowData.put(LEVEL, model.getValue(prefix + LEVEL, acctNumS));
            rowData.put(LEVELRE, model.getValue(prefix + LEVELRE, acctNumS));
            rowData.put(ACCT, model.getValue(prefix + ACCT, acctNumS));
            rowData.put(ACCTID, model.getValue(prefix + ACCTID, acctNumS));
            infoKey2Voucherids.put(infoKeys[0], infoKey2Voucherids.get(Long.valueOf(model.getValue(prefix + INFO, curIndex).toString())));
            rowData.put(INFO, infoKeys[0]);
            rowData.put(CFTYPE, model.getValue(prefix + CFTYPE, acctNumS));
            rowData.put(TYPE, model.getValue(prefix + TYPE, acctNumS));
            rowData.put(COUNT, 0);
            addNewEntryRow(entry, prefix, tc, rowData);
            putCache(infoKey2Voucherids);
            curIndex++;
        }
        model.updateCache();
        return curIndex;
    }

    /**
     * 重新计算最末级
     */
    private void reloadEntryLastData(String entry, int curIndex, int acctNumS, LinkedHashMap<String, Map<String, Object>> acctCurMap) {
        // The first pass walks the path top-down and recomputes each row's amount and voucher set
        // from the account grouping of its parent row, starting at the old item row. The second
        // pass goes bottom-up, lowering each count by one and deleting the row, and stops at the
        // first row whose count was above 1. Top, middle and leaf rows with counts 1, 1 and 0 are
        // all deleted; if the middle count were 2, it would become 1 and the top would stay.
        IDataModel model = getModel();
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        String acctN = (String) model.getValue(prefix + ACCT, acctNumS);
        int cfItemeIndex = getCFItemeIndex(entry, acctNumS);
        int oldCount = (int) model.getValue(prefix + COUNT, cfItemeIndex);
        int oldCFItemIndex = getCFItemeIndex(entry, curIndex);
        int curloopIndex = getCFItemeIndex(entry, acctNumS);
        Map<Long, Set<Long>> infoKey2Voucherids = getCache();
        for (Map.Entry<String, Map<String, Object>> acctCurMapEntry : acctCurMap.entrySet()) {
            String acct = acctCurMapEntry.getKey();
            Integer acctIndexOld = (Integer) acctCurMapEntry.getValue().get("index");
            Map<String, CashFlowDesignate> acctMap = buildAcctCFitemData(entry, curloopIndex);
            for (Map.Entry<String, CashFlowDesignate> e : acctMap.entrySet()) {
                CashFlowDesignate cfitemInfo = e.getValue();
                if (null != cfitemInfo && acct.equals(cfitemInfo.getName())) {
                    infoKey2Voucherids.put(Long.valueOf(model.getValue(prefix + INFO, acctIndexOld).toString()), cfitemInfo.getEntryIds());
                    model.setValue(prefix + AMT, cfitemInfo.getAmt(), acctIndexOld);
                    break;
                }
            }
            curloopIndex = acctIndexOld;
        }
        putCache(infoKey2Voucherids);
        boolean isChangeCfIteme = false;
        // 从末级往上减少数量，数量为零的行删除
        ListIterator<Map.Entry<String, Map<String, Object>>> i = new ArrayList<>(acctCurMap.entrySet()).listIterator(acctCurMap.size());
        while (i.hasPrevious()) {
            Map.Entry<String, Map<String, Object>> acctCurMapEntry = i.previous();
            int loopIndex = (int) acctCurMapEntry.getValue().get("index");
            int oldAcctCount = (int) model.getValue(prefix + COUNT, loopIndex);
            model.setValue(prefix + COUNT, oldAcctCount - 1, loopIndex);
            if (oldAcctCount > 1) {
                break;
            }
            // 判断删除的科目是否最上级科目
            int acctNumTopIndex = getAcctIndexS(entry, loopIndex);
            isChangeCfIteme = loopIndex == acctNumTopIndex;
            model.deleteEntryRow(entry, loopIndex);
            model.updateCache();
        }
        //如果删除的是最上级科目，处理所属的现金流量行
        if (isChangeCfIteme) {
            if (1 != oldCount) {
                boolean containsAcct = false;
                int assIndex = getAssIndex(entry, cfItemeIndex);
                LinkedHashMap<String, Map<String, Object>> acctCurMap2 = getAcctCurIndexMap(entry, cfItemeIndex, assIndex);
                for (Map.Entry<String, Map<String, Object>> acctCurMapEntry : acctCurMap2.entrySet()) {
                    String acct = acctCurMapEntry.getKey().split("_")[0];
                    if (acctN.split("_")[0].contains(acct)) {
                        containsAcct = true;
                        break;
                    }
                }
                if (!containsAcct) {
                    model.setValue(prefix + COUNT, oldCount - 1, oldCFItemIndex);
                }
            } else {
                // 再将现金流量行移除
                model.deleteEntryRow(entry, cfItemeIndex);
                model.updateCache();
            }
        }
        model.updateCache();
    }

    /**
     * 根据缓存中选择的现金流量项目id，返回“编码_名称”
     */
    private String getCfitemName() {
        // Returns an empty string when no item id was stored. The stored id is removed either way,
        // so each value is used only once.
        String cfitemName = "";
        String addCFItem = this.getPageCache().get("addCFItem");
        this.getPageCache().remove("addCFItem");
        logger.info("getCfitemName():addCFItem(指定的现金流量id) -> " + addCFItem);
        if (null != addCFItem) {
            DynamicObject cashflowitem = BusinessDataServiceHelper.loadSingle(Long.valueOf(addCFItem), "gl_cashflowitem");
            String number = cashflowitem.getString("number");
            String name = cashflowitem.getString("name");
            cfitemName = number + "_" + name;
        }
        logger.info("getCfitemName():cfitemName(指定的现金流量名称) -> " + cfitemName);
        return cfitemName;
    }

    /**
     * 获取从当前行起层级不降低的最后一行行号
     */
    private int getAssIndex(String entry, int curIndex) {
        // Follows rows while their level never drops below the previous row's level. Starting at
        // curIndex, levels 2, 3, 3, 4, 3 stop at the 4 and return that row's index. A start on the
        // last row returns it directly.
        IDataModel model = getModel();
        int entryRowCount = model.getEntryRowCount(entry);
        if (curIndex == entryRowCount - 1) {
            //分录最后一行
            return curIndex;
        }
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        int index = curIndex;
        int level = (int) model.getValue(prefix + LEVEL, index);
        for (int i = curIndex; i < entryRowCount; i++) {
            int levelN = (int) model.getValue(prefix + LEVEL, i);
            if (levelN < level) {
                break;
            }
            index = i;
            level = levelN;
        }
        return index;
    }

    /**
     * 获取当前科目的最上级科目行号
     */
    private int getAcctIndexS(String entry, int curIndex) {
        // Passes fromIndex 0, so the search never returns row 0.
        return getAcctIndexS(entry, curIndex, 0);
    }

    /**
     * Resolves the account row for curIndex, looks up the root of its account tree, and scans
     * upward, stopping above fromIndex, for the first row whose number equals the root number; 0
     * means not found. A row without an account id returns curIndex itself.
     */
    private int getAcctIndexS(String entry, int curIndex, int fromIndex) {
        int index = 0;
        IDataModel model = getModel();
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        String acctId = (String) model.getValue(prefix + ACCTID, getRightAcctNumIndex(prefix, curIndex));
        if (StringUtils.isEmpty(acctId)) {
            return curIndex;
        }
        String topAcct = getTopAcct(Long.parseLong(acctId));
        for (int i = curIndex; i > fromIndex; i--) {
            String acctN = ((String) model.getValue(prefix + ACCT, i)).split("_")[0].trim();
            if (topAcct.equals(acctN)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * 向上跳过核算维度行和现金流量行，返回科目行行号
     */
    private int getRightAcctNumIndex(String prefix, int index) {
        // Steps up past assist rows, rows deeper than levelre 3, and rows whose accountid is not
        // numeric, such as item rows whose accountid holds number_name. A negative index means the
        // walk passed row 0, and it raises a business exception asking for a refresh.
        if (index < 0) {
            logger.error("[T_preset]getRightAcctNumIndex_error, prefix: {}, index: {}", prefix, index);
            throw new KDBizException(ResManager.loadKDString("程序出现异常，请刷新页面后再尝试", "MainDesignateEdit_24",
                    "fi-gl-formplugin", new Object[0]));
        }
        IDataModel model = getModel();
        String type = (String) model.getValue(prefix + TYPE, index);
        if (type.startsWith("3")) {
            index = getRightAcctNumIndex(prefix, index - 1);
        }
        int levelre = (int) getModel().getValue(prefix + LEVELRE, index);
        if (levelre > 3) {
            index = getRightAcctNumIndex(prefix, index - 1);
        }
        String acctId = (String) getModel().getValue(prefix + ACCTID, index);
        if (!isNumberMatches(acctId)) {
            index = getRightAcctNumIndex(prefix, index - 1);
        }
        return index;
    }

    /**
     * Accepts an optional sign followed by digits, so 123 and -45 match while 1001_Cash does not.
     */
    private boolean isNumberMatches(String value) {
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
        return pattern.matcher(value).matches();
    }

    /**
     * 计算新增现金流量行的插入位置，按现金流量项目编码顺序
     */
    private int calculateCFItemIndex(String entry, String cfitemName) {
        // Places new item rows in item number order. The unhandled label returns the non-cash row
        // index. With no item rows the new row goes just below the non-cash row, and when the only
        // item row is unhandled it goes to the end. Otherwise the numbers load sorted: rows for
        // 1101 and 1103 plus a new 1102 sort as 1101, 1102, 1103, so the row goes at the next item
        // row after 1101, which is 1103's row.
        IDataModel model = getModel();
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        DynamicObjectCollection col = model.getEntryEntity(entry);
        // 非现金类默认插入位置
        int moveToIndex = getUncashIndex(entry, prefix);
        if (getUnhandle().equals(cfitemName)) {
            return moveToIndex;
        }
        Map<String, Integer> cfitemNumMap = new HashMap<>();
        for (int j = 0; j < col.size(); j++) {
            DynamicObject obj = col.get(j);
            String typeF = obj.getString(prefix + TYPE);
            String cftypeF = obj.getString(prefix + CFTYPE);
            // 收集现金流量项目行
            if (TYPE_CF.equals(cftypeF) && TYPE_CF.equals(typeF)) {
                String acctF = obj.getString(prefix + ACCT);
                acctF = acctF.split("_")[0];
                cfitemNumMap.put(acctF, j);
            }
        }
        if (cfitemNumMap.size() == 0) {
            return ++moveToIndex;
        }
        if (cfitemNumMap.size() == 1) {
            String cfitemNameEntryOne = cfitemNumMap.keySet().iterator().next().split("_")[0];
            if (getUnhandle().equals(cfitemNameEntryOne)) {
                moveToIndex = col.size();
                return moveToIndex;
            }
        }
        // The unhandled label is removed before the load since it is not an item number, and the
        // new number is added so its sorted position can be found.
        cfitemNumMap.remove(getUnhandle());
        String s = cfitemName.split("_")[0];
        cfitemNumMap.put(s, 0);
        QFilter itemNumberFilter = new QFilter("number", "in", cfitemNumMap.keySet().toArray());
        DynamicObject[] cashflowitems = BusinessDataServiceHelper.load("gl_cashflowitem", "number", new QFilter[]{itemNumberFilter}, "number");
        for (int j = 0; j < cashflowitems.length; j++) {
            DynamicObject cashflowitem = cashflowitems[j];
            if (!cashflowitem.getString("number").equals(cfitemName.split("_")[0])) {
                continue;
            }
            // The first item in order goes after the unhandled row's block when one exists,
            // otherwise at the non-cash row index.
            if (j == 0 || cashflowitems.length == 1) {
                int unhandleIndex = getUnhandleIndex(entry, prefix);
                if (0 == unhandleIndex) {
                    // 没有未处理现金流量行，插在非现金类行位置
                    moveToIndex = getUncashIndex(entry, prefix);
                } else {
                    // 有未处理现金流量行，插在其后的现金流量行位置
                    moveToIndex = getNextCFItemeIndex(entry, unhandleIndex);
                }
                break;
            } else if (j == cashflowitems.length - 1) {
                moveToIndex = col.size();
                break;
            }
            DynamicObject lastCashflowitem = cashflowitems[j - 1];
            int lastCFIndex = cfitemNumMap.get(lastCashflowitem.getString("number"));
            moveToIndex = getNextCFItemeIndex(entry, lastCFIndex);
            break;
        }
        return moveToIndex;

    }

    /**
     * 新增现金流量行
     */
    private Map<String, Object> newCFItemRow(String entry, int curIndex, String cfitemName) {
        // Groups the current row's vouchers by item to find the chosen item's voucher set and
        // amount. If the item has no entries there, the grids are refreshed and success false
        // tells relodaCaseAcctFunc to stop.
        Map<String, Object> result = new HashMap<>(2);
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        Map<String, CashFlowDesignate> map = getCollCashFlowDesignate(entry, curIndex);
        CashFlowDesignate cashFlowDesignate = map.get(cfitemName);
        if (null == cashFlowDesignate) {
            this.itemClick(new ItemClickEvent(this, "refresh", null));
            logger.error("newCFItemRow（）,新增现金流量时找不到现金流量项目，现金流量：" + cfitemName);
            result.put("success", false);
            return result;
        }
        int level = 2;
        // 得到插入位置
        int targetIndex = calculateCFItemIndex(entry, cfitemName);
        // The new row gets its own info key, mapped to the item's voucher ids and written to the
        // cache before the row exists.
        long[] infoKey = batchGenGlobalIds(1);
        Map<Long, Set<Long>> voucherIdCache = getCache();
        voucherIdCache.put(infoKey[0], cashFlowDesignate.getEntryIds());
        putCache(voucherIdCache);
        Map<String, Object> rowData = new HashMap<>();
        rowData.put(AMT, cashFlowDesignate.getAmt());
        rowData.put(LEVEL, level);
        rowData.put(ACCT, cashFlowDesignate.getName());
        rowData.put(ACCTID, cashFlowDesignate.getName());
        rowData.put(INFO, infoKey[0]);
        rowData.put(CFTYPE, TYPE_CF);
        rowData.put(TYPE, cashFlowDesignate.getType());
        rowData.put(LEVELRE, level);
        rowData.put(COUNT, 0);
        // 里面调用了缓存更新
        addNewEntryRow(entry, prefix, targetIndex, rowData);
        result.put("success", true);
        result.put("targetIndex", targetIndex);
        return result;
    }

    private int getTargetCFIndex(String entry, String cfitemName) {
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        // Searches the whole grid, so the first row anywhere with this text wins; 0 means none.
        int index = getAcctIndexByNum(entry, prefix, cfitemName);
        return index;
    }

    private int getCFItemeIndex(String entry, int curIndex) {
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        // Searches upward from curIndex, excluding row 0, for a row marked TYPE_CF in both cftype
        // and type; 0 means none.
        int index = 0;
        IDataModel model = getModel();
        for (int i = curIndex; i > 0; i--) {
            if (!TYPE_CF.equals(model.getValue(prefix + CFTYPE, i)) || !TYPE_CF.equals(model.getValue(prefix + TYPE, i))) {
                continue;
            }
            index = i;
            break;
        }
        return index;
    }

    /**
     * 获取当前行之后的下一个现金流量行行号，没有则返回最后一行
     */
    private int getNextCFItemeIndex(String entry, int curIndex) {
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        IDataModel model = getModel();
        DynamicObjectCollection col = model.getEntryEntity(entry);
        // When no later item row exists, the last row index is returned.
        int index = col.size() - 1;
        for (int i = curIndex + 1; i < col.size(); i++) {
            if (!TYPE_CF.equals((String) model.getValue(prefix + CFTYPE, i)) || !TYPE_CF.equals((String) model.getValue(prefix + TYPE, i))) {
                continue;
            }
            index = i;
            break;
        }
        return index;
    }

    /**
     * Leaf account numbers under acctNum, or acctNum itself when it is a leaf.
     */
    private Set<String> getAcct(String acctNum) {
        Set<String> result = new HashSet<>();
        getLeafAccount(getDataSetByNumber(acctNum), result);
        return result;
    }


    /**
     * 插入行
     */
    private void addNewEntryRow(String entry, String prefix, int index, Map<String, Object> rowData) {
        // Values are set on the new row object and again through setValue after insertion. The
        // JSON copy under newrowdatamap lets makeOperationColItems read the new row's levelre,
        // count and type when the grid packs it.
        DynamicObject rowObj = new DynamicObject((DynamicObjectType) this.getModel().getDataEntityType().getAllEntities().get(entry));
        rowObj.set(prefix + ACCT, rowData.get(ACCT));
        rowObj.set(prefix + ACCTID, rowData.get(ACCTID));
        rowObj.set(prefix + AMT, rowData.get(AMT));
        rowObj.set(prefix + INFO, rowData.get(INFO));
        rowObj.set(prefix + LEVEL, rowData.get(LEVEL));
        rowObj.set(prefix + LEVELRE, rowData.get(LEVELRE));
        rowObj.set(prefix + CFTYPE, rowData.get(CFTYPE));
        rowObj.set(prefix + TYPE, rowData.get(TYPE));
        rowObj.set(prefix + COUNT, rowData.get(COUNT));
        this.getPageCache().put("newrowdatamap", SerializationUtils.toJsonString(rowData));
        this.getModel().createNewEntryRow(entry, index, rowObj);
        this.getModel().setValue(prefix + AMT, rowData.get(AMT), index);
        this.getModel().setValue(prefix + LEVEL, rowData.get(LEVEL), index);
        this.getModel().setValue(prefix + ACCT, rowData.get(ACCT), index);
        this.getModel().setValue(prefix + ACCTID, rowData.get(ACCTID), index);
        this.getModel().setValue(prefix + INFO, rowData.get(INFO), index);
        this.getModel().setValue(prefix + CFTYPE, rowData.get(CFTYPE), index);
        this.getModel().setValue(prefix + TYPE, rowData.get(TYPE), index);
        this.getModel().setValue(prefix + LEVELRE, rowData.get(LEVELRE), index);
        this.getModel().setValue(prefix + COUNT, rowData.get(COUNT), index);

        this.getModel().updateCache();
    }

    /**
     * 获取未处理现金流量行号
     */
    private int getUnhandleIndex(String entry, String prefix) {
        return getAcctIndexByNum(entry, prefix, getUnhandle());
    }


    /**
     * 获得非现金类行的下标
     */
    private int getUncashIndex(String entry, String prefix) {
        return getAcctIndexByNum(entry, prefix, getUncash());
    }

    /**
     * Returns the first row whose trimmed account text equals acctNo. It gives 0 both when nothing
     * matches and when row 0 matches, so callers treat 0 as not found.
     */
    private int getAcctIndexByNum(String entry, String prefix, String acctNo) {
        DynamicObjectCollection col = this.getModel().getEntryEntity(entry);
        int index = 0;
        for (int i = 0; i <= col.size() - 1; i++) {
            DynamicObject obj = col.get(i);
            if (obj.getString(prefix + ACCT).trim().equals(acctNo)) {
                index = i;
                break;
            }
        }
        return index;
    }


    /**
     * 在指定范围内获取行号
     */
    private int getAcctIndexByNum(String entry, String prefix, String acctNo, int from, int to) {
        // Searches only rows from and to, inclusive; a to of 0 means the last row.
        DynamicObjectCollection col = this.getModel().getEntryEntity(entry);
        if (to == 0) {
            to = col.size() - 1;
        }
        int index = 0;
        for (int i = from; i <= to; i++) {
            DynamicObject obj = col.get(i);
            if (obj.getString(prefix + ACCT).trim().equals(acctNo)) {
                index = i;
                break;
            }
        }
        return index;
    }

    private Map<String, CashFlowDesignate> getCollCashFlowDesignate(String entry, int curIndex) {
        // Groups the current row's vouchers by cash flow item without any account filter, using
        // the same status filter and side-dependent amount as buildCFItemData.
        Map<String, CashFlowDesignate> map = null;
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        IDataModel model = getModel();
        String infoKey = (String) model.getValue(prefix + INFO, curIndex);
        Set<Long> ids = getCacheVoucherIds(infoKey);
        FilterContext filterContext = getFilterContextFromPageCache();
        final QFilter qfilter = filterContext.getqFilter();
        final QFilter idQFilter = new QFilter("id", "in", ids);
        idQFilter.and(qfilter);
        DataSet ds = null;
        String selectedFields = "id,mainstatus,entries.id entryid,entries.account account,entries.debitlocal debitlocal," +
                "entries.creditlocal creditlocal,entries.maincfitem maincfitem,entries.maincfamount maincfamount";
        try {
            ds = getInitDataSet(idQFilter, selectedFields, false);
            ds = ds.filter("mainstatus != '3' or maincfitem != 0L");
            if (entry.equals(ENTRY_D)) {
                ds = ds.addField("case when maincfitem!=0 then maincfamount else (creditlocal-debitlocal) end", "amt");
            } else {
                ds = ds.addField("case when maincfitem!=0 then maincfamount else (debitlocal-creditlocal) end", "amt");
            }
            map = buildCFItem(ds);
        } finally {
            if (null != ds) {
                ds.close();
            }
        }
        return map;
    }

    private void cancelCFItem(String entry) {
        // Records the row text for relodaCaseAcctFunc, builds the filter of entries under the
        // current row, and clears their items through CashFlowItemHelper one voucher at a time. It
        // then saves and recalculates balances for every touched book.
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        IDataModel model = getModel();
        int curIndex = model.getEntryCurrentRowIndex(entry);
        getPageCache().put("cancelcfitem", ((String) model.getValue(prefix + ACCT, curIndex)).trim());
        QFilter qfilter = cancelCFItemQFilter(entry, curIndex);
        Set<String> bookIds = new HashSet<>();
        List<DynamicObject> vouList = new ArrayList<>();
        List<Object[]> paramList = new ArrayList<>();
        checkParam(qfilter);
        try {
            DataSet ds = QueryServiceHelper.queryDataSet("fi.gl.MainDesignate.cancelCF", "gl_voucher",
                    "id, billstatus, entries.id", qfilter.toArray(), null);
            try {
                List<Long> entryIds = new ArrayList<>();
                long voucherId = 0;
                // Entries are grouped by watching for a change of voucher id, so each
                // calVoucherStatus call receives one consecutive run of a voucher's entries; the
                // last voucher is handled after the loop.
                for (Row r : ds) {
                    // 遇到新凭证时，处理上一个凭证的分录
                    if (voucherId != 0 && r.getLong("id") != voucherId) {
                        CashFlowItemHelper.calVoucherStatus(voucherId, entryIds, "1", bookIds, paramList, vouList);
                        entryIds.clear();
                    }
                    voucherId = r.getLong("id");
                    // Rows with entry id 0 still set voucherId but add no entry.
                    if (r.getLong("entries.id") != 0) {
                        entryIds.add(r.getLong("entries.id"));
                    }
                }

                if (voucherId != 0) {
                    CashFlowItemHelper.calVoucherStatus(voucherId, entryIds, "1", bookIds, paramList, vouList);
                }

                CashFlowItemHelper.saveData(paramList, vouList);

            } finally {
                if (ds != null) {
                    ds.close();
                }
            }
        } finally {
            // Balances are recalculated in finally, so this also runs when saving throws. The set
            // prints as [a, b], and stripping the brackets leaves the comma-separated text passed
            // to calBal.
            if (!bookIds.isEmpty()) {
                String bookIdStr = bookIds.toString();
                String orgBooktype = bookIdStr.substring(1, bookIdStr.length() - 1).trim();
                CashFlowItemHelper.calBal(orgBooktype);
            }
        }
    }

    /**
     * 核算维度行向上定位到其所属行
     */
    private int cancelCFItemLoopRightIndex(String entry, int index) {
        // Climbs one row per assist row and returns the first row above whose type does not start
        // with 3.
        int rightIndex = index;
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        String type = (String) this.getModel().getValue(prefix + TYPE, index);
        if (type.startsWith("3")) {
            rightIndex = cancelCFItemLoopRightIndex(entry, index - 1);
        }
        return rightIndex;
    }

    /**
     * 取消指定时匹配凭证分录的过滤条件
     */
    private QFilter cancelCFItemQFilter(String entry, int index) {
        // The non-cash top row cancels everything in the page filter. Other rows resolve to their
        // owner row first. Unhandled matches entries without item, an item row matches its item
        // number, and an account row matches entries on any of its leaf account numbers. The
        // owner's voucher set is always added.
        IDataModel model = getModel();
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        QFilter qfilter = null;
        String acctN = ((String) model.getValue(prefix + ACCT, index)).trim();
        // 非现金类行
        if (acctN.equals(getUncash())) {
            FilterContext filterContext = getFilterContextFromPageCache();
            qfilter = filterContext.getqFilter();
        } else {
            index = cancelCFItemLoopRightIndex(entry, index);
            acctN = ((String) model.getValue(prefix + ACCT, index)).trim();
            String type = (String) model.getValue(prefix + TYPE, index);
            String item = null;
            if (type.equals(TYPE_ACC)) {
                item = "entries.account.number";
            } else if (type.equals(TYPE_CF)) {
                item = "entries.maincfitem.number";
            }
            QFilter facctNum = null;
            if (acctN.equals(getUnhandle())) {
                facctNum = new QFilter("entries.maincfitem", "=", 0);
            } else {
                String acctNum = acctN.split("_")[0];
                String cftype = (String) model.getValue(prefix + CFTYPE, index);
                // 现金流量
                if (TYPE_CF.equals(cftype) && TYPE_CF.equals(type)) {
                    facctNum = new QFilter(item, "=", acctNum);
                } else {
                    Set<String> acctCol = getAcct(acctNum);
                    facctNum = new QFilter(item, "in", acctCol);
                }
            }

            String infoKey = (String) model.getValue(prefix + INFO, index);
            Set<Long> ids = getCacheVoucherIds(infoKey);
            QFilter fid = new QFilter("id", "in", ids);
            qfilter = fid.and(facctNum);
        }
        return qfilter;
    }

    private void setCFItem(long id, long assgrpId) {
        // Builds the filter of entries to designate under the current row: always the row's
        // voucher set and the page filter, plus, for non-top rows, one filter on the row and one
        // on its ancestor. Take type 31_555 at levelre 4: it matches assist group 555, the level-3
        // account number, and the level-2 item, or no item when that ancestor is unhandled.
        // designateV1Single then writes the item and assist group.
        String entry = getPageCache().get("entrykey");
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        IDataModel model = getModel();
        int curIndex = model.getEntryCurrentRowIndex(entry);
        String acctN = ((String) model.getValue(prefix + ACCT, curIndex)).trim();
        String infoKey = (String) model.getValue(prefix + INFO, curIndex);
        Set<Long> ids = getCacheVoucherIds(infoKey);
        FilterContext filterContext = getFilterContextFromPageCache();
        final QFilter qfilter = filterContext.getqFilter();
        final QFilter fidQF = new QFilter("id", "in", ids);
        fidQF.and(qfilter);
        // 非现金类以外的行
        if (!acctN.equals(getUncash())) {
            String type = (String) model.getValue(prefix + TYPE, curIndex);
            String item = null;
            QFilter facct = null;
            if (TYPE_ACC.equals(type)) {
                item = "entries.account.number";
                int levelre = (int) model.getValue(prefix + LEVELRE, curIndex);
                if (levelre == 3) {
                    // An account row at levelre 3 sits under an item row at levelre 2, so only
                    // entries carrying that item, or no item under the unhandled row, are
                    // designated.
                    String num = getAcctNum(model, prefix, curIndex, 2);
                    if (!getUnhandle().equals(num)) {
                        facct = new QFilter("entries.maincfitem.number", "=", num);
                    } else {
                        facct = new QFilter("entries.maincfitem", "=", 0);
                    }
                }
            } else if (TYPE_CF.equals(type)) {
                item = "entries.maincfitem.number";
                int levelre = (int) model.getValue(prefix + LEVELRE, curIndex);
                if (levelre == 3) {
                    String acctNum = getAcctNum(model, prefix, curIndex, 2);
                    Set<String> result = new HashSet<>();
                    // An item row at levelre 3 sits under an account at levelre 2, so entries are
                    // limited to that account's leaf numbers, or to its own number when no leaves
                    // are found.
                    getLeafAccount(getDataSetByNumber(acctNum), result);
                    facct = new QFilter("entries.account.number", "=", acctNum);
                    if (result.size() > 0) {
                        facct = new QFilter("entries.account.number", "in", result);
                    }
                }
            } else if (type.startsWith("3")) {
                // Type 31 assist rows hang under accounts and other assist rows under items. At
                // levelre 4 the order of ancestors is reversed between the two cases, so the
                // levels passed to getAcctNum are swapped.
                if (type.startsWith("31")) {
                    int levelre = (int) model.getValue(prefix + LEVELRE, curIndex);
                    if (levelre == 3) {
                        facct = new QFilter("entries.account.number", "=", getAcctNum(model, prefix, curIndex, 2));
                    } else if (levelre == 4) {
                        String _acct = getAcctNum(model, prefix, curIndex, 3);
                        String _cfitem = getAcctNum(model, prefix, curIndex, 2);
                        facct = new QFilter("entries.account.number", "=", _acct);
                        if (getUnhandle().equals(_cfitem)) {
                            facct = facct.and(new QFilter("entries.maincfitem", "=", 0));
                        } else {
                            facct = facct.and(new QFilter("entries.maincfitem.number", "=", _cfitem));
                        }
                    }
                } else {
                    int levelre = (int) model.getValue(prefix + LEVELRE, curIndex);
                    if (levelre == 3) {
                        String num = getAcctNum(model, prefix, curIndex, 2);
                        if (!getUnhandle().equals(num)) {
                            facct = new QFilter("entries.maincfitem.number", "=", num);
                        } else {
                            facct = new QFilter("entries.maincfitem", "=", 0);
                        }
                    } else if (levelre == 4) {
                        String _acct = getAcctNum(model, prefix, curIndex, 2);
                        String _cfitem = getAcctNum(model, prefix, curIndex, 3);
                        facct = new QFilter("entries.account.number", "=", _acct);
                        if (getUnhandle().equals(_cfitem)) {
                            facct = facct.and(new QFilter("entries.maincfitem", "=", 0));
                        } else {
                            facct = facct.and(new QFilter("entries.maincfitem.number", "=", _cfitem));
                        }
                    }
                }
            }
            QFilter facctNum = null;
            if (acctN.equals(getUnhandle())) {
                facctNum = new QFilter("entries.maincfitem", "=", 0);
            } else if (!type.startsWith("3") && type.equals(TYPE_ACC)) {
                String acctNum = acctN.split("_")[0];
                Set<String> accts = getAcct(acctNum);
                facctNum = new QFilter(item, "in", accts);
            } else if (!type.startsWith("3")) {
                String acctNum = acctN.split("_")[0];
                facctNum = new QFilter(item, "=", acctNum);
            } else if (type.startsWith("3")) {
                String exp = null;
                String[] types = type.split("_");
                if (type.startsWith("31")) {
                    exp = "entries.assgrp";
                } else {
                    exp = "entries.maincfassgrp";
                }

                facctNum = new QFilter(exp, "=", GLUtil.transferStr2Long(types[1]));
            }
            fidQF.and(facctNum);
            if (facct != null) {
                fidQF.and(facct);
            }
        }
        designateV1Single(fidQF, id, assgrpId, ids);
    }

    private String getAcctNum(IDataModel m, String prefix, int curIndex, int expectLevel) {
        // Searches upward, excluding row 0, for the nearest row with the expected levelre and
        // returns its number part, or null when none exists.
        for (int i = curIndex - 1; i > 0; i--) {
            int level = (int) m.getValue(prefix + LEVELRE, i);
            if (level == expectLevel) {
                String acctN = ((String) m.getValue(prefix + ACCT, i)).trim();
                String acctNum = acctN.split("_")[0];
                return acctNum;
            }
        }
        return null;
    }

    private void fold(String entry, int curIndex) {
        // Removes the row's children and all their shown descendants. The number removed is the
        // row's count plus the counts of deeper rows up to the next row at the same or a higher
        // level; count 2 with two children of count 1 each removes 4 rows. Deletion runs from the
        // bottom so remaining indices stay valid, and the count is reset to 0.
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        IDataModel model = getModel();
        int level = (int) model.getValue(prefix + LEVEL, curIndex);
        int count = (int) model.getValue(prefix + COUNT, curIndex);
        count += getDisplayCount(model, curIndex, entry, prefix, level);
        for (int i = count + curIndex; i > curIndex; i--) {
            model.deleteEntryRow(entry, i);
        }
        model.setValue(prefix + COUNT, 0, curIndex);
        model.updateCache();
    }

    private int getDisplayCount(IDataModel model, int curIndex, String entry, String prefix, int curLevel) {
        // Sums count over the rows below curIndex until the first row whose level is not deeper
        // than curLevel.
        int size = model.getEntryRowCount(entry);
        int num = 0;
        for (int i = curIndex + 1; i < size; i++) {
            int levelRe = (int) model.getValue(prefix + LEVEL, i);
            if (curLevel >= levelRe) {
                break;
            }
            num += (int) model.getValue(prefix + COUNT, i);
        }
        return num;
    }

    /**
     * 从当前行向上到最上级科目，重新计算金额
     */
    private void updateAccountAmt(String entry, int curIndex) {
        // Each row from curIndex up to the top account row becomes the sum of its item groups, so
        // ancestors also reflect the moved entries.
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        IDataModel model = getModel();
        int acctIndexS = getAcctIndexS(entry, curIndex);
        for (int i = curIndex; i >= acctIndexS; i--) {
            BigDecimal amt = BigDecimal.ZERO;
            Map<String, CashFlowDesignate> stringCashFlowDesignateMap = buildCFItemData(entry, i);
            for (Map.Entry<String, CashFlowDesignate> stringCashFlowDesignateEntry : stringCashFlowDesignateMap.entrySet()) {
                CashFlowDesignate value = stringCashFlowDesignateEntry.getValue();
                amt = amt.add(value.getAmt());
            }
            model.setValue(prefix + AMT, amt, i);
        }
    }

    private void showCashFlowItem(String entry, int curIndex) {
        // New child rows get cftype TYPE_CF, so item rows always belong to the non-cash branch.
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        IDataModel model = getModel();
        Map<String, CashFlowDesignate> map = buildCFItemData(entry, curIndex);
        updateModel(entry, prefix, model, curIndex, map, TYPE_CF);
    }

    private Map<String, CashFlowDesignate> buildCFItemData(String entry, int curIndex) {
        // Unless the row is the non-cash top row, entries are limited to the leaf accounts under
        // the row's number; when the lookup finds no account, no account filter is applied. Groups
        // use the same amount signs as getCollCashFlowDesignate.
        Map<String, CashFlowDesignate> map = new LinkedHashMap<>();
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        IDataModel model = getModel();
        String infoKey = (String) model.getValue(prefix + INFO, curIndex);
        Set<Long> ids = getCacheVoucherIds(infoKey);
        FilterContext filterContext = getFilterContextFromPageCache();
        final QFilter qfilter = filterContext.getqFilter();
        final QFilter idQFilter = new QFilter("id", "in", ids);
        idQFilter.and(qfilter);
        DataSet ds = null;
        String selectedFields = "id,mainstatus,entries.id entryid,entries.account account,entries.account.number number," +
                "entries.debitlocal debitlocal," +
                "entries.creditlocal creditlocal,entries.maincfitem maincfitem,entries.maincfamount maincfamount";
        try {
            ds = getInitDataSet(idQFilter, selectedFields, false);
            ds = ds.filter("mainstatus != '3' or maincfitem != 0L");
            String acct = (String) model.getValue(prefix + ACCT, curIndex);
            // 非现金类行不按科目过滤
            if (!getUncash().equals(acct)) {
                String acctnumber = ((String) model.getValue(prefix + ACCT, curIndex)).split("_")[0];
                acctnumber = acctnumber.trim();
                DataSet dataSet = getDataSetByNumber(acctnumber);
                Set<String> result = new HashSet<>();
                getLeafAccount(dataSet, result);
                String exp = "number='" + acctnumber + "'";
                if (result.size() > 0) {
                    exp = "number in ('" + String.join("','", result) + "')";
                    ds = ds.filter(exp);
                }
            }
            if (entry.equals(ENTRY_D)) {
                ds = ds.addField("case when maincfitem!=0 then maincfamount else (creditlocal-debitlocal) end", "amt");
            } else {
                ds = ds.addField("case when maincfitem!=0 then maincfamount else (debitlocal-creditlocal) end", "amt");
            }
            map = buildCFItem(ds);
        } finally {
            if (null != ds) {
                ds.close();
            }
        }
        return map;

    }

    private Map<String, CashFlowDesignate> buildAssgrpItem(DataSet ds, String assgrpField, String assgrptype) {
        // Groups by assist group id, putting id 0 under the non-assist label. It then loads each
        // group's assist values and builds a display name of name:value lines, one per dimension.
        // Named groups get type prefix_id, like 32_555, and others get prefix_0. A flexfield
        // mapped to more than one dimension type raises an error, and flexfields with no type are
        // skipped.
        Map<String, CashFlowDesignate> map = new LinkedHashMap<>();
        List<Long> assgrpId = new ArrayList<>(16);

        for (Row row : ds) {
            String key = row.getLong(assgrpField) != 0 ? row.getString(assgrpField) : getNonassgrp();
            CashFlowDesignate cf = null;

            if (map.get(key) == null) {
                if (!getNonassgrp().equals(key)) {
                    assgrpId.add(Long.valueOf(key));
                }

                Set<Long> set = new HashSet<>(16);
                set.add(row.getLong("id"));

                cf = new CashFlowDesignate();
                map.put(key, cf);
                cf.setAmt(row.getBigDecimal("amt"));
                cf.setName(key);
                cf.setEntryIds(set);
            } else {
                cf = map.get(key);
                cf.setAmt(cf.getAmt().add(row.getBigDecimal("amt")));
                cf.getEntryIds().add(row.getLong("id"));
            }
        }

        DynamicObjectCollection col = QueryServiceHelper.query("gl_assist", "id,assvals", new QFilter[]{
                new QFilter("id", "in", assgrpId)
        });
        Map<String, String> newName = new HashMap<>(col.size());

        for (DynamicObject obj : col) {
            StringBuilder itemsStr = new StringBuilder();
            JSONObject vauleJson = JSONObject.parseObject(obj.getString("assvals"));

            for (Map.Entry<String, Object> entry : vauleJson.entrySet()) {
                QFilter q = new QFilter("flexfield", "=", entry.getKey());
                Map<Object, DynamicObject> asstacttypes = BusinessDataServiceHelper.loadFromCache("bd_asstacttype", "number,valuetype,valuesource,assistanttype", new QFilter[]{q});
                if (asstacttypes.isEmpty()) {
                    continue;
                }
                if (asstacttypes.size() > 1) {
                    throw new KDBizException(String.format("%1$s%2$s%3$s", ResManager.loadKDString("核算维度数据异常,flexfield = ", "MainDesignateEdit_14",
                            "fi-gl-formplugin", new Object[0]), entry.getKey(), ResManager.loadKDString(" 重复", "MainDesignateEdit_15", "fi-gl-formplugin", new Object[0])));

                }

                DynamicObject asstacttype = asstacttypes.values().iterator().next();
                // valuetype 1 or 3 reads the value's name from the form named by valuesource, or
                // prints the raw value when there is none; valuetype 2 reads it from assistant
                // data.
                if ("1".equals(asstacttype.getString("valuetype")) || "3".equals(asstacttype.getString("valuetype"))) {
                    String flexName = asstacttype.getString("name");
                    String formid = asstacttype.getString("valuesource.id");
                    if (formid == null) {
                        itemsStr.append(flexName).append(':').append(entry.getValue()).append(" \n");
                    } else {
                        DynamicObject valueDyn = BusinessDataServiceHelper.loadSingle(entry.getValue(), formid, "number,name");
                        itemsStr.append(flexName).append(':').append(valueDyn.getString("name")).append(" \n");
                    }
                }

                if ("2".equals(asstacttype.getString("valuetype"))) {
                    DynamicObject assistantdata = BusinessDataServiceHelper.loadSingleFromCache(entry.getValue(), "bos_assistantdata_detail",
                            "number,name");
                    itemsStr.append(asstacttype.getString("name")).append(':').append(assistantdata.getString("name")).append(" \n");
                }

                // Written after every dimension, so the final value holds all lines built for that
                // group.
                newName.put(obj.getString("id"), itemsStr.toString());
            }
        }


        for (Map.Entry<String, CashFlowDesignate> c : map.entrySet()) {
            String key = c.getKey();
            CashFlowDesignate value = c.getValue();
            if (newName.get(key) != null) {
                value.setName(newName.get(key));
                value.setType(assgrptype + "_" + key);
            } else {
                value.setType(assgrptype + "_" + 0);
            }
        }
        return map;
    }

    private Map<String, CashFlowDesignate> buildCFItem(DataSet ds) {
        // Groups by item number_name, or by the unhandled label for entries without item, summing
        // amt and collecting voucher ids. An item id missing from the cache raises an error.
        Map<String, CashFlowDesignate> map = new LinkedHashMap<>();
        Map<Long, DynamicObject> cfItemMap = batchLoadCfItem();
        for (Row row : ds) {
            Long maincfitemId = row.getLong("maincfitem");
            String key;
            if (maincfitemId != 0L) {
                DynamicObject cfItem = cfItemMap.get(maincfitemId);
                if (cfItem == null) {
                    throw new KDBizException("cfItem is null , maincfitemId: " + maincfitemId);
                }
                String maincfnumber = cfItem.getString("number");
                String maincfname = cfItem.getString("name");
                key = maincfnumber + "_" + maincfname;
            } else {
                key = getUnhandle();
            }
            CashFlowDesignate cf = null;

            if (map.get(key) == null) {
                Set<Long> set = new HashSet<>(16);
                set.add(row.getLong("id"));

                cf = new CashFlowDesignate();
                map.put(key, cf);
                cf.setAmt(row.getBigDecimal("amt"));
                cf.setName(key);
                cf.setEntryIds(set);
                cf.setType(TYPE_CF);
            } else {
                cf = map.get(key);
                cf.setAmt(cf.getAmt().add(row.getBigDecimal("amt")));
                cf.getEntryIds().add(row.getLong("id"));
            }
        }
        return map;
    }


    /**
     * 上卷指定 上卷至科目
     */
    private void showAcct(String entry) {
        IDataModel model = getModel();
        int index = model.getEntryCurrentRowIndex(entry);
        showAcct(entry, index);
    }

    private void showAcct(String entry, int index) {
        // Children keep the row's own cftype, so expansion stays inside the cash or non-cash
        // branch.
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        IDataModel model = getModel();
        String cftype = (String) model.getValue(prefix + CFTYPE, index);
        Map<String, CashFlowDesignate> map = buildAcctCFitemData(entry, index);
        logger.info("[T_preset]buildAcctCFitemData_map.size:{}, map:{}", map.size(), map);
        updateModel(entry, prefix, model, index, map, cftype);
    }

    private Map<String, CashFlowDesignate> buildAcctCFitemData(String entry, int index) {
        // Cash branch rows allocate each voucher's cash amount to counterpart accounts through
        // buildCashAcctMap. Non-cash rows filter by the row's account, item or unhandled state and
        // sum signed amounts per account through buildUnCashAcctMap. computeCashFlowAccount then
        // rolls accounts up to one level below the row. Item rows pass the literal cftype, which
        // has no underscore, so their children are level-1 accounts; a row 1002_Bank yields
        // accounts one level under 1002.
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        IDataModel model = getModel();
        String infoKey = (String) model.getValue(prefix + INFO, index);
        String acct = (String) model.getValue(prefix + ACCT, index);
        Map<String, CashFlowDesignate> map = null;
        String cftype = (String) model.getValue(prefix + CFTYPE, index);
        int level = (int) model.getValue(prefix + LEVELRE, index);
        String type = (String) model.getValue(prefix + TYPE, index);
        FilterContext filterContext = getFilterContextFromPageCache();
        QFilter qfilter = filterContext.getqFilter();
        Set<Long> cacheVoucherIds = getCacheVoucherIds(infoKey);
        QFilter idQFilter = new QFilter("id", "in", cacheVoucherIds);
        idQFilter.and(qfilter);
        logger.info("[T_preset]cacheVoucherIds.size: {}, buildAcctCFitemData_qfilter: {}", cacheVoucherIds.size(), filterToString(idQFilter));
        String selectFields = "id,mainstatus,entries.id entryid,entries.account account,entries.entrydc entrydc," +
                "entries.account.number number,entries.account.name name,entries.account.masterid," +
                "entries.debitlocal debitlocal,entries.creditlocal creditlocal," +
                "entries.maincfitem maincfitem,entries.maincfamount maincfamount";
        boolean isCashAccount = TYPE_ACC.equals(cftype.trim());
        DataSet ds = getInitDataSet(idQFilter, selectFields, isCashAccount);
        // 非一级科目行按其末级科目过滤
        if (level > 1 && TYPE_ACC.equals(type)) {
            Set<String> result = new HashSet<>(8);
            getLeafAccount(getDataSetByNumber(acct.split("_")[0]), result);
            if (result.size() > 0) {
                ds = ds.filter("number in ('" + String.join("','", result) + "')");
            }
        }
        if (TYPE_ACC.equals(cftype.trim())) {
            // 现金类：按凭证和金额降序，把现金金额分配到对方科目
            String amtfield = prefix + "local  desc";
            ds = ds.orderBy(new String[]{"id", amtfield});
            map = buildCashAcctMap(ds, prefix);
            cftype = TYPE_ACC;

        } else {
            if (!getUncash().equals(acct)) {
                acct = acct.trim();
                if (acct.equals(getUnhandle())) {
                    ds = ds.filter("maincfitem = 0");
                } else if (TYPE_ACC.equals(type)) {
                    int levelre = (int) model.getValue(prefix + LEVELRE, index);
                    // An account row at levelre 3 lies under an item row, so only entries with
                    // that item, or without item under the unhandled row, count.
                    if (3 == levelre) {
                        // 按所属现金流量行过滤
                        int cfItemeIndex = getCFItemeIndex(entry, index);
                        String cfIteme = (String) model.getValue(prefix + ACCT, cfItemeIndex);
                        if (cfIteme.equals(getUnhandle())) {
                            ds = ds.filter("maincfitem = 0");
                        } else {
                            String maincfnumber = cfIteme.split("_")[0];
                            String maincfIdExp = createMaincfIdExp(maincfnumber);
                            ds = ds.filter(maincfIdExp);
                        }
                    }
                    Set<String> result = new HashSet<>();
                    getLeafAccount(getDataSetByNumber(acct.split("_")[0]), result);
                    if (result.size() > 0) {
                        ds = ds.filter("number in ('" + String.join("','", result) + "')");
                    }
                } else if (TYPE_CF.equals(type)) {
                    String maincfnumber = acct.split("_")[0];
                    String maincfIdExp = createMaincfIdExp(maincfnumber);
                    ds = ds.filter(maincfIdExp);
                }
            }
            ds = ds.filter("mainstatus != '3' or maincfitem != 0L");
            if (prefix.equals("debit")) {
                ds = ds.addField("case when maincfitem != 0 then maincfamount else creditlocal-debitlocal end", "amt");
            } else {
                ds = ds.addField("case when maincfitem != 0 then maincfamount else debitlocal-creditlocal end", "amt");
            }
            // 计算金额
            map = buildUnCashAcctMap(ds, prefix);
            cftype = TYPE_CF;
        }
        ds.close();
        if (TYPE_CF.equals(type)) {
            // Item rows always roll up to level 1, whatever their own name.
            map = computeCashFlowAccount(CFTYPE, map);
        } else {
            map = computeCashFlowAccount(acct, map);
        }
        return map;
    }

    private String createMaincfIdExp(String maincfnumber) {
        // Collects every cached item id whose number matches; ids 11 and 12 give maincfitem in (
        // 11,12 ). No match raises an error instead of building an empty list.
        Set<Long> cfItemIdSet = getCFItemIdByNumber(maincfnumber);
        Set<String> cfItemIds = cfItemIdSet.stream().map(e -> String.valueOf(e)).collect(Collectors.toSet());
        logger.info("[T_preset]createMaincfIdExp, maincfnumber: {}, cfItemIds: {}", maincfnumber, cfItemIds);
        if (cfItemIds.size() == 0) {
            throw new KDBizException("cfItemIds is empty, maincfnumber: " + maincfnumber);
        }
        String exp = " maincfitem in ( " + String.join(",", cfItemIds) + " ) ";
        logger.info("[T_preset]createMaincfIdExp, maincfnumber: {}, exp: {}", maincfnumber, exp);
        return exp;
    }

    private Set<Long> getCFItemIdByNumber(String maincfnumber) {
        // Scans all cached items, so one number can yield several ids.
        Map<Long, DynamicObject> cfItemMap = batchLoadCfItem();
        logger.info("[T_preset]getCFItemIdByNumber, maincfnumber: {}, exp: {}", maincfnumber, cfItemMap.size());
        Set<Long> cfItemIds = new HashSet<>(1);
        for (DynamicObject cfItem : cfItemMap.values()) {
            String number = cfItem.getString("number");
            if (maincfnumber.equals(number)) {
                Long itemId = cfItem.getLong("id");
                cfItemIds.add(itemId);
            }
        }
        return cfItemIds;
    }

    /**
     * 按科目树把科目汇总到目标层级
     */
    private Map<String, CashFlowDesignate> computeCashFlowAccount(String acct, Map<String, CashFlowDesignate> map) {
        // A row 1002_Bank at level 1 gives target level 2, and entries on 100201 at level 2 and
        // 10020101 at level 3 both climb to 100201, merging into one group keyed by its master id.
        // The target level comes from the first entry whose ancestors include the row's number.
        // Without an underscore, as for item rows, level 1 is used, and entries whose node is
        // shallower than the target are skipped.
        long computeCashFlowAccountStart = System.currentTimeMillis();
        Map<Object, TreeNode> accIdMap = getAccountMap();
        Map<String, CashFlowDesignate> newMap = new LinkedHashMap<>();
        String[] s = acct.split("_");
        int level = 0;
        if (s.length != 1) {
            for (Map.Entry<String, CashFlowDesignate> entry : map.entrySet()) {
                Long id = Long.valueOf(entry.getKey());
                TreeNode node = accIdMap.get(id);
                // 追查到上级
                TreeNode nodeL = getNodeByLevel(node, s[0]);
                if (null == nodeL) {
                    continue;
                }
                level = (int) nodeL.getPropValue("level") + 1;
                break;
            }
        } else {
            level = 1;
        }
        logger.info("[T_preset]print cashFlowDesignate map keySet: " + map.keySet());
        for (Map.Entry<String, CashFlowDesignate> entry : map.entrySet()) {
            Long id = Long.valueOf(entry.getKey());
            TreeNode node = accIdMap.get(id);
            node = getNodeByLevel(node, level);
            if (node == null) {
                logger.info(String.format("getNodeByLevel() return null! node=%s,level=%s", node, level));
                continue;
            }
            CashFlowDesignate value = entry.getValue();
            String name = node.getPropValue("number") + "_" + node.getPropValue("name");
            value.setName(name);
            value.setLevel((int) node.getPropValue("level") + "");
            // 同一上级科目合并
            String idKey = String.valueOf(node.getMasterId());
            // Merging adds the later group's voucher ids and amount into the first one kept for
            // that master id.
            newMap.compute(idKey, (k, v) -> {
                if (v == null) {
                    return value;
                }
                final Set<Long> entryIds = v.getEntryIds();
                entryIds.addAll(value.getEntryIds());
                v.setAmt(v.getAmt().add(value.getAmt()));
                return v;
            });
        }

        logger.info("[T_preset]print cashFlowDesignate newmap keySet: " + newMap.keySet());
        long computeCashFlowAccountEnd = System.currentTimeMillis();
        logger.info("[T_preset]computeCashFlowAccount_cost: {} ms", (computeCashFlowAccountEnd - computeCashFlowAccountStart));
        return newMap;
    }

    /**
     * 向上查找编码为指定值的节点
     */
    private TreeNode getNodeByLevel(TreeNode node, String acct) {
        // Returns null when no ancestor has that number.
        String number = (String) node.getPropValue("number");
        if (number.equals(acct)) {
            return node;
        }
        if (null != node.getParent()) {
            return getNodeByLevel(node.getParent(), acct);
        }
        return null;
    }

    /**
     * 向上查找指定级别的节点
     **/
    private TreeNode getNodeByLevel(TreeNode node, int level) {
        // Returns null when the node is null or already shallower than the level.
        if (node == null) {
            return null;
        }
        int nodeLevel = (int) node.getPropValue("level");
        if (nodeLevel == level) {
            return node;
        }
        if (nodeLevel > level) {
            return getNodeByLevel(node.getParent(), level);
        }
        return null;
    }


    private TreeNode getParentNode(TreeNode node) {
        // Returns the root of the node's tree.
        if (null != node.getParent()) {
            return getParentNode(node.getParent());
        }
        return node;
    }

    private String getTopAcct(Long acctId) {
        // Number of the root of the account tree holding acctId; getAcctIndexS uses it to find the
        // top account row.
        Map<Object, TreeNode> accIdMap = getAccountMap();
        TreeNode nodeCur = accIdMap.get(acctId);
        TreeNode node = getParentNode(nodeCur);
        return (String) node.getPropValue("number");
    }


    private int calculateLevelre(String entry, String prefix, int index, String cftype, String type) {
        // Children of a levelre-1 row get levelre 2. Otherwise the deepest levelre at or above the
        // row is taken, and if that is 1 the answer is 2. Failing that, a row above with the same
        // cftype and type lends its levelre, and if none exists the answer is the deepest plus
        // one. Expanding an item row at levelre 2 into accounts with no account row above gives 3.
        IDataModel model = getModel();
        model.getEntryEntity(entry).size();
        int levelre = 0;
        if ((int) model.getValue(prefix + LEVELRE, index) == 1) {
            return 2;
        }
        for (int i = index; i >= 0; i--) {
            int levelreOth = (int) model.getValue(prefix + LEVELRE, i);
            if (levelreOth > levelre) {
                levelre = levelreOth;
            }
        }
        if (levelre == 1) {
            return ++levelre;
        }
        for (int i = index; i > 0; i--) {
            String cftypeold = (String) model.getValue(prefix + CFTYPE, i);
            String typeold = (String) model.getValue(prefix + TYPE, i);
            if (cftypeold.equals(cftype) && typeold.equals(type)) {
                return (int) model.getValue(prefix + LEVELRE, i);
            }
        }
        return ++levelre;
    }

    private void updateModel(String entry, String prefix, IDataModel model, int index,
                             Map<String, CashFlowDesignate> map, String cftype) {
        // Replaces the row's shown descendants with one child per map entry, sorted by name, and
        // leaves the grid selection on the last inserted row. Removed rows lose their cache keys.
        // New rows get keys from one batch of global ids, a level one deeper, levelre from
        // calculateLevelre and accountid from the map key. A null or empty map changes only the
        // cache flush and selection.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entry);
        EntryGrid entryGrid = this.getControl(entry);
        int[] selectRows = entryGrid.getSelectRows();
        logger.info("[T_preset]detected_indexOutOfBound: entry: {}, index: {}, entryCurrentRowIndex: {}, selectRows: {}",
                entry, index, entryCurrentRowIndex,
                null == selectRows ? "null" : Arrays.stream(selectRows).boxed().collect(Collectors.toList()));
        if (null != map && map.size() > 0) {
            int level = (int) model.getValue(prefix + LEVEL, index);
            model.getDataEntity(true);
            int count = (int) model.getValue(prefix + COUNT, index);
            // 真实的分录长度
            count += getDisplayCount(model, index, entry, prefix, level);
            Map<Long, Set<Long>> keyToVoucherIds = getCache();
            // The issuperiorcf flag replaces the row itself: it is deleted with its key, and the
            // children go under the row above, one level higher. The flag is reset so it applies
            // only once.
            String updatesuperiorcf = this.getPageCache().get("issuperiorcf");
            if (StringUtils.isNotEmpty(updatesuperiorcf) && Boolean.parseBoolean(updatesuperiorcf)) {
                this.getPageCache().put("issuperiorcf", Boolean.FALSE.toString());
                keyToVoucherIds.remove(Long.valueOf(model.getValue(prefix + INFO, index).toString()));
                // 删除当前行，新行插入到上一行之后
                model.deleteEntryRow(entry, index);
                level--;
                index--;
            } else {
                // Deleting from the last descendant upward keeps the lower indices valid while
                // their keys are removed.
                for (int i = count + index; i > index; i--) {
                    keyToVoucherIds.remove(Long.valueOf(model.getValue(prefix + INFO, i).toString()));
                    model.deleteEntryRow(entry, i);
                }
            }

            model.setValue(prefix + COUNT, 0, index);
            model.setValue(prefix + COUNT, map.size(), index);
            level++;
            int lastIndex = index;
            List<Map.Entry<String, CashFlowDesignate>> list = new ArrayList<>(map.entrySet());
            // Sorting by display name fixes the child order, for example 1001_Cash before
            // 1002_Bank.
            list.sort(Comparator.comparing(e -> e.getValue().getName()));
            // One batch call supplies a distinct key for every child.
            long[] infoKey = batchGenGlobalIds(list.size());
            int keyIndex = 0;
            for (Map.Entry<String, CashFlowDesignate> entryMap : list) {
                CashFlowDesignate c = entryMap.getValue();
                keyToVoucherIds.put(infoKey[keyIndex], c.getEntryIds());
                keyIndex++;
            }
            putCache(keyToVoucherIds);
            keyIndex = 0;
            for (Map.Entry<String, CashFlowDesignate> entryMap : list) {
                CashFlowDesignate c = entryMap.getValue();
                Map<String, Object> rowData = new HashMap<>();
                rowData.put(AMT, c.getAmt());
                rowData.put(LEVEL, level);
                rowData.put(LEVELRE, calculateLevelre(entry, prefix, index, cftype, c.getType()));
                rowData.put(ACCT, c.getName());
                rowData.put(ACCTID, entryMap.getKey());
                rowData.put(INFO, Long.toString(infoKey[keyIndex]));
                rowData.put(CFTYPE, cftype);
                rowData.put(TYPE, c.getType());
                rowData.put(COUNT, 0);
                index++;
                addNewEntryRow(entry, prefix, index, rowData);
                keyIndex++;
            }
            // The parent row was already packed, so its changed count reaches the client through
            // flushLashtoptionColumn; the new rows get visibility through the package listener.
            flushLashtoptionColumn(entry, lastIndex);
        }
        model.updateCache();
        EntryGrid eg = this.getControl(entry);
        eg.selectRows(index);
    }

    private void flushLashtoptionColumn(String entryKey, int lastIndex) {
        // Sends a client update for one row's operation column with one visibility flag per item;
        // the item order has to match makeOperationColItems.
        IDataModel model = getModel();
        String opCols = entryKey.equals(ENTRY_D) ? "operationcolumnd" : "operationcolumnc";
        String prefix = entryKey.equals(ENTRY_D) ? "debit" : "credit";
        OperationColumn operationColum = this.getControl(opCols);
        List<OperationColItem> operationColItems = operationColum.getOperationColItems();
        DynamicObject obj = model.getEntryRowEntity(entryKey, lastIndex);
        boolean[] ocim = makeOperationColItems(obj, prefix);
        Set<Map<String, Object>> itemspropSet = new HashSet<>(operationColItems.size());
        itemspropSet.add(itemsprops(operationColItems.get(0).getOperationKey(), ocim[0]));
        itemspropSet.add(itemsprops(operationColItems.get(1).getOperationKey(), ocim[1]));
        itemspropSet.add(itemsprops(operationColItems.get(2).getOperationKey(), ocim[2]));
        itemspropSet.add(itemsprops(operationColItems.get(3).getOperationKey(), ocim[3]));
        itemspropSet.add(itemsprops(operationColItems.get(4).getOperationKey(), ocim[4]));
        itemspropSet.add(itemsprops(operationColItems.get(5).getOperationKey(), ocim[5]));
        Map<String, Object> columnp = new HashMap<>();
        columnp.put("k", opCols);
        columnp.put("r", lastIndex);
        columnp.put("v", itemspropSet);
        List<Map<String, Object>> kList = new ArrayList<>(1);
        kList.add(columnp);
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("k", entryKey);
        dataMap.put("fieldstates", kList);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("u", dataMap);
    }

    private Map<String, Object> itemsprops(String opk, boolean visible) {
        Map<String, Object> map = new HashMap<>();
        map.put("opk", opk);
        map.put("visible", visible);
        return map;
    }


    // 现金类：按凭证把现金金额分配到对方科目
    private Map<String, CashFlowDesignate> buildCashAcctMap(DataSet ds, String prefix) {
        // Rows arrive sorted by voucher. Within a voucher, entries on the opposite side become
        // candidates carrying their opposite-side amount, and entries on the grid's side add to
        // the cash total. On a voucher change with a nonzero total, compute splits that total
        // across the candidates in row order.
        Map<String, CashFlowDesignate> map = new LinkedHashMap<>();
        List<CashFlowDesignate> list = new ArrayList<>();
        CashFlowDesignate cf = null;
        BigDecimal cdamt = BigDecimal.ZERO;
        long voucherId = 0;
        // The grid's own side is identified by this entrydc value: 1 for debit, -1 for credit.
        String DC = prefix.equals("debit") ? "1" : "-1";
        String sumField = prefix.equals("debit") ? "creditlocal" : "debitlocal";

        for (Row row : ds) {
            if ((voucherId != 0) && (row.getLong("id") != voucherId) && cdamt.signum() != 0) {
                compute(list, cdamt, map);
                list.clear();
                cdamt = BigDecimal.ZERO;
            }
            voucherId = row.getLong("id");
            // 对方分录
            if (!row.getString("entrydc").equals(DC)) {
                // Candidates are keyed by account master id, so mergeMap joins the same account
                // across vouchers.
                String key = String.valueOf(row.getLong("entries.account.masterid"));
                cf = new CashFlowDesignate();
                cf.setAmt(row.getBigDecimal(sumField));
                cf.setName(key);
                Set<Long> ids = new HashSet<>(16);
                ids.add(row.getLong("id"));
                cf.setEntryIds(ids);
                list.add(cf);
                cf.setType(TYPE_ACC);
            } else {
                cdamt = cdamt.add(row.getBigDecimal(prefix + "local"));
            }
        }
        compute(list, cdamt, map);
        return map;
    }

    private void compute(List<CashFlowDesignate> list, BigDecimal dcamt, Map<String, CashFlowDesignate> map) {
        // Candidates get their full amount until the cash total runs out. The candidate that
        // reaches it is cut to the remainder, and the rest get nothing; cash 500 with candidates
        // 300 and 400 gives 300 and 200.
        for (CashFlowDesignate c : list) {
            if (c.getAmt().compareTo(dcamt) >= 0) {
                c.setAmt(dcamt);
                this.mergeMap(map, c);
                break;
            }
            this.mergeMap(map, c);
            dcamt = dcamt.subtract(c.getAmt());
        }
    }

    private void mergeMap(Map<String, CashFlowDesignate> map, CashFlowDesignate c) {
        // Merges by name, which holds the account master id, adding ids and amount.
        if (map.get(c.getName()) == null) {
            map.put(c.getName(), c);
        } else {
            CashFlowDesignate cf = map.get(c.getName());
            cf.getEntryIds().addAll(c.getEntryIds());
            cf.setAmt(cf.getAmt().add(c.getAmt()));
        }
    }

    private String transfterStr(Set<Long> entryIds, boolean getFirst) {
        // With getFirst only the first element is returned; otherwise ids are joined by commas, so
        // 5 and 7 give 5,7.
        if (getFirst) {
            return entryIds.iterator().next().toString();
        }
        StringBuilder s = new StringBuilder();
        for (Long id : entryIds) {
            s.append(id).append(',');
        }
        if (s.length() > 1) {
            s.setLength(s.length() - 1);
        }
        return s.toString();
    }

    private Map<String, CashFlowDesignate> buildUnCashAcctMap(DataSet ds, String prefix) {
        // Groups by account id. Undesignated entries keep amt, while designated ones multiply it
        // by the item's direction sign and by -1 on the credit grid. On the credit grid, a
        // direction o item with maincfamount 80 gives 80 times -1 times -1, which is 80.
        Map<String, CashFlowDesignate> map = new LinkedHashMap<>();
        CashFlowDesignate cf = null;
        Map<Long, DynamicObject> cfItemMap = batchLoadCfItem();
        for (Row row : ds) {
            String name = row.getString("number") + "_" + row.getString("name");
            String key = String.valueOf(row.getLong("account"));
            cf = null;
            BigDecimal amt = row.getBigDecimal("amt");
            Long maincfitemId = row.getLong("maincfitem");
            BigDecimal realAmt;
            if (maincfitemId == 0) {
                realAmt = amt;
            } else {
                BigDecimal dc = BigDecimal.ONE;
                // 贷方反向
                if (prefix.equals("credit")) {
                    dc = dc.negate();
                }
                // 流出项目反向
                DynamicObject cfItem = cfItemMap.get(maincfitemId);
                if (cfItem == null) {
                    throw new KDBizException("cfItem is null, maincfitemId: " + maincfitemId);
                }
                BigDecimal cfDc = BigDecimal.ONE;
                if ("o".equals(cfItem.getString("direction"))) {
                    cfDc = cfDc.negate();
                }
                realAmt = amt.multiply(cfDc).multiply(dc);
            }

            if (map.get(key) == null) {
                Set<Long> set = new HashSet<>();
                set.add(row.getLong("id"));

                cf = new CashFlowDesignate();
                map.put(key, cf);
                cf.setAmt(realAmt);
                cf.setName(name);
                cf.setEntryIds(set);
                cf.setType(TYPE_ACC);
            } else {
                cf = map.get(key);
                cf.setAmt(cf.getAmt().add(realAmt));
                cf.getEntryIds().add(row.getLong("id"));
            }
        }

        logger.info("[T_preset]buildAcctMap map keyset: " + map.keySet());
        return map;
    }

    /**
     * Each voucher's cash-account debit and credit are summed. Credit only goes to credit
     * non-cash, and debit only goes to debit non-cash. Equal sides count as cash on both grids,
     * and with mainstatus other than 0 the voucher also joins the debit non-cash set. Unequal
     * sides put the smaller amount in both cash totals and the difference in the larger side's
     * non-cash total; debit 500 and credit 200 add 200 to both cash totals and 300 to debit
     * non-cash.
     */
    @Override
    protected void doQuery(FilterContext filterContext) {
        long doqueryStart = System.currentTimeMillis();
        final QFilter qFilter = filterContext.getqFilter();
        // Without a filter the grids are left as they are.
        if (qFilter == null) {
            logger.error("filterContext.getqFilter() return null!");
            return;
        }
        logger.info("[T_preset]doQuery qFilter: {}", filterToString(qFilter));
        String selectFields = "id, mainstatus, entries.debitlocal debitlocal,entries.creditlocal creditlocal";
        DataSet ds = getInitDataSet(qFilter, selectFields, true);
        ds = ds.groupBy(new String[]{"id", "mainstatus"})
                .sum("debitlocal")
                .sum("creditlocal").finish();
        BigDecimal[] cash = {BigDecimal.ZERO, // 借方现金类
                BigDecimal.ZERO, // 贷方现金类
                BigDecimal.ZERO, // 借方非现金类
                BigDecimal.ZERO}; // 贷方非现金类
        Set<Long> allCashVoucherIds = new HashSet<>(16);
        Set<Long> notCashDebitVoucherIds = new HashSet<>(16);
        Set<Long> notCashCreditVoucherIds = new HashSet<>(16);
        long time = System.currentTimeMillis();
        int i = 0;
        long groupEnd = 0L;
        for (Row row : ds) {
            if (i == 0) {
                groupEnd = System.currentTimeMillis();
                logger.info("[T_preset]dataset group sum cost : {} ms", (groupEnd - time));
            }
            BigDecimal debit = row.getBigDecimal("debitlocal");
            BigDecimal credit = row.getBigDecimal("creditlocal");
            if (debit.signum() == 0) {
                cash[3] = cash[3].add(credit);
                notCashCreditVoucherIds.add(row.getLong("id"));
            } else if (credit.signum() == 0) {
                cash[2] = cash[2].add(debit);
                notCashDebitVoucherIds.add(row.getLong("id"));
            } else {
                // 现金借贷相等
                if (debit.compareTo(credit) == 0) {
                    String mainStatus = row.getString("mainstatus");
                    if (mainStatus.equals("0")) {
                        cash[0] = cash[0].add(debit);
                        cash[1] = cash[1].add(credit);
                        allCashVoucherIds.add(row.getLong("id"));
                    } else {
                        cash[0] = cash[0].add(credit);
                        cash[1] = cash[1].add(credit);
                        allCashVoucherIds.add(row.getLong("id"));
                        notCashDebitVoucherIds.add(row.getLong("id"));
                    }
                } else if (debit.compareTo(credit) > 0) {
                    // 借方大于贷方，差额计入借方非现金类
                    cash[0] = cash[0].add(credit);
                    cash[1] = cash[1].add(credit);
                    cash[2] = cash[2].add(debit.subtract(credit));
                    allCashVoucherIds.add(row.getLong("id"));
                    notCashDebitVoucherIds.add(row.getLong("id"));
                } else {
                    cash[0] = cash[0].add(debit);
                    cash[1] = cash[1].add(debit);
                    cash[3] = cash[3].add(credit.subtract(debit));
                    allCashVoucherIds.add(row.getLong("id"));
                    notCashCreditVoucherIds.add(row.getLong("id"));
                }
            }
            i++;
        }
        ds.close();
        long foreachEnd = System.currentTimeMillis();
        logger.info("[T_preset]for each cost : {} ms, count: {}", (foreachEnd - groupEnd), i);

        // Three keys are generated, and the cash rows of both grids share the first key and the
        // same voucher set.
        long[] genClobalids = batchGenGlobalIds(3);
        Map<Long, Set<Long>> voucherIdCache = getCache();
        if (voucherIdCache == null) {
            voucherIdCache = new HashMap<>(3);
        }
        // Clearing drops every key of the previous tree before the grids are emptied.
        voucherIdCache.clear();
        IDataModel model = getModel();
        model.deleteEntryData(ENTRY_D);
        model.deleteEntryData(ENTRY_C);
        // Zero totals produce no row, so a grid may hold only one top row or none.
        if (cash[0].signum() != 0) {
            voucherIdCache.put(genClobalids[0], allCashVoucherIds);
            setModelValue(TYPE_ACC, cash[0], Long.toString(genClobalids[0]), ENTRY_D);
        }
        if (cash[2].signum() != 0) {
            voucherIdCache.put(genClobalids[1], notCashDebitVoucherIds);
            setModelValue(TYPE_CF, cash[2], Long.toString(genClobalids[1]), ENTRY_D);
        }
        if (cash[1].signum() != 0) {
            voucherIdCache.put(genClobalids[0], allCashVoucherIds);
            setModelValue(TYPE_ACC, cash[1], Long.toString(genClobalids[0]), ENTRY_C);
        }
        if (cash[3].signum() != 0) {
            voucherIdCache.put(genClobalids[2], notCashCreditVoucherIds);
            setModelValue(TYPE_CF, cash[3], Long.toString(genClobalids[2]), ENTRY_C);
        }
        putCache(voucherIdCache);
        this.getView().updateView(ENTRY_C);
        this.getView().updateView(ENTRY_D);
        long doqueryEnd = System.currentTimeMillis();
        logger.info("[T_preset]doquery_cost: {} ms", (doqueryEnd - doqueryStart));
    }

    @Override
    protected void doUpdateView() {
    }

    /**
     * Top rows get level and levelre 1 and a label; type stays unset, which makeOperationColItems
     * treats as no type.
     */
    private void setModelValue(String cftype, BigDecimal amt, String infoKey, String entry) {
        IDataModel model = getModel();
        model.beginInit();
        String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
        int index = model.createNewEntryRow(entry);
        if (TYPE_ACC.equals(cftype)) {
            // 现金类
            model.setValue(prefix + ACCT, getCash(), index);
        } else if (TYPE_CF.equals(cftype)) {
            // 非现金类
            model.setValue(prefix + ACCT, getUncash(), index);
        }
        model.setValue(prefix + CFTYPE, cftype, index);
        model.setValue(prefix + AMT, amt, index);
        model.setValue(prefix + INFO, infoKey, index);
        model.setValue(prefix + LEVEL, 1, index);
        model.setValue(prefix + LEVELRE, 1, index);
        model.endInit();

    }

    /**
     * Adds a filter on entries.account over the cash or non-cash account ids of the book, so the
     * result holds entries of that kind.
     */
    private DataSet getInitDataSet(QFilter qFilter, String selectedFields, boolean isCashAccount) {
        Set<Long> filterAccIds = getCashAccIds(isCashAccount);
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(qFilter);
        filters.add(new QFilter("entries.account", "in", filterAccIds));
        return VoucherQueryUtils.queryDataSet(selectedFields,  filters.toArray(new QFilter[]{}), null, -1);
    }

    /**
     * Applies no account restriction and passes the order string through; designateV1In uses it to
     * sort by voucher id.
     */
    private DataSet getInitDataSetV1(QFilter qFilter, String selectFields, String orders) {
        DataSet ds = VoucherQueryUtils.queryDataSet(selectFields, qFilter.toArray(), orders, -1);
        return ds;
    }

    /**
     * Designates with one item for all entries or, when itemId is null, with the item mapped to
     * each entry id; one of the two is required. Only non-cash entries of vouchers with mainstatus
     * 3, 2 or 1 are handled. Each entry's signed amount is its old maincfamount times the old
     * item's direction sign, or credit minus debit, then times the new item's sign. Debit 100 with
     * no old item and a direction o target gives (0 - 100) times -1, which is 100.
     */
    private void designateV1In(QFilter qfilter, Long itemId, Long assgrpId, Set<Long> vchIds, Map<Long, Long> entryidItemIdMap) {
        logger.info("[T_preset]designateV1In itemId:{} assgrpId:{}, vchIds.size: {}, entryidItemIdMap.size: {}, qfilter: {}",
                itemId, assgrpId, vchIds.size(), null == entryidItemIdMap ? "null" : entryidItemIdMap.size(), filterToString(qfilter));
        long designateStart = System.currentTimeMillis();
        if (null == itemId && null == entryidItemIdMap) {
            throw new KDBizException("itemId & entryidItemIdMap is null");
        }
        checkParam(qfilter);
        Set<String> bookIds = new HashSet<>();
        List<DynamicObject> vouList = new ArrayList<>();
        List<Object[]> paramList = new ArrayList<>();
        Map<Long, DynamicObject> vchMap = batchLoadVch(vchIds);
        String selectedFields = "id,entries.id,entries.maincfitem,entries.maincfamount,entries.creditlocal," +
                "entries.debitlocal";
        // 只处理非现金类科目分录
        Set<Long> unCashAccIds = getCashAccIds(false);
        // These conditions are appended to the filter passed in, so the caller's filter object
        // grows.
        qfilter.and(new QFilter("entries.account", "in", unCashAccIds));
        qfilter.and(new QFilter("mainstatus", "in", Arrays.asList("3", "2", "1")));
        try {
            // Ordering by id keeps each voucher's entries together, which the change-of-id
            // grouping below needs.
            DataSet ds = this.getInitDataSetV1(qfilter, selectedFields, "id");
            // A hand-written form of try-with-resources: a close failure after an error is
            // attached as suppressed instead of replacing the error.
            Throwable e = null;
            try {
                if (ds.hasNext()) {
                    Map<Long, BigDecimal> map = new HashMap<>();
                    long voucherId = 0;
                    for (Row row : ds) {
                        logFacts.designateEntriesRows++;
                        // 遇到新凭证时，处理上一个凭证
                        if (voucherId != 0 && row.getLong("id") != voucherId) {
                            CashFlowItemHelper.calVoucherStatusV1(voucherId, map, "1", bookIds, paramList, vouList,
                                    cfItemMapCache, entryidItemIdMap, itemId, assgrpId, vchMap);
                            map.clear();
                        }
                        voucherId = row.getLong("id");
                        Long entryId = row.getLong("entries.id");
                        Long itemIdParam = itemId;
                        if (itemIdParam == null) {
                            itemIdParam = entryidItemIdMap.get(entryId);
                            if (itemIdParam == null) {
                                throw new KDBizException("itemId is null, entryId: " + entryId);
                            }
                        }
                        // cfItemMapCache is read directly, so batchLoadCfItem must have run first,
                        // as preset and designateV1Single make sure.
                        DynamicObject cfItem = cfItemMapCache.get(itemIdParam);
                        if (cfItem == null) {
                            throw new KDBizException("item is null, itemId: " + itemIdParam);
                        }
                        BigDecimal dc = BigDecimal.ONE;
                        if ("o".equals(cfItem.getString("direction"))) {
                            dc = dc.negate();
                        }
                        Long entryItemId = row.getLong("entries.maincfitem");
                        if (entryItemId != 0) {
                            long cfItem1loadSingleFromCacheStart = System.currentTimeMillis();
                            DynamicObject cfItem1 = cfItemMapCache.get(entryItemId);
                            long cfItem1loadSingleFromCacheEnd = System.currentTimeMillis();
                            logFacts.cfItem1loadSingleFromCacheTotalTimes++;
                            logFacts.cfItem1loadSingleFromCacheTotalCost += (cfItem1loadSingleFromCacheEnd - cfItem1loadSingleFromCacheStart);
                            BigDecimal dc1 = BigDecimal.ONE;
                            if ("o".equals(cfItem1.getString("direction"))) {
                                dc1 = dc1.negate();
                            }
                            // Entries that already have an item keep their designated amount,
                            // re-signed for the new item's direction.
                            map.put(row.getLong("entries.id"), row.getBigDecimal("entries.maincfamount").multiply(dc1).multiply(dc));
                        } else {
                            map.put(row.getLong("entries.id"),
                                    row.getBigDecimal("entries.creditlocal").
                                            subtract(row.getBigDecimal("entries.debitlocal"))
                                            .multiply(dc));
                        }
                    }
                    if (voucherId != 0) {
                        CashFlowItemHelper.calVoucherStatusV1(voucherId, map, "1", bookIds, paramList, vouList,
                                cfItemMapCache, entryidItemIdMap, itemId, assgrpId, vchMap);
                    }
                }
                CashFlowItemHelper.saveData(paramList, vouList);
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (ds != null) {
                    if (e != null) {
                        try {
                            ds.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        ds.close();
                    }
                }
            }
        } finally {
            // Balances are recalculated for every touched book even when saving threw.
            if (!bookIds.isEmpty()) {
                String bookIdStr = bookIds.toString();

                String orgBooktype = bookIdStr.substring(1, bookIdStr.length() - 1).trim();
                CashFlowItemHelper.calBal(orgBooktype);
            }
        }
        long designateEnd = System.currentTimeMillis();
        logFacts.designateTotalCost += (designateEnd - designateStart);
        logger.info("[T_preset]designateV1_cost: {} ms, itemId:{} assgrpId:{}, qfilter: {}", (designateEnd - designateStart), itemId, assgrpId, filterToString(qfilter));
    }

    private void designateV1(Long cfItem, Long assgrpId, Multimap<Long, Long> vchIdEntriesIdMap) {
        // A group with at least DEFAULT_BATCH_SIZE voucher-entry pairs is written now in voucher
        // batches. Smaller ones join a ThreadCache buffer that records each entry's item, and the
        // buffer is written once it holds that many pairs. Groups of 400, 400 and 300 pairs flush
        // when the third arrives, with 1100 pairs.
        if (vchIdEntriesIdMap.size() >= DEFAULT_BATCH_SIZE) {
            // 分批
            List<Tuple<Set<Long>, Set<Long>>> batchList = transToBatchList(vchIdEntriesIdMap);
            logger.info("[T_preset]designateV1, vchIdEntriesIdMap.size: {}, batchList.size: {} ",
                    vchIdEntriesIdMap.size(), batchList.size());
            for (Tuple<Set<Long>, Set<Long>> tuple : batchList) {
                logger.info("[T_preset]designateV1In itemId:{} assgrpId:{}, vchIds.size: {}, veIds.size: {}", cfItem, assgrpId, tuple.item1.size(), tuple.item2.size());
                QFilter entryIdFilter = new QFilter("id", "in", tuple.item1).and(new QFilter("entries.id", "in", tuple.item2));
                designateV1In(entryIdFilter, cfItem, assgrpId, tuple.item1, null);
            }
        } else {
            // 不足一批时先累积到线程缓存，达到批量后再处理
            Object designateV1ParamsCache = ThreadCache.get(DESIGNATE_V1_PARAMS_CACHE);
            DesignateV1Params designateV1Params;
            if (null != designateV1ParamsCache) {
                designateV1Params = (DesignateV1Params) designateV1ParamsCache;
            } else {
                designateV1Params = new DesignateV1Params();
            }
            designateV1Params.add(cfItem, vchIdEntriesIdMap);
            if (designateV1Params.vchIdCount >= DEFAULT_BATCH_SIZE) {
                designateV1Pack(designateV1Params);
                ThreadCache.remove(DESIGNATE_V1_PARAMS_CACHE);
            } else {
                ThreadCache.put(DESIGNATE_V1_PARAMS_CACHE, designateV1Params);
            }
        }
    }

    private void designateV1Pack(DesignateV1Params designateV1Params) {
        // itemId is null here, so each entry takes its item from entryidItemIdMap, and buffered
        // groups are written with a null assist group.
        List<Tuple<Set<Long>, Set<Long>>> batchList = transToBatchList(designateV1Params.vchIdEntriesIdMap);
        logger.info("[T_preset]designateV1Pack, designateV1Params.vchIdEntriesIdMap.size: {}, batchList.size: {} ",
                designateV1Params.vchIdEntriesIdMap.size(), batchList.size());
        for (Tuple<Set<Long>, Set<Long>> tuple : batchList) {
            logger.info("[T_preset]designateV1Pack designateV1Params designateV1Params.entryidItemIdMap.size:{}, vchIds.size: {}, " +
                    "veIds.size: {}", designateV1Params.entryidItemIdMap.size(), tuple.item1.size(), tuple.item2.size());
            QFilter entryIdFilter = new QFilter("id", "in", tuple.item1).and(new QFilter("entries.id", "in", tuple.item2));
            designateV1In(entryIdFilter, null, null, tuple.item1, designateV1Params.entryidItemIdMap);
        }
    }

    private void designateV1Single(QFilter qfilter, long itemId, long assgrpId, Set<Long> vids) {
        // Splits the voucher ids into chunks of DEFAULT_BATCH_SIZE, each combined with the row
        // filter, so 2100 ids run as 999, 999 and 102.
        logFacts.init();
        // 加载现金流量项目缓存
        batchLoadCfItem();
        Set<Long> subVids = new HashSet<>(DEFAULT_BATCH_SIZE);
        for (Long vid : vids) {
            subVids.add(vid);
            if (subVids.size() >= DEFAULT_BATCH_SIZE) {
                QFilter fidQF = new QFilter("id", "in", subVids);
                fidQF.and(qfilter);
                designateV1In(fidQF, itemId, assgrpId, subVids, null);
                subVids.clear();
            }
        }
        if (subVids.size() > 0) {
            QFilter fidQF = new QFilter("id", "in", subVids);
            fidQF.and(qfilter);
            designateV1In(fidQF, itemId, assgrpId, subVids, null);
        }
    }

    private void showConfirmTip(String tip) {
        // The callback id designate routes the answer to openCashFlowItem through confirmCallBack.
        ConfirmCallBackListener designate = new ConfirmCallBackListener("designate");
        this.getView().showConfirm(tip, MessageBoxOptions.OKCancel, designate);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String id = evt.getCallBackId();
        switch (id) {
            case "designate":
                // Only a Yes answer continues; any other answer ends the flow.
                if (evt.getResult().equals(MessageBoxResult.Yes)) {
                    openCashFlowItem();
                }
                break;
            case "preset":
                if (evt.getResult().equals(MessageBoxResult.Yes)) {
                    preset();
                }
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // After an item is chosen, items with assist dimensions open the assist dialog and park
        // the item id under cfitemid for the second callback. Other items are designated at once
        // with assist group 0. Either way, addCFItem is stored before reload, because
        // relodaCaseAcctFunc reads it through getCfitemName.
        if ("openCashFlowItem".equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                ListSelectedRowCollection row = (ListSelectedRowCollection) returnData;
                // Only the first selected row is used.
                long id = (long) row.get(0).getPrimaryKeyValue();
                if (isSetAssgrp(id)) {
                    FormShowParameter show = new FormShowParameter();
                    show.setFormId("gl_accdesignate_assgrp");
                    show.setCloseCallBack(new CloseCallBack(this, "openassgrpview"));
                    show.setCustomParam("cfid", id);
                    FilterContext filterContext = getFilterContextFromPageCache();
                    show.setCustomParam("org", filterContext.getOrgId().toString());
                    show.setCustomParam("booktype", filterContext.getBookTypeId().toString());
                    String entry = getPageCache().get("entrykey");
                    String prefix = entry.equals(ENTRY_D) ? "debit" : "credit";
                    int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entry);
                    show.setCustomParam("voucherid", this.getCacheVoucherIds((String) getModel().getValue(prefix + INFO,
                            entryCurrentRowIndex)));
                    String type = (String) getModel().getValue(prefix + TYPE, entryCurrentRowIndex);
                    if (!TYPE_ACC.equals(type)) {
                        // Non-account rows pass the id of their owning account row.
                        entryCurrentRowIndex = getRightAcctNumIndex(prefix, entryCurrentRowIndex);
                    }
                    if (entryCurrentRowIndex > 1) {
                        show.setCustomParam("acctid", getModel().getValue(prefix + ACCTID, entryCurrentRowIndex));
                    }
                    show.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(show);
                    // 保存指定现金流量项目id
                    getPageCache().put(CFITEMID, String.valueOf(id));
                } else {
                    setCFItem(id, 0L);
                    this.getPageCache().put("addCFItem", String.valueOf(id));
                    reload(this.getPageCache().get("entrykey"));
                }
            }
        } else if ("openassgrpview".equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (null != returnData) {
                // 核算维度指定现金流量处理
                long assgrpId = (long) returnData;
                // The item id parked by the first callback pairs with the assist group returned
                // here.
                long cfId = Long.parseLong(this.getPageCache().get(CFITEMID));
                setCFItem(cfId, assgrpId);
                this.getPageCache().put("addCFItem", String.valueOf(cfId));
                reload(this.getPageCache().get("entrykey"));
            }
        }
    }

    private boolean isSetAssgrp(long id) {
        // True when the first row returned for the item has a non-zero assist type.
        DynamicObjectCollection col = QueryServiceHelper.query("gl_cashflowitem", "id,assistentry.asstypeid",
                new QFilter[]{new QFilter("id", "=", id)});
        if (col.get(0).getLong("assistentry.asstypeid") != 0) {
            return true;
        }
        return false;
    }

    private void openCashFlowItem() {
        // Lists leaf items of type 1 that are enabled, visible to the page's organization, not
        // flagged isprefit and not direction b. Closing returns through the openCashFlowItem
        // action.
        FilterContext filterContext = getFilterContextFromPageCache();
        ListShowParameter bsp = ShowFormHelper.createShowListForm("gl_cashflowitem", false);
        CloseCallBack callBack = new CloseCallBack(this, "openCashFlowItem");
        bsp.setCloseCallBack(callBack);
        QFilter filter1 = new QFilter("type", "=", "1");
        QFilter filter2 = new QFilter("isleaf", "=", "1").and(new QFilter("isprefit", "=", Boolean.FALSE)).and(new QFilter("direction", "!=", "b"));
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", filterContext.getOrgId());
        QFilter enableFilter = new QFilter("enable", "=", "1");
        List<QFilter> qFilters = bsp.getListFilterParameter().getQFilters();
        qFilters.add(filter1);
        qFilters.add(filter2);
        qFilters.add(enableFilter);
        qFilters.add(orgFilter);
        bsp.setUseOrgId(filterContext.getOrgId());
        this.getView().showForm(bsp);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only the account column links. Account rows open the vouchers in the row's set, and item
        // rows open the cash flow list for the item number, or with an empty number for the
        // unhandled row.
        String fieldName = evt.getFieldName();
        String prefix = fieldName.startsWith("credit") ? "credit" : "debit";
        if (fieldName.endsWith("account")) {
            int index = evt.getRowIndex();
            String type = (String) this.getModel().getValue(prefix + TYPE, index);
            if (TYPE_ACC.equals(type)) {
                String infoKey = (String) this.getModel().getValue(prefix + INFO, index);
                Set<Long> ids = getCacheVoucherIds(infoKey);
                QFilter fid = new QFilter("id", "in", ids);
                hyperVoucher(fid);
            } else if (TYPE_CF.equals(type)) {
                String itemName = (String) this.getModel().getValue(prefix + ACCT, index);
                itemName = itemName.trim();
                String num = itemName.split("_")[0];
                String infoKey = (String) this.getModel().getValue(prefix + INFO, index);
                Set<Long> ids = getCacheVoucherIds(infoKey);
                // 未处理，不指定
                if (getUnhandle().equals(itemName)) {
                    hyperCashFlowList("", ids, "main");
                } else {
                    hyperCashFlowList(num, ids, "main");
                }
            } else {
                logger.info(String.format("未知的跳转类型,type=%s", type));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // Export needs its own permission; without it an error shows and nothing is exported.
        if ("exportexcel".equals(key)) {
            //判断用户是否有[T型账户指定-引出] 功能权限
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            String appId = AppMetadataCache.getAppInfo("gl").getId();
            HasPermOrgResult hasPermOrg = PermissionServiceHelper.getAllPermOrgs(userId, "10", appId,
                    "gl_accdesignate", "0YH1MN9OTQ4J");
            if (null == hasPermOrg || (!hasPermOrg.hasAllOrgPerm() && hasPermOrg.getHasPermOrgs().size() == 0)) {
                this.getView().showErrorNotification(ResManager.loadKDString("无[T型账户指定]的操作[引出]的功能权限，请联系管理员。", "MainDesignateEdit_19",
                        "fi-gl-formplugin", new Object[0]));
                return;
            }
            AccDesignateExportHelper accDesignateExportHelper = new AccDesignateExportHelper(this.getView());
            accDesignateExportHelper.exportEntry();
        }
    }

    private Map<Long, DynamicObject> batchLoadVch(Set<Long> vchIds) {

        // Loads the full voucher objects of the batch once, so calVoucherStatusV1 can use them by
        // id.
        long batchLoadVchStart = System.currentTimeMillis();
        Map<Long, DynamicObject> vchMap = new HashMap<>(vchIds.size());
        DynamicObject[] vchArr = BusinessDataServiceHelper.load(vchIds.toArray(), EntityMetadataCache.getDataEntityType("gl_voucher"));
        for (int i = 0; i < vchArr.length; i++) {
            DynamicObject vch = vchArr[i];
            long id = vch.getLong("id");
            vchMap.put(id, vch);
        }
        long batchLoadVchEnd = System.currentTimeMillis();
        logFacts.batchLoadTotal += vchIds.size();
        logFacts.batchLoadTotalCost += (batchLoadVchEnd - batchLoadVchStart);
        return vchMap;
    }

    private Map<Long, DynamicObject> batchLoadCfItem() {
        // On the first call, every cash flow item is loaded from cache with no filter, and the map
        // is reused after that.
        if (cfItemMapCache == null) {
            long batchLoadCFStart = System.currentTimeMillis();
            Map<Long, DynamicObject> cfItemMap = new HashMap<>(8);
            Map<Object, DynamicObject> resMap = BusinessDataServiceHelper.loadFromCache("gl_cashflowitem", null);
            for (Map.Entry<Object, DynamicObject> entry : resMap.entrySet()) {
                long id = (long) entry.getKey();
                cfItemMap.put(id, entry.getValue());
            }
            cfItemMapCache = cfItemMap;
            long batchLoadCFEnd = System.currentTimeMillis();
            logFacts.batchLoadCFTotal += cfItemMap.size();
            logFacts.batchLoadCFTotalCost += (batchLoadCFEnd - batchLoadCFStart);
        }
        return cfItemMapCache;
    }

    /**
     * 按每批 999 张凭证拆分凭证id和分录id
     */
    private List<Tuple<Set<Long>, Set<Long>>> transToBatchList(Multimap<Long, Long> vchIdEntriesIdMap) {
        // All entries of a voucher stay in the same batch, and a batch closes at 999 vouchers;
        // 2000 vouchers become batches of 999, 999 and 2, each carrying its vouchers' entry ids.
        List<Tuple<Set<Long>, Set<Long>>> batchList = new ArrayList<>(8);
        Set<Long> vchIdSet = new HashSet<>(DEFAULT_BATCH_SIZE);
        Set<Long> veIdSet = new HashSet<>(DEFAULT_BATCH_SIZE);
        for (Map.Entry<Long, Collection<Long>> entry : vchIdEntriesIdMap.asMap().entrySet()) {
            vchIdSet.add(entry.getKey());
            veIdSet.addAll(entry.getValue());
            if (vchIdSet.size() >= DEFAULT_BATCH_SIZE) {
                batchList.add(Tuple.create(vchIdSet, veIdSet));
                vchIdSet = new HashSet<>(DEFAULT_BATCH_SIZE);
                veIdSet = new HashSet<>(DEFAULT_BATCH_SIZE);
            }
        }
        if (vchIdSet.size() > 0) {
            batchList.add(Tuple.create(vchIdSet, veIdSet));
        }
        return batchList;
    }

    private Set<Long> getCashAccIds(boolean isCash) {
        // Unions two queries. The first takes accounts assigned to the book's organization through
        // the usage table, and the second takes accounts with control strategy 5 in the same
        // account table, regardless of organization. Both apply the cash flag test and the period
        // validity test.
        FilterContext filterContext = getFilterContextFromPageCache();
        AccountBookInfo book = filterContext.getBook();
        Set<Long> accountIdSet = new HashSet<>(8);

        SqlBuilder commonAccSql = new SqlBuilder();
        commonAccSql.append("SELECT distinct(u.fdataid) id FROM T_BD_ACCOUNT_U AS u INNER JOIN T_BD_ACCOUNT AS c ON u.fdataid = c.fid WHERE ");
        appendCashCondition(commonAccSql, isCash);
        appendPeriodCondition(commonAccSql, filterContext);
        commonAccSql.append(" AND u.fuseorgid = ? ", book.getOrgId());
        commonAccSql.append(" AND c.faccounttableid = ? ", book.getAccountTableId());
        try (DataSet dataSet = DB.queryDataSet(MainDesignateEdit.class.getName(), DBRoute.of("gl"), commonAccSql)) {
            for (Row row : dataSet) {
                accountIdSet.add(row.getLong("id"));
            }
        }

        SqlBuilder shareAccSql = new SqlBuilder();
        shareAccSql.append("SELECT distinct(c.fid) id FROM T_BD_ACCOUNT AS c WHERE ");
        appendCashCondition(shareAccSql, isCash);
        appendPeriodCondition(shareAccSql, filterContext);
        shareAccSql.append(" AND c.fctrlstrategy = '5' ");
        shareAccSql.append(" AND c.faccounttableid = ? ", book.getAccountTableId());
        try (DataSet dataSet = DB.queryDataSet(MainDesignateEdit.class.getName(), DBRoute.of("gl"), shareAccSql)) {
            for (Row row : dataSet) {
                accountIdSet.add(row.getLong("id"));
            }
        }
        logger.info("[T_preset]getCashAccIds, isCash:{}, orgId:{}, PeriodId:{}, PeriodIds:{}, accountIdSet:{}",
                isCash, book.getOrgId(), filterContext.getPeriodId(), filterContext.getPeriodIds(), accountIdSet);
        return accountIdSet;
    }

    private void appendPeriodCondition(SqlBuilder sqlBuilder, FilterContext filterContext) {
        // A single period adds the account start date up to the period end date and the account
        // end date after it. Several periods add an OR of such pairs inside one bracket, skipping
        // periods not found, so two periods give and ( ( ... ) or ( ... ) ). When none is found,
        // nothing is added.
        if (filterContext.getPeriodId() != null) {
            DynamicObject periodDO = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                    new QFilter("id", "=", filterContext.getPeriodId()).toArray());
            if (null != periodDO) {
                Date periodEndDate = periodDO.getDate("enddate");
                sqlBuilder.append(" and c.fstartdate <= ? ", periodEndDate);
                sqlBuilder.append(" and c.fenddate > ? ", periodEndDate);
            }
        } else if (filterContext.getPeriodIds() != null) {
            int i= 0 ;
            for (Long periodId :filterContext.getPeriodIds()) {
                DynamicObject periodDO = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                        new QFilter("id", "=", periodId).toArray());
                if (null != periodDO) {
                    i++;
                    if (i == 1 ){//首条记录
                        sqlBuilder.append("  and ( ");
                    }else {
                        sqlBuilder.append("  or ");
                    }
                    Date periodEndDate = periodDO.getDate("enddate");
                    sqlBuilder.append(" ( c.fstartdate <= ? ", periodEndDate);
                    sqlBuilder.append(" and c.fenddate > ? ", periodEndDate);
                    sqlBuilder.append("  ) ");
                }
            }
            if (i>0){
                sqlBuilder.append("  ) ");
            }
        }

    }

    private void appendCashCondition(SqlBuilder sqlBuilder, boolean isCash) {
        // Cash means any of cash, bank or cash equivalent is 1; non-cash needs all three to differ
        // from 1.
        if (isCash) {
            sqlBuilder.append(" (c.fiscash = '1' or c.fisbank = '1' or c.fiscashequivalent = '1' )");
        } else {
            sqlBuilder.append(" (c.fiscash != '1' and c.fisbank != '1' and c.fiscashequivalent != '1' )");
        }
    }

    // 防止打印一整个查询日志
    private String filterToString(QFilter qfilter) {
        // Each recombined part is cut to its first 100 characters and followed by a semicolon.
        QFilter[] qFilters = qfilter.recombine();
        StringBuilder sb = new StringBuilder();
        for (QFilter qf : qFilters) {
            String qfs = qf.toString();
            if (qfs.length() > 100) {
                String substring = qfs.substring(0, 100);
                sb.append(substring);
            } else {
                sb.append(qfs);
            }
            sb.append(';');
        }
        return sb.toString();
    }

    /**
     * Filled by designateV1In, batchLoadVch and batchLoadCfItem, printed by preset through
     * toString, and reset to 0 by init.
     */
    private static class LogFacts {
        private Long designateEntriesRows;
        private Long designateTotalCost;
        private Long cfItem1loadSingleFromCacheTotalCost;
        private Long cfItem1loadSingleFromCacheTotalTimes;
        private Long batchLoadTotal;
        private Long batchLoadTotalCost;
        private Long batchLoadCFTotal;
        private Long batchLoadCFTotalCost;

        public LogFacts() {
            init();
        }

        public final void init() {
            this.designateEntriesRows = 0L;
            this.designateTotalCost = 0L;
            this.cfItem1loadSingleFromCacheTotalCost = 0L;
            this.cfItem1loadSingleFromCacheTotalTimes = 0L;
            this.batchLoadTotal = 0L;
            this.batchLoadTotalCost = 0L;
            this.batchLoadCFTotal = 0L;
            this.batchLoadCFTotalCost = 0L;
        }

        @Override
        public String toString() {
            return "LogFacts{" +
                    "designateEntriesRows=" + designateEntriesRows +
                    ", designateTotalCost=" + designateTotalCost +
                    ", cfItem1loadSingleFromCacheTotalCost=" + cfItem1loadSingleFromCacheTotalCost +
                    ", cfItem1loadSingleFromCacheTotalTimes=" + cfItem1loadSingleFromCacheTotalTimes +
                    ", batchLoadTotal=" + batchLoadTotal +
                    ", batchLoadTotalCost=" + batchLoadTotalCost +
                    ", batchLoadCFTotal=" + batchLoadCFTotal +
                    ", batchLoadCFTotalCost=" + batchLoadCFTotalCost +
                    '}';
        }
    }

    /**
     * Buffer for designateV1 holding voucher-entry pairs plus each entry's item. vchIdCount is the
     * pair count, not the number of distinct vouchers, and an entry added twice keeps the later
     * item.
     */
    private static class DesignateV1Params {
        private int vchIdCount;
        private final Map<Long, Long> entryidItemIdMap = new HashMap<>(DEFAULT_BATCH_SIZE);
        private final Multimap<Long, Long> vchIdEntriesIdMap = ArrayListMultimap.create();

        public void add(Long cfItem, Multimap<Long, Long> vchIdEntriesIdMap) {
            this.vchIdEntriesIdMap.putAll(vchIdEntriesIdMap);
            this.vchIdCount = this.vchIdEntriesIdMap.size();
            Collection<Long> entriesIds = vchIdEntriesIdMap.values();
            for (Long entryid : entriesIds) {
                entryidItemIdMap.put(entryid, cfItem);
            }
        }
    }
}
