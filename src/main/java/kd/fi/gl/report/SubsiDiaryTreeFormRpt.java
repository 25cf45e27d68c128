/*
 * Drives a subsidiary-ledger report page that has a dimension-setup entry (entryentity), a left
 * tree or list entry of dimension-value combinations (treeentryentity) and a right report list. On
 * query, verifyQuery validates the filter and calls createTreeEntryField, which maps each chosen
 * dimension onto a basedataN, textfieldN or treename column and builds keyMap (entry column to
 * flex field) and paramMap. createData caches both maps in the page cache, and refreshEntryValue
 * fills the left entry from SubsidiaryLeftQuery. Clicking a left row turns it into flex-field
 * value sets through getRowEntityMap and submits them to the report list, whose rows
 * processRowData adjusts. Refresh, export and print read the cached keyMap, so they need an
 * earlier successful query on the same page.
 */
package kd.fi.gl.report;

import com.alibaba.fastjson.JSONObject;
import com.kingdee.bos.ctrl.reportone.r1.print.data.IPrintDataProvider;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.plugin.PrintServicePluginProxy;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.PrintMetadata;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.print.validation.FieldScanner;
import kd.bos.report.AbstractReportModel;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.PrintServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.print.dataprovider.ReportDataProvider;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.bd.model.JsonObjectAdapter;
import kd.fi.bd.util.TimerFactory;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.common.ShowBosPrintingProgress;
import kd.fi.gl.report.subsidiary.SubsidiaryLeftQuery;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.SubsiDiaryHelper;
import kd.fi.gl.util.VoucherUtil;

