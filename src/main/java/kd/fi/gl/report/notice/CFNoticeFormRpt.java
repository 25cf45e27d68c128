/*
 * Runs the report form for gl_cfnotice notices, following the same flow as the gl_acnotice form.
 * On new data it sets a default viewable org, its local currency and the current month. The org
 * selector is limited to viewable orgs. Check, cancel-check and auto-check are handled after their
 * operations succeed. It has no parameter-driven button or checktype visibility and no extension
 * hook before manual checks. Each check passes the send and receive lists to the notice helper,
 * and the view refreshes when the helper returns true.
 */
package kd.fi.gl.report.notice;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.util.PermissonType;

public class CFNoticeFormRpt extends AbstractReportFormPlugin implements RowClickEventListener {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// If the current org lacks view permission, the first permitted org is used instead. With
		// no permitted org, org and currency stay empty, but the date range below is still set.
		List<Long> orgPkList = AccSysUtil.getAcctOrgPkList("gl_cfnotice", false, PermissonType.VIEW);
		long orgId = RequestContext.get().getOrgId();
		if (!orgPkList.isEmpty()) {
			if (!orgPkList.contains(orgId)) {
				orgId = orgPkList.get(0);
			}
			getModel().setValue("org", orgId);
			getModel().setValue("currencyfield", NoticeRptFormHelper.getLocalCurrencyId(orgId));
		}
		
		Date date = new Date();
		getModel().setValue("startdate", NoticeRptFormHelper.getMonthStartDate(date));
		getModel().setValue("enddate", NoticeRptFormHelper.getMonthEndDate(date));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Only the first entry of the change set is read.
		Object newValue = e.getChangeSet()[0].getNewValue();
		if ("org".equals(name)) {
			DynamicObject orgDO = (DynamicObject) newValue;
			// Clearing the org leaves the previous currency in place.
			if (!Objects.isNull(orgDO)) {
				getModel().setValue("currencyfield",  NoticeRptFormHelper.getLocalCurrencyId(orgDO.getLong("id")));
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit orgEdit = (BasedataEdit) getControl("org");
		// Every opening of the org selector passes through the listener below.
		orgEdit.addBeforeF7SelectListener(ORG_F7_SELECT_LISTENER);
	}

	/**
	 * 核算组织只显示有查看权限的组织
	 */
	private BeforeF7SelectListener ORG_F7_SELECT_LISTENER = e -> {
		// Re-read on each opening, so the filter reflects the user's permissions at that moment.
		List<Long> orgPkList = AccSysUtil.getAcctOrgPkList("gl_cfnotice", false, PermissonType.VIEW);

		ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
		QFilter qFilter = new QFilter("id", "in", orgPkList);
		// Appended to the selector's existing filters rather than replacing them.
		listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
	};

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		String operateKey = e.getOperateKey();
		long orgId = 0L;
		// Uses the org from the last query's filter, matching the data shown in the lists; it
		// stays 0 when the filter has no org.
		DynamicObject orgDyn = getQueryParam().getFilter().getDynamicObject("org");
		if (null != orgDyn) {
			orgId = orgDyn.getLong("id");
		}
		boolean opResult = false;
		switch (operateKey) {

		case "checkstatus":
			// The manual check runs directly, without consulting extension plugins.
			if (e.getOperationResult().isSuccess()) {
				opResult = NoticeRptFormHelper.manualCheckNoticeOnRptForm((ReportList) getControl("send"),
						(ReportList) getControl("receive"), "gl_cfnotice", orgId);
			}
			break;
		case "cancelcheck":
			if (e.getOperationResult().isSuccess()) {
				opResult = NoticeRptFormHelper.cancelCheckNoticeOnRptForm((ReportList) getControl("send"),
						(ReportList) getControl("receive"), "gl_cfnotice");
			}
			break;
		case "autocheck":
			if (e.getOperationResult().isSuccess()) {
				opResult = NoticeRptFormHelper.autoCheckNoticeOnRptForm((ReportList) getControl("send"),
						(ReportList) getControl("receive"), "gl_cfnotice", orgId);
			}
			break;

		default:
			break;
		}
		// The view is refreshed only when a check helper returned true.
		if (opResult) {
			getView().refresh();
		}
	}

}
