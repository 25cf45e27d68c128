/*
 * Fills the print data for a report of assist-item balances and adds a pair of columns to its
 * print grid for each assist dimension. beforeLoadData stores the page id in ThreadCache under a
 * fixed key. beforeOutputWidget reads that id for the "DataGrid" widget, fetches the report list
 * model through the session view and inserts the dynamic assist columns. As it does so, it fills
 * the assgrpColFields and assgrpTxtColFields lists from the row data type. loadCustomData builds
 * one header row for "reporthead" and one print row per report row for "reportlistap". The list
 * branch reads those two field lists, so it relies on createAssgrpColumns having run first in the
 * same plugin instance.
 */
package kd.fi.gl.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Format;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.util.Tuple2;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.datasource.MainDataSource;
import kd.bos.print.core.data.datasource.PrtDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.model.designer.grid.MergeBlock;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputGridEvent;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.print.core.plugin.event.bo.PWGridCellBo;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.util.StringUtils;

/**
 *
 * 辅助账余额表
 */
public class AssistBalanceRptPrintNew extends AbstractPrintPlugin {

    /**
     * Field keys read from report rows; CURRENCYID is also the print field that receives the
     * currency name and is registered as a custom property.
     */
    private static final String CURRENCYLOCALID = "currencylocalid";
    private static final String CURRENCYID = "currencyid";
    private static final String MEASUREUNIT = "measureunit";
    private static final String NAME = "name";
	private static final String NUMBER = "number";


    //缓存打印页面id
    private static final String ASSISTBALANCE_PRINT_PAGEID_CACHE = "assistBalancePrintPageIdCache";
    /**
     * User-specific format, loaded once per plugin instance; amountFieldHandler changes its
     * currency symbol and fraction digits for every amount type before building a formatter.
     */
    private FormatObject fobj = InteServiceHelper.getUserFormat(Long.valueOf(RequestContext.get().getUserId()));
    /** 核算维度中的值为引用值的字段 */
    private List<String> assgrpColFields;
    /** 核算维度中的值为文本类型的字段 */
    private List<String> assgrpTxtColFields;
    /**
	 * 头部信息：维度值
	 */
	private static final String[] headBaseDataFieldKeys = new String[] { "orgview", "booktype", "periodtype",
	"startperiod", "endperiod", "accounttable", "currencyrpt"};
	/**
	 * Header keys handled as multi-select base data, separately from the single-value keys above.
	 */
	private static final String[] headMulBaseDataFieldKeys = new String[] { "measureunits" };
	private static final String CURRENCY_HEAD="currency";
	/**
	 * Print field key that receives the parent organisation name in the header row.
	 */
	private static final String PARENT_ORG = "parentorg";
	