public class SubsiDiaryTreeFormRpt extends AbstractReportFormPlugin
                implements RowClickEventListener, CellClickListener, ItemClickListener {

    private static final Log log = LogFactory.getLog(SubsiDiaryTreeFormRpt.class);

    private static final String SORTCOMBO = "sortcombo";

    private static final String FIELDCOMBO = "fieldcombo";

    private static final String CUSTOMSORTENTRY = "customsortentry";

    /**
     * Columns hidden by setColumnVisible when the quantity filter is off: the unit column and the
     * quantity and price columns.
     */
    private static final String[] list =
                    {"measureunit", "debitqty", "creditqty", "endqty", "debitprice", "creditprice", "endprice"};

    /**
     * Price columns hidden when quantities are shown but the org's p_showprice system parameter is
     * off or unset.
     */
    private static final String[] listShow = {"debitprice", "creditprice", "endprice"};

    private static final String treeEntryKey = "treeentryentity";

    private static final String entryKey = "entryentity";

    private static final String flexField = "flexfield";

    private static final String showType = "showtype";

    private static final String groupStandard = "groupstandard";

    private static final String groupValue = "groupstandard_id";

    private static final String FIELD_NAME = "fieldname";

    private static final String treeName = "treename";

    /**
     * 国际化
     */
    private static LocaleString getTxtAmount() {
        // Used by setColumnVisible as the caption of the ending-amount column.
        return new LocaleString(ResManager.loadKDString("金额", "SubsiDiaryTreeFormRpt_0", "fi-gl-formplugin"));
    }

    @Override
    public void initialize() {
        super.initialize();
        // The voucher filter grid runs against the gl_voucher entity and offers only the fields
        // chosen in setVoucherFilterFields.
        FilterGrid filterGrid = this.getControl("voucherfiltergridap");
        filterGrid.setEntityNumber("gl_voucher");
        this.setVoucherFilterFields(filterGrid);
        ReportList list = (ReportList)this.getControl("reportlistap");
        // Hyperlink clicks in the report list open the voucher of the focused row. The voucher id
        // list taken from the list model lets the voucher page move between the vouchers in the
        // report.
        list.addHyperClickListener(clickArgs -> {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("reportlistap");
            IReportListModel reportModel = list.getReportModel();
            DynamicObject rowData = (DynamicObject)reportModel.getRowData(rowIndex);
            String voucherId = rowData.getString("voucherid");
            // Rows without a voucher, such as opening or total rows, carry a blank id or "0" and
            // open nothing.
            if (StringUtils.isNotBlank(voucherId) && !voucherId.equals("0")) {
                this.viewVoucher(voucherId, VoucherUtil.getVoucherIdList(reportModel, "voucherid"));
            }

        });
        this.addItemClickListeners("toolbarap");
    }

    /**
     * Returns true only for a dimension whose valuetype is "1" (a base-data source) and whose
     * source entity is one of the three entities in getGroupAssistKey. A null argument or any
     * other value type gives false.
     */
    public boolean isContainGroupAssist(DynamicObject fieldNameDyn) {
        if (fieldNameDyn != null) {
            String valuetype = fieldNameDyn.getString("valuetype");
            if ("1".equals(valuetype)) {
                DynamicObject valueSource = fieldNameDyn.getDynamicObject("valuesource");
                return this.getGroupAssistKey().contains(valueSource.get("id"));
            }
        }
        return false;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The tree entry reacts to row clicks by reloading the right list, and the setup entry
        // reacts to cell clicks to fill in a default group standard.
        EntryGrid treeEntryGrid = this.getControl(treeEntryKey);
        treeEntryGrid.addRowClickListener(this);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addCellClickListener(this);
        this.addClickListeners("fieldname", "groupstandard");
        this.addItemClickListeners("toolbarap");
    }

    /**
     * 查询过滤字段浓缩显示
     *
     * @param filterGrid
     */
    private void setVoucherFilterFields(FilterGrid filterGrid) {
        // The list's capacity matches the nineteen voucher field keys added below.
        List<String> filterFileds = new ArrayList<>(19);
        filterFileds.add("billno");
        filterFileds.add("edescription");
        filterFileds.add("vouchertype.number");
        filterFileds.add("bizdate");
        filterFileds.add("bookeddate");
        filterFileds.add("description");
        filterFileds.add("billstatus");
        filterFileds.add("ispost");
        filterFileds.add("creator.number");
        filterFileds.add("auditor.number");
        filterFileds.add("cashier.number");
        filterFileds.add("poster.number");
        filterFileds.add("currency.number");
        filterFileds.add("debitori");
        filterFileds.add("creditori");
        filterFileds.add("debitlocal");
        filterFileds.add("creditlocal");
        filterFileds.add("debitrpt");
        filterFileds.add("creditrpt");
        filterGrid.setFilterFieldKeys(filterFileds);
    }

    public void viewVoucher(String id, List<Object> pkIds) {
        // The org id comes from the form's org field, so a voucher always opens under the org
        // currently selected on this page.
        long orgId = ((DynamicObject)getModel().getValue("org")).getLong("id");
        VoucherUtil.hyperVoucher(orgId, Long.parseLong(id), getView(), pkIds);
    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {// 根据查询条件隐藏金额列
        // Currency columns are hidden when the currency filter is the literal "basecurrency" or
        // equals the book's base-currency id. For example, with base currency id 1 and filter
        // currency "1", isBaseCurrency is true.
        FilterInfo filter = event.getQueryParam().getFilter();
        String currency = filter.getString("currency");
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(filter.getLong("org"), filter.getLong("booktype"));
        Long baseCurrency = book.getBaseCurrencyId();
        boolean isBaseCurrency = false;
        if (currency != null) {
            isBaseCurrency = "basecurrency".equals(currency) || currency.equals(baseCurrency.toString());
        }
        // The same flag is passed as both showCurrencyColumn and isBaseCurrency, so the currency
        // and rate columns and the foreign-amount columns switch together.
        this.setColumnVisible(event.getColumns(), isBaseCurrency, isBaseCurrency, filter.getBoolean("showqty"));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The export and print items pass "all" or "single" as a flag that ends up as the
        // exportexcel filter item.
        if ("syncexportall".equals(itemKey)) {
            this.syncExportAll("all");
        } else if ("printview".equals(itemKey)) {
            this.printOperationNew("single");
        } else if ("barprint".equals(itemKey)) {
            this.printOperationNew("all");
        } else if ("refresh".equals(itemKey)) {
            // Refresh rebuilds the left entry from the keyMap and paramMap cached by createData,
            // without re-running createTreeEntryField.
            Map<String, String> keyMap = SerializationUtils.fromJsonString(this.getPageCache().get("keyMap"), Map.class);
            Map<String, Object> paramMap =
                            SerializationUtils.fromJsonString(this.getPageCache().get("paramMap"), Map.class);
            this.refreshEntryValue(keyMap, paramMap);
            if (this.getModel().getEntryRowCount(treeEntryKey) > 0) {
                EntryGrid entryGrid = this.getControl(treeEntryKey);
                // After the rebuild, the first selected row (or row 0 when nothing is selected) is
                // clicked again so that the right list reloads for it.
                int[] rows = entryGrid.getSelectRows();
                int row = rows.length > 0 ? rows[0] : 0;
                entryGrid.entryRowClick(row);
                entryGrid.selectRows(row);
            }
        } else if ("removebtn".equals(itemKey)) {
            this.setVisibleAssistEntry();
        } else if ("multipleorgexportall".equals(itemKey)) {
            // Opens the multi-org export setting form modally. It passes this form's id and a
            // Base64-serialized single-element list holding the current org id.
            String formId = this.getView().getFormShowParameter().getFormId();
            FormShowParameter param = new FormShowParameter();
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setFormId("gl_exportorg_setting");
            param.setCustomParam("formid", formId);
            param.setCustomParam("orgParam",
                            SerializationUtils.serializeToBase64(Collections.singletonList(this.getView().getModel().getValue("org_id"))));
            this.getView().showForm(param);
        }
    }

    /**
     * Records elapsed times for the steps of the left-entry query under named checkpoints.
     */
    private final TimerFactory.Timer timer = TimerFactory.getTimer(this.getClass());

    /**
     * Rebuilds treeentryentity from scratch. The keyMap keys become the TableValueSetter fields,
     * SubsidiaryLeftQuery supplies the rows, and either createValue (flat list) or
     * createMulTreeValue (tree) fills the entry. Callers must pass the same maps that were cached
     * in the page cache, because getRowEntityMap later reads the cached keyMap to interpret rows.
     */
    private void refreshEntryValue(Map<String, String> keyMap, Map<String, Object> paramMap) {
        // The setter's field order follows keyMap's iteration order, and createValue fills each
        // row in that same order.
        TableValueSetter vs = new TableValueSetter(new String[0]);

        for (String key : keyMap.keySet()) {
            vs.addField(key, new Object[0]);
        }

        AbstractFormDataModel model = (AbstractFormDataModel)this.getView().getModel();
        // beginInit suppresses change events while the entry is cleared and refilled; every exit
        // path below must reach endInit.
        model.beginInit();
        model.deleteEntryData(treeEntryKey);
        String hyperFormId = this.getView().getFormShowParameter().getParentFormId();
        // When the page was opened from the account balance report, only the first build carries
        // hyperFormId into the query. The page-cache marker, which setNullFlex also sets when it
        // adds rows, stops later builds from doing so, and the firstHyperFormId filter item
        // records which case applies.
        if ("gl_rpt_accountbalance".equals(hyperFormId) && this.getPageCache().get("firstHyperFormId") == null) {
            paramMap.put("hyperFormId", hyperFormId);
            this.getPageCache().put("firstHyperFormId", "false");
            this.getQueryParam().getFilter().addFilterItem("firstHyperFormId", true);
        } else {
            this.getQueryParam().getFilter().addFilterItem("firstHyperFormId", false);
        }

        SubsidiaryLeftQuery leftQueryHelper = new SubsidiaryLeftQuery();

        // try-with-resources closes the left DataSet after the entry rows have been read.
        try (DataSet ds = leftQueryHelper.query(this.getQueryParam(), paramMap)) {
            timer.time("queryLeftHg");
            // A null DataSet leaves the entry empty, but the model is still closed and the grid
            // redrawn.
            if (ds == null) {
                model.endInit();
                this.getView().updateView(treeEntryKey);
            } else {
                List<String> dsList = GLUtil.getDataSetCols(ds);
                // In tree mode with a group standard, the display column is rebuilt.
                // paramMap.get(treename) holds the flex field's display property, which
                // createTreeEntryField stores under the flex alias.
                if (paramMap.get("standardId") != null
                                && (keyMap.get("treename") != null || paramMap.get("treename") != null)) {
                    dsList.removeIf(x -> x.equals("treename"));
                    String treeName = (String)paramMap.get("treename");
                    String showType = (String)paramMap.get(treeName);
                    // The select expressions use "expr alias" form. "name" or "" keeps treename,
                    // "number" selects treenumber under the alias treename, and anything else
                    // selects name and number joined by a comma, e.g. "Acme,C001".
                    if ("name".equals(showType) || "".equals(showType)) {
                        dsList.add("treename");
                    } else if ("number".equals(showType)) {
                        dsList.add("treenumber  " + "treename");
                    } else {
                        dsList.add("treename + ',' + treenumber  " + "treename");
                    }
                }

                // treenumber is dropped from the selection in every case, because the left entry
                // has no such column; when it is shown, it arrives under the treename alias.
                dsList.removeIf(x -> x.equals("treenumber"));
                DataSet result = ds.select(dsList.toArray(new String[0]));
                // No treename key in either map means a flat list with one row per value
                // combination; otherwise a tree is built, with group nodes from id and pid.
                if (keyMap.get("treename") == null && paramMap.get("treename") == null) {
                    this.createValue(result, vs, model, keyMap);
                    timer.time("create left entry2");
                } else {
                    // asstlevel is only put into paramMap for a setup row with showtype "3";
                    // without it, level stays 0 and the tree stays fully expanded.
                    int level = 0;
                    if (paramMap.get("asstlevel") != null) {
                        level = (Integer)paramMap.get("asstlevel");
                    }

                    leftQueryHelper.createMulTreeValue(result, vs, model, keyMap, this.getView());
                    this.collapseEntry(level);
                    timer.time("create left entry");
                }
            }
        } catch (Exception e) {
            // Any failure in the query or fill closes the model's init mode, logs the message and
            // shows it to the user rather than leaving the entry half built.
            model.endInit();
            log.info(e.getMessage());
            this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("左表查询报错！  异常信息：%s", "SubsiDiaryTreeFormRpt_10", "fi-gl-formplugin"),
                            e.getMessage()));
        }
    }

    /**
     * Returns id to flex-field pairs for the check items of the first account in the account
     * filter whose ids are not already in linkFlexs. With no account filter, the query uses id 0.
     */
    private Map<Long, String> nullFlexsByAcct(Set<Long> linkFlexs) {
        long accountId = 0L;
        // Only the first account in the filter's account collection is used.
        if (this.getQueryParam().getFilter().getDynamicObjectCollection("account") != null) {
            accountId = this.getQueryParam().getFilter().getDynamicObjectCollection("account").get(0)
                            .getLong("id");
        }

        QFilter filter = new QFilter("id", "=", accountId);
        Map<Long, String> idToFlexMap = new HashMap(8);

        try (DataSet flexsSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_accountview",
                        "checkitementry.asstactitem id, checkitementry.asstactitem.flexfield flex", new QFilter[] {filter},
                        (String)null)) {
            for (Row row : flexsSet) {
                long id = row.getLong("id");
                // Check items already chosen in the setup entry are skipped, so the map holds only
                // the missing ones.
                if (!linkFlexs.contains(id)) {
                    idToFlexMap.put(id, row.getString("flex"));
                }
            }
        }

        return idToFlexMap;
    }

    /**
     * Expands the whole tree, then collapses every group node whose level is at or below the
     * requested depth. For example, level 2 collapses groups at levels 2, 3 and so on, so levels 1
     * and 2 stay visible. A level of 0 or less leaves everything expanded.
     */
    private void collapseEntry(int level) {
        TreeEntryGrid entryGrid = this.getControl(treeEntryKey);
        // The tree is first set to expanded so that collapse state from an earlier build does not
        // carry over.
        entryGrid.setCollapse(false);
        if (level > 0) {
            IDataModel model = this.getModel();
            int count = model.getEntryRowCount(treeEntryKey);
            Set<Integer> rows = new HashSet();

            for (int i = 0; i < count; ++i) {
                Object levelObj = model.getValue("level", i);
                if (!StringUtils.isBlank(levelObj)) {
                    int elevel = Integer.parseInt(levelObj + "");
                    // Rows with a blank level are skipped; only group nodes are collapsed, because
                    // leaves have nothing to hide.
                    if (elevel >= level && (Boolean)model.getValue("isGroupNode", i)) {
                        rows.add(i);
                    }
                }
            }

            if (!rows.isEmpty()) {
                int[] row = new int[rows.size()];
                int index = 0;

                for (Integer rowIndex : rows) {
                    int i = rowIndex;
                    row[index++] = i;
                }

                // The HashSet does not keep row order; the collapse call receives all matching row
                // indexes in one array.
                entryGrid.collapse(row);
            }
        }
    }

    /**
     * Fills the flat left list. Each field either reads treename directly or reads the DataSet
     * column named by keyMap's flex alias. It then batch-creates the entry rows, ends the model
     * init begun in refreshEntryValue, and redraws the grid.
     */
    private void createValue(DataSet ds, TableValueSetter vs, AbstractFormDataModel model, Map<String, String> keyMap) {
        Object[] obj = new Object[vs.getFields().size()];

        for (Row row : ds) {
            int i = 0;

            for (String field : vs.getFields()) {
                // treename is selected under its own name by refreshEntryValue, while every other
                // field is looked up through its flex alias in keyMap.
                if (field.equals("treename")) {
                    obj[i] = row.get("treename");
                } else {
                    obj[i] = row.get(keyMap.get(field));
                }
                ++i;
            }
            vs.addRow(obj);
        }

        int count = vs.getCount();
        // With exactly one combination there is nothing to choose between, so the left group panel
        // is collapsed; two or more rows, or none, keep it open.
        if (1 == count) {
            SplitContainer splitContainer = (SplitContainer)this.getView().getControl("splitcontainerap");
            splitContainer.setCollapse("grouppanelap", true);
        } else {
            SplitContainer splitContainer = (SplitContainer)this.getView().getControl("splitcontainerap");
            splitContainer.setCollapse("grouppanelap", false);
        }

        // The rows are created while the model is still in init mode, and endInit follows so that
        // no change events fire per row.
        model.batchCreateNewEntryRow(treeEntryKey, vs);
        model.endInit();
        this.getView().updateView(treeEntryKey);
    }

    /**
     * After a permission check, opens the export-all form for the focused left row, or for row 0
     * when no row has focus. The selection map and the query parameter go to that form
     * Base64-serialized.
     */
    private void syncExportAll(String flagKey) {
        long orgId = (Long)this.getModel().getValue("org_id");
        if (!GLUtil.hasPermission("0YH1MN9OTQ4J", orgId, this.getView().getEntityId())) {
            this.getView().showTipNotification(ResManager.loadKDString("请分配引出权限", "SubsiDiaryTreeFormRpt_1",
                            "fi-gl-formplugin"));
        } else {
            IDataModel model = this.getModel();
            ReportQueryParam queryParam = this.getQueryParam();
            // The exportexcel filter item carries the export flag. The branches below leave
            // exactly one exportexcel item with operator "=" and drop any earlier ones.
            queryParam.getFilter().addFilterItem("exportexcel", flagKey);
            List<FilterItemInfo> filterItems = queryParam.getFilter().getFilterItems("exportexcel");
            if (Objects.isNull(filterItems)) {
                queryParam.getFilter().addFilterItem("exportexcel", flagKey, "=");
            } else {
                // Items with that property name are removed from the full filter list as well as
                // from the returned list, so the item added afterwards is the only one left.
                queryParam.getFilter().getFilterItems()
                                .removeIf(filterItemInfo -> "exportexcel".equals(filterItemInfo.getPropName()));
                filterItems.clear();
                queryParam.getFilter().addFilterItem("exportexcel", flagKey, "=");
            }

            TreeEntryGrid leftList = this.getControl(treeEntryKey);
            int leftIndex = leftList.getEntryState().getFocusRow();
            int count = model.getEntryRowCount(treeEntryKey);
            // A focus row of -1 means no row has focus; row 0 is used when any rows exist. With an
            // empty entry, obj stays null and the user is told there is nothing to export.
            if (leftIndex == -1 && count > 0) {
                leftIndex = 0;
            }

            DynamicObject obj = null;
            if (leftIndex > -1) {
                obj = model.getEntryRowEntity(treeEntryKey, leftIndex);
            }

            if (obj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("数据为空，不能引出", "SubsiDiaryTreeFormRpt_2",
                                "fi-gl-formplugin"));
            } else {
                // The selection map has the same form as the one a left-row click submits, so the
                // export covers the same rows the right list would show.
                Map<String, Set<Object>> param = this.getRowEntityMap(obj);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("gl_reportexportall");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.getCustomParams().put("entitynumber", this.getView().getEntityId());
                showParameter.getCustomParams().put("entityname", this.getView().getFormShowParameter()
                                .getFormConfig().getCaption().toString());
                showParameter.getCustomParams().put("selectobj", SerializationUtils.serializeToBase64(param));
                showParameter.getCustomParams().put("queryparam", SerializationUtils.serializeToBase64(queryParam));
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * Checks print permission, runs the report query for the selected left row through
     * getExportAllView, and then opens the print progress form. A default template for
     * gl_rpt_subsidiaryledger and at least one result row are required.
     */
    private void printOperationNew(String allFlag) {
        if (!AccSysUtil.isPerm(this.getView().getEntityId(), "4730fc9e000000ac")) {
            this.getView().showTipNotification(ResManager.loadKDString("请分配打印权限", "SubsiDiaryTreeFormRpt_3",
                            "fi-gl-formplugin"));
        } else {
            // getExportAllView submits the query asynchronously and returns null after telling the
            // user when the left entry is empty.
            ReportView rptFormView = (ReportView)this.getExportAllView(allFlag);
            if (rptFormView != null) {
                String formId = "gl_rpt_subsidiaryledger";
                // The template is looked up for the fixed subsidiary-ledger report form id, not
                // for this form's entity.
                Object defaultTemplateId = ReportPrintHelper.getDefaultTemplateId(formId);
                if (ObjectUtils.isEmpty(defaultTemplateId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请设置打印模板",
                                    "SubsiDiaryTreeFormRpt_4", "fi-gl-formplugin"));
                    return;
                }

                ReportListModel listModel = (ReportListModel)rptFormView.getReportList().getReportModel();
                int rowCount = listModel.getRowCount();
                if (rowCount == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有需要打印的数据",
                                    "SubsiDiaryTreeFormRpt_6", "fi-gl-formplugin"));
                    return;
                }

                String pageId = rptFormView.getPageId();
                // extParam carries the list model's page id, which can differ from the view's page
                // id passed separately.
                JSONObject extParam = JsonObjectAdapter.getEmpty().registerContext("pageID", listModel.getPageId()).getSource();
                ShowBosPrintingProgress.showProgressFormV2(rowCount, formId, pageId, defaultTemplateId, "", this.getView(),
                                extParam, null);
            }

        }
    }

    /**
     * Prints the report for the selected left row. When the default template cannot be read as
     * form metadata, it runs a print task and opens a preview tab for each attachment; otherwise
     * it builds a PDF URL through a ReportDataProvider. Business exceptions become tip
     * notifications and a warning log.
     */
    private void printOperation(String allFlag) {
        try {
            if (!AccSysUtil.isPerm(this.getView().getEntityId(), "4730fc9e000000ac")) {
                this.getView().showTipNotification(ResManager.loadKDString("请分配打印权限", "SubsiDiaryTreeFormRpt_3",
                                "fi-gl-formplugin"));
            } else {
                ReportView rptFormView = (ReportView)this.getExportAllView(allFlag);
                if (rptFormView != null) {
                    String pageId = rptFormView.getPageId();
                    String formId = "gl_rpt_subsidiaryledger";
                    Object defaultTemplateId = ReportPrintHelper.getDefaultTemplateId(formId);
                    if (ObjectUtils.isEmpty(defaultTemplateId)) {
                        this.getView().showTipNotification(
                                        ResManager.loadKDString("请设置打印模板", "SubsiDiaryTreeFormRpt_4", "fi-gl-formplugin"));
                        return;
                    }

                    ReportListModel listModel = (ReportListModel)rptFormView.getReportList().getReportModel();
                    int rowCount = listModel.getRowCount();
                    if (rowCount == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("没有需要打印的数据。",
                                        "SubsiDiaryTreeFormRpt_6", "fi-gl-formplugin"));
                        return;
                    }

                    PrintMetadata pMeta =
                                    (PrintMetadata)MetadataDao.readMeta(defaultTemplateId.toString(), MetaCategory.Form);
                    // A null metadata read sends printing through the print service task API
                    // instead of the PDF path below.
                    if (pMeta == null) {
                        PrintWork work = new PrintWork();
                        work.setPrintLang(RequestContext.get().getLang().getLangTag());
                        work.setPageId(pageId);
                        work.setPageNumType(ReportPrintHelper.getPageNumType(formId));
                        PrintTask printTask = new PrintTask();
                        printTask.setPageId(pageId);
                        printTask.setFormId("gl_rpt_subsidiaryledger");
                        printTask.setTplId(defaultTemplateId.toString());
                        printTask.setPrintType("report");
                        ArrayList<PrintTask> taskList = new ArrayList(1);
                        taskList.add(printTask);
                        work.setTaskList(taskList);
                        work.setExtParam(JsonObjectAdapter.getEmpty().registerContext("pageID", listModel.getPageId())
                                        .getSource());
                        PrtAttach prtAttach = BosPrintServiceHelper.doPrint(work);
                        String taskId = prtAttach.getTaskId();
                        // Without a task id, no preview is opened; each attachment of the finished
                        // task gets its own preview tab in the parent view.
                        if (taskId != null) {
                            PrtTaskResult prtResult = PrtTaskResultServiceHelper.getPrtResult(taskId);
                            List<PrtTaskResult.Attach> attachList = prtResult.getAttach();

                            for (PrtTaskResult.Attach attach : attachList) {
                                String attachId = attach.getAttachId();
                                // The download address is built from the domain context URL plus
                                // the task and attachment ids.
                                String downloadUrl =
                                                UrlService.getDomainContextUrl() + "/api/print/download.do?taskId=%s&attachId=%s";
                                downloadUrl = String.format(downloadUrl, taskId, attachId);
                                FormShowParameter para = new FormShowParameter();
                                para.setFormId("bos_printpreview");
                                para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                                Map<String, String> reservedSpace = new HashMap();
                                reservedSpace.put("reservedSpace", "true");
                                para.getOpenStyle().setCustParam(reservedSpace);
                                para.setCustomParam("src", downloadUrl);
                                IFormView printview = this.getView().getParentView();
                                printview.showForm(para);
                                // sendFormAction pushes the parent view's pending showForm to the
                                // client, because the form was opened on the parent view rather
                                // than on this one.
                                this.getView().sendFormAction(printview);
                            }
                        }
                    } else {
                        // The list model is put into the thread cache under SubsiDiaryRptPrint
                        // before the provider is created.
                        ThreadCache.put("SubsiDiaryRptPrint", listModel);
                        String pdfUrl = "";
                        // The provider receives the report view's query parameter so that it reads
                        // the same query that was just submitted.
                        ReportDataProvider provider =
                                        (ReportDataProvider)createReportDataProvider(pageId, formId, pMeta);
                        provider.setQueryParam(rptFormView.getQueryParam());
                        pdfUrl = PrintServiceHelper.createPdfUrl(pageId, "gl_rpt_subsidiaryledger", pMeta.getKey(), "",
                                        provider);
                        if (!StringUtils.isBlank(pdfUrl)) {
                            IFormView mainView = this.getView().getMainView();
                            // Without a main view, the PDF is opened as a URL directly; otherwise
                            // it goes into a preview tab of the parent view.
                            if (mainView == null) {
                                this.getView().openUrl(pdfUrl);
                            } else {
                                FormShowParameter parm = this.buildParameter(pdfUrl);
                                this.getView().getParentView().showForm(parm);
                                this.getView().sendFormAction(this.getView().getParentView());
                            }
                        }
                    }
                }
            }
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
            log.warn(e);
        }

    }

    /**
     * Builds a ReportDataProvider for the report entity of formId. Only plugins enabled on the
     * print template's root are collected.
     */
    public static IPrintDataProvider createReportDataProvider(String pageId, String formId, PrintMetadata printMeta) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
        IPrintDataProvider provider = null;
        List<Map<String, Object>> pluginMap = new ArrayList();

        for (Plugin p : printMeta.getRootAp().getPlugins()) {
            if (p.isEnabled()) {
                Map<String, Object> mp = new HashMap(1);
                mp.put("type", p.getType());
                mp.put("className", p.getClassName());
                pluginMap.add(mp);
            }
        }

        PrintServicePluginProxy proxy = null;
        Map<String, Set<String>> customFields = null;
        // With no enabled plugins, both the plugin proxy and the custom-field map stay null, and
        // the provider is built without them.
        if (!pluginMap.isEmpty()) {
            proxy = new PrintServicePluginProxy(pluginMap);
            FieldScanner fieldScanner = new FieldScanner(printMeta);
            customFields = fieldScanner.scanCustomFields();
        }

        // The entity type comes from formId, so the provider reads the report form's fields, while
        // customFields come from the template.
        provider = new ReportDataProvider(pageId, entityType, customFields, proxy);
        return provider;
    }

    /**
     * Preview parameters for the PDF path: a main-window tab whose src is the PDF URL.
     */
    private FormShowParameter buildParameter(String pdfUrl) {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bos_printpreview");
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        para.setCustomParam("src", pdfUrl);
        return para;
    }

    /**
     * Normalizes the exportexcel filter item to the given flag, then submits an asynchronous
     * report-list query for the focused left row (or row 0) and returns the list's view. Returns
     * null, after a notification, when the left entry has no rows.
     */
    public IFormView getExportAllView(String flag) {
        ReportQueryParam queryParam = this.getQueryParam();
        FilterInfo filter = queryParam.getFilter();
        List<FilterItemInfo> filterItems = filter.getFilterItems("exportexcel");
        if (Objects.isNull(filterItems)) {
            filter.addFilterItem("exportexcel", flag, "=");
        } else {
            // Both the returned list and the full filter item list are cleared of exportexcel
            // items before one new "=" item is added, so repeated calls never stack flags.
            filterItems.clear();
            queryParam.getFilter().getFilterItems()
                            .removeIf(filterItemInfo -> "exportexcel".equals(filterItemInfo.getPropName()));
            filter.addFilterItem("exportexcel", flag, "=");
        }

        IDataModel model = this.getModel();
        TreeEntryGrid leftList = this.getControl(treeEntryKey);
        int leftIndex = leftList.getEntryState().getFocusRow();
        int count = model.getEntryRowCount(treeEntryKey);
        // As in syncExportAll, no focus (-1) falls back to the first row when rows exist.
        if (leftIndex == -1 && count > 0) {
            leftIndex = 0;
        }

        DynamicObject obj = null;
        if (leftIndex > -1) {
            obj = model.getEntryRowEntity(treeEntryKey, leftIndex);
            Map<String, Set<Object>> param = this.getRowEntityMap(obj);
            ReportList list = this.getControl("reportlistap");
            IReportCache reportCache = ReportCacheManager.getInstance().getCache();
            // The query parameter is stored in the report cache under this page id, and the report
            // model is bound to the same page id, so later reads by page id find this query.
            reportCache.setReportQueryParam(this.getView().getPageId(), queryParam);
            AbstractReportModel reportModel = (AbstractReportModel)list.getReportModel();
            reportModel.setPageId(this.getView().getPageId());
            // The task runs asynchronously, so the caller gets the view back before the rows are
            // loaded.
            list.setAsynQuery(true);
            list.submitTask(queryParam, param);
            return list.getView();
        }
        this.getView().showTipNotification(ResManager.loadKDString("没有需要打印的数据。", "SubsiDiaryTreeFormRpt_6",
                        "fi-gl-formplugin"));
        return null;
    }

    /**
     * Walks the column tree and applies the first matching rule to each leaf column; column groups
     * are handled by recursion. Rule order matters: a key caught by an earlier branch, such as a
     * foreign-amount key when in base currency, is never checked against the quantity or price
     * lists.
     */
    private void setColumnVisible(List<AbstractReportColumn> columns, boolean showCurrencyColumn, boolean isBaseCurrency,
                    boolean showQty) {
        long orgId = (Long)this.getModel().getValue("org_id");
        Boolean showPrice = (Boolean)GLUtil.getSystemParam("p_showprice", orgId);
        // An unset p_showprice parameter counts as false, which hides the price columns whenever
        // quantities are shown.
        if (showPrice == null) {
            showPrice = false;
        }

        for (AbstractReportColumn column : columns) {
            String key;
            if (column instanceof ReportColumn) {
                ReportColumn col = (ReportColumn)column;
                key = col.getFieldKey();
                // The currency and local-rate columns are hidden exactly when showCurrencyColumn
                // is true.
                if ("currencycolumn".equals(key) || "localrate".equals(key)) {
                    col.setHide(showCurrencyColumn);
                } else if (isBaseCurrency && key.endsWith("for")) {
                    col.setHide(isBaseCurrency);
                } else if (isBaseCurrency && key.equals("endfor")) {
                    col.setCaption(getTxtAmount());
                } else if ("endlocal".equals(key) && showCurrencyColumn) {
                    column.setCaption(new LocaleString(ResManager.loadKDString("金额", "SubsiDiaryTreeFormRpt_0",
                                    "fi-gl-formplugin")));
                } else if (!showQty) {
                    if (Arrays.asList(list).contains(key)) {
                        col.setHide(!showQty);
                    }
                } else if (showQty && !showPrice && Arrays.asList(listShow).contains(key)) {
                    col.setHide(!showPrice);
                }
            } else if (column instanceof ReportColumnGroup) {
                ReportColumnGroup colGroup = (ReportColumnGroup)column;
                this.setColumnVisible(colGroup.getChildren(), showCurrencyColumn, isBaseCurrency, showQty);
            }
        }
    }

    /**
     * Maps the setup entry onto the tree entry's fixed columns: up to 20 base-data columns
     * (basedata0 to basedata19), up to 3 text columns (textfield0 to textfield2) and one treename
     * column. It retypes each used basedata property to the dimension's entity, records keyMap and
     * paramMap, and hands them to createData to build the rows.
     */
    private void createTreeEntryField() {
        MainEntityType type = this.getModel().getDataEntityType();
        EntryProp entry = (EntryProp)type.getProperty(treeEntryKey);
        TreeEntryGrid grid = this.getControl(treeEntryKey);
        // Every dynamic column is hidden first, so columns left over from an earlier query do not
        // stay visible.
        grid.setColumnProperty("treename", "vi", false);

        int i;
        for (i = 0; i < 20; ++i) {
            grid.setColumnProperty("basedata" + i, "vi", false);
        }

        for (i = 0; i < 3; ++i) {
            grid.setColumnProperty("textfield" + i, "vi", false);
        }

        IDataModel model = this.getModel();
        int baseDataIndex = 0;
        int textDataIndex = 0;
        // On the first build after opening from the account balance report, setNullFlex may append
        // setup rows, so the row count is read after it runs.
        this.setNullFlex();
        int count = model.getEntryRowCount(entryKey);
        Map<String, String> keyMap = new HashMap();
        Map<String, Object> paramMap = new HashMap();

        for (int row = 0; row < count; ++row) {
            // The limit is checked before each row. When 20 base-data columns are already used and
            // another row follows, the user is told and the remaining rows are ignored; exactly 20
            // is accepted.
            if (baseDataIndex > 19) {
                this.getView().showTipNotification(ResManager.loadKDString("核算维度类型组合不能超过20个",
                                "SubsiDiaryTreeFormRpt_8", "fi-gl-formplugin"));
                break;
            }

            // Likewise, a fourth text-type dimension stops the loop after three have been placed.
            if (textDataIndex > 2) {
                this.getView().showTipNotification(
                                ResManager.loadKDString("文本类型核算维度不能超过3个", "SubsiDiaryTreeFormRpt_9", "fi-gl-formplugin"));
                break;
            }

            DynamicObject assisType = (DynamicObject)model.getValue(FIELD_NAME, row);
            if (assisType != null) {
                DynamicObject valuesource = null;
                String entityId = null;
                String valuetype = assisType.getString("valuetype");
                String displayProperty = "name";
                // The displayed property defaults to name and is replaced by the flex property's
                // display style when one is found.
                FlexProperty flexProp = FlexEntityMetaUtils.getFlexProperty(assisType.getString("flexfield"));
                if (flexProp != null) {
                    displayProperty = flexProp.getDisplayStyle().getDisplayProperty().toString();
                }

                IClientViewProxy service = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
                // The display property is set on the next free basedata column even when this row
                // later lands in a text or treename column.
                service.invokeControlMethod(treeEntryKey, "setColEditorProp",
                                new Object[] {"basedata" + baseDataIndex, "dsp", displayProperty});
                // Value type "1" takes the entity from the value source and "2" uses assistant
                // data. Rows without a source are skipped, and text type "3" leaves entityId null.
                if ("1".equals(valuetype)) {
                    valuesource = assisType.getDynamicObject("valuesource");
                    if (valuesource == null) {
                        continue;
                    }

                    entityId = valuesource.getString("id");
                } else if ("2".equals(valuetype)) {
                    valuesource = assisType.getDynamicObject("assistanttype");
                    if (valuesource == null) {
                        continue;
                    }

                    entityId = "bos_assistantdata_detail";
                }

                // Only showtype "3" supplies asstlevel, which refreshEntryValue later uses as the
                // collapse depth.
                if ("3".equals(model.getValue("showtype", row))) {
                    paramMap.put("asstlevel", model.getValue("asstlevel", row));
                }

                // A row with showtype other than "1" whose entity is a group-assist entity becomes
                // the treename column, with its classification standard in paramMap. A null
                // entityId from a text dimension never matches.
                if (!"1".equals(model.getValue("showtype", row)) && this.getGroupAssistKey().contains(entityId)) {
                    grid.setColumnProperty("treename", "header", new LocaleString(assisType.getString("name")));
                    grid.setColumnProperty("treename", "vi", true);
                    grid.setColumnProperty("treename", "l", true);
                    keyMap.put("treename", assisType.getString(flexField));
                    paramMap.put("showType", model.getValue("showtype", row));
                    paramMap.put("entityId", entityId);
                    paramMap.put("treeAlias", assisType.getString(flexField));
                    paramMap.put("standardId", model.getValue("groupstandard_id", row));
                    paramMap.put("treename", assisType.getString(flexField));
                    paramMap.put(assisType.getString(flexField), displayProperty);
                } else {
                    // Other non-"1" rows still occupy a basedata or text column, but their flex
                    // alias is stored as treename in the page cache; getRowEntityMap then expands
                    // group nodes through that column.
                    if (!"1".equals(model.getValue("showtype", row))) {
                        this.getPageCache().put("treename", assisType.getString(flexField));
                        paramMap.put("showType", model.getValue("showtype", row));
                        paramMap.put("entityId", entityId);
                        paramMap.put("treeAlias", assisType.getString(flexField));
                        paramMap.put("treename", assisType.getString(flexField));
                    }

                    // Text dimensions get the next textfield column; all others get the next
                    // basedata column, whose property is retyped to the dimension's entity.
                    if ("3".equals(valuetype)) {
                        grid.setColumnProperty("textfield" + textDataIndex, "header",
                                        new LocaleString(assisType.getString("name")));
                        grid.setColumnProperty("textfield" + textDataIndex, "vi", true);
                        grid.setColumnProperty("textfield" + textDataIndex, "l", true);
                        keyMap.put("textfield" + textDataIndex, assisType.getString(flexField));
                        ++textDataIndex;
                    } else {
                        // The basedata property type is changed on the shared entity metadata, so
                        // the column resolves ids against the chosen entity.
                        BasedataProp prop = (BasedataProp)entry.getDynamicCollectionItemPropertyType()
                                        .getProperty("basedata" + baseDataIndex);
                        prop.setBaseEntityId(entityId);
                        prop.setComplexType(EntityMetadataCache.getDataEntityType(entityId));
                        grid.setColumnProperty("basedata" + baseDataIndex, "header",
                                        new LocaleString(assisType.getString("name")));
                        grid.setColumnProperty("basedata" + baseDataIndex, "vi", true);
                        grid.setColumnProperty("basedata" + baseDataIndex, "l", true);
                        keyMap.put("basedata" + baseDataIndex, assisType.getString(flexField));
                        ++baseDataIndex;
                    }
                }
            }
        }

        this.createData(keyMap, paramMap);
    }

    /**
     * Adds the tree structure columns when a tree is to be built, caches both maps as JSON in the
     * page cache for refresh, export and row clicks, and then fills the left entry.
     */
    private void createData(Map<String, String> keyMap, Map<String, Object> paramMap) {
        // Tree mode is either a treename column in keyMap or a treename flex alias in the page
        // cache; in both cases, the left rows need id, pid, group-node and level values.
        if (keyMap.get("treename") != null || this.getPageCache().get("treename") != null) {
            keyMap.put("id", "id");
            keyMap.put("pid", "pid");
            keyMap.put("isGroupNode", "isgroupnode");
            keyMap.put("level", "level");
        }

        // The maps are cached before the fill runs, so getRowEntityMap reads the same keyMap that
        // shaped the rows.
        this.getPageCache().put("paramMap", SerializationUtils.toJsonString(paramMap));
        this.getPageCache().put("keyMap", SerializationUtils.toJsonString(keyMap));
        this.refreshEntryValue(keyMap, paramMap);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // A refreshAfterExportAll marker in the page cache cancels exactly one query and is
        // removed here.
        if (this.getView().getPageCache().get("refreshAfterExportAll") != null) {
            this.getView().getPageCache().remove("refreshAfterExportAll");
            return false;
        }

        if (queryParam != null && queryParam.getFilter() != null) {
            FilterInfo filterInfo = queryParam.getFilter();
            // At least one dimension (flex) filter item is required.
            if (filterInfo.getFlexFilterItems() == null || filterInfo.getFlexFilterItems().size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("核算项目类型不能为空！",
                                "SubsiDiaryTreeFormRpt_10", "fi-gl-formplugin"));
                return false;
            }

            DynamicObjectCollection sortEntry = this.getModel().getEntryEntity("customsortentry");
            Set<String> fieldSet = new HashSet();

            for (DynamicObject sortRow : sortEntry) {
                // Set.add returns false on a repeated sort field. For example, two sort rows both
                // on the same field stop the query.
                if (!fieldSet.add(sortRow.getString("fieldcombo"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("自定义排序字段不能重复",
                                    "SubsiDiaryTreeFormRpt_11", "fi-gl-formplugin"));
                    return false;
                }
            }

            for (DynamicObject sortRow : sortEntry) {
                // Each sort row becomes a filter item named "sort" plus the field, holding the
                // sort direction.
                filterInfo.addFilterItem("sort" + sortRow.getString("fieldcombo"), sortRow.getString("sortcombo"));
            }

            // Cached tree state from the previous query is cleared before createTreeEntryField
            // writes it again.
            this.getPageCache().remove("treename");
            this.getPageCache().remove("paramMap");
            this.getPageCache().remove("keyMap");
            // When the filter already holds the custom sort entry filter, the left entry is not
            // rebuilt and the platform query proceeds.
            if (filterInfo.getOtherEntryFilter().containsKey("customsortentry")) {
                return true;
            }

            // createTreeEntryField fills treeentryentity synchronously, so its row count can be
            // read right after it returns.
            this.createTreeEntryField();
            IDataModel model = this.getModel();
            int count = model.getEntryRowCount(treeEntryKey);
            if (count > 0) {
                DynamicObject dyo = model.getEntryRowEntity(treeEntryKey, 0);
                if (dyo != null) {
                    // An empty selection map, for example when keyMap has no value columns, falls
                    // through to a normal platform query.
                    Map<String, Set<Object>> rowEntityMap = this.getRowEntityMap(dyo);
                    if (!rowEntityMap.isEmpty()) {
                        IReportCache reportCache = ReportCacheManager.getInstance().getCache();
                        reportCache.setReportQueryParam(this.getView().getPageId(), this.getQueryParam());
                        ReportList list = this.getControl("reportlistap");
                        list.submitTask(queryParam, rowEntityMap);
                        ReportFilter filter = this.getControl("reportfilterap");
                        filter.setCollapse(true);
                        IFormView view = this.getView();
                        view.setVisible(true, new String[] {"splitcontainerap", "toolbarap"});
                        this.setVisibleAssistEntry();
                        // The list has been submitted here, with the filter panel collapsed and
                        // the split panel and toolbar shown, so the platform query is cancelled.
                        return false;
                    }
                }
            }

            // A left entry with no rows lets the platform run its own query.
            return true;
        }

        return false;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        String firstQuery = this.getPageCache().get("firstQuery");
        // The marker is the string "false" once set, meaning the first request has already passed.
        if ("false".equals(firstQuery)) {
            this.bindBaseData();
        } else {
            firstQuery = "false";
            this.getPageCache().put("firstQuery", firstQuery);
        }

    }

    /**
     * Repeats the column setup of createTreeEntryField for later entity-type requests. It hides
     * the dynamic columns, then retypes and shows basedata, text and treename columns. It does not
     * rebuild keyMap, paramMap or rows, and it does not add missing setup rows.
     */
    private void bindBaseData() {
        MainEntityType type = this.getModel().getDataEntityType();
        EntryProp entry = (EntryProp)type.getProperty(treeEntryKey);
        TreeEntryGrid grid = this.getControl(treeEntryKey);
        grid.setColumnProperty("treename", "vi", false);

        int i;
        for (i = 0; i < 20; ++i) {
            grid.setColumnProperty("basedata" + i, "vi", false);
        }

        for (i = 0; i < 3; ++i) {
            grid.setColumnProperty("textfield" + i, "vi", false);
        }

        IDataModel model = this.getModel();
        int baseDataIndex = 0;
        int textDataIndex = 0;
        int count = model.getEntryRowCount(entryKey);

        // Here the 20-column base-data limit ends the loop silently, while the 3-column text limit
        // still shows a notification.
        for (int row = 0; row < count && baseDataIndex <= 19; ++row) {
            if (textDataIndex > 2) {
                this.getView().showTipNotification(
                                ResManager.loadKDString("文本类型核算维度不能超过3个", "SubsiDiaryTreeFormRpt_9", "fi-gl-formplugin"));
                break;
            }

            DynamicObject assisType = (DynamicObject)model.getValue(FIELD_NAME, row);
            if (assisType != null) {
                DynamicObject valuesource = null;
                String entityId = null;
                String valuetype = assisType.getString("valuetype");
                String displayProperty = "name";
                FlexProperty flexProp = FlexEntityMetaUtils.getFlexProperty(assisType.getString("flexfield"));
                if (flexProp != null) {
                    displayProperty = flexProp.getDisplayStyle().getDisplayProperty().toString();
                }

                IClientViewProxy service = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
                service.invokeControlMethod(treeEntryKey, "setColEditorProp",
                                new Object[] {"basedata" + baseDataIndex, "dsp", displayProperty});
                if ("1".equals(valuetype)) {
                    valuesource = assisType.getDynamicObject("valuesource");
                    if (valuesource == null) {
                        continue;
                    }

                    entityId = valuesource.getString("id");
                } else if ("2".equals(valuetype)) {
                    valuesource = assisType.getDynamicObject("assistanttype");
                    if (valuesource == null) {
                        continue;
                    }

                    entityId = "bos_assistantdata_detail";
                }

                // The same branch rules as createTreeEntryField decide which row becomes the
                // treename column.
                if (!"1".equals(model.getValue("showtype", row)) && this.getGroupAssistKey().contains(entityId)) {
                    grid.setColumnProperty("treename", "header", new LocaleString(assisType.getString("name")));
                    grid.setColumnProperty("treename", "vi", true);
                    grid.setColumnProperty("treename", "l", true);
                } else {
                    if (!"1".equals(model.getValue("showtype", row))) {
                        this.getPageCache().put("treename", assisType.getString(flexField));
                    }

                    if ("3".equals(valuetype)) {
                        grid.setColumnProperty("textfield" + textDataIndex, "header",
                                        new LocaleString(assisType.getString("name")));
                        grid.setColumnProperty("textfield" + textDataIndex, "vi", true);
                        grid.setColumnProperty("textfield" + textDataIndex, "l", true);
                        ++textDataIndex;
                    } else {
                        BasedataProp prop = (BasedataProp)entry.getDynamicCollectionItemPropertyType()
                                        .getProperty("basedata" + baseDataIndex);
                        prop.setBaseEntityId(entityId);
                        prop.setComplexType(EntityMetadataCache.getDataEntityType(entityId));
                        grid.setColumnProperty("basedata" + baseDataIndex, "header",
                                        new LocaleString(assisType.getString("name")));
                        grid.setColumnProperty("basedata" + baseDataIndex, "vi", true);
                        grid.setColumnProperty("basedata" + baseDataIndex, "l", true);
                        ++baseDataIndex;
                    }
                }
            }
        }

    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        long orgId = (Long)this.getModel().getValue("org_id");
        // An unset showbyaccountdc parameter counts as false, which allows the sign flip below.
        Boolean isShowByAccountDC = (Boolean)GLUtil.getSystemParam("showbyaccountdc", orgId);
        if (isShowByAccountDC == null) {
            isShowByAccountDC = false;
        }
        // During export, the account number and name are kept on every row.
        boolean isExport = SubsiDiaryHelper.isExport(queryParam.getFilter());

        for (DynamicObject row : rowData) {
            String number = row.getString("accountnumber");
            if (StringUtils.isNotBlank(number)) {
                BigDecimal endlocal = row.getBigDecimal("endlocal");
                // A null or zero local ending balance sets dc to "0" and leaves the amounts
                // unchanged.
                if (endlocal != null && !GLUtil.isZero(endlocal)) {
                    if (StringUtils.isNotBlank(row.getString("accountdc"))) {
                        String dc = row.getString("accountdc");
                        // The balances are multiplied by the numeric accountdc. For example, with
                        // dc "1", endfor -50, endlocal -50 and endqty -2, the flip below gives dc
                        // -1, endfor 50, endlocal 50 and endqty 2.
                        BigDecimal dcVal = new BigDecimal(dc);
                        BigDecimal endForVal = row.getBigDecimal("endfor").multiply(dcVal);
                        BigDecimal endLocalVal = row.getBigDecimal("endlocal").multiply(dcVal);
                        BigDecimal endQtyVal = row.getBigDecimal("endqty").multiply(dcVal);
                        // The flip applies when either the foreign or the local result is
                        // negative. Quantity is negated rather than made absolute, so it can end
                        // up negative.
                        if (!isShowByAccountDC && (endForVal.compareTo(BigDecimal.ZERO) < 0
                                        || endLocalVal.compareTo(BigDecimal.ZERO) < 0)) {
                            dcVal = dcVal.multiply(new BigDecimal("-1"));
                            endForVal = endForVal.abs();
                            endLocalVal = endLocalVal.abs();
                            endQtyVal = endQtyVal.negate();
                        }

                        row.set("dc", dcVal.toString());
                        row.set("endfor", endForVal);
                        row.set("endlocal", endLocalVal);
                        row.set("endqty", endQtyVal);
                    }
                } else {
                    // Rows with a blank account number are left as they are in this branch.
                    row.set("dc", "0");
                }
            }

            // Outside export, only rows with rowtype 1 keep the account number and name.
            if (!isExport && row.getInt("rowtype") != 1) {
                row.set("accountnumber", "");
                row.set("accountname", "");
            }
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.setVisibleAssistEntry();
    }

    /**
     * Runs only on the first build after opening from the account balance report. Entry rows
     * without a fieldname are skipped.
     */
    private void setNullFlex() {
        String hyperFormId = this.getView().getFormShowParameter().getParentFormId();
        if ("gl_rpt_accountbalance".equals(hyperFormId) && this.getPageCache().get("firstHyperFormId") == null) {
            IDataModel model = this.getModel();
            DynamicObjectCollection coll = model.getEntryEntity(entryKey);
            Set<Long> linkFlexs = new HashSet(8);

            for (DynamicObject row : coll) {
                DynamicObject fieldDyn = row.getDynamicObject(FIELD_NAME);
                if (fieldDyn != null) {
                    linkFlexs.add(fieldDyn.getLong("id"));
                }
            }

            // Ids already chosen in the setup entry are passed so that only the missing check
            // items come back.
            Map<Long, String> nullFlexMap = this.nullFlexsByAcct(linkFlexs);
            if (!nullFlexMap.isEmpty()) {
                // One new setup row is created per missing check item, and newRows gives their
                // indexes in order.
                int[] newRows = model.batchCreateNewEntryRow(entryKey, nullFlexMap.size());
                int index = 0;
                List<FilterItemInfo> listFlexs = this.getQueryParam().getFilter().getFlexFilterItems();

                for (Map.Entry<Long, String> entry : nullFlexMap.entrySet()) {
                    long id = entry.getKey();
                    String flex = entry.getValue();
                    model.setValue(FIELD_NAME, id, newRows[index]);
                    // Each added dimension also gets an "in" flex filter item with an empty set,
                    // so the query's dimension filter covers it.
                    listFlexs.add(new FilterItemInfo(flex, new HashSet(8), "in"));
                    ++index;
                }

                // The marker stops this from running again on the page and is also read by
                // refreshEntryValue.
                this.getPageCache().put("firstHyperFormId", "false");
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        // Only the first change in the change set is examined.
        ChangeData data = e.getChangeSet()[0];
        Object newVal = data.getNewValue();
        if (showType.equals(propName)) {
            if ("2".equals(newVal) || "3".equals(newVal)) {
                int seq = data.getRowIndex();
                // Only one setup row may use showtype "2" or "3"; the old value is restored when
                // another row already does.
                if (this.checkShowType(seq)) {
                    this.getView().showTipNotification(ResManager.loadKDString("只能选择一个核算维度为逐级或者指定显示方式",
                                    "SubsiDiaryTreeFormRpt_12", "fi-gl-formplugin"));
                    model.setValue(showType, data.getOldValue(), seq);
                    return;
                }

                // Group-assist dimensions need a group standard before a tree mode is allowed, so
                // showtype falls back to "1".
                if (this.checkGroupStandard(seq)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择分类标准",
                                    "SubsiDiaryTreeFormRpt_13", "fi-gl-formplugin"));
                    model.setValue(showType, "1", seq);
                    return;
                }

                // A dimension that cannot form a tree is forced to "1", and its showtype cell is
                // locked.
                if (this.checkIsParentOrGroup(seq)) {
                    model.setValue(showType, "1", seq);
                    this.getView().setEnable(false, seq, new String[] {showType});
                    return;
                }
            }

            this.setVisibleAssistEntry();
        } else if (FIELD_NAME.equals(propName)) {
            int seq = data.getRowIndex();
            // Changing the dimension clears the group standard, and setComboVal then fills in the
            // preset default when the new dimension supports one.
            model.setValue(groupStandard, null, seq);
            this.setComboVal(seq);
            // showtype is locked to "1" for a dimension that cannot form a tree, and unlocked
            // again for one that can.
            if (this.checkIsParentOrGroup(seq)) {
                model.setValue(showType, "1", seq);
                this.getView().setEnable(false, seq, new String[] {showType});
            } else {
                this.getView().setEnable(true, seq, new String[] {showType});
            }

            this.setVisibleAssistEntry();
        }

    }

    /**
     * Shows the text-input, group-standard and level columns only when at least one setup row
     * needs them; text-input cells are also enabled on each manual (valuetype "3") row.
     */
    private void setVisibleAssistEntry() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        int size = model.getEntryRowCount(entryKey);
        boolean isManualAssist = false;
        boolean isMulTree = false;
        boolean isLevel = false;

        for (int i = 0; i < size; ++i) {
            DynamicObject fieldNameDyn = (DynamicObject)model.getValue(FIELD_NAME, i);
            if (fieldNameDyn != null) {
                // Manual rows skip the value-source check, so they never count toward the
                // group-standard column.
                if ("3".equals(fieldNameDyn.getString("valuetype"))) {
                    isManualAssist = true;
                    view.setEnable(true, i, new String[] {"textinput"});
                } else {
                    String sourceNumber = fieldNameDyn.getString("valuesource.number");
                    // The source number is searched for as a substring of the comma-joined entity
                    // list.
                    if (null != sourceNumber && "bd_customer,bd_supplier,bd_material".contains(sourceNumber)) {
                        isMulTree = true;
                    }
                }

                if ("3".equals(model.getValue(showType, i))) {
                    isLevel = true;
                }
            }
        }

        // Visibility is set for the whole column from the flags gathered across all rows.
        view.setVisible(isManualAssist, new String[] {"textinput"});
        view.setVisible(isMulTree, new String[] {"groupstandard"});
        view.setVisible(isLevel, new String[] {"asstlevel"});
    }

    /**
     * Returns true only for a base-data dimension on a group-assist entity whose group standard id
     * is 0 or less, which means none is chosen.
     */
    private boolean checkGroupStandard(int i) {
        IDataModel model = this.getModel();
        DynamicObject assisType = (DynamicObject)model.getValue(FIELD_NAME, i);
        if (assisType == null) {
            return false;
        } else {
            DynamicObject valuesource = null;
            String entityId = null;
            String valuetype = assisType.getString("valuetype");
            if ("1".equals(valuetype)) {
                valuesource = assisType.getDynamicObject("valuesource");
                if (valuesource == null) {
                    return false;
                }

                entityId = valuesource.getString("id");
                if (this.getGroupAssistKey().contains(entityId)
                                && (Long)model.getValue("groupstandard_id", i) <= 0L) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Returns true when the row's dimension cannot be shown as a tree, so showtype must stay "1".
     * Group-assist entities, the org entities, entities with hierarchy properties and assistant
     * data (valuetype "2") return false. Text dimensions and base data without a source return
     * true.
     */
    private boolean checkIsParentOrGroup(int i) {
        IDataModel model = this.getModel();
        DynamicObject assisType = (DynamicObject)model.getValue(FIELD_NAME, i);
        if (assisType == null) {
            return false;
        } else {
            DynamicObject valuesource = null;
            String entityId = null;
            String valuetype = assisType.getString("valuetype");
            if ("1".equals(valuetype)) {
                valuesource = assisType.getDynamicObject("valuesource");
                // A base-data dimension with no value source is treated as unable to form a tree.
                if (valuesource == null) {
                    return true;
                }

                entityId = valuesource.getString("id");
                // Group-assist entities build their tree from a group standard, so they count as
                // tree-capable.
                if (this.getGroupAssistKey().contains(entityId)) {
                    return false;
                }

                if (this.specialGroupTree().contains(entityId)) {
                    return false;
                }

                if (this.hasParent(entityId)) {
                    return false;
                }
            } else if ("2".equals(valuetype)) {
                return false;
            }

            // Any value type other than "1" or "2", such as text type "3", lands here.
            return true;
        }
    }

    /**
     * Treats an entity as hierarchical when it has parent, isleaf and level properties, each with
     * a non-blank alias.
     */
    private boolean hasParent(String entityId) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        DynamicProperty parent = mainEntityType.getProperty("parent");
        DynamicProperty isleaf = mainEntityType.getProperty("isleaf");
        DynamicProperty level = mainEntityType.getProperty("level");
        if (parent != null && !StringUtils.isBlank(parent.getAlias()) && isleaf != null
                        && !StringUtils.isBlank(isleaf.getAlias()) && level != null && !StringUtils.isBlank(level.getAlias())) {
            return true;
        }
        return false;
    }

    /**
     * True when any setup row other than seq already has showtype "2" or "3".
     */
    private Boolean checkShowType(int seq) {
        IDataModel model = this.getModel();
        int count = model.getEntryRowCount(entryKey);

        for (int i = 0; i < count; ++i) {
            if (i != seq) {
                String showtype = (String)model.getValue(showType, i);
                if ("2".equals(showtype) || "3".equals(showtype)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
    }

    /**
     * Entities whose tree comes from a group standard; setComboVal derives the standard's entity
     * id from them.
     */
    private List<String> getGroupAssistKey() {
        return Arrays.asList("bd_customer", "bd_supplier", "bd_material");
    }

    /**
     * Org entities that count as tree-capable in checkIsParentOrGroup.
     */
    private List<String> specialGroupTree() {
        return Arrays.asList("bos_adminorg", "bos_org");
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Control ce = (Control)evt.getSource();
        String entryname = ce.getKey();
        if (treeEntryKey.equals(entryname)) {
            int index = evt.getRow();
            if (index < 0) {
                index = 0;
            }

            DynamicObject dyo = this.getModel().getEntryRowEntity(treeEntryKey, index);
            Map<String, Set<Object>> param = this.getRowEntityMap(dyo);
            ReportList list = this.getControl("reportlistap");
            ReportQueryParam queryParam = this.getQueryParam();
            // The exportexcel item is reset to null so that a list loaded by a click is not
            // treated as an export.
            queryParam.getFilter().addFilterItem("exportexcel", null);
            list.submitTask(this.getQueryParam(), param);
        }
    }

    /**
     * Turns a left row into a map from flex-field alias to the set of values to filter on, using
     * the cached keyMap. Structure columns (id, pid, isGroupNode, level) are skipped. A group node
     * expands to the values of all leaf rows beneath it.
     */
    private Map<String, Set<Object>> getRowEntityMap(DynamicObject dyo) {
        Map<String, String> keyMap = SerializationUtils.fromJsonString(this.getPageCache().get("keyMap"), Map.class);
        Map<String, Set<Object>> param = new HashMap(keyMap.size());
        // The page-cache treename holds the flex alias of a hierarchy dimension that occupies a
        // basedata column rather than the treename column.
        String treefield = this.getPageCache().get("treename");

        for (Map.Entry<String, String> keyentry : keyMap.entrySet()) {
            String key = keyentry.getValue();
            Set<Object> value = new HashSet(2);
            // For the treename column, the tree node id itself is the filter value; a group node
            // contributes the ids of all its descendant leaves.
            if (keyentry.getKey().equals("treename")) {
                if (dyo.getBoolean("isGroupNode")) {
                    List<Long> pids = new ArrayList();
                    pids.add(dyo.getLong("id"));
                    value.addAll(this.getAllSons(new ArrayList<>(this.getModel().getEntryEntity(treeEntryKey)), pids, "id"));
                } else {
                    value.add(dyo.getLong("id"));
                }
            } else if (treefield != null && key.equals(treefield)) {
                if (dyo.getBoolean("isGroupNode")) {
                    List<Long> pids = new ArrayList();
                    pids.add(dyo.getLong("id"));
                    value.addAll(this.getAllSons(new ArrayList<>(this.getModel().getEntryEntity(treeEntryKey)), pids,
                                    keyentry.getKey() + "_id"));
                } else {
                    value.add(dyo.getLong(keyentry.getKey() + "_id"));
                }
            } else if (keyentry.getKey().startsWith("basedata")) {
                value.add(dyo.getLong(keyentry.getKey() + "_id"));
            } else if (keyentry.getKey().startsWith("textfield")) {
                value.add(dyo.getString(keyentry.getKey()));
            } else {
                // Keys that match no rule, such as id, pid, isGroupNode and level, add nothing to
                // the map.
                continue;
            }

            param.put(key, value);
        }

        return param;
    }

    /**
     * 通过父ID获取所有的id
     */
    private List<Long> getAllSons(List<DynamicObject> entries, List<Long> pids, String idKey) {
        List<Long> sons = new ArrayList();
        List<Long> parents = new ArrayList();
        Iterator<DynamicObject> iterator = entries.iterator();

        while (iterator.hasNext()) {
            DynamicObject dyo = iterator.next();
            // Leaves under the current parents are collected and removed from the working copy,
            // and group children become the next parents. For example, group 1 with leaf 2 and
            // group 3 under it, and leaf 4 under 3, gives [2] first, then [4], so [2, 4] is
            // returned.
            if (pids.contains(dyo.getLong("pid"))) {
                if (dyo.getBoolean("isGroupNode")) {
                    parents.add(dyo.getLong("id"));
                } else {
                    sons.add(dyo.getLong(idKey));
                    iterator.remove();
                }
            }
        }

        // Recursion ends when a level yields no further group nodes; callers pass a copy of the
        // entry list because leaves are removed from it.
        if (!parents.isEmpty()) {
            sons.addAll(this.getAllSons(entries, parents, idKey));
            return sons;
        } else {
            return sons;
        }
    }

    /**
     * A click on the group-standard cell fills in the default standard for that row.
     */
    public void cellClick(CellClickEvent e) {
        int selIndex = e.getRow();
        if ("groupstandard".equals(e.getFieldKey())) {
            this.setComboVal(selIndex);
        }

    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        String key = ((Control)e.getSource()).getKey();
        if ("groupstandard".equals(key)) {
            AbstractGrid entryGrid = (AbstractGrid)this.getView().getControl("entryentity");
            int selIndex = entryGrid.getEntryState().getFocusRow();
            this.setComboVal(selIndex);
        }

    }

    public void cellDoubleClick(CellClickEvent e) {
    }

    /**
     * For group-assist dimensions, retypes the groupstandard property to the entity's standard
     * form and sets the default standard. A dimension with no fieldname is left untouched.
     */
    private void setComboVal(int selIndex) {
        MainEntityType type = this.getModel().getDataEntityType();
        EntryProp entry = (EntryProp)type.getProperty(entryKey);
        IDataModel model = this.getModel();
        DynamicObject fieldNameDyn = (DynamicObject)model.getValue(FIELD_NAME, selIndex);
        if (fieldNameDyn == null) {
            return;
        }

        String valuetype = fieldNameDyn.getString("valuetype");
        String entityNumber = "";
        if ("1".equals(valuetype)) {
            DynamicObject valuesource = fieldNameDyn.getDynamicObject("valuesource");
            entityNumber = valuesource.getString("id");
            if (this.getGroupAssistKey().contains(entityNumber)) {
                // The standard's entity id is the dimension entity plus "groupstandard", for
                // example bd_customer becomes bd_customergroupstandard.
                String formId = entityNumber + groupStandard;
                BasedataProp prop =
                                (BasedataProp)entry.getDynamicCollectionItemPropertyType().getProperty(groupStandard);
                prop.setBaseEntityId(formId);
                prop.setComplexType(EntityMetadataCache.getDataEntityType(formId));
                // The default is the first standard found that is preset (ispreset '1') and has
                // status 'C'.
                QFilter fispreset = new QFilter("ispreset", "=", '1');
                QFilter fstatus = new QFilter("status", "=", 'C');
                long defaultId = 0L;
                try (DataSet defaultSet = this.queryDataSet(formId, "id", new QFilter[]{fispreset, fstatus})) {
                    if (null != defaultSet && defaultSet.hasNext()) {
                        Row row = defaultSet.next();
                        defaultId = row.getLong("id");
                    }
                }

                // When no such standard exists, the value is set to 0.
                model.setValue(groupStandard, defaultId, selIndex);
            }
        }

    }

    /**
     * Runs a query under this class's name as the algorithm key; the caller owns the returned
     * DataSet and must close it.
     */
    public DataSet queryDataSet(String formId, String sel, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), formId, sel, filters, (String)null);
    }

    @Override
    public void setOtherEntryFilter(FilterInfo filterInfo) {
        super.setOtherEntryFilter(filterInfo);
        Map<String, List<Object>> otherEntryFilter = new HashMap();
        DynamicObjectCollection sortEntry = this.getModel().getEntryEntity("customsortentry");
        List<Object> saveEntrys = new ArrayList();

        for (DynamicObject sortRow : sortEntry) {
            saveEntrys.add(sortRow);
        }

        otherEntryFilter.put("customsortentry", saveEntrys);
        filterInfo.setOtherEntryFilter(otherEntryFilter);
    }

    @Override
    public void loadOtherEntryFilter(DynamicObject scheme) {
        super.loadOtherEntryFilter(scheme);
        DynamicObjectCollection sortEntry = scheme.getDynamicObjectCollection("customsortentry");
        if (sortEntry != null && !sortEntry.isEmpty()) {
            IDataModel model = this.getModel();
            // The rows are rebuilt in init mode so that setting fieldcombo and sortcombo fires no
            // change events, and the grid is redrawn after endInit.
            model.beginInit();
            model.deleteEntryData("customsortentry");
            model.batchCreateNewEntryRow("customsortentry", sortEntry.size());

            for (int i = 0; i < sortEntry.size(); ++i) {
                DynamicObject sortRow = sortEntry.get(i);
                model.setValue("fieldcombo", sortRow.getString("fieldcombo"), i);
                model.setValue("sortcombo", sortRow.getString("sortcombo"), i);
            }

            model.endInit();
            this.getView().updateView("customsortentry");
        }
    }
}
