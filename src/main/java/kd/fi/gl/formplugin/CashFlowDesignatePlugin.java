/*
 * Drives a tree-shaped entry grid for assigning supplementary cash flow items to voucher entries.
 * A query puts one summary row at index 0. Operation-column actions then expand rows into groups
 * by account or by supplementary item, fold them, assign an item picked from a list, or cancel
 * assignments. Each row carries a name, amount, row type, level, the item it sits under, and a key
 * into a page cache holding the voucher ids behind it. Child rows follow their parent directly,
 * and the parent's count field records how many there are. Assigning or cancelling rewrites the
 * vouchers through the cash flow helper, recalculates balances for the touched books and rebuilds
 * the affected part of the tree.
 */
package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.ext.fi.ai.presetcf.PresetCashFlowItemParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.flex.FlexValueFormatUtils;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ListExporter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.bd.service.balance.VoucherQueryUtils;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.dataset.TreeNode;
import kd.fi.gl.util.CashFlowItemHelper;

public class CashFlowDesignatePlugin extends DesignateCommonPlugin implements HyperLinkClickListener {
    public static final String PC_ORG = "orgId";
    private static final String ENTRYKEY = "entry";// 单据体标识
    private static final String ITEMNAME = "accountname"; // 行名称（科目或补充资料项目）
    private static final String AMOUNT = "amount"; // 现金流量金额
    private static final String VOUCHERIDS = "voucherid"; // 凭证ids的缓存键
    /**
     * Only direct children are counted here; each child row holds the count of its own children,
     * and setRvmIndexes walks these counts recursively to find a whole subtree.
     */
    private static final String COUNT = "count"; // 已展开的子行数
    private static final String TYPE = "type"; // 行类型
    private static final String LEVEL = "level"; // 行级别
    private static final String OPTIONCOLUMN = "operationcolumn"; // 操作列
    /**
     * Action id shared by the item list opened in openSuppItemF7Page and by closedCallBack, so the
     * picked item is routed to designItemOp.
     */
    private static final String SUPPCALLBACK = "suppcallback";
    /**
     * Holds either an item number or the unprocessed label; the filters built from it turn the
     * label into an item-id-equals-zero condition instead of a number match.
     */
    private static final String SUPERIOR = "superior"; // 上级现金流量项目
    private static final String KEY_CURRENCY = "currency"; // 币别
    // 折叠该分录
    private static final String fold = "cancel";
    // 按科目指定
    private static final String bysubacct = "bysubacct";
    // 取消指定补充资料项目
    private static final String cancelappendixitem = "cancelappendixitem";
    // 按补充资料项目展开
    private static final String byappendixitem = "byappendixitem";
    /**
     * Values stored in the type column: account rows use this one and supplementary item rows use
     * TYPE_CF; the summary row built in doQuery leaves the type unset.
     */
    public static final String TYPE_ACC = "1";
    public static final String TYPE_CF = "2";
    /**
     * Page cache key for the account level that setSuperAccount rolls grouped accounts up to; when
     * the key is absent, level 1 is used.
     */
    public static final String ACC_SHOW_LEVEL = "acc_show_level";
    /**
     * Holds the groups produced by the most recent deploy call; lineLoad reads it right after
     * supLineDeploy to learn whether that expansion found anything.
     */
    private Map<String, PresetCashFlowDesignate> map = null;
    public static final Log logger = LogFactory.getLog(CashFlowDesignatePlugin.class);
    /**
     * Columns read by every voucher query in this plugin; getAppendixItem appends the item number
     * and name, and cancelSuppOp reads a smaller set of its own.
     */
    private static final String selectFields =
        "id, mainstatus, suppstatus, entries.id, entries.debitlocal, entries.creditlocal, entries.account.pltype, entries.account.longnumber,"
            + "entries.account.number, entries.account.name, entries.account.iscash, entries.account.isbank, entries.account.iscashequivalent, entries.maincfitem.isdealactivity,"
            + "entries.maincfitem.direction, entries.suppcfitem, entries.maincfamount, entries.suppcfamount,billstatus,entries.account,entries.entrydc,entries.assgrp";

    // 未处理现金流量金额
    private static String getDefsuppname() {
        // Label for groups of entries that have no supplementary item; the same text is stored as
        // a row's superior and compared by value to build the item-id-zero filter.
        return ResManager.loadKDString("未处理现金流量", "CashFlowDesignatePlugin_0", "fi-gl-formplugin");
    }

    /**
     * Name of the summary row; optionColumn recognises the summary row by this text or by a blank
     * name.
     */
    private static String getAllacct() {
        return ResManager.loadKDString("所有科目", "CashFlowDesignatePlugin_1", "fi-gl-formplugin");
    }

    /**
     * Adds the operation column formatting after the base class has finished its own setup.
     */
    @Override
    public void initialize() {
        super.initialize();
        optionColumn();
    }

    /**
     * Hides or shows operation-column buttons per row while the grid packages its data, based on
     * the row's name, type and expanded child count.
     */
    private void optionColumn() {
        EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRYKEY);
        // The listener fires for every packaged cell; anything that is not the operation column
        // returns at once.
        entryGrid.addPackageDataListener(pkEvent -> {
            if (!(pkEvent.getSource() instanceof OperationColumn)
                || !OPTIONCOLUMN.equalsIgnoreCase(((OperationColumn)pkEvent.getSource()).getKey())) {
                return;
            }
            // Buttons are addressed by position, so the operation column must define at least five
            // items in this order for the indexes below to work.
            List<OperationColItem> operationColItems = (List<OperationColItem>)pkEvent.getFormatValue(); // 行的列值
            DynamicObject obj = pkEvent.getRowData(); // 行数据
            String type = obj.getString(TYPE); // 类型 1是科目，2是现金流量
            String level = obj.getString(LEVEL); // 补充资料级别
            int count = obj.getInt(COUNT); // 已展开的子行数

            String itemName = obj.getString(ITEMNAME);
            // The summary row has the all-accounts name, or a blank name, and loses the first and
            // fourth buttons.
            if (getAllacct().equals(itemName) || "".equals(itemName)) {
                // 汇总行不显示第1、4个操作
                operationColItems.get(0).setVisible(false);
                operationColItems.get(3).setVisible(false);
            }

            // The fifth button appears only while the row has expanded children, so a folded row
            // offers nothing to fold.
            if (count == 0) {
                // 未展开时不显示第5个操作
                operationColItems.get(4).setVisible(false);
            } else {
                operationColItems.get(4).setVisible(true);
            }
            // 现金流量项目行不显示第3个操作
            if (type != null && !type.equals(TYPE_ACC) && type.equals(TYPE_CF)) {
                operationColItems.get(2).setVisible(false);
            }
            if (level != null && level.equals("3")) {
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks arrive in itemClick and clicks on name-cell hyperlinks arrive in
        // hyperLinkClick.
        this.addItemClickListeners("toolbarap");
        EntryGrid entry = (EntryGrid)this.getControl(ENTRYKEY);
        entry.addHyperClickListener(this);
    }

    // 头部菜单点击事件
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Handles the preset and refresh toolbar buttons; other keys are ignored.
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "preset":
                Long userId = Long.valueOf(RequestContext.get().getUserId());
                String appId = AppMetadataCache.getAppInfo("gl").getId();
                HasPermOrgResult hasPermOrg =
                    PermissionServiceHelper.getAllPermOrgs(userId, "10", appId, "gl_cashflowdesignate", "0YH1QK63ECUV");
                // Preset is allowed when the user has the permission on all organisations or on at
                // least one; otherwise an error notification is shown and nothing runs.
                if (null != hasPermOrg && (hasPermOrg.hasAllOrgPerm() || hasPermOrg.getHasPermOrgs().size() != 0)) {
                    // The preset itself waits for the confirm box, whose Yes answer reaches
                    // preset() through confirmCallBack.
                    showPreSetConfirmTip();
                } else {
                    this.getView()
                        .showErrorNotification(ResManager.loadKDString(
                            "无[补充资料指定]的操作[应用预设]的功能权限，请联系管理员。", "CashFlowDesignatePlugin_2", "fi-gl-formplugin"));
                    return;
                }
                break;
            case "refresh":
                // Refresh re-runs the query with the filter kept in the page cache, which rebuilds
                // the grid from its summary row.
                DesignateCommonPlugin.FilterContext filterContext = getFilterContextFromPageCache();
                doQuery(filterContext);
                break;
            default:
                break;
        }
    }

    // 自动预设确认框
    private void showPreSetConfirmTip() {
        // The callback id routes the user's answer to the preset branch of confirmCallBack.
        ConfirmCallBackListener listener = new ConfirmCallBackListener("preset");
        this.getView().showConfirm(ResManager.loadKDString("此操作将会用预设的补充资料项目替换所有的补充资料项目,是否继续？",
            "CashFlowDesignatePlugin_3", "fi-gl-formplugin"), MessageBoxOptions.OKCancel, listener);
    }

