/*
 * A report form plugin for an assist-item balance report. It limits the dimension picker to value
 * type "1" and makes the textinput entry column editable only on rows whose dimension has value
 * type "3", showing that column only when at least one such row exists. It hides currency,
 * foreign-amount and quantity columns according to the query filter. Clicking a non-blank account
 * number opens the subsidiary ledger report in a new main tab. That report gets a query parameter
 * built by copying the current filter and adding the clicked row's dimension value, account and
 * currency.
 */
package kd.fi.gl.report;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;

public class AssistActBalanceReport extends AbstractReportFormPlugin {

    /**
     * Key of the dimension field in the entry. It is used both for the picker filter and to detect
     * property changes on that field.
     */
    private static final String FIELD_NAME = "fieldname";

    @Override
    public void initialize() {
        super.initialize();
        // The picker filter and the hyperlink handler are attached once at initialize, so they are
        // active before the user edits or clicks anything.
        addGridClickListners();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only a change of a row's dimension can change which rows need manual text input, so
        // other properties skip the refresh.
        if (FIELD_NAME.equals(propName)) {
            setVisibleAssistEntry();
        }
    }

    private void addGridClickListners() {
        BasedataEdit acc = (BasedataEdit) getControl(FIELD_NAME);
        QFilter f = new QFilter("valuetype", "=", "1");
        acc.setQFilter(f);

        final ReportList control = (ReportList) this.getControl("reportlistap");
        control.addHyperClickListener(e -> {
            String name = e.getFieldName();
            // The handler uses the report list's current row index, so the row data read here is
            // the row that was clicked.
            int rowIndex = getModel().getEntryCurrentRowIndex("reportlistap");
            DynamicObject rowDyn = control.getReportModel().getRowData(rowIndex);

            if ("accountnumber".equals(name)) {
                String number = rowDyn.getString("accountnumber");
                // Rows with a null, empty or whitespace-only account number open nothing.
                if (number != null && !"".equals(number.trim())) {
                    showSubsiDiaryRpt(rowDyn);
                }
            }
        });
    }

    /**
     * 会计多维明细账
     */
    private void showSubsiDiaryRpt(DynamicObject rowDyn) {
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("gl_rpt_subsidiaryledger");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        ReportQueryParam queryParam = getSubsiDiaryQueryParam(rowDyn);
        // A null parameter means a tip has already been shown to the user, so no form is opened.
        if (queryParam != null) {
            parameter.setQueryParam(queryParam);
            this.getView().showForm(parameter);
        }
    }