    @Override
    public void loadCustomData(CustomDataLoadEvent evt) {
        super.loadCustomData(evt);

        CustomDataSource dataSource = evt.getDataSource();
        String pageId = dataSource.getPageId();
		// Returns null when the session holds no view for this page id; nothing is then printed
		// for either source.
		ReportListModel listModel = getListModel(pageId);
		if (listModel == null)
			return;

		ReportQueryParam param = listModel.getReportQueryParam();
		// The header source always receives exactly one row, built from the report filter rather
		// than from the list data.
		if ("reporthead".equals(dataSource.getDsName())){
			// 头部信息：维度值
			FilterInfo filterInfo = param.getFilter();
			List<String> queryField = dataSource.getQueryField();
			List<DataRowSet> printRows = evt.getCustomDataRows();
			DataRowSet printRow = new DataRowSet();
			// BasedataField
			String[] headBaseDataFields = ReportPrintHelper.getExistFileds(queryField, headBaseDataFieldKeys);
			String[] headMulBaseDataFields = ReportPrintHelper.getExistFileds(queryField, headMulBaseDataFieldKeys);

			ReportPrintHelper.handleBaseDataFilterInfo(filterInfo, printRow, headBaseDataFields);
			ReportPrintHelper.handleMulBaseDataFilterInfo(filterInfo, printRow, headMulBaseDataFields);
			// 币种
			ReportPrintHelper.handleCurrencyNameById(filterInfo, printRow,CURRENCY_HEAD);
			
			//上级组织
			getParentOrgName(filterInfo,printRow,PARENT_ORG);
			
			// The row is appended to the event's own list, which is how the data reaches the
			// printer.
			printRows.add(printRow);
			
		}else if ("reportlistap".equals(dataSource.getDsName())) {

			// Reads every row in one call, from index 0 up to the model's current row count.
			int count = listModel.getRowCount();
			DynamicObjectCollection ds = listModel.getRowData(0, count);
			if (ds == null || ds.isEmpty()) {
				return;
			}

			// customDt only collects property registrations; the field-name lists returned
			// alongside it drive the per-row handlers.
			DynamicObjectType customDt = new DynamicObjectType("reportlist");
			List<String> commonColFields = getCommonFields(customDt);
			boolean showqty = param.getFilter().getBoolean("showqty");
			// Amount types are taken from the columns the data actually has, e.g. a
			// "begindebitlocal" column yields the type "local".
			List<String> amountTypes = getAmountTypes(ds.getDynamicObjectType().getProperties());
			List<String> amountColFields = getAmountFields(amountTypes, customDt, showqty);
			Map<String,String> typeAndCurrencyField = getCurrencyField();

			List<String> queryField = dataSource.getQueryField();
			// Appends the assist fields to this source's query list so the values that
			// assgrpFieldHandler writes are part of the query; assgrpColFields and
			// assgrpTxtColFields must already be filled by createAssgrpColumns.
			addAssgrpField(queryField);

			String curStr = param.getFilter().getString("currency");
			String curFor="";
			// Any other filter value is treated as a currency id, so the name is loaded once here
			// and reused for every row; Long.valueOf throws if the value is not numeric.
			if( !"allcurrency".equals(curStr) && !"basecurrency".equals(curStr) ) {
				DynamicObject curDyn=BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(curStr), "bd_currency");
				if(curDyn!=null) {
					curFor=curDyn.getString(NAME);
				}
			}

			List<DataRowSet> customDataRows = evt.getCustomDataRows();

			// Shared across all rows so that each assist field's name and number property names
			// are looked up only once.
			Map<String, Tuple2<String, String>> flexProp = new HashMap<>(1);
			for (DynamicObject row : ds) {
				DataRowSet printRow = new DataRowSet();

				commonFieldHandler(printRow, row, commonColFields);
				currencyHandler(printRow, row, param,curFor);
				amountFieldHandler(printRow, row, amountColFields, amountTypes, typeAndCurrencyField,param);
				assgrpFieldHandler(printRow, row,flexProp);
				if (showqty) {
					qtyFieldHandler(printRow, row, amountColFields);
				}
				customDataRows.add(printRow);
			}
		}
	}

    /**
     * 必选字段添加（核算维度）
     */
    private void addAssgrpField(List<String> queryField) {
    	queryField.addAll(assgrpColFields);
    	queryField.addAll(assgrpTxtColFields);
    }

    @Override
    public void beforeLoadData(BeforeLoadDataEvent evt) {
        super.beforeLoadData(evt);

        PrtDataSource dataSource = evt.getDataSource();
        if (dataSource instanceof MainDataSource) {
            MainDataSource mainDataSource = (MainDataSource) dataSource;
            mainDataSource.getChildrenDs();

            //存储当前打印的页面id
            String pageId = mainDataSource.getPageId();
            // beforeOutputWidget reads the id back from this same thread-scoped key to locate the
            // report view when building the grid columns.
            ThreadCache.put(ASSISTBALANCE_PRINT_PAGEID_CACHE, pageId);
        }
    }

    @Override
    public void beforeOutputWidget(BeforeOutputWidgetEvent e) {
        super.beforeOutputWidget(e);

        // Only the widget keyed "DataGrid" gets dynamic columns; the cast assumes its event is a
        // BeforeOutputGridEvent.
        if (e.getWidgetKey().equals("DataGrid")) {
            String pageId = (String) ThreadCache.get(ASSISTBALANCE_PRINT_PAGEID_CACHE);
            createAssgrpColumns((BeforeOutputGridEvent) e, pageId);
        }
    }
    
    private void getParentOrgName(FilterInfo filterInfo, DataRowSet printRow, String parentOrg) {
		// Reads the "parentOrg" common filter; its value must be an id whose string form
		// Long.valueOf can parse.
		Object parentOrgId = filterInfo.getCommFilter("parentOrg").getValue();
		String orgName = "";
		// Cached per thread under a key containing the org id, so repeated lookups of the same id
		// in one thread load the organisation only once; an unknown id caches an empty name.
		orgName = (String) ThreadCache.get("AccBalanceRptPrint-getParentOrg-" + parentOrgId, () -> {
			DynamicObject orgDyn = null;
			QFilter idFilter = new QFilter("id","=",Long.valueOf(parentOrgId.toString()));
			orgDyn = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "name", idFilter.toArray());
			if (orgDyn != null) 
				return orgDyn.getString("name");
			return "";

		});
		printRow.add(parentOrg, new TextField(orgName));
	}
    
    /**
     * 创建动态列并赋值
     */
    private void createAssgrpColumns(BeforeOutputGridEvent e, String pageId) {
        //获取页面
        ReportListModel model = getListModel(pageId);
        // Without a model no columns are inserted and the template grid is printed unchanged.
        if (model == null) {
            return;
        }
        //获取行数
        int rowCount = model.getRowCount();
        //所有数据
        DynamicObjectCollection rows = model.getRowData(0, rowCount);
        //查询所有表格列，以添加引用类型字段字段
        addAssgrpFieldPropertys(rows);
        //查询表格列
        List<AbstractReportColumn> columns = model.getColumns();
        //辅助资料编码
        //key：refbasedataprop，value：创建列的名称
        Map<String, String> colFieldAndNameMap = new HashMap<>(1);
        //辅助资料文本
        //key：辅助资料文本的字段名，value：标题的显示值
        Map<String, String> assistTextMap = new HashMap<>(1);
        //存储assval开头并且字段类型是基础资料的字段
        List<String> assgrpFields = new ArrayList<>(2);
        // Only "assval" columns count. Base data columns become two-column groups, text columns a
        // single column, and columns of other types only supply a caption via their referenced
        // base data property.
        for (AbstractReportColumn column : columns) {
            if (!(column instanceof ReportColumn)) {
                continue;
            }
            ReportColumn reportColumn = (ReportColumn) column;
            if (reportColumn.getFieldKey().startsWith("assval")){
            	if ("basedata".equals(reportColumn.getFieldType())) {
            		  assgrpFields.add(reportColumn.getFieldKey());
                }else if("text".equals(reportColumn.getFieldType())) {
                	assistTextMap.put(reportColumn.getFieldKey(), reportColumn.getCaption().getLocaleValue());
                }else {
                	String refProp = reportColumn.getRefBasedataProp();
                    if (!StringUtils.isEmpty(refProp)) {
                        colFieldAndNameMap.put(refProp, reportColumn.getCaption().getLocaleValue());
                    }
                }
            }
        }
        //动态列的开始位置为1,0为第一个自定义的第一列
        int curColIndex = 1;
        //动态列的数量为辅助资料编码以及辅助资料名称加辅助资料文本数量，默认每列宽度为总宽度的1/n
        int totalWidth = e.getRightSpace();
        // Each base data field takes two columns and each text field one, e.g. right space 1200
        // with 2 base data fields and 1 text field gives 1200 / (2*2+1) = 240 per column.
        int width = totalWidth / (assgrpFields.size() * 2 + assistTextMap.size());
        for (String assgrpField : assgrpFields) {
            // The caption is found through a column whose referenced base data property equals
            // this field key; it is null when no such column exists.
            String itemName = colFieldAndNameMap.get(assgrpField);
            String itemCode = ResManager.loadKDString("项目编码", "AssistBalanceRptPrint_0", "fi-gl-formplugin", new Object[0]);
            // The code title is "%s编码" filled with the caption, or with the default item label
            // when there is no caption, e.g. caption "客户" gives "客户编码".
            itemCode = String.format(ResManager.loadKDString("%s编码", "AssistBalHelper_11", "fi-gl-formplugin", new Object[0]), StringUtils.isEmpty(itemName) ? itemCode : itemName);
            // 创建辅助资料编码列
            createDynamicColumn(e, curColIndex, assgrpField + "_num", itemCode,width);
            // Columns are placed in sequence: for fields A and B, A_num goes at 1, A at 2, B_num
            // at 3, B at 4, and text columns follow from 5.
            curColIndex ++;

            // Falls back to a default item-name title when no caption was found.
            if (StringUtils.isEmpty(itemName)) {
                itemName = ResManager.loadKDString("项目名称", "AssistBalanceRptPrint_1", "fi-gl-formplugin", new Object[0]);
            }
            //创建辅助资料名称列
            createDynamicColumn(e, curColIndex, assgrpField, itemName,width);
            curColIndex ++;
        }
        // 创建辅助资料文本列
        for(Map.Entry<String, String> entry : assistTextMap.entrySet()) {
        	createDynamicColumn(e, curColIndex, entry.getKey(), entry.getValue(),width);
        	curColIndex ++;
        }
    }

    /**
     * 创建动态列
     */
    private void createDynamicColumn(BeforeOutputGridEvent e, int colIndex, String assgrpField, String colTitle, int width) {
        //插入列
        List<PWGridCellBo> pwGridCellBos = e.insertColumn(colIndex, width);
        int i = 0;
        for (PWGridCellBo po : pwGridCellBos) {
            //标题
            if (i == 0) {
                po.setCellValue(colTitle);
            }
            //值，此值将替换原有值
            if (i == 2) {
                // Binds the cell to this field of the "reportlistap" source; the key must match
                // what assgrpFieldHandler writes, e.g. "assval1_num" or "assval1".
                po.setCellValue("reportlistap", assgrpField);
            }
            i ++;
        }
        //合并单元格
        MergeBlock mb = createMergeBlock(colIndex, colIndex, 0, 1);
        e.addMerge(mb);
    }

    /**
     * 创建单元格合并块
     */
    private MergeBlock createMergeBlock(int top, int bottom, int left, int right) {
        MergeBlock mb = MergeBlock.create(top, bottom, left, right);
        return mb;
    }

    /**
     * 币别赋值
     */
    public void currencyHandler(DataRowSet printRow, DynamicObject row, ReportQueryParam param,String currencyFor) {
        String curStr=param.getFilter().getString("currency");
        String curName="";
        // "allcurrency" shows each row's own currency and "basecurrency" shows the row's local
        // currency; any other value shows the name resolved once in loadCustomData. A missing
        // currency object leaves the name empty.
        if("allcurrency".equals(curStr)) {
        	DynamicObject curDyn = row.getDynamicObject(CURRENCYID);
        	if(curDyn!=null) {
        		curName=curDyn.getString(NAME);
        	}
        }else if("basecurrency".equals(curStr)) {
        	DynamicObject curDyn = row.getDynamicObject(CURRENCYLOCALID);
        	if(curDyn!=null) {
        		curName=curDyn.getString(NAME);
        	}
        }else {
        	curName=currencyFor;
        }
        printRow.add(CURRENCYID, new TextField(curName));
    }

    /**
     * 固定列赋值（除辅助项目外）
     * @param printRow 打印对象
     * @param row 实际值对象
     * @param commonColFields 字段集合
     */
    private void commonFieldHandler(DataRowSet printRow, DynamicObject row, List<String> commonColFields) {
        // Copies fseq, number and name from the row as plain text.
        for (String field : commonColFields) {
            printRow.add(field, new TextField(row.getString(field)));
        }
    }

    /**
     * 金额字段赋值
     */
    private void amountFieldHandler(DataRowSet printRow, DynamicObject row, List<String> amountColFields, List<String> amountTypes, Map<String, String> typeAndCurrencyField, ReportQueryParam param) {
        for (String amountType : amountTypes) {
            // The currency comes from the field mapped to the type, e.g. "local" maps to
            // currencylocalid; a row without that currency gets no amounts of this type.
            String curField = typeAndCurrencyField.get(amountType);
            DynamicObject curDyn = row.getDynamicObject(curField);
            if (curDyn == null)
                continue;
            int amtprecision = curDyn.getInt("amtprecision");
            String signStr = curDyn.getString("sign")==null?"":curDyn.getString("sign");
            // fobj is shared, so the symbol and precision are set before the formatter is created,
            // and every amount of this type uses them.
            fobj.getCurrencyFormat().setCurrencySymbols(signStr);
            fobj.getCurrencyFormat().setMinimumFractionDigits(amtprecision);
            Format format = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
            for(String field:amountColFields) {
            	// Amount columns are the base name plus the type suffix, e.g. "begindebit" + "for"
            	// = "begindebitfor".
            	BigDecimal amount = row.getBigDecimal(field + amountType);
                // Null and zero amounts are not added, so those cells print empty.
                if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                    printRow.add(field + amountType, new TextField(format.format(amount)));
                }
            }
        }
    }

    /**
     * 核算维度赋值
     */
    private void assgrpFieldHandler(DataRowSet printRow, DynamicObject row, Map<String, Tuple2<String, String>> flexProp) {
        if (assgrpColFields != null) {
            for(String field:assgrpColFields) {
            	boolean isNumber = false;
                // Entries with "_num" name the code column of a base data field; the suffix is
                // stripped to read the field, e.g. "assval1_num" reads "assval1" and writes its
                // number.
                if (field.endsWith("_num")) {
                	field = field.substring(0,field.length()-4);
					isNumber = true;
				}
            	DynamicObject assgrp = row.getDynamicObject(field);
                if (assgrp == null)
                    continue;
                Tuple2<String, String> tuple2 = flexProp.get(field);
                // The first row holding a value for this field fixes which properties are read as
                // its name and number for all later rows.
                if (tuple2 == null) {
                    BasedataEntityType entityType = (BasedataEntityType) assgrp.getDataEntityType();
                    String name = entityType.getNameProperty();
                    String number = entityType.getNumberProperty();
                    tuple2 = new Tuple2<>(name, number);
                    flexProp.put(field, tuple2);
                }
                if (isNumber) {
					printRow.add(field+"_num", new TextField(assgrp.getString(tuple2.t2)));
				} else {
					printRow.add(field, new TextField(assgrp.getString(tuple2.t1)));
				}
            }
        }
        if(assgrpTxtColFields != null) {
        	for(String field:assgrpTxtColFields) {
        		// Text assist values are copied as they are, without any type lookup.
        		printRow.add(field, new TextField(row.getString(field)));	
        	}
        }
    }

    /**
     * 数量字段赋值
     */
    private void qtyFieldHandler(DataRowSet printRow, DynamicObject row, List<String> amountColFields) {
        DynamicObject measureunit = row.getDynamicObject(MEASUREUNIT);
        // With no measure unit, quantities are rounded to 0 decimals and no unit name is printed.
        int precision = 0;
        if (measureunit != null) {
            printRow.add(MEASUREUNIT, new TextField(measureunit.getString(NAME)));
            precision = measureunit.getInt("precision");
        }
        for(String field:amountColFields) {
            BigDecimal qtyBigDecimal = row.getBigDecimal(field + "qty");
            // Rounds half up to the unit precision, e.g. 12.345 with precision 2 gives 12.35.
            qtyBigDecimal = qtyBigDecimal.setScale(precision, RoundingMode.HALF_UP);
            // Quantities that round to zero are omitted, so their cells print empty.
            if (qtyBigDecimal.compareTo(BigDecimal.ZERO) != 0) {
                printRow.add(field + "qty", new TextField(qtyBigDecimal + ""));
            }
        }
    }

    private List<String> getCommonFields(DynamicObjectType customDt) {
        List<String> fields = new ArrayList<>();
        fields.add("fseq");
        fields.add(NUMBER);
        fields.add(NAME);
        // Each common field is registered as a String property on the custom type.
        for (String field : fields) {
            customDt.registerProperty(field, String.class, "", false);
        }
        return fields;
    }

    private Map<String,String> getCurrencyField() {
    	Map<String,String> map = new HashMap<>();
        // Maps each amount-type suffix to the row field that holds the currency for that type.
        map.put("for", "curfor");
        map.put("rpt", "currencyrptid");
        map.put("local", CURRENCYLOCALID);

        return map;
    }

    /**
     * 获取金额字段，并注册为customDType字段
     * @return 获取金额字段名称集合
     */
    private List<String> getAmountFields(List<String> amountTypes, DynamicObjectType customDt, boolean showqty) {
        List<String> fields = new ArrayList<>();
        fields.add("begindebit");
        fields.add("begincredit");
        fields.add("debit");
        fields.add("credit");
        fields.add("yeardebit");
        fields.add("yearcredit");
        fields.add("enddebit");
        fields.add("endcredit");

        // Registers the currency column, then one column per base amount and type (8 × number of
        // types), plus 8 quantity columns and the unit when showqty is set.
        customDt.registerProperty(CURRENCYID, String.class, "",false);
        // 注册金额字段
        for (String field : fields) {
            for (String amountType : amountTypes) {
                customDt.registerProperty(field + amountType, String.class,"", false);
            }
            if (showqty) {
                customDt.registerProperty(field + "qty", String.class,"", false);
            }
        }

        if (showqty) {
            customDt.registerProperty(MEASUREUNIT, String.class,"", false);
        }

        return fields;
    }

    private List<String> getAmountTypes(DataEntityPropertyCollection propertys) {
        List<String> fields = new ArrayList<>();
        // Types are detected by probing the begindebit column for each suffix and are always
        // listed in the order local, for, rpt.
        if (propertys.containsKey("begindebitlocal")) {
            fields.add("local");
        }
        if (propertys.containsKey("begindebitfor")) {
            fields.add("for");
        }
        if (propertys.containsKey("begindebitrpt")) {
            fields.add("rpt");
        }
        return fields;
    }

    /**
     * 获取表格列
     */
    private void addAssgrpFieldPropertys(DynamicObjectCollection ds) {
        // Recreated on every call, so the lists reflect the data type of the latest rows read.
        assgrpColFields = new ArrayList<>(2);
        assgrpTxtColFields = new ArrayList<>(1);
        DataEntityPropertyCollection propertyCollection = ds.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : propertyCollection) {
        	String fieldKey = property.getName();
             if (fieldKey.startsWith("assval")){
            	 if(property instanceof BasedataProp) {
            		 // Each base data field yields two entries, code and name, in the same order
            		 // as the two grid columns created for it.
            		 assgrpColFields.add(fieldKey+"_num");
                	 assgrpColFields.add(fieldKey);
            	 }
            	 if(property instanceof TextProp) {
            		 assgrpTxtColFields.add(fieldKey);
            	 }
             }
        }
    }

    private ReportListModel getListModel(String pageId) {
        // 获取当前页面
        ReportView view = (ReportView) SessionManager.getCurrent().getView(pageId);
        if (view == null) {
            return null;
        }

        // 获取表格控件
        ReportList list = (ReportList) view.getReportList();
        // 获取模型
        ReportListModel listModel = (ReportListModel) list.getReportModel();
        return listModel;
    }

}
