/*
 * Supplies custom print data sources for balance-sheet-style report forms. The print page id leads
 * to the live form's data model in the current session. The "head" source gets one row with the
 * joined org names, the period and the book type. The "custombody" source gets one row per report
 * line. For gl_balancesheet, asset and equity entries are combined side by side; other forms print
 * their "entryentity" rows. Data source names other than these two add no rows.
 */
package kd.fi.gl.formplugin;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.exception.BOSException;

public class BalanceSheetPrintPluginNew extends AbstractPrintPlugin {

	@Override
	public void loadCustomData(CustomDataLoadEvent evt) {
		super.loadCustomData(evt);
		CustomDataSource dataSource = evt.getDataSource();
		String pageId = dataSource.getPageId();
		FormDataModel model = getModel(pageId);
		// If the form page is no longer in the session, no custom rows are added.
		if (model == null) {
			return;
		}

		List<DataRowSet> customDataRows = evt.getCustomDataRows();
		String dsName = dataSource.getDsName();
		switch(dsName) {
		case "head":
			handleHeadDataSource(customDataRows, model);
			break;
		case "custombody":
			try {
				handleRowDataSource(customDataRows, model);
            } catch (Exception exp) {
               // Failures while building body rows are rethrown wrapped as BOSException.
               throw new BOSException(exp);
            }
			break;
		}
	}

	private void handleHeadDataSource(List<DataRowSet> customDataRows, FormDataModel model) {
		DataRowSet dataRowSet = new DataRowSet();
		StringBuilder builder = new StringBuilder();
		DynamicObjectCollection orgs = (DynamicObjectCollection) model.getValue("orgs");
		Collection<Long> orgId = new LinkedList<>();
		for (DynamicObject org : orgs) {
			// Each multi-select org row holds the org itself under fbasedataid; its primary key is
			// collected.
			orgId.add((Long) org.getDynamicObject("fbasedataid").getPkValue());
		}
		// The names of all selected orgs are printed, separated by commas.
		DynamicObjectCollection orgDyns = QueryServiceHelper.query("bos_org", "name", new QFilter("id", "in", orgId.toArray()).toArray());
		for (DynamicObject orgDyn : orgDyns) {
			if (builder.length() > 0) {
				builder.append(",");
			}
			builder.append(orgDyn.getString("name"));
		}
		dataRowSet.put("org", new TextField(builder.toString()));
		DynamicObject period = (DynamicObject) model.getValue("period");
		dataRowSet.put("period", new TextField(period.getString("name")));
		DynamicObject bookType = (DynamicObject) model.getValue("booktype");
		dataRowSet.put("booktype", new TextField(bookType.getString("name")));
		customDataRows.add(dataRowSet);
	}

	private void handleRowDataSource(List<DataRowSet> customDataRows, FormDataModel model) {
		DynamicObjectCollection entryentity;
		String name = model.getDataEntityType().getName();
		// The balance sheet keeps assets and equity in two entries; every other form uses a single
		// "entryentity".
		if ("gl_balancesheet".equals(name)) {
			String[] entries = new String[] { "assetentryentity", "equityentryentity" };
			setObjects(entries, customDataRows, model);
		} else {
			entryentity = model.getEntryEntity("entryentity");
			for (DynamicObject entity : entryentity) {
				DataRowSet rowSet = new DataRowSet();
				rowSet.put("project", new TextField(((DynamicObject) entity.get("project")).getString("name")));
				rowSet.put("index", new TextField(entity.getString("index")));
				rowSet.put("balrowid", new TextField(entity.getString("balrowid")));
				rowSet.put("currentperiod", new TextField(entity.getString("currentperiod")));
				rowSet.put("yearcount", new TextField(entity.getString("yearcount")));
				// Only gl_taxshow prints the three comparison-rate columns in addition to the
				// common ones.
				if ("gl_taxshow".equals(name)) {
					rowSet.put("preyearperiodrate", new TextField(entity.getString("preyearperiodrate")));
					rowSet.put("preperiodrate", new TextField(entity.getString("preperiodrate")));
					rowSet.put("preyearrate", new TextField(entity.getString("preyearrate")));
				}
				customDataRows.add(rowSet);
			}
		}
	}

	private void setObjects(String[] entries, List<DataRowSet> objectList, FormDataModel model) {
		DynamicObjectCollection assetColl = model.getEntryEntity(entries[0]);
		DynamicObjectCollection equityColl = model.getEntryEntity(entries[1]);

		// Rows are paired by index, so printed row i shows asset line i beside equity line i. The
		// row count follows the asset entry.
		for (int i = 0; i < assetColl.size(); i++) {
			DataRowSet rowSet = new DataRowSet();
			rowSet.put("seq", new TextField(assetColl.get(i).getString("seq")));
			// seq is always printed. The asset columns are filled only when the asset's name is
			// not null, and the equity columns follow the same rule.
			if (((DynamicObject) assetColl.get(i).get("asset")).getString("name") != null) {
				rowSet.put("asset", new TextField(((DynamicObject) assetColl.get(i).get("asset")).getString("name")));
				rowSet.put("assetbegin", new TextField(assetColl.get(i).getString("assetbegin")));
				rowSet.put("assetclose", new TextField(assetColl.get(i).getString("assetclose")));
			}
			if (((DynamicObject) equityColl.get(i).get("equity")).getString("name") != null) {
				rowSet.put("equity", new TextField(((DynamicObject) equityColl.get(i).get("equity")).getString("name")));
				rowSet.put("equitybegin", new TextField(equityColl.get(i).getString("equitybegin")));
				rowSet.put("equityclose", new TextField(equityColl.get(i).getString("equityclose")));
			}
			objectList.add(rowSet);
		}
	}

	/**
	 * 获取页面对应的数据模型
     */
	private FormDataModel getModel(String pageId) {
		// Looks the view up by page id in the current session; a page that is not found gives
		// null, which the caller treats as "nothing to print".
		FormView view = (FormView) SessionManager.getCurrent().getView(pageId);
		if (view == null) {
			return null;
		}
		FormDataModel model = (FormDataModel) view.getModel();
		return model;
	}
}
