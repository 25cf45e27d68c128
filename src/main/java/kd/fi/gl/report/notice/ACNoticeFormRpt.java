/*
 * Drives a report form that lists send and receive notices for gl_acnotice and lets the user
 * check, cancel or auto-check them. When new data is created, the form picks a default org from
 * those the user may view. It also fills in that org's local currency and the current month's date
 * range. Later org changes refresh the currency and the checktype field. After each check
 * operation it calls the notice helper on both lists and refreshes the view only when the helper
 * returns true.
 */
package kd.fi.gl.report.notice;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.report.ReportUtils;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.SystemParamHelper;
import kd.sdk.fi.gl.extpoint.notice.INoticeCheck;

public class ACNoticeFormRpt extends AbstractReportFormPlugin implements RowClickEventListener, SelectRowsEventListener {

	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);

		DynamicObject orgDO = (DynamicObject) getModel().getValue("org");
		// A missing org maps to id 0, which is still passed to the parameter lookup.
		long orgId = Objects.isNull(orgDO) ? 0 : orgDO.getLong("id");

		// 后台参数：ID为showgenvoucher的后台参数，决定是否显示“核对按钮”等按钮
		Object result = SystemParamHelper.getObjectParam("showgenvoucher", orgId);
		// Buttons are hidden only when the parameter equals the string "1". Any other value, or no
		// parameter at all, leaves them shown.
		if (result != null) {
			boolean visiable = !Objects.equals(result, "1");
			getView().setVisible(visiable, "checkstatus", "cancelcheck", "autocheck");
		} else {
			getView().setVisible(Boolean.TRUE, "checkstatus", "cancelcheck", "autocheck");
		}

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Only orgs with view permission on gl_acnotice are candidates. If the current org is not
		// among them, the first listed one is used. With an empty list, org and currency stay
		// unset.
		List<Long> orgPkList = AccSysUtil.getAcctOrgPkList("gl_acnotice", false, PermissonType.VIEW);
		long orgId = RequestContext.get().getOrgId();
		if (!orgPkList.isEmpty()) {
			if (!orgPkList.contains(orgId)) {
				orgId = orgPkList.get(0);
			}
			getModel().setValue("org", orgId);
			getModel().setValue("currencyfield", NoticeRptFormHelper.getLocalCurrencyId(orgId));
		}

		// The month range is set whether or not an org was found.
		Date date = new Date();
		getModel().setValue("startdate", NoticeRptFormHelper.getMonthStartDate(date));
		getModel().setValue("enddate", NoticeRptFormHelper.getMonthEndDate(date));

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Object org = getModel().getValue("org");
		// Keeps checktype visibility in line with the org the model holds once data is bound.
		setCheckTypeVisiable((DynamicObject) org);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Only the first entry of the change set is read.
		Object newValue = e.getChangeSet()[0].getNewValue();
		if ("org".equals(name)) {
			DynamicObject orgDO = (DynamicObject) newValue;
			// Runs even when the org is cleared, in which case the parameter is looked up with org
			// id 0.
			setCheckTypeVisiable(orgDO);

			// Clearing the org leaves the previous currency in place.
			if (!Objects.isNull(orgDO)) {
				getModel().setValue("currencyfield", NoticeRptFormHelper.getLocalCurrencyId(orgDO.getLong("id")));
			}
		}
	}

	/**
	 * 根据组织参数控制对账方式字段是否显示，不显示时重置为"0"
	 */
	private void setCheckTypeVisiable(DynamicObject orgDO) {
		long orgId = orgDO == null ? 0L : orgDO.getLong("id");
		boolean locEnable = SystemParamHelper.getBooleanParam("acnloccurenbale", orgId, false);
		getView().setVisible(locEnable, "checktype");
		// Resetting to "0" means a hidden checktype never keeps a value chosen earlier.
		if (!locEnable) {
			getModel().setValue("checktype", "0");
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit orgEdit = (BasedataEdit) getControl("org");
		orgEdit.addBeforeF7SelectListener(ORG_F7_SELECT_LISTENER);
	}

	/**
	 * 核算组织只显示有查看权限的组织
	 */
	private BeforeF7SelectListener ORG_F7_SELECT_LISTENER = e -> {
		// The permitted list is read again each time the selector opens rather than cached in the
		// field.
		List<Long> orgPkList = AccSysUtil.getAcctOrgPkList("gl_acnotice", false, PermissonType.VIEW);

		ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
		QFilter qFilter = new QFilter("id", "in", orgPkList);
		// The filter is appended to the list's existing filters instead of replacing them.
		listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
	};

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		String operateKey = e.getOperateKey();
		long orgId = 0L;
		// The org comes from the last query's filter, so checks run against the org the lists were
		// loaded for, even if the org field was changed since. With no org, the id stays 0.
		DynamicObject orgDyn = getQueryParam().getFilter().getDynamicObject("org");
		if (null != orgDyn) {
			orgId = orgDyn.getLong("id");
		}
		boolean opResult = false;
		switch (operateKey) {

		case "checkstatus":
			// Each check case acts only when the platform operation itself succeeded.
			if (e.getOperationResult().isSuccess()) {
				@SuppressWarnings({ "unchecked", "rawtypes" })
				PluginProxy<INoticeCheck> pluginProxy = PluginProxy.create(null, INoticeCheck.class, "kd.sdk.fi.gl.extpoint.notice.INoticeCheck.extCheck", null);
				List<Boolean> extCheckList = pluginProxy.callReplace(
						noticeCheck -> noticeCheck.extCheck((ReportList) getControl("send"), (ReportList) getControl("receive")));
				// Any false result blocks the manual check. An empty result list lets it proceed.
				Optional<Boolean> checkOptional = extCheckList.stream().filter(x -> !x).findAny();
				if (!checkOptional.isPresent()) {
					opResult = NoticeRptFormHelper.manualCheckNoticeOnRptForm((ReportList) getControl("send"),
							(ReportList) getControl("receive"), "gl_acnotice", orgId);
				}
			}
			break;
		case "cancelcheck":
			if (e.getOperationResult().isSuccess()) {
				opResult = NoticeRptFormHelper.cancelCheckNoticeOnRptForm((ReportList) getControl("send"),
						(ReportList) getControl("receive"), "gl_acnotice");
			}
			break;
		case "autocheck":
			if (e.getOperationResult().isSuccess()) {
				opResult = NoticeRptFormHelper.autoCheckNoticeOnRptForm((ReportList) getControl("send"),
						(ReportList) getControl("receive"), "gl_acnotice", orgId);
			}
			break;

		case "selectall":
		case "selectnone":
			// True for selectall, false for selectnone. Each list's selected total is recalculated
			// from its new selection.
			boolean action = operateKey.endsWith("all");
			// The model field key is the list key plus "total", for example sendtotal and
			// receivetotal.
			Stream.of("send", "receive")
					.map(key -> (ReportList) getControl(key))
					.forEach(list -> getModel().setValue(list.getKey() + "total", NoticeRptFormHelper.getTotalAmount(list, ReportUtils.selectAll(list, action, 1))));

			break;
		default:
			break;
		}
		// A failed, blocked or non-check operation leaves opResult false, so the view is not
		// refreshed.
		if (opResult) {
			getView().refresh();
		}
	}

}