    /**
     * Applies preset supplementary items in bulk. It groups matching entries by account and side,
     * looks up a mapped item for every group in one batch, and writes each mapped item only to
     * that group's own voucher entries. It then reloads the tree by item.
     */
    private void preset() {
        DesignateCommonPlugin.FilterContext filterContext = getFilterContextFromPageCache();
        QFilter filters = filterContext.getqFilter();
        Map<String, PresetCashFlowDesignate> subAcct = null;
        // Groups are keyed by account and debit/credit side, so one account can produce two
        // groups, each looked up separately.
        subAcct = getSubAcctForPreset(filters, TYPE_ACC, "");
        List<PresetCashFlowItemParam> paramList = new ArrayList<>(subAcct.size());
        Set<Long> voucherIdSet = new HashSet<>(subAcct.size());
        String checkMsg = null;
        // initPresetParamAndVoucherIds fills both collections from the groups; a non-null message
        // from it stops the run before any write.
        if ((checkMsg = initPresetParamAndVoucherIds(subAcct, paramList, voucherIdSet)) != null) {
            this.getView().showTipNotification(checkMsg, 2000);
            return;
        }
        AccountBookInfo book = filterContext.getBook();
        // The period check covers every voucher of every group before anything is written.
        checkMsg = checkPeriod(book, voucherIdSet);
        if (checkMsg != null) {
            this.getView().showTipNotification(checkMsg, 2000);
            return;
        }
        long orgId = book.getOrgId();
        long accountTableId = book.getAccountTableId();
        Map<PresetCashFlowItemParam, Long> presetMap =
            PresetCashItemUtil.batchGetCashFlowItemIds(paramList, orgId, accountTableId);
        // An empty result means no group had a mapping, so nothing is written and a tip is shown.
        if (CollectionUtils.isEmpty(presetMap)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("没有设置科目映射关系", "CashFlowDesignatePlugin_4", "fi-gl-formplugin"), 2000);
            return;
        }
        logger.info("映射关系打印格式:acctId-acctLongnumber-assgrp-dc-itemType=value,映射关系map={}",
            presetMapToString(presetMap));