    /**
     * 获取多维明细账的过滤条件
     */
    private ReportQueryParam getSubsiDiaryQueryParam(DynamicObject rowDyn) {
        FilterInfo filter = new FilterInfo();
        // Every item of the current report filter is copied by property name, value and compare
        // type, so the ledger opens with the same criteria plus the row-specific items added
        // below.
        List<FilterItemInfo> items = getQueryParam().getFilter().getFilterItems();
        for (FilterItemInfo item : items) {
            filter.addFilterItem(item.getPropName(), item.getValue(), item.getCompareType());
        }
        // 过滤条件中的辅助项
        List<FilterItemInfo> flexFilter = filter.getFlexFilterItems();

        // 判断辅助项
        if (rowDyn.get("assvalname") != null) {
            // The row's flex field must match the flex field of a dimension chosen in the entry.
            // Otherwise the drill-down is refused with a tip.
            String flexField = rowDyn.getString("flexfield");
            DynamicObject fieldDyn = getDynByFlex(flexField);
            if (fieldDyn == null) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("当前行维度与过滤条件维度匹配不上，无法联查", "AssistActBalanceReport_0", "fi-gl-formplugin"));
                return null;
            }
            // Value type "3" dimensions are filtered by the displayed value name. Other dimensions
            // are filtered by id, for example assid "1001" becomes the set {1001L}. A non-numeric
            // assid makes parseLong throw.
            if ("3".equals(fieldDyn.getString("valuetype"))) {
                // 自定义类型 ，名称传递到过滤字段中
                String ass = (String) rowDyn.get("assvalname");
                HashSet<Object> vals = new HashSet<>();
                vals.add(ass);
                flexFilter.add(new FilterItemInfo(flexField, vals, "in"));

            } else {
                // 辅助资料，id传递到过滤字段中
                String ass = (String) rowDyn.get("assid");
                HashSet<Long> vals = new HashSet<>();
                if (ass != null && !ass.isEmpty()) {
                    vals.add(Long.parseLong(ass));
                } else {
                    // A null or empty assid produces an "in" item whose value is null instead of
                    // an empty set.
                    vals = null;
                }
                flexFilter.add(new FilterItemInfo(flexField, vals, "in"));
            }
        }
        // The flex list is set back on the filter so the item added above is part of the query.
        filter.setFlexFilterItems(flexFilter);
        // 科目过滤
        if (rowDyn.get("accountid") != null) {
            //根据字段的值筛选出唯一的数据行， 科目和科目表是唯一的 ，
            QFilter faccountNumber = new QFilter("number", "=", rowDyn.getString("accountnumber"));

            // Unboxing to long throws if org_id has no value. The org id limits the account lookup
            // to accounts visible to that org.
            long orgId = (Long) this.getModel().getValue("org_id");
            QFilter fid = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);

            DynamicObject accountTableDyn = (DynamicObject) filter.getValue("accounttable");
            if (accountTableDyn == null) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("科目表不能为空", "AssistActBalanceReport_1", "fi-gl-formplugin"));
                return null;
            }

            // Number, account table and org filter together select a single account row, whose id
            // becomes the account filter.
            QFilter faccountType = new QFilter("accounttable", "=", accountTableDyn.getLong("id"));
            DynamicObject accountDyn = QueryServiceHelper.queryOne("bd_accountview", "id",
                    new QFilter[]{faccountNumber, faccountType, fid});
            filter.addFilterItem("account", accountDyn.getLong("id"));
        }
        // 币别过滤
        if (rowDyn.get("currencyid") != null) {
            // The row's currency is an object, and its id is what the ledger filters on.
            DynamicObject currencyDyn = (DynamicObject) rowDyn.get("currencyid");
            filter.addFilterItem("currency", currencyDyn.getLong("id"));
        }

        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        return queryParam;
    }

    /**
     * 根据辅助项字段标志找到单据体中对应的辅助项
     *
     * @param flexField 辅助项字段的辅助项尾部标志
     */
    private DynamicObject getDynByFlex(String flexField) {
        // Scans entry rows in order and returns the first dimension whose flex field matches. Rows
        // without a dimension are skipped, and null is returned when nothing matches.
        DynamicObjectCollection coll = getModel().getEntryEntity("entryentity");
        for (DynamicObject row : coll) {

            DynamicObject fieldDyn = row.getDynamicObject("fieldname");
            if (fieldDyn == null) {
                continue;
            }
            String rowFlex = fieldDyn.getString("flexfield");
            if (flexField.equals(rowFlex)) {
                return fieldDyn;
            }
        }
        return null;
    }

    /**
     * @see kd.bos.report.plugin.AbstractReportFormPlugin#afterCreateColumn(kd.bos.report.events.CreateColumnEvent)
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        FilterInfo filter = event.getQueryParam().getFilter();
        // The currency filter holds either the literal "basecurrency" or a currency id as text.
        String currency = filter.getString("currency");
        // The book is looked up from the org and book type in the filter, to learn its base
        // currency.
        AccountBookInfo book = AccSysUtil.getBookFromAccSys(filter.getLong("org"), filter.getLong("booktype"));
        Long baseCurrency = book.getBaseCurrencyId();

        boolean isBaseCurrency = false;
        if (currency != null) {
            // For example, a base currency id of 1 and a currency filter of "1" count as base
            // currency, just as "basecurrency" does. A null currency leaves the flag false.
            isBaseCurrency = "basecurrency".equals(currency) || currency.equals(baseCurrency.toString());
        }
        // The same flag is passed twice, so viewing in base currency hides both the currency
        // column and the foreign-amount columns.
        setColumnVisible(event.getColumns(), isBaseCurrency, isBaseCurrency, filter.getBoolean("showqty"));
    }

    /**
     * 判断是否有手工辅助项录入，设置文本输入列的可用与可见
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setVisibleAssistEntry();
    }

    private void setVisibleAssistEntry() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Rows without a dimension are skipped, so their textinput keeps its previous enabled
        // state.
        int size = model.getEntryRowCount("entryentity");
        boolean isManualAssist = false;
        for (int i = 0; i < size; i++) {
            DynamicObject fieldNameDyn = (DynamicObject) model.getValue("fieldname", i);
            if (fieldNameDyn == null) {
                continue;
            }
            if ("3".equals(fieldNameDyn.getString("valuetype"))) {
                isManualAssist = true;
                view.setEnable(true, i, "textinput");
            } else {
                view.setEnable(false, i, "textinput");
            }
        }
        // The column is hidden when no row has a value type "3" dimension, including when the
        // entry is empty.
        view.setVisible(isManualAssist, "textinput");
    }

    /**
     * Keys of the quantity columns and the measure unit column that the showqty filter can hide.
     */
    private static final String[] Qty_List = new String[]{"measureunit", "yearbeginqty", "periodbeginqty", "debitqty",
            "creditqty", "yeardebitqty", "yearcreditqty", "endqty"};

    /**
     * 根据过滤条件 设置币别列、外币列不可见 、数量不可见
     *
     * @param columns           所有列
     * @param showCurrencyColumn 是否隐藏币别列
     * @param isBaseCurrency    是否查本位币
     * @param showQty           是否显示数量
     */
    private void setColumnVisible(List<AbstractReportColumn> columns, boolean showCurrencyColumn,
                                  boolean isBaseCurrency, boolean showQty) {
        // Walks columns recursively and only ever hides columns. A column that matches none of the
        // conditions keeps its current state. For example, "debitfor" is hidden when viewing base
        // currency, and "endqty" is hidden when showqty is false.
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                ReportColumn col = (ReportColumn) column;
                String key = col.getFieldKey();
                if (key.equals("currencyid")) {
                    col.setHide(showCurrencyColumn);
                } else if (isBaseCurrency && key.endsWith("for")) {// 本位币不显示外币列
                    col.setHide(isBaseCurrency);
                } else if (!showQty && (key.endsWith("qty") || key.equals("measureunit"))
                        && Arrays.asList(Qty_List).contains(key)) {
                    col.setHide(!showQty);
                }
            } else if (column instanceof ReportColumnGroup) {
                ReportColumnGroup colGroup = (ReportColumnGroup) column;
                // Column groups are recursed into with the same flags, so nested columns follow
                // the same rules.
                setColumnVisible(colGroup.getChildren(), showCurrencyColumn, isBaseCurrency, showQty);
            }

        }
    }
}
