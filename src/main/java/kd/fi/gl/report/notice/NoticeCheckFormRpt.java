/*
 * Handles the shared layout of the notice report: two report lists, send and receive, that are
 * queried together and hidden until the first query. Their selected and overall amount totals are
 * mirrored into model fields. verifyQuery requires an org and a currency, then clears both lists
 * and submits the same query to each. After the query, the selected totals reset to zero and the
 * all-row totals are recomputed. Later selection changes on either list update only that list's
 * selected total. Hyperlink clicks on rows go to the helper's voucher handler, and both lists are
 * closed when the page is released.
 */
package kd.fi.gl.report.notice;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.gl.util.GLApp;

public class NoticeCheckFormRpt extends AbstractReportFormPlugin implements SelectRowsEventListener {

	public void pageRelease(EventObject e) {
		ReportList sendList = (ReportList) getControl("send");
		sendList.close();
		ReportList receiveList = (ReportList) getControl("receive");
		receiveList.close();
	}

	@Override
	public void initialize() {
		super.initialize();
		// 对账列表都注册 selectRowsChange 方法用于更新前端显示金额合计
		ReportList sendList = (ReportList) getControl("send");
		ReportList receiveList = (ReportList) getControl("receive");
		// The form itself listens on both lists, so selectRowsChange tells them apart by the event
		// source.
		sendList.addSelectRowsListener(this);
		receiveList.addSelectRowsListener(this);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		ReportList sendList = (ReportList) getControl("send");
		ReportList receiveList = (ReportList) getControl("receive"); 
		// Each lambda captures its own list, so the helper receives the list that was clicked.
		sendList.addHyperClickListener(evt -> NoticeRptFormHelper.hyperToVoucher(sendList, evt));
		receiveList.addHyperClickListener(evt -> NoticeRptFormHelper.hyperToVoucher(receiveList, evt));
		
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		IDataModel model = getModel();
		
		// Returning false here stops the query before either list is touched.
		if (model.getValue("org") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织", "NoticeCheckFormRpt_0",
					GLApp.instance.formpluginModule()));
			return false;
		}
		if (model.getValue("currencyfield") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择币别",
					"NoticeCheckFormRpt_1", GLApp.instance.formpluginModule()));
			return false;
		}
		
		ReportList sendList = (ReportList) getControl("send");
		ReportList receiveList = (ReportList) getControl("receive");
		
		// Entry state is cleared and default selection turned off, so no rows start selected; this
		// matches the zero selected totals set in afterQuery.
		sendList.clearEntryState();
		sendList.setDefaultSelectRow(false);
		// Both lists are switched off asynchronous querying before their tasks are submitted, so
		// their results are in place when afterQuery reads the sums.
		sendList.setAsynQuery(false);
		receiveList.clearEntryState();
		receiveList.setDefaultSelectRow(false);
		receiveList.setAsynQuery(false);
		sendList.submitTask(queryParam, null);
		receiveList.submitTask(queryParam, null);
		
		// Both lists are submitted before the base check runs, so their tasks go out even if the
		// base validation then returns false.
		return super.verifyQuery(queryParam);
	}
	
	@Override
	public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
		super.setSortAndFilter(allColumns);
		
		// Matching is by name suffix, so any column ending in, say, amount becomes filterable. A
		// column matching a filter field returns early and is never also made sortable. Columns
		// ending in bookeddate match no filter suffix, so they only get sorting.
		String[] fields = "amount,billno,creator,account,period,desc,voucherno,vouchertype,dc,cashflowitem,assgrp".split(",");
		String[] sortFields = "bookeddate".split(",");
		allColumns.forEach(column -> {
			for (String field : fields) {
				if (column.getColumnName().endsWith(field)) {
					column.setFilter(true);
					return;
				}
			}
			for (String sortField : sortFields) {
				if (column.getColumnName().endsWith(sortField)) {
					column.setSort(true);
				}
			}
		});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 隐藏列表和合计
		getView().setVisible(Boolean.FALSE, "flexpanel");
	}

	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
		// 查询之后恢复显示
		getView().setVisible(Boolean.TRUE, "flexpanel", "receive",
				"send");
		
		// A new query starts with nothing selected, so both selected totals restart at zero. The
		// all-row totals are taken from each list's full result.
		getModel().setValue(NoticeRptConstant.RECEIVE_TOTAL, BigDecimal.ZERO);
		getModel().setValue(NoticeRptConstant.SEND_TOTAL, BigDecimal.ZERO);
		getModel().setValue(NoticeRptConstant.RECEIVE_ALL_TOTAL, NoticeRptFormHelper.getSumResult((ReportList) getControl("receive")));
		getModel().setValue(NoticeRptConstant.SEND_ALL_TOTAL, NoticeRptFormHelper.getSumResult((ReportList) getControl("send")));
	}
	
	@Override
	public void selectRowsChange(SelectRowsEvent evt) {
		SelectRowsEventListener.super.selectRowsChange(evt);
		Object source = evt.getSource();
		// Only ReportList sources are handled. The target field is the list key plus "total", for
		// example sendtotal.
		if (source instanceof ReportList) {
			ReportList list = (ReportList) source;
			
			// The total is recomputed from the whole new selection rather than adjusted by the
			// rows that changed.
			BigDecimal total = NoticeRptFormHelper.getTotalAmount(list, evt.getNewRows());
			getModel().setValue(list.getKey() + "total", total);
		}
	}
}