        for (CashFlowDesignate item : subAcct.values()) {
            PresetCashFlowDesignate value = (PresetCashFlowDesignate)item;
            // The lookup relies on buildPresetParam producing a key equal to the one used in the
            // batch request; groups without a mapped item are skipped.
            Long itemId = presetMap.get(buildPresetParam(value));
            logger.info("分录={},附表预设值={}", value, itemId);
            if (itemId == null) {
                continue;
            }
            // Matching both the group's vouchers and its exact voucher entries keeps other entries
            // of the same vouchers from receiving the item.
            QFilter entryIdFilter = new QFilter("id", "in", value.getEntryIds())
                .and(new QFilter("entries.id", "in", value.getVoucherEntryIds()));
            // 设置流量项目
            designate(entryIdFilter, itemId);
        }
        // Each designate call saves and recalculates balances on its own; the success tip shows
        // after the last group.
        this.getView().showSuccessNotification(
            ResManager.loadKDString("预设成功", "CashFlowDesignatePlugin_6", "fi-gl-formplugin"), 2000);
        // 重新部署页面
        firstLineDeploy(0);
    }

    /***
     * 根据过滤条件查询，生成所有科目的汇总行
     */
    @Override
    protected void doQuery(DesignateCommonPlugin.FilterContext filterContext) {
        QFilter qFilter = filterContext.getqFilter();
        if (qFilter == null) {
            logger.error("filterContext.getqFilter() return null!");
            return;
        }
        // Sums getAppendixAmt over every matching row; a null result means the query returned no
        // rows, and the grid is then left empty.
        BigDecimal amt = getSumAmt(qFilter);
        IDataModel model = this.getModel(); // 页面数据
        // All rows are cleared first, so the new summary row lands at index 0, which the rest of
        // this plugin treats as the summary.
        model.deleteEntryData(ENTRYKEY);
        if (amt != null) {
            // 添加所有科目汇总级别的行数据
            int index = model.createNewEntryRow(ENTRYKEY);
            model.setValue(ITEMNAME, getAllacct(), index);
            model.setValue(AMOUNT, amt, index);
            // Level 1 is the root; deploy gives each expanded child its parent's level plus one.
            model.setValue(LEVEL, "1", index);
        }
    }

    @Override
    protected void doUpdateView() {

    }

    /**
     * Adds one voucher row's amount to the group for its supplementary item, creating the group on
     * first sight with the given level and superior.
     */
    private void buildSuppRow(BigDecimal amt, Row row, Map<String, PresetCashFlowDesignate> map, String newL,
        String superior) {
        // Groups are keyed by item number and name together, so rows of one item merge into a
        // single grid row.
        String key = row.getString("entries.suppcfitem.number") + "_" + row.getString("entries.suppcfitem.name");
        PresetCashFlowDesignate cf = null;
        // 补充资料
        if (map.get(key) == null) {
            Set<Long> set = new HashSet<>(16);
            // The id column is the voucher id, so the set passed as entry ids actually collects
            // voucher ids; these become the row's cached voucher ids.
            set.add(row.getLong("id"));
            cf = new PresetCashFlowDesignate();
            map.put(key, cf);
            cf.setAmt(amt);
            // Item id 0 means the entry has no supplementary item; such a group shows the
            // unprocessed label rather than its number_name key.
            if (row.getLong("entries.suppcfitem") == 0) {
                cf.setName(getDefsuppname());
            } else {
                cf.setName(key);
            }
            cf.setEntryIds(set);
            cf.setType(TYPE_CF);
            cf.setSuperior(superior);
            cf.setLevel(newL);
        } else {
            cf = map.get(key);
            // Later rows of the same item only add their amount and voucher id; name, type, level
            // and superior come from the first row.
            cf.setAmt(cf.getAmt().add(amt));
            cf.getEntryIds().add(row.getLong("id"));
        }
    }

    /**
     * Adds one voucher row's amount to the group for its account, creating the group with the
     * preset lookup fields taken from the first row.
     */
    private void buildAcctRow(BigDecimal amt, Row row, Map<String, PresetCashFlowDesignate> map, String newL,
        String superior) {
        String name = row.getString("entries.account.number") + "_" + row.getString("entries.account.name");
        // Keyed by the account id alone, so debit and credit entries of one account merge;
        // setSuperAccount parses this key back into a number.
        String idKey = String.valueOf(row.getLong("entries.account"));
        if (map.get(idKey) == null) {
            Set<Long> ids = new HashSet<>(16);
            ids.add(row.getLong("id"));
            PresetCashFlowDesignate cf = new PresetCashFlowDesignate();
            map.put(idKey, cf);
            cf.setAmt(amt);
            cf.setName(name);
            cf.setEntryIds(ids);
            cf.setType(TYPE_ACC);
            cf.setLevel(newL);
            cf.setSuperior(superior);

            // Voucher entry ids, account id, long number, assist group and side feed preset
            // lookups; the assist group and side recorded are those of the first row only.
            List<Long> entryIds = new ArrayList<>(16);
            entryIds.add(row.getLong("entries.id"));
            cf.setVoucherEntryIds(entryIds);
            cf.setAcctId(row.getLong("entries.account"));
            cf.setAcctLongNumber(row.getString("entries.account.longnumber"));
            cf.setItemType("3");
            cf.setAssgrpId(row.getLong("entries.assgrp"));
            cf.setDc(row.getString("entries.entrydc"));
        } else {
            PresetCashFlowDesignate cf = map.get(idKey);
            cf.setAmt(cf.getAmt().add(amt));
            cf.getEntryIds().add(row.getLong("id"));
            cf.getVoucherEntryIds().add(row.getLong("entries.id"));
        }
    }

    /**
     * Groups the matching rows by account with the amount rules below, for deploy's by-account
     * expansion, before setSuperAccount rolls them up.
     */
    private Map<String, PresetCashFlowDesignate> getSubAcct(QFilter filters, String newL, String superior) {
        Map<String, PresetCashFlowDesignate> map = new LinkedHashMap<>();
        // Rows arrive sorted by account number, which fixes the order of groups in the linked map
        // and so the order of inserted grid rows.
        try (DataSet ds = VoucherQueryUtils.queryDataSet(selectFields, filters.toArray(), "entries.account.number", -1)) {
            for (Row row : ds) {
                String mainStatus = row.getString("mainstatus");
                String suppstatus = row.getString("suppstatus");
                // Main status 0 or 1 with supplementary status 1, 2 or 3 contributes credit minus
                // debit for non profit-and-loss accounts, e.g. credit 300 and debit 100 give 200.
                // Under status 3, only entries that already have an item count. Other
                // supplementary statuses add nothing.
                if (mainStatus.equals("0") || mainStatus.equals("1")) {
                    if (suppstatus.equals("1") || suppstatus.equals("3") || suppstatus.equals("2")) {
                        // 科目非损益类
                        if (!isPLAcct(row)) {
                            // 补充资料状态为3
                            if (row.getString("suppstatus").equals("3")) {
                                if (row.getLong("entries.suppcfitem") != 0L) {
                                    buildAcctRow(row.getBigDecimal("entries.creditlocal").subtract(
                                        row.getBigDecimal("entries.debitlocal")), row, map, newL, superior);
                                }
                            } else {
                                buildAcctRow(row.getBigDecimal("entries.creditlocal").subtract(
                                    row.getBigDecimal("entries.debitlocal")), row, map, newL, superior);
                            }
                        }
                    }
                } else {
                    // 主表现金流量状态不为0、1
                    if (!isCashAcct(row)) {
                        // 科目为非现金或非现金等价物
                        if (isPLAcct(row) && !isDealactivity(row)) {
                            // 损益类且非业务活动
                            if (row.getString("suppstatus").equals("3")) {
                                if (row.getLong("entries.suppcfitem") != 0L) {
                                    buildAcctRow(row.getBigDecimal("entries.suppcfamount"), row, map, newL, superior);
                                }
                            } else {
                                // Profit-and-loss entries without an item use debit minus credit,
                                // e.g. debit 80 and credit 0 give 80.
                                buildAcctRow(row.getBigDecimal("entries.debitlocal").subtract(
                                    row.getBigDecimal("entries.creditlocal")), row, map, newL, superior);
                            }
                        } else if (!isPLAcct(row) && isDealactivity(row)) {
                            // 非损益类且为业务活动
                            if (row.getString("suppstatus").equals("3")) {
                                if (row.getLong("entries.suppcfitem") != 0L) {
                                    buildAcctRow(row.getBigDecimal("entries.suppcfamount"), row, map, newL, superior);
                                }
                            } else {
                                // The main cash flow amount is negated when the main item's
                                // direction is "o", e.g. 150 becomes -150.
                                BigDecimal amt = row.getBigDecimal("entries.maincfamount");
                                if ("o".equals(row.getString("entries.maincfitem.direction"))) {
                                    amt = amt.negate();
                                }
                                buildAcctRow(amt, row, map, newL, superior);
                            }
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * Applies the same filtering and amount rules as getSubAcct but groups through
     * buildAcctRowForPreset, so the debit and credit sides of an account stay apart for preset
     * lookups.
     */
    private Map<String, PresetCashFlowDesignate> getSubAcctForPreset(QFilter filters, String newL, String superior) {
        Map<String, PresetCashFlowDesignate> map = new LinkedHashMap<>();
        try (DataSet ds = VoucherQueryUtils.queryDataSet(selectFields, filters.toArray(), "entries.account.number", -1)) {
            for (Row row : ds) {
                String mainStatus = row.getString("mainstatus");
                String suppstatus = row.getString("suppstatus");
                if (mainStatus.equals("0") || mainStatus.equals("1")) {
                    if (suppstatus.equals("1") || suppstatus.equals("3") || suppstatus.equals("2")) {
                        // 科目非损益类
                        if (!isPLAcct(row)) {
                            // 补充资料状态为3
                            if (row.getString("suppstatus").equals("3")) {
                                if (row.getLong("entries.suppcfitem") != 0L) {
                                    buildAcctRowForPreset(row.getBigDecimal("entries.creditlocal").subtract(
                                        row.getBigDecimal("entries.debitlocal")), row, map, newL, superior);
                                }
                            } else {
                                buildAcctRowForPreset(row.getBigDecimal("entries.creditlocal").subtract(
                                    row.getBigDecimal("entries.debitlocal")), row, map, newL, superior);
                            }
                        }
                    }
                } else {
                    // 主表现金流量状态不为0、1
                    if (!isCashAcct(row)) {
                        // 科目为非现金或非现金等价物
                        if (isPLAcct(row) && !isDealactivity(row)) {
                            // 损益类且非业务活动
                            if (row.getString("suppstatus").equals("3")) {
                                if (row.getLong("entries.suppcfitem") != 0L) {
                                    buildAcctRowForPreset(row.getBigDecimal("entries.suppcfamount"), row, map, newL,
                                        superior);
                                }
                            } else {
                                buildAcctRowForPreset(
                                    row.getBigDecimal("entries.debitlocal")
                                        .subtract(row.getBigDecimal("entries.creditlocal")),
                                    row, map, newL, superior);
                            }
                        } else if (!isPLAcct(row) && isDealactivity(row)) {
                            // 非损益类且为业务活动
                            if (row.getString("suppstatus").equals("3")) {
                                if (row.getLong("entries.suppcfitem") != 0L) {
                                    buildAcctRowForPreset(row.getBigDecimal("entries.suppcfamount"), row, map, newL,
                                        superior);
                                }
                            } else {
                                BigDecimal amt = row.getBigDecimal("entries.maincfamount");
                                if ("o".equals(row.getString("entries.maincfitem.direction"))) {
                                    amt = amt.negate();
                                }
                                buildAcctRowForPreset(amt, row, map, newL, superior);
                            }
                        }
                    }
                }
            }
        }
        return map;
    }

    private void buildAcctRowForPreset(BigDecimal amt, Row row, Map<String, PresetCashFlowDesignate> map, String newL,
        String superior) {
        String name = row.getString("entries.account.number") + "_" + row.getString("entries.account.name");
        // Concatenates the account id and the side as text, e.g. id 1001 with side "1" gives
        // "10011"; these keys are never passed to setSuperAccount.
        String idKey = row.getLong("entries.account") + row.getString("entries.entrydc");
        if (map.get(idKey) == null) {
            Set<Long> ids = new HashSet<>(16);
            ids.add(row.getLong("id"));
            PresetCashFlowDesignate cf = new PresetCashFlowDesignate();
            map.put(idKey, cf);
            cf.setAmt(amt);
            cf.setName(name);
            cf.setEntryIds(ids);
            cf.setType(TYPE_ACC);
            cf.setLevel(newL);
            cf.setSuperior(superior);

            List<Long> entryIds = new ArrayList<>(16);
            entryIds.add(row.getLong("entries.id"));
            cf.setVoucherEntryIds(entryIds);
            cf.setAcctId(row.getLong("entries.account"));
            cf.setAcctLongNumber(row.getString("entries.account.longnumber"));
            cf.setItemType("3");
            cf.setAssgrpId(row.getLong("entries.assgrp"));
            cf.setDc(row.getString("entries.entrydc"));
        } else {
            PresetCashFlowDesignate cf = map.get(idKey);
            cf.setAmt(cf.getAmt().add(amt));
            cf.getEntryIds().add(row.getLong("id"));
            cf.getVoucherEntryIds().add(row.getLong("entries.id"));
        }
    }

    /**
     * Rolls account groups up to their ancestor at the cached display level, renaming each group
     * to the ancestor's number_name and merging groups that share an ancestor.
     */
    private Map<String, PresetCashFlowDesignate> setSuperAccount(Map<String, PresetCashFlowDesignate> map) {
        String str = getPageCache().get(ACC_SHOW_LEVEL);
        int level = str == null ? 1 : Integer.parseInt(str);
        Map<Object, TreeNode> accIdMap = getAccountMap();
        Map<String, PresetCashFlowDesignate> newMap = new LinkedHashMap<>();
        for (Entry<String, PresetCashFlowDesignate> entry : map.entrySet()) {
            // Keys must be plain account ids as built by buildAcctRow, since each one is parsed as
            // a number.
            Long id = Long.valueOf(entry.getKey());
            TreeNode node = accIdMap.get(id);
            // Accounts missing from the account tree, or already above the wanted level, are
            // dropped together with their amounts.
            if (node == null) {
                continue;
            }
            node = getNodeByLevel(node, level);
            if (node == null) {
                continue;
            }
            PresetCashFlowDesignate value = entry.getValue();
            String name = node.getPropValue("number") + "_" + node.getPropValue("name");
            value.setName(name);
            String idKey = String.valueOf(node.getId());
            // Groups reaching the same ancestor merge by adding amounts and uniting voucher id
            // sets, e.g. children worth 100 and 50 under one level-1 account become a single 150
            // row; the first group's other fields are kept.
            newMap.compute(idKey, (k, v) -> {
                if (v == null) {
                    return value;
                }
                Set<Long> entryIds = v.getEntryIds();
                entryIds.addAll(value.getEntryIds());
                v.setAmt(v.getAmt().add(value.getAmt()));
                return v;
            });
        }
        return newMap;
    }

    /**
     * Walks up parents until the level matches, e.g. a level-3 node asked for level 1 climbs
     * twice; a node whose level is already below the target number yields null.
     */
    private TreeNode getNodeByLevel(TreeNode node, int level) {
        int nodeLevel = (int)node.getPropValue("level");
        if (nodeLevel == level) {
            return node;
        }
        if (nodeLevel > level) {
            return getNodeByLevel(node.getParent(), level);
        }
        return null;
    }

    // 操作列点击事件
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate eo = (FormOperate)args.getSource();
        String key = eo.getOperateKey();
        IDataModel model = this.getModel(); // 页面数据
        int curIndex = this.getModel().getEntryCurrentRowIndex(ENTRYKEY);
        // Each branch works on the grid's current row; index 0 is the summary row, and any other
        // index is a detail row.
        switch (key) {
            case bysubacct:
                // 按科目指定
                if (curIndex == 0) {
                    // 汇总行
                    getPageCache().put(ACC_SHOW_LEVEL, "1");
                    DesignateCommonPlugin.FilterContext filterContext = getFilterContextFromPageCache();
                    QFilter filters = filterContext.getqFilter();
                    deploy(filters, true, 1, curIndex, "");
                } else {
                    // 明细行
                    String itemName = ((String)model.getValue(ITEMNAME, curIndex)).trim(); // 左对齐
                    // Row names are number_name, so the text before the first underscore is the
                    // account or item number.
                    String acctNum = itemName.split("_")[0];
                    String type = ((String)model.getValue(TYPE, curIndex)).trim(); // 类型
                    QFilter fsupp = null; // 补充资料指定分录的过滤条件
                    String supAcctNum = null; // 科目父级
                    String superior = ""; // 上级现金流量项目
                    if (TYPE_ACC.equals(type)) {
                        // 当前行是科目
                        String sup = (String)model.getValue(SUPERIOR, curIndex);
                        supAcctNum = acctNum;
                        // An account row expands to the leaf accounts under its number, limited to
                        // the supplementary item it was itself expanded under, if any.
                        fsupp = new QFilter("entries.account.number", "in", getSubAccNumber(acctNum));
                        superior = (String)model.getValue(SUPERIOR, curIndex);
                        // 获取需要更新补充资料的分录的过滤条件
                        if (StringUtils.isNotEmpty(sup)) {
                            // The unprocessed label stands for entries without an item, so it is
                            // matched as item id 0 rather than by number.
                            if (sup.equals(getDefsuppname())) {
                                fsupp = fsupp.and(new QFilter("entries.suppcfitem", "=", 0));
                            } else {
                                fsupp = fsupp.and(new QFilter("entries.suppcfitem.number", "=", sup));
                            }
                        }
                    } else {
                        int level = Integer.parseInt((String)model.getValue(LEVEL, curIndex));
                        // Item rows deeper than level 2 are not expanded, and the switch ends
                        // without deploying.
                        if (level > 2) {
                            break;
                        }
                        // 按科目指定，且为流量项目，此时只带出其流量项目指定的
                        if (itemName.equals(getDefsuppname())) {
                            fsupp = new QFilter("entries.suppcfitem", "=", 0);
                            superior = getDefsuppname();
                        } else {
                            fsupp = new QFilter("entries.suppcfitem.number", "=", acctNum);
                            superior = acctNum;
                        }
                        // Limits the item row's entries to leaf accounts under the nearest account
                        // row above it, when one exists.
                        supAcctNum = getSupAccountNumber();
                        if (supAcctNum != null) {
                            fsupp = fsupp.and(new QFilter("entries.account.number", "in", getSubAccNumber(supAcctNum)));
                        }
                    }
                    // The roll-up level is one below the parent account, e.g. a level-2 account
                    // shows level-3 children; when the number matches no account, it stays at 1.
                    int level = 1;
                    try (DataSet ds = getDataSetByNumber(supAcctNum)) {
                        for (Row d : ds) {
                            level = d.getInteger("level") + 1;
                        }
                    }
                    getPageCache().put(ACC_SHOW_LEVEL, String.valueOf(level));
                    // 当前的cachekey
                    String infoKey = (String)model.getValue(VOUCHERIDS, curIndex);
                    Set<Long> ids = getCacheVoucherIds(infoKey);
                    QFilter fid = new QFilter("id", "in", ids);
                    deploy(fid.and(fsupp), false, 1, curIndex, superior);
                }
                break;
            case byappendixitem:
                // 按补充资料项目展开
                int cfIndex = getSuperCashFlowExcludeSelf(curIndex, model);
                if (cfIndex != -1) {
                    // 上级已有现金流量项目，不处理
                } else {
                    if (curIndex == 0) {
                        // 当前行是合计
                        firstLineDeploy(curIndex);
                    } else {
                        // 当前是从属行
                        callDeploy(model, curIndex, true);
                    }
                }
                break;
            case "designitem":
                // 指定动作
                DesignateCommonPlugin.FilterContext filterContext = getFilterContextFromPageCache();
                AccountBookInfo book = filterContext.getBook();
                // A book whose enable flag is "0" blocks the operation and cancels it with a tip.
                if ("0".equals(book.getEnable())) {
                    this.getView().showTipNotification(ResManager.loadKDString("账簿已禁用，不能进行该操作",
                        "CashFlowDesignatePlugin_12", "fi-gl-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // 获取选择行对应的ids
                String ids = (String)model.getValue(VOUCHERIDS, model.getEntryCurrentRowIndex(ENTRYKEY));
                Set<Long> voucherIdSet = getCacheVoucherIds(ids);
                String checkMsg = null;
                if ((checkMsg = checkPeriod(book, voucherIdSet)) != null) {
                    this.getView().showTipNotification(checkMsg, 2000);
                    args.setCancel(true);
                    return;
                }
                // When the vouchers fall in a closed period that may not be changed, the operation
                // is cancelled with a tip.
                if (checkModifyHisCf(voucherIdSet)) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("当前期间已结账，如需修改现金流量，请打开“修改结账期间现金流量”参数",
                            "CashFlowDesignatePlugin_17", "fi-gl-formplugin"), 2000);
                    args.setCancel(true);
                    return;
                }
                // The assignment continues through the confirm box, the item list and
                // closedCallBack before designItemOp writes anything.
                showConfirmTip();
                break;
            // 取消指定补充资料项目
            case cancelappendixitem:
                // Cancelling runs the same book and closed-period checks as assigning, without the
                // period check, then clears the items and reloads the tree around the current row.
                filterContext = getFilterContextFromPageCache();
                book = filterContext.getBook();
                if ("0".equals(book.getEnable())) {
                    this.getView().showTipNotification(ResManager.loadKDString("账簿已禁用，不能进行该操作",
                        "CashFlowDesignatePlugin_12", "fi-gl-formplugin"));
                    args.setCancel(true);
                    return;
                }
                String ids2 = (String)model.getValue(VOUCHERIDS, model.getEntryCurrentRowIndex(ENTRYKEY));
                Set<Long> voucherIdSet2 = getCacheVoucherIds(ids2);
                if (checkModifyHisCf(voucherIdSet2)) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("当前期间已结账，如需修改现金流量，请打开“修改结账期间现金流量”参数",
                            "CashFlowDesignatePlugin_17", "fi-gl-formplugin"), 2000);
                    args.setCancel(true);
                    return;
                }
                cancelSuppOp(model, curIndex);
                treeLoad(true, 0);
                break;
            case fold:
                // 折叠明细分录
                if (curIndex == 0) {
                    // 汇总行直接折叠所有明细
                    int count = model.getEntryRowCount(ENTRYKEY);
                    // Rows are deleted from the bottom up so earlier indexes stay valid, leaving
                    // only the summary row.
                    for (int i = count - 1; i > 0; i--) {
                        model.deleteEntryRow(ENTRYKEY, i);
                    }
                    model.setValue(COUNT, 0, 0);
                } else {
                    foldCurrentRow(model, curIndex);
                }
                break;
        }

    }

    /**
     * Splits a comma list into unique ids, e.g. "3,5,3" gives {3, 5}; a blank or non-numeric part
     * throws NumberFormatException.
     */
    protected Set<Long> parseIdsToLongSet(String ids) {
        String[] idArray = ids.split(",");
        Set<Long> idLongVals = new HashSet<>(idArray.length);
        for (String id : idArray) {
            idLongVals.add(Long.valueOf(id));
        }
        return idLongVals;
    }

    /**
     * Deletes every descendant of the row found through the count fields and resets its count,
     * leaving the row collapsed.
     */
    private void foldCurrentRow(IDataModel model, int curIndex) {
        List<Integer> rmvIndexes = getRvmRows(model, curIndex);
        int[] ints = rmvIndexes.stream().mapToInt(x -> x).toArray();
        model.deleteEntryRows(ENTRYKEY, ints);
        model.setValue(COUNT, 0, curIndex);
    }

    private List<Integer> getRvmRows(IDataModel model, int curIndex) {
        int count = (int)model.getValue(COUNT, curIndex);
        List<Integer> rmvIndexes = new ArrayList<>();
        setRvmIndexes(curIndex, count, rmvIndexes, model);
        return rmvIndexes;
    }

    /**
     * Children sit right after their parent, each followed by its own subtree. For example, row 1
     * with count 2, whose first child (row 2) has count 1, collects 2, 3 and 4, because the second
     * child is found after skipping row 2's subtree.
     */
    private void setRvmIndexes(int curIndex, int count, List<Integer> rmvIndexes, IDataModel model) {
        for (int i = 0; i < count; i++) {
            rmvIndexes.add(++curIndex);
            int cnt = (int)model.getValue(COUNT, curIndex);
            setRvmIndexes(curIndex, cnt, rmvIndexes, model);
            curIndex += cnt;
        }
    }

    /**
     * Returns the number of the nearest account row above the current row, or null when there is
     * none and the search fell back to the summary index.
     */
    private String getSupAccountNumber() {
        int index = getSupAccountIndex();
        if (index != 0) {
            String name = ((String)this.getModel().getValue(ITEMNAME, index)).trim(); // 左对齐
            return name.split("_")[0];
        }
        return null;
    }

    private int getSupAccountIndex() {
        IDataModel model = this.getModel(); // 页面数据
        int curIndex = model.getEntryCurrentRowIndex(ENTRYKEY);
        return getSupAccountIndex(curIndex);
    }

    /**
     * An account row returns itself. Otherwise the rows above are scanned for one whose level is
     * below a running level. An account found that way is returned, a level-2 item row ends the
     * search with 0, and any other match lowers the running level by one.
     */
    private int getSupAccountIndex(int curIndex) {
        IDataModel model = this.getModel(); // 页面数据
        int curLevel = Integer.parseInt((String)model.getValue(LEVEL, curIndex));
        String curType = (String)model.getValue(TYPE, curIndex);
        if (TYPE_ACC.equals(curType)) {
            return curIndex;
        }
        for (int i = curIndex; i > 0; i--) {
            int level = Integer.parseInt((String)model.getValue(LEVEL, i));
            if (level < curLevel) {
                String type = (String)model.getValue(TYPE, i);
                if (type.equals(TYPE_ACC)) {
                    return i;
                } else {
                    if (level == 2) {
                        return 0;
                    }
                    curLevel--;
                }
            }
        }
        return 0;
    }

    /**
     * The callback id routes the answer to the item-list branch of confirmCallBack.
     */
    private void showConfirmTip() {
        ConfirmCallBackListener listener = new ConfirmCallBackListener("designate");
        this.getView().showConfirm(ResManager.loadKDString("此操作将会用选择的补充资料项目替换已选行的补充资料项目,是否继续？",
            "CashFlowDesignatePlugin_13", "fi-gl-formplugin"), MessageBoxOptions.OKCancel, listener);
    }

    // 确认框回调事件
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Only a Yes answer proceeds; any other result leaves all data unchanged.
        String id = evt.getCallBackId();
        switch (id) {
            case "designate":
                if (evt.getResult().equals(MessageBoxResult.Yes)) {
                    // 打开流量项目选择页面
                    openSuppItemF7Page();
                }
                break;
            case "preset":
                if (evt.getResult().equals(MessageBoxResult.Yes)) {
                    preset();
                }
                break;
        }
    }

    /**
     * Assigns the chosen supplementary item to the entries behind the current row, then rebuilds
     * the tree around that row with treeLoad.
     */
    private void designItemOp(long itemId) {
        IDataModel model = this.getModel(); // 页面数据
        // 补充资料项目选择事件
        // 获取当前单据体行序号，构建对应行的操作列按钮的过滤条件
        int curIndex = model.getEntryCurrentRowIndex(ENTRYKEY);
        QFilter qfilter;
        // On the summary row, the item is assigned to every voucher matching the page filter.
        if (curIndex == 0) {
            // 当前是汇总行
            DesignateCommonPlugin.FilterContext filterContext = getFilterContextFromPageCache();
            qfilter = filterContext.getqFilter();
        } else {
            String type = (String)model.getValue(TYPE, curIndex);
            QFilter facctNum = null;
            String itemName = ((String)model.getValue(ITEMNAME, curIndex)).trim(); // 左对齐
            String acctNum = itemName.split("_")[0];
            if (type.equals(TYPE_ACC)) {
                // 当前项是科目，取出该科目所有的末级子科目对应的凭证行的id
                facctNum = new QFilter("entries.account.number", "in", getSubAccNumber(acctNum));
                // When an item row sits above this account row, the entries are meant to be
                // limited to that item as well as to the account's leaf accounts.
                int superCashFlowExcludeSelf = getSuperCashFlowExcludeSelf(curIndex, model);
                if (superCashFlowExcludeSelf != -1) {
                    String cfName = ((String)model.getValue(ITEMNAME, superCashFlowExcludeSelf)).trim(); // 左对齐
                    String cfNumber = cfName.split("_")[0];
                    if (getDefsuppname().equals(cfNumber)) {
                        facctNum.and(new QFilter("entries.suppcfitem", "=", 0));
                    } else {
                        facctNum.and(new QFilter("entries.suppcfitem.number", "=", cfNumber));
                    }
                }
            } else if (type.equals(TYPE_CF)) {
                // 当前项是补充项目
                if (itemName.equals(getDefsuppname())) {
                    facctNum = new QFilter("entries.suppcfitem", "=", 0);
                } else {
                    facctNum = new QFilter("entries.suppcfitem.number", "=", acctNum);
                }
                // Item rows are limited to leaf accounts under the nearest account row above; when
                // there is none, all accounts stay in.
                List<String> subAccts = getAcctNum();
                if (!subAccts.isEmpty()) {
                    QFilter facct = new QFilter("entries.account.number", "in", subAccts);
                    facctNum = facctNum.and(facct);
                }
            }
            // 当前的cachekey
            String infoKey = (String)model.getValue(VOUCHERIDS, curIndex);
            Set<Long> ids = getCacheVoucherIds(infoKey);
            QFilter fid = new QFilter("id", "in", ids);
            // The row's cached voucher ids bound the change to the vouchers the row shows.
            qfilter = fid.and(facctNum);
        }

        // 设置流量项目
        designate(qfilter, itemId);
        treeLoad(false, itemId);
    }

    private List<String> getAcctNum() {
        String supAccountNumber = getSupAccountNumber(); // 科目父级 number
        if (supAccountNumber == null) {
            return new ArrayList<>();
        } else {
            return getSubAccNumber(supAccountNumber);
        }
    }

    /**
     * Writes an item to every entry matching the filter. It collects amounts per voucher entry,
     * hands each voucher to calVoucherStatus, saves all collected changes in one call, and finally
     * recalculates balances for the books touched.
     */
    private void designate(QFilter qfilter, long itemId) {
        Set<String> bookIds = new HashSet<>();
        List<DynamicObject> vouList = new ArrayList<>();
        // 用于更新数据库中各凭证的现金流量
        List<Object[]> paramList = new ArrayList<>();
        checkParam(qfilter);
        // Ordering by voucher id keeps each voucher's rows together, so a change of id closes the
        // previous voucher's map and passes it to calVoucherStatus.
        try (DataSet ds = VoucherQueryUtils.queryDataSet(selectFields, qfilter.toArray(), "id", -1)) {
            if (ds.hasNext()) {
                Map<Long, BigDecimal> map = new HashMap<>();
                long voucherId = 0;
                for (Row row : ds) {
                    if (voucherId != 0L && row.getLong("id") != voucherId) {
                        CashFlowItemHelper.calVoucherStatus(voucherId, map, itemId, TYPE_CF, bookIds, paramList,
                            vouList, false);
                        map.clear();
                    }

                    voucherId = row.getLong("id");

                    // 补充资料状态
                    String suppStatus = row.getString("suppstatus");
                    // Status 3 entries with an item keep their supplementary amount. Otherwise
                    // main status 0 uses credit minus debit on non profit-and-loss accounts, and
                    // any other main status applies the non-cash rules below.
                    if (suppStatus.equals("3")) {
                        // 已有补充资料项目的分录取补充资料金额
                        if (row.getLong("entries.suppcfitem") != 0L) {
                            map.put(row.getLong("entries.id"), row.getBigDecimal("entries.suppcfamount"));
                        }
                    } else {
                        String mainStatus = row.getString("mainstatus"); // 现金流量状态
                        if (mainStatus.equals("0")) {
                            // 非损益类科目取贷方减借方
                            if (!isPLAcct(row)) {
                                map.put(row.getLong("entries.id"), (row.getBigDecimal("entries.creditlocal"))
                                    .subtract(row.getBigDecimal("entries.debitlocal")));
                            }
                        } else if (!isCashAcct(row)) {
                            if (isPLAcct(row) && !isDealactivity(row)) {
                                map.put(row.getLong("entries.id"), row.getBigDecimal("entries.debitlocal")
                                    .subtract(row.getBigDecimal("entries.creditlocal")));
                            } else if (!isPLAcct(row) && isDealactivity(row)) {
                                BigDecimal amt = row.getBigDecimal("entries.maincfamount");
                                if ("o".equals(row.getString("entries.maincfitem.direction"))) {
                                    amt = amt.negate();
                                }
                                map.put(row.getLong("entries.id"), amt);
                            }
                        }
                    }
                }

                // The last voucher has no following id change, so it is handled after the loop.
                if (voucherId != 0L) {
                    CashFlowItemHelper.calVoucherStatus(voucherId, map, itemId, TYPE_CF, bookIds, paramList,
                        vouList, false);
                }
            }
            // All vouchers collected above are saved together in one call after the loop.
            CashFlowItemHelper.saveData(paramList, vouList);
        } finally {
            // Runs even when saving throws, so balances are recalculated for every book collected
            // up to that point.
            if (!bookIds.isEmpty()) {
                // Strips the brackets from the set's text form, e.g. "[a, b]" becomes "a, b".
                String orgBooktype =
                    bookIds.toString().substring(1, bookIds.toString().length() - 1).trim();
                // 根据账簿重新计算资金余额
                CashFlowItemHelper.calBal(orgBooktype);
            }
        }
    }

    /**
     * Rebuilds the part of the tree affected by an assignment or cancellation, starting from the
     * nearest account or item row above the current row, or from the summary when there is none.
     */
    private void treeLoad(boolean isCancel, long itemId) {
        IDataModel model = this.getModel();
        int curIndex = model.getEntryCurrentRowIndex(ENTRYKEY);
        if (curIndex == 0) {
            // 当前行是合计
            firstLineDeploy(curIndex);
        } else {
            String type = (String)model.getValue(TYPE, curIndex);
            switch (type) {
                case TYPE_ACC:
                    // 判断上级是否为现金流量项目
                    int cfIndex = getSuperCashFlowExcludeSelf(curIndex, model);
                    if (cfIndex != -1) {
                        int supAccountIndex = getSupAccountIndex(cfIndex);
                        // When no account lies above the item row, the current account row is
                        // moved into the item it now belongs to: the unprocessed item after a
                        // cancel, or the newly assigned item's number.
                        if (supAccountIndex == 0) {
                            // 回退到补充项目
                            if (isCancel) {
                                // 取消按补充项目
                                lineLoad(model, curIndex, cfIndex, getDefsuppname());
                            } else {
                                DynamicObject dyn = QueryServiceHelper.queryOne("gl_cashflowitem", "number",
                                    new QFilter("id", "=", itemId).toArray());
                                String number = dyn.getString("number");
                                lineLoad(model, curIndex, cfIndex, number);
                            }
                        } else {
                            // 根据实际情况进行部署
                            callDeploy(model, supAccountIndex, true);
                        }
                    } else {
                        // 上级是科目，部署当前科目
                        callDeploy(model, curIndex, true);
                    }
                    break;
                case TYPE_CF:
                    cfIndex = getSuperCashFlowExcludeSelf(curIndex, model);
                    if (cfIndex != -1) {
                        // 上级有现金流量项目时，从其上级科目重新部署
                        int supAccountIndex = getSupAccountIndex(cfIndex);
                        if (supAccountIndex == 0) {
                            // 回退到补充项目
                            firstLineDeploy(0);
                        } else {
                            // 根据实际情况进行部署
                            callDeploy(model, supAccountIndex, true);
                        }
                    } else {
                        // With no item row above, the nearest account above this item row is
                        // re-expanded, or the whole tree when there is none.
                        int supAccountIndex = getSupAccountIndex();
                        if (supAccountIndex == 0) {
                            firstLineDeploy(0);
                        } else {
                            // 根据实际情况进行部署
                            callDeploy(model, supAccountIndex, true);
                        }
                    }
                    break;
                default:
                    callDeploy(model, curIndex, true);
                    break;
            }
        }
    }

    // 在当前行赋值
    private void lineLoad(IDataModel model, int curIndex, int cfIndex, String itemName) {
        model.getDataEntity(true);
        DynamicObjectCollection col = model.getEntryEntity(ENTRYKEY);

        // 当前行的id
        String infoKey = (String)model.getValue(VOUCHERIDS, curIndex);
        Set<Long> ids = getCacheVoucherIds(infoKey);
        // supLineDeploy re-expands the item row above and leaves its groups in the map field,
        // which is checked next.
        supLineDeploy(model, cfIndex);
        // When that item row yields nothing, its cache entry is dropped and two rows at its index
        // are removed: the item row and the row that moves into its place.
        if (map == null || map.size() == 0) {
            // 重新部署所选明细行，如果未能展开，把它删除
            model.getDataEntity(true);
            DynamicObjectCollection col1 = model.getEntryEntity(ENTRYKEY);
            infoKey = (String)model.getValue(VOUCHERIDS, cfIndex);
            Map<Long, Set<Long>> key2VoucherIds = getCache();
            key2VoucherIds.remove(Long.parseLong(infoKey));
            putCache(key2VoucherIds);
            col1.remove(cfIndex);
            col1.remove(cfIndex);
            this.getView().updateView(ENTRYKEY);
        }

        // 更新默认补充项目
        int defSupIndex = 0;
        Map<String, Integer> cashFlowIndexs = new LinkedHashMap<>(col.size());
        for (int i = 0; i < col.size(); i++) {
            // 现金流量项目行
            if (TYPE_CF.equals(col.get(i).getString(TYPE))) {
                // 先找出所有的补充资料项目，不一定连续
                if (col.get(i).getString(ITEMNAME).contains(itemName)) {
                    defSupIndex = i;
                }
                // 装载过滤后的补充项目
                cashFlowIndexs.put(col.get(i).getString(ITEMNAME).split("_")[0], i);
            }
        }
        // An existing row for the target item receives the current vouchers in its cached set and
        // is then re-expanded.
        if (defSupIndex > 0) {
            // 取出缓存的当前ids
            infoKey = (String)model.getValue(VOUCHERIDS, defSupIndex);
            Map<Long, Set<Long>> key2VoucherIds = getCache();
            Set<Long> defSupIds = key2VoucherIds.get(Long.parseLong(infoKey));
            defSupIds.addAll(ids);
            putCache(key2VoucherIds);
            supLineDeploy(model, defSupIndex);
        } else {
            QFilter fid = new QFilter("id", "in", ids);
            // Otherwise the current vouchers are regrouped by item at level 2, and each item not
            // already shown is inserted as a new row.
            Map<String, PresetCashFlowDesignate> nullItemMap = getAppendixItem(fid, "2", "");
            if (nullItemMap != null && nullItemMap.size() > 0) {
                Map<Long, Set<Long>> infoKey2VoucherIds = getCache();
                long[] infoKeys = batchGenGlobalIds(nullItemMap.size());
                int keyIndex = 0;
                for (final PresetCashFlowDesignate cf : nullItemMap.values()) {
                    String number = cf.getName();
                    // 跳过已存在的现金流量项目
                    if (cashFlowIndexs.containsKey(number.split("_")[0])) {
                        continue;
                    }
                    DynamicObject obj = (DynamicObject)col.getDynamicObjectType().createInstance();
                    obj.set(ITEMNAME, cf.getName());
                    obj.set(AMOUNT, cf.getAmt());
                    obj.set(TYPE, cf.getType());
                    obj.set(LEVEL, cf.getLevel());
                    infoKey2VoucherIds.put(infoKeys[keyIndex], cf.getEntryIds());
                    obj.set(VOUCHERIDS, Long.toString(infoKeys[keyIndex]));
                    obj.set(SUPERIOR, cf.getSuperior());
                    // 按编码顺序确定插入位置
                    int index = getInsertCfIndex(cashFlowIndexs, cf.getName());
                    if (index < 0) {
                        index = col.size();
                    }
                    col.add(index, obj);
                    keyIndex++;
                }
                putCache(infoKey2VoucherIds);
                this.getView().updateView(ENTRYKEY);
            }
        }
    }

    /**
     * Returns the index of the first cached item whose number sorts after the new name, e.g.
     * "02_Foo" against keys 01 at 3 and 03 at 5 returns 5; -1 means none.
     */
    private int getInsertCfIndex(Map<String, Integer> cashFlowIndexs, String itemName) {
        for (Entry<String, Integer> entry : cashFlowIndexs.entrySet()) {
            if (itemName.compareTo(entry.getKey()) < 0) {
                return entry.getValue();
            }
        }
        return -1;
    }

    // 部署上级现金流量项目
    private void supLineDeploy(IDataModel model, int cfIndex) {
        String itemName = ((String)model.getValue(ITEMNAME, cfIndex)).trim(); // 左对齐
        String acctNum = itemName.split("_")[0];
        QFilter fsupp;
        String supAcctNum = null;
        String superior = "";
        int level = Integer.parseInt((String)model.getValue(LEVEL, cfIndex));
        // Item rows deeper than level 2 are left as they are.
        if (level > 2) {
            return;
        }
        if (itemName.equals(getDefsuppname())) {
            fsupp = new QFilter("entries.suppcfitem", "=", 0);
            superior = getDefsuppname();
        } else {
            fsupp = new QFilter("entries.suppcfitem.number", "=", acctNum);
            superior = acctNum;
        }
        int index = getSupAccountIndex(cfIndex);
        if (index != 0) {
            String name = ((String)this.getModel().getValue(ITEMNAME, index)).trim();
            supAcctNum = name.split("_")[0];
        }
        if (supAcctNum != null) {
            fsupp = fsupp.and(new QFilter("entries.account.number", "in", getSubAccNumber(supAcctNum)));
        }
        level = 1;
        try (DataSet ds = getDataSetByNumber(supAcctNum)) {
            for (Row d : ds) {
                level = d.getInteger("level") + 1;
            }
        }
        getPageCache().put(ACC_SHOW_LEVEL, String.valueOf(level));
        String infoKey = (String)model.getValue(VOUCHERIDS, cfIndex);
        Set<Long> ids = getCacheVoucherIds(infoKey);
        QFilter fid = new QFilter("id", "in", ids);
        // Deploy leaves its groups in the map field, where lineLoad checks them.
        deploy(fid.and(fsupp), false, 1, cfIndex, superior);
    }

    // 获取上级为指定的的流量项目，忽略当前行
    private int getSuperCashFlowExcludeSelf(int curIndex, IDataModel model) {
        int level = Integer.parseInt((String)model.getValue(LEVEL, curIndex));
        boolean isSupContainCashFlow = false;
        for (int i = curIndex - 1; i > 0; i--) {
            int lv = Integer.parseInt((String)model.getValue(LEVEL, i));
            if (lv < level) {
                String t = (String)model.getValue(TYPE, i);
                if (t.equals(TYPE_CF)) {
                    curIndex = i;
                    isSupContainCashFlow = true;
                }
                if (lv == 2) {
                    break;
                }
            }
        }
        return isSupContainCashFlow ? curIndex : -1;
    }

    // 第一行数据，由查询部署
    private void firstLineDeploy(int curIndex) {
        DesignateCommonPlugin.FilterContext filterContext = getFilterContextFromPageCache();
        QFilter filters = filterContext.getqFilter();
        deploy(filters, true, 2, curIndex, "");
    }

    /**
     * With isByAccount true, the row's vouchers on leaf accounts under its number are regrouped by
     * item; with false, they are regrouped by account under the row's item number.
     */
    private void callDeploy(IDataModel model, int curIndex, boolean isByAccount) {
        String itemName = ((String)model.getValue(ITEMNAME, curIndex)).trim(); // 左对齐
        String acctNum = itemName.split("_")[0];
        String infoKey = (String)model.getValue(VOUCHERIDS, curIndex);
        Set<Long> ids = getCacheVoucherIds(infoKey);
        QFilter fid = new QFilter("id", "in", ids);
        if (isByAccount) {
            List<String> accNumbers = getSubAccNumber(acctNum);
            QFilter facctNum = new QFilter("entries.account.number", "in", accNumbers);
            deploy(fid.and(facctNum), false, 2, curIndex, "");
        } else {
            QFilter facctNum = new QFilter("entries.suppcfitem.number", "=", acctNum);
            deploy(fid.and(facctNum), false, 1, curIndex, "");
        }
    }

    /**
     * Collects the leaf account numbers under the given number, or the number itself when it is a
     * leaf, e.g. 1001 with leaves 100101 and 100102 yields those two.
     */
    private List<String> getSubAccNumber(String acctNum) {
        List<String> result = new ArrayList<>();
        try (DataSet dyn = getDataSetByNumber(acctNum)) {
            setLeafAccount(dyn, result);
        }
        return result;
    }

    /**
     * Finds accounts with this exact number in the book's organisation and account table; the
     * caller must close the returned DataSet.
     */
    private DataSet getDataSetByNumber(String acctNum) {
        DesignateCommonPlugin.FilterContext filterContext = getFilterContextFromPageCache();
        AccountBookInfo book = filterContext.getBook();
        long org = book.getOrgId();
        long accountTableId = book.getAccountTableId();
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", org);
        QFilter atFilter = new QFilter("accounttable", "=", accountTableId);
        QFilter numFilter = new QFilter("number", "=", acctNum);
        String sel = "id,isleaf,number,level,masterid";
        return QueryServiceHelper.queryDataSet("", "bd_accountview", sel,
            new QFilter[] {orgFilter, atFilter, numFilter}, null);
    }

    /**
     * Adds leaf numbers to the result. Non-leaf rows pass both their master id and id as parent
     * ids, so children referring to either are found, and each tree level costs one more query.
     */
    private void setLeafAccount(DataSet dyn, List<String> result) {
        List<Long> parentIds = new ArrayList<>();
        for (Row row : dyn) {
            if (row.getBoolean("isleaf")) {
                result.add(row.getString("number"));
            } else {
                parentIds.add(row.getLong("masterid"));
                parentIds.add(row.getLong("id"));
            }
        }
        if (parentIds.size() != 0) {
            QFilter pFilter = new QFilter("parent", "in", parentIds);
            DesignateCommonPlugin.FilterContext filterContext = getFilterContextFromPageCache();
            AccountBookInfo book = filterContext.getBook();
            long org = book.getOrgId();
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", org);
            try (DataSet children = QueryServiceHelper.queryDataSet(this.getClass().getName() + ".account",
                "bd_accountview", "id,number,isleaf,masterid", new QFilter[] {pFilter, orgFilter}, null)) {
                setLeafAccount(children, result);
            }
        }
    }

    // 取消指定的现金流量项目，默认归入未处理现金流量金额
    private void cancelSuppOp(IDataModel model, int curIndex) {
        QFilter qfilter;
        if (curIndex == 0) {
            DesignateCommonPlugin.FilterContext filterContext = getFilterContextFromPageCache();
            qfilter = filterContext.getqFilter();
        } else {
            String type = (String)model.getValue(TYPE, curIndex);
            String item = null;
            String itemName = ((String)model.getValue(ITEMNAME, curIndex)).trim(); // 左对齐
            String acctNum = itemName.split("_")[0];
            // 当前的cachekey
            String infoKey = (String)model.getValue(VOUCHERIDS, curIndex);
            Set<Long> ids = getCacheVoucherIds(infoKey);
            QFilter fid = new QFilter("id", "in", ids);
            QFilter facctNum = null;
            if (type.equals(TYPE_ACC)) {
                item = "entries.account.number";
                List<String> acctNums = getSubAccNumber(acctNum);
                facctNum = new QFilter(item, "in", acctNums);
                String sup = (String)model.getValue(SUPERIOR, curIndex);
                // The default "unprocessed" superior has no item number, so it is matched as
                // entries with no item.
                if (StringUtils.isNotEmpty(sup)) {
                    if (getDefsuppname().equals(sup)) {
                        facctNum = facctNum.and(new QFilter("entries.suppcfitem", "=", 0));
                    } else {
                        facctNum = facctNum.and(new QFilter("entries.suppcfitem.number", "=", sup));
                    }
                }
            } else if (type.equals(TYPE_CF)) {
                item = "entries.suppcfitem.number";
                // An item row matches on its single item number.
                facctNum = new QFilter(item, "in", acctNum);

                // 只取上级科目下的末级科目
                List<String> subAccts = getAcctNum();
                if (!subAccts.isEmpty()) {
                    QFilter facct = new QFilter("entries.account.number", "in", subAccts);
                    facctNum = facctNum.and(facct);
                }
            }
            qfilter = fid.and(facctNum);
        }

        Set<String> bookIds = new HashSet<>();
        // 用于更新数据库中各凭证的现金流量
        List<DynamicObject> vouList = new ArrayList<>();
        List<Object[]> paramList = new ArrayList<>();
        checkParam(qfilter);
        // Only voucher and entry ids are read, since clearing needs no amounts.
        try (DataSet ds = VoucherQueryUtils.queryDataSet("id, billstatus, entries.id", qfilter.toArray(), null, -1)) {
            List<Long> entryIds = new ArrayList<>();
            long voucherId = 0;
            for (Row r : ds) {
                // Each change of voucher id ends the current batch of entry ids and passes it to
                // calVoucherStatus.
                if (voucherId != 0L && r.getLong("id") != voucherId) {
                    CashFlowItemHelper.calVoucherStatus(voucherId, entryIds, TYPE_CF, bookIds, paramList, vouList);
                    entryIds.clear();
                }

                voucherId = r.getLong("id");
                // Rows without an entry id still set the current voucher but add no entry.
                if (r.getLong("entries.id") != 0L) {
                    // 存明细数据
                    entryIds.add(r.getLong("entries.id"));
                }
            }

            // 处理最后一张凭证
            if (voucherId != 0L) {
                CashFlowItemHelper.calVoucherStatus(voucherId, entryIds, TYPE_CF, bookIds, paramList, vouList);
            }
            CashFlowItemHelper.saveData(paramList, vouList);
        } finally {
            if (!bookIds.isEmpty()) {
                // 根据账簿重新计算资金余额
                String orgBooktype =
                    bookIds.toString().substring(1, bookIds.toString().length() - 1).trim();
                CashFlowItemHelper.calBal(orgBooktype);
            }
        }
    }

    // 部署明细行，根据type将部署不同的内容
    private void deploy(QFilter filter, boolean firstLine, int type, int curIndex, String superior) {
        String level = (String)this.getModel().getValue(LEVEL, curIndex);
        // Children sit one level below the row they expand, e.g. expanding a level-2 row makes
        // level-3 rows.
        String newL = String.valueOf(Integer.parseInt(level) + 1);
        if (type == 1) {
            map = getSubAcct(filter, newL, superior);
            map = setSuperAccount(map);
        } else if (type == 2) {
            map = getAppendixItem(filter, newL, superior);
        }
        // When nothing groups, the grid is left untouched, including any existing children and the
        // row's count.
        if (map != null && map.size() > 0) {
            IDataModel model = this.getModel(); // 页面数据
            model.getDataEntity(true);

            DynamicObjectCollection col = model.getEntryEntity(ENTRYKEY);
            Map<Long, Set<Long>> infoKey2VoucherIds = getCache();
            // One fresh cache key per group links each new row to its voucher id set.
            long[] infoKey = batchGenGlobalIds(map.size());
            int keyIndex = 0;
            if (firstLine) {
                int size = col.size();
                // First-line mode removes every row except the summary and frees their cache
                // entries.
                for (int i = size - 1; i > 0; i--) {
                    infoKey2VoucherIds.remove(Long.valueOf(col.get(i).getString(VOUCHERIDS)));
                    col.remove(i);
                }
                for (PresetCashFlowDesignate cf : map.values()) {
                    DynamicObject obj = col.addNew();
                    String tabs = getTabs(cf.getLevel());
                    obj.set(ITEMNAME, tabs + cf.getName());
                    obj.set(AMOUNT, cf.getAmt());
                    obj.set(TYPE, cf.getType());
                    obj.set(LEVEL, cf.getLevel());
                    infoKey2VoucherIds.put(infoKey[keyIndex], cf.getEntryIds());
                    obj.set(VOUCHERIDS, Long.toString(infoKey[keyIndex]));
                    obj.set(SUPERIOR, cf.getSuperior());
                    keyIndex++;
                }
            } else {
                // Otherwise only this row's descendants are removed, highest index first so lower
                // indexes stay valid, and the new rows go right after the row in map order.
                List<Integer> rvmRows = getRvmRows(model, curIndex);
                // 逆序
                rvmRows.sort(Comparator.reverseOrder());
                for (int rvmRow : rvmRows) {
                    infoKey2VoucherIds.remove(Long.valueOf(col.get(rvmRow).getString(VOUCHERIDS)));
                    col.remove(rvmRow);
                }

                int index = curIndex;
                for (PresetCashFlowDesignate cf : map.values()) {
                    DynamicObject obj = new DynamicObject(
                        (DynamicObjectType)model.getDataEntityType().getAllEntities().get(ENTRYKEY));
                    index++;
                    col.add(index, obj);
                    String tabs = getTabs(cf.getLevel());
                    obj.set(ITEMNAME, tabs + cf.getName());
                    obj.set(AMOUNT, cf.getAmt());
                    obj.set(TYPE, cf.getType());
                    obj.set(LEVEL, cf.getLevel());
                    infoKey2VoucherIds.put(infoKey[keyIndex], cf.getEntryIds());
                    obj.set(VOUCHERIDS, Long.toString(infoKey[keyIndex]));
                    obj.set(SUPERIOR, cf.getSuperior());
                    keyIndex++;
                }
            }
            // 更新缓存key
            putCache(infoKey2VoucherIds);
            // 更新展开行数
            model.setValue(COUNT, map.size(), curIndex);
            this.getView().updateView(ENTRYKEY);
        }
    }

    private String getTabs(String level) {
        return "";
    }

    /**
     * Groups the matching rows by supplementary item, ordered by item number; rows whose
     * getAppendixAmt is zero create no group.
     */
    private Map<String, PresetCashFlowDesignate> getAppendixItem(QFilter filter, String newL, String superior) {
        Map<String, PresetCashFlowDesignate> map = new LinkedHashMap<>();
        String selField =
            selectFields + ", entries.suppcfitem.number, entries.suppcfitem.name";
        try (DataSet ds = VoucherQueryUtils.queryDataSet(selField, filter.toArray(), "entries.suppcfitem.number", -1)) {
            if (ds.hasNext()) {
                for (Row row : ds) {
                    BigDecimal amt = getAppendixAmt(row);
                    if (amt.signum() != 0) {
                        buildSuppRow(amt, row, map, newL, superior);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Picks the amount an entry contributes to supplementary cash flow. It is zero when none of
     * the rules apply, e.g. for cash accounts under main statuses other than 0 or 1.
     */
    private BigDecimal getAppendixAmt(Row row) {
        BigDecimal amt = new BigDecimal("0"); // 金额计入
        String mainStatus = row.getString("mainstatus"); // 现金流量状态
        String suppStatus = row.getString("suppstatus");
        // Status 3 uses the stored supplementary amount, but only for entries that already have an
        // item; statuses 1 and 2 use credit minus debit on non profit-and-loss accounts.
        if (mainStatus.equals("0") || mainStatus.equals("1")) {
            if (suppStatus.equals("1") || suppStatus.equals("3") || suppStatus.equals("2")) {
                if (suppStatus.equals("3")) {
                    if (row.getLong("entries.suppcfitem") != 0L) {
                        amt = row.getBigDecimal("entries.suppcfamount");
                    }
                } else {
                    if (!isPLAcct(row)) {
                        amt = (row.getBigDecimal("entries.creditlocal")).subtract(row.getBigDecimal("entries.debitlocal"));
                    }
                }
            }
        } else {
            // 主表现金流量状态不为0、1
            if (!isCashAcct(row)) {
                boolean isPL = isPLAcct(row);
                boolean isDealactivity = isDealactivity(row);
                if (isPL && !isDealactivity) {
                    amt =
                        (row.getBigDecimal("entries.debitlocal")).subtract(row.getBigDecimal("entries.creditlocal"));
                } else if (!isPL && isDealactivity) {
                    amt = row.getBigDecimal("entries.maincfamount");
                    if ("o".equals(row.getString("entries.maincfitem.direction"))) {
                        amt = amt.negate();
                    }
                }
            }
        }
        return amt;
    }

    /**
     * Totals getAppendixAmt over the filter's rows; returns null only when the query has no rows,
     * so a zero total still produces a summary row.
     */
    private BigDecimal getSumAmt(QFilter filter) {
        try (DataSet dataset = VoucherQueryUtils.queryDataSet(selectFields, filter.toArray(), null, -1)) {
            if (dataset.hasNext()) {
                BigDecimal sumAmt = new BigDecimal("0");
                long time = System.currentTimeMillis();
                for (Row row : dataset) {
                    sumAmt = sumAmt.add(getAppendixAmt(row));
                }
                logger.info("for each cost : " + (System.currentTimeMillis() - time) + " ms");
                return sumAmt;
            } else {
                return null;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String id = evt.getActionId();
        switch (id) {
            case SUPPCALLBACK:
                ListSelectedRowCollection col = (ListSelectedRowCollection)evt.getReturnData();
                if (col != null && col.size() > 0) {
                    // Only the first selected row is used, and its primary key is the item id.
                    long itemId = Long.parseLong(col.get(0).getPrimaryKeyValue().toString());
                    designItemOp(itemId);
                }
                break;
        }
    }

    /**
     * Joins ids with commas and drops the trailing comma, e.g. [1, 2] gives "1,2" and an empty
     * list gives "".
     */
    private String transfterStr(List<Long> entryIds) {
        StringBuilder s = new StringBuilder();
        for (long id : entryIds) {
            s.append(id).append(",");
        }
        if (s.length() > 1) {
            s.setLength(s.length() - 1);
        }
        return s.toString();
    }

    // 打开补充资料项目选择列表
    private void openSuppItemF7Page() {
        ListShowParameter bsp = ShowFormHelper.createShowListForm("gl_cashflowitem", false);
        CloseCallBack callBack = new CloseCallBack(this, SUPPCALLBACK);
        bsp.setCloseCallBack(callBack);
        DesignateCommonPlugin.FilterContext filterContext = getFilterContextFromPageCache();
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("gl_cashflowitem", filterContext.getOrgId());
        // Offers only items of type "3" that are leaves, not flagged isprefit, enabled and
        // available to the page's organisation.
        QFilter filter = new QFilter("type", "=", "3");
        QFilter filter2 = new QFilter("isleaf", "=", "1").and(new QFilter("isprefit", "=", false));
        QFilter enableFilter = new QFilter("enable", "=", "1");
        List<QFilter> qFilters = bsp.getListFilterParameter().getQFilters();
        qFilters.add(filter);
        qFilters.add(filter2);
        qFilters.add(enableFilter);
        qFilters.add(orgFilter);
        this.getView().showForm(bsp);
    }

    private boolean isDealactivity(Row row) {
        return row.getBoolean("entries.maincfitem.isdealactivity");
    }

    /**
     * Any profit-and-loss type other than "0", including a missing value, counts as
     * profit-and-loss.
     */
    private boolean isPLAcct(Row row) {
        return !"0".equals(row.getString("entries.account.pltype"));
    }

    /**
     * An account counts as cash when any of the cash, bank or cash-equivalent flags is set.
     */
    private boolean isCashAcct(Row row) {
        return row.getBoolean("entries.account.iscash") || row.getBoolean("entries.account.isbank")
            || row.getBoolean("entries.account.iscashequivalent");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if (fieldName.equals(ITEMNAME)) {
            int index = evt.getRowIndex();
            String type = (String)this.getModel().getValue(TYPE, index); // 类型
            if (TYPE_ACC.equals(type)) {
                String infoKey = (String)this.getModel().getValue(VOUCHERIDS, index);
                Set<Long> ids = getCacheVoucherIds(infoKey);
                QFilter fid = new QFilter("id", "in", ids);
                hyperVoucher(fid);
            } else if (TYPE_CF.equals(type)) {
                String itemName = (String)this.getModel().getValue(ITEMNAME, index);
                String num = itemName.split("_")[0];
                String infoKey = (String)this.getModel().getValue(VOUCHERIDS, index);
                Set<Long> ids = getCacheVoucherIds(infoKey);
                // The unprocessed row is compared by its untrimmed name and opened with an empty
                // item number.
                if (getDefsuppname().equals(itemName)) {
                    hyperCashFlowList("", ids, "supp");
                } else {
                    hyperCashFlowList(num, ids, "supp");
                }
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        if ("exportexcel".equals(key)) {
            // 导出权限判断

            Long userId = Long.valueOf(RequestContext.get().getUserId());
            String appId = AppMetadataCache.getAppInfo("gl").getId();
            HasPermOrgResult hasPermOrg =
                PermissionServiceHelper.getAllPermOrgs(userId, "10", appId, "gl_cashflowdesignate", "0YH1MN9OTQ4J");
            if (null != hasPermOrg && (hasPermOrg.hasAllOrgPerm() || hasPermOrg.getHasPermOrgs().size() != 0)) {

            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("无[补充资料指定]的操作[引出]的功能权限，请联系管理员。",
                    "CashFlowDesignatePlugin_14", "fi-gl-formplugin"));
                return;
            }

            // Only the name and amount columns are exported.
            List<String> columnNames = new ArrayList<>(2);
            columnNames.add(ITEMNAME);
            columnNames.add(AMOUNT);
            exportEntry(columnNames);
        }
    }

    /**
     * Writes the grid rows to a spreadsheet for the given columns and starts a download; a grid
     * without rows shows a tip instead.
     */
    public OperationResult exportEntry(List<String> columnNames) {
        IDataModel model = this.getModel();
        int entryRowCount = this.getModel().getEntryRowCount(ENTRYKEY);
        if (entryRowCount == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("没有需要导出的数据",
                "CashFlowDesignatePlugin_15", "fi-gl-formplugin"), 2000);
            return null;
        }
        DynamicObjectCollection dynColl = model.getEntryEntity(ENTRYKEY);
        EntityType entryType = (EntityType)dynColl.getDynamicObjectType();
        List<KeyValue> captions = prepareCaptions(entryType, columnNames);
        ListExporter exporter = new ListExporter(ENTRYKEY, captions);
        // 开始填充每一行的数据
        int i = 1;
        List<Object> rowdata = new ArrayList<>();
        for (DynamicObject row : dynColl) {
            // 填充每一Cell的数据
            for (IDataEntityProperty prop : entryType.getFields().values()) {
                // Cells follow the entity's field order and skip nested entries and fields not
                // asked for.
                if (prop instanceof EntryProp || !columnNames.contains(prop.getName())) {
                    continue;
                }
                Object val = row.get(prop);
                if (!kd.bos.dataentity.utils.StringUtils.isBlank(val)) {
                    // Flexible fields export their non-blank aliases joined with "; ".
                    if (prop instanceof FlexProp) {
                        // 弹性域字段按显示值导出
                        List<Map<String, Object>> flexValues =
                            (List<Map<String, Object>>)FlexValueFormatUtils.getListDisplayValue(row, (FlexProp)prop,
                                ((FlexProp)prop).getBasePropertyKey());
                        List<String> displayValues = new ArrayList<>();
                        for (Map<String, Object> item : flexValues) {
                            String alias = (String)item.get("alias");
                            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(alias)) {
                                displayValues.add(alias);
                            }
                        }
                        val = String.join("; ", displayValues);
                    } else if (prop instanceof DecimalProp) {
                        // 数值字段按精度格式化
                        // 判断是否为金额字段类型
                        if (prop instanceof AmountProp) {
                            // Amount values held as an array use their first element.
                            if (val.getClass().isArray() && ((Object[])val).length >= 2) {
                                val = ((Object[])val)[0];
                            }
                            // Amounts are formatted with the header currency's precision and sign.
                            DynamicObject currency = (DynamicObject)model.getValue(KEY_CURRENCY);
                            NumberPrecision number = new NumberPrecision(currency.getInt("amtprecision"),
                                currency.getString("sign"), false, new BigDecimal(val.toString()));
                            val = number;
                        } else {
                            // 如果不是金额字段类型取值字段的精度
                            NumberPrecision number = new NumberPrecision(((DecimalProp)prop).getScale(), null, false,
                                new BigDecimal(val.toString()));
                            val = number.toString();
                        }
                        // Fields set not to show zero export an empty cell for a zero value;
                        // grouping commas are removed before the comparison.
                        if (!((DecimalProp)prop).isZeroShow()) {
                            if (BigDecimal.ZERO.compareTo(new BigDecimal(val.toString().replace(",", ""))) == 0) {
                                val = null;
                            }
                        }
                    }
                }
                rowdata.add(val);
            }
            // Lines are numbered from 1, and the reused row buffer is cleared after each line.
            exporter.writeLine(rowdata, i++);
            rowdata.clear();
        }
        LocalDate now = LocalDate.now();
        // The file name ends in month and day, e.g. 5 March gives "0305".
        String url = exporter.flush(model.getDataEntityType(), String.format(
            ResManager.loadKDString("引出补充资料指定分录数据_%s", "CashFlowDesignatePlugin_16", "fi-gl-formplugin"),
            String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth())));
        getView().download(UrlService.getAttachmentFullUrl(url));
        // Returns null on both paths; the file reaches the user through the download call.
        return null;
    }

    /**
     * Builds column captions in the entity's field order, not in the order of columnNames; amount
     * columns get an extra layout array, and other columns get a nested caption with an empty
     * list.
     */
    private List<KeyValue> prepareCaptions(EntityType entryType, List<String> columnNames) {
        List<KeyValue> captions = new ArrayList<>(columnNames.size());
        for (IDataEntityProperty prop : entryType.getFields().values()) {
            if (prop instanceof EntryProp || !columnNames.contains(prop.getName())) {
                continue;
            }
            if (prop instanceof AmountProp) {
                captions
                    .add(new KeyValue(prop.getName(), prop.getDisplayName().toString(), new Object[] {1, 100, "right"}));
            } else {
                captions.add(new KeyValue(prop.getName(), new KeyValue(prop.getDisplayName().toString(), new ArrayList())));
            }
        }
        return captions;
    }
}
