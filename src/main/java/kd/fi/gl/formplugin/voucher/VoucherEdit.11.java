package kd.fi.gl.formplugin.voucher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.gl.common.VoucherAgainst;
import kd.fi.gl.constant.FieldAutoFill;
import kd.fi.gl.constant.GLField;
import kd.fi.gl.notice.NoticeTimeEnum;
import kd.fi.gl.util.VoucherUtil;
import kd.fi.gl.voucher.operate.VoucherImageView;

public class VoucherEdit extends AbstractBillPlugIn
		implements ClickListener, RowClickEventListener, HyperLinkClickListener, TabSelectListener, UploadListener,
		CellClickListener, ProgresssListener, EntryGridBindDataListener {

	private final VoucherEditRateManager rateManager = new VoucherEditRateManager();

	/**
	 * 格式化数字字段值 并传递给模版保存
	 * @param data
	 */
	private void fillData(Map<String,Object> data , List<Map<String,Object>> entrys){
		IDataModel model = getModel();
		Object book = model.getValue("book");
		// Without a book, data and entrys stay empty. The output form is still opened with empty
		// parameters.
		if(book == null ){
			return;
		}


		data.put("book" , ((DynamicObject)book).get("id"));
		data.put("booktype" , model.getValue("booktype_id"));
		data.put("localcur" , model.getValue("localcur_id"));//币别
		data.put("attachment" , model.getValue("attachment"));
		data.put("description" , model.getValue("description"));
		data.put("org" , ((DynamicObject)model.getValue("org")).getLong("id"));
		data.put("creator" , RequestContext.get().getCurrUserId());

		if(model.getValue("vouchertype") != null){
			data.put("vouchertype" , ((DynamicObject)model.getValue("vouchertype")).get("id"));
		}

		int size = model.getEntryEntity("entries").size();
		for(int i = 0 ; i <size; ++i){
			// Each entry map always holds edescription, quantity and price, even when they are
			// null. The other fields are added only when they are non-null, so a missing key means
			// the field was empty.
			Map<String,Object> entry = new HashMap<>(18);
			entry.put("edescription" , model.getValue("edescription" , i));

			if(model.getValue("entrydc" , i) != null){
				entry.put("entrydc" , model.getValue("entrydc" , i));
			}
			if(model.getValue("account" , i) != null){
				entry.put("account" , ((DynamicObject)model.getValue("account" , i)).get("id"));
			}

			if(model.getValue("assgrp" , i) != null){
				entry.put("assgrp" , ((DynamicObject)model.getValue("assgrp" , i)).get("id"));
			}

			if(model.getValue("maincfassgrp" , i) != null){
				entry.put("maincfassgrp" , ((DynamicObject)model.getValue("maincfassgrp" , i)).get("id"));
			}

			if(model.getValue("currency" , i) != null){
				entry.put("currency" , ((DynamicObject)model.getValue("currency" , i)).get("id"));
			}

			entry.put("quantity" , model.getValue("quantity" , i));
			entry.put("price" , model.getValue("price" , i));
			if(model.getValue("measureunit" , i) != null){
				entry.put("measureunit" , ((DynamicObject)model.getValue("measureunit" , i)).get("id"));
			}
			if(model.getValue("debitori" , i) != null){
				entry.put("debitori" , model.getValue("debitori" , i));
			}
			if(model.getValue("creditori" , i) != null){
				entry.put("creditori" , model.getValue("creditori" , i));
			}
			if(model.getValue("debitlocal" , i) != null){
				entry.put("debitlocal" , model.getValue("debitlocal" , i));
			}
			if(model.getValue("creditlocal" , i) != null){
				entry.put("creditlocal" , model.getValue("creditlocal" , i));
			}
			if(model.getValue("oriamount" , i) != null){
				entry.put("oriamount" , model.getValue("oriamount" , i));
			}
			if(model.getValue("localrate" , i) != null){
				entry.put("localrate" , model.getValue("localrate" , i));
			}

			if(model.getValue("maincfitem" , i) != null){
				entry.put("maincfitem" , ((DynamicObject)model.getValue("maincfitem" , i)).get("id"));
			}
			if(model.getValue("maincfamount" , i) != null){
				entry.put("maincfamount" , model.getValue("maincfamount" , i));
			}
			if(model.getValue("suppcfitem" , i) != null){
				entry.put("suppcfitem" , ((DynamicObject)model.getValue("suppcfitem" , i)).get("id"));
			}
			if(model.getValue("suppcfamount" , i) != null){
				entry.put("suppcfamount" , model.getValue("suppcfamount" , i));
			}
			entrys.add(entry);
		}
	}

	/**
	 * 调出模版操作
	 */
	private void dealOutTemp(){
		FormShowParameter outPut = new FormShowParameter();
		Map<String,Object> data = new HashMap<>();
		List<Map<String,Object>> entrys = new ArrayList<>();

		this.fillData(data,entrys);
		outPut.setCustomParams(data);
		outPut.setCustomParam("voucherEntry", entrys);
		VoucherUtil.showForm("gl_outputtotemplate", ShowType.Modal, outPut,
			new CloseCallBack(this, "outputtotemplate"), this.getView());

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		Object result = closedCallBackEvent.getReturnData();
		// A null return means the dialog closed without a selection, so nothing is changed for any
		// action.
		if (result == null) {
			return;
		}
		switch (closedCallBackEvent.getActionId()) {
			case "addfromtemplate":
				ListSelectedRowCollection rows = (ListSelectedRowCollection) result;
				// Only the first selected template is applied, even if the list returned several
				// rows.
				addTemplate((Long) rows.get(0).getPrimaryKeyValue());

				caclSumDebitLocalAmt();
				// The grid is refreshed and row 0 is clicked and selected only when
				// updateAccountVersion reports a change.
				boolean updateEK = updateAccountVersion(getModel());
				if (updateEK) {
					getView().updateView("entries");
					EntryGrid eg = getControl("entries");
					entryRowClick(new RowClickEvent(eg, 0));
					eg.selectRows(0);
				}
				break;
			// 摘要助手
			case "voucherabstract":
				// Only a Long id is acted on. The summary text goes into the description of the
				// entry row that is current now.
				if (result instanceof Long) {
					Long id = (Long) result;
					DynamicObject vabstract = BusinessDataServiceHelper
						.loadSingle(id, "gl_voucherabstract", "abstract");
					int curIndex = this.getModel().getEntryCurrentRowIndex("entries");
					this.getModel().setValue("edescription", vabstract.getString("abstract"), curIndex);
				}
				break;
			case "businessnum":
				rows = (ListSelectedRowCollection) result;
				ListSelectedRow seldata = rows.get(0);
				Object id = seldata.getPrimaryKeyValue();
				QFilter fid = new QFilter("id", "=", id);
				// 把余额表数据放入
				DynamicObject acccurrent = QueryServiceHelper
					.queryOne("gl_acccurrent", "assgrp, amountbal, account.dc, biznum, voucherentry, voucherid", new QFilter[] {fid});
				// The balance record is matched by the selected primary key, so exactly one record
				// is expected here.
				Long vchentryId = acccurrent.getLong("voucherentry");

				// 查询对应凭证分录信息
				DynamicObject vchEntries = QueryServiceHelper.queryOne("gl_voucher", "entries.assgrp.id assgrp,entries.businessnum businessnum",
					new QFilter[] {new QFilter("entries.id", "=", vchentryId),
							new QFilter("id","=",acccurrent.getLong("voucherid"))});
				int curIndex = this.getModel().getEntryCurrentRowIndex("entries");
				IDataModel m = this.getModel();
				DynamicObject assgrp = (DynamicObject)m.getValue("assgrp", curIndex);
				// The voucher entry's assgrp is used only when that entry was found and the row
				// has no assgrp yet. In every other case the row's assgrp is replaced by the one
				// on the balance record.
				if(vchEntries != null && null == assgrp){
					m.setValue("assgrp", vchEntries.getLong("assgrp"), curIndex);
				}else{
					m.setValue("assgrp", acccurrent.getLong("assgrp"), curIndex);
				}

				updateAcccurrentAmount(acccurrent, curIndex, m);

				m.setValue("businessnum", acccurrent.getString("biznum"), curIndex);

				m.setValue("biznumrecord",id, curIndex);
				break;
			default:
				break;
		}
	}

	/**
	 * Fills the current row's local debit and credit from a balance record in gl_acccurrent. It
	 * does this only when the user has not already entered an amount on the row.
	 */
	public void updateAcccurrentAmount(DynamicObject acccurrent, int curIndex, IDataModel m) {
		BigDecimal debitLocal = (BigDecimal)m.getValue("debitlocal", curIndex);
		BigDecimal creditLocal = (BigDecimal)m.getValue("creditlocal", curIndex);

		int accountDC = acccurrent.getInt("account.dc");
		BigDecimal amountBal = acccurrent.getBigDecimal("amountbal");
		BigDecimal debitBal = BigDecimal.ZERO;
		BigDecimal creditBal = BigDecimal.ZERO;
        // Which side the balance lands on depends on account.dc. For dc 1, amountbal 100 becomes
        // credit 100 and amountbal -30 becomes debit 30. For any other dc, 100 becomes debit 100
        // and -30 becomes credit 30. A zero balance leaves both sides at 0.
        if(accountDC == 1) {
            if(amountBal.compareTo(BigDecimal.ZERO) > 0) {
                // 贷方余额
                creditBal = amountBal;
            }
            if(amountBal.compareTo(BigDecimal.ZERO) < 0) {
                // 借方余额
                debitBal = amountBal.negate();
            }
        }else {
            if(amountBal.compareTo(BigDecimal.ZERO) > 0) {
                // 借方余额
                debitBal = amountBal;
            }
            if(amountBal.compareTo(BigDecimal.ZERO) < 0) {
                // 贷方余额
                creditBal = amountBal.negate();
            }
        }

        // Amounts are overwritten only when both debitlocal and creditlocal are exactly zero, so a
        // row that already carries an amount keeps it.
        if(debitLocal.compareTo(BigDecimal.ZERO) == 0
                && creditLocal.compareTo(BigDecimal.ZERO) == 0) {
            m.setValue("debitlocal", debitBal, curIndex);
            m.setValue("creditlocal", creditBal, curIndex);
        }
	}


	/**
	 * 从模板添加凭证分录
	 * @param templatevchId
	 */
	private void addTemplate(long templatevchId) {
		getCacheManager().releaseCache();
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		String sel = "id,org,book,bookstype,attachment,bizdate,vouchertype,number,description";
		sel += ",voucherentity.edescription,voucherentity.account,voucherentity.account.acctcurrency,voucherentity.account.accheck,voucherentity.account.isassist,voucherentity.currency";
		sel += ",voucherentity.measureunit,voucherentity.debitori,voucherentity.creditori,voucherentity.debitlocal,voucherentity.creditlocal,voucherentity.debitrpt,voucherentity.creditrpt";
		sel += ",voucherentity.amountfor,voucherentity.entrydc,voucherentity.assgrp,voucherentity.maincfassgrp,voucherentity.quantity,voucherentity.price";
		sel += ",voucherentity.maincfitem,voucherentity.maincfamount,voucherentity.suppcfitem,voucherentity.suppcfamount,voucherentity.localrate";
		DynamicObject v = BusinessDataServiceHelper.loadSingle(templatevchId, "gl_templatevoucher", sel);

		// The existing rows are cleared first, so a template replaces the voucher's entries
		// instead of being appended to them.
		model.deleteEntryData("entries");
		DynamicObjectCollection entries = v.getDynamicObjectCollection("voucherentity");
		model.setValue("org", v.getDynamicObject("org").getLong("id"));
		model.setValue("attachment", v.get("attachment"));
		if (v.getDynamicObject("vouchertype") != null) {
			model.setValue("vouchertype", v.getDynamicObject("vouchertype").getLong("id"));
		}
		model.setValue("description", v.get("description"));
		model.beginInit();
		// Every addField call defines a column in order. Each row array passed to addRow must list
		// its values in this same order, 20 in all. Adding a field here means inserting its value
		// at the matching position in addRow.
		TableValueSetter vs = new TableValueSetter(new String[0]);
		vs.addField("edescription", new Object[0]);
		vs.addField("account", new Object[0]);
		vs.addField("currency", new Object[0]);
		vs.addField("measureunit", new Object[0]);
		vs.addField("debitori", new Object[0]);
		vs.addField("creditori", new Object[0]);
		vs.addField("assgrp", new Object[0]);
		vs.addField("price", new Object[0]);
		vs.addField("quantity", new Object[0]);
		vs.addField("oriamount",new Object[0]);
	vs.addField("debitlocal", new Object[0]);
	vs.addField("creditlocal", new Object[0]);
		vs.addField("maincfitem",new Object[0]);
		vs.addField("maincfamount",new Object[0]);
		vs.addField("suppcfitem",new Object[0]);
		vs.addField("suppcfamount",new Object[0]);
		vs.addField("entrydc",new Object[0]);
		vs.addField("localrate",new Object[0]);
		vs.addField("maincfassgrp",new Object[0]);
		vs.addField("expiredate",new Object[0]);

		// This flag stays true only if every template account is "nocurrency". It then hides the
		// currency-related columns.
		boolean nocurrency = true;
		// This flag becomes true if any template account has accheck. It then shows the
		// businessnum and expiredate columns.
		boolean isAc = false;
		int i = 0;
		for (DynamicObject entry : entries) {
			DynamicObject accDyn =  entry.getDynamicObject("account");
			Optional<Date> expireDate = VoucherEditExpireDateHelper.getExpireDateByVoucherSetting(accDyn, model);
			// The template's amountfor is written to oriamount, and expiredate comes from the
			// voucher settings for the account rather than from the template. A null expire date
			// goes in when none applies.
			vs.addRow(new Object[] { entry.get("edescription"), entry.getLong("account.id"), entry.getLong("currency.id"),
					entry.getLong("measureunit.id"), entry.get("debitori"), entry.get("creditori"),
					entry.getLong("assgrp.id"),
					       entry.get("price"), entry.get("quantity"), entry.get("amountfor"),
					entry.get("debitlocal"), entry.get("creditlocal"),
					entry.getLong("maincfitem.id"),entry.get("maincfamount"),
					entry.getLong("suppcfitem.id"),entry.get("suppcfamount"),
					entry.get("entrydc"),entry.getBigDecimal("localrate"),entry.getLong("maincfassgrp.id"),expireDate.orElse(null)});
			if (nocurrency && !"nocurrency".equals(entry.getString("account.acctcurrency"))) {
				nocurrency = false;
			}
			if (!isAc && entry.getBoolean("account.accheck")) {
				isAc = true;
			}
			// i is the position of the template entry, so the locks below apply to the row that
			// entry will occupy.
			if (!entry.getBoolean("account.accheck")) {
				this.getView().setEnable(Boolean.valueOf(false), i,
						new String[] { "businessnum" });
				this.getView().setEnable(Boolean.valueOf(false), i,
					new String[] { "expiredate" });
			}
			if (!entry.getBoolean("account.isassist")) {
				this.getView().setEnable(Boolean.valueOf(false), i, new String[] { "assgrp" });
			}
			// 若账户为无币别账户，分录行币别设为锁定
			if("nocurrency".equals(entry.getString("account.acctcurrency"))){
				this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"currency"});
			}

			i = i + 1;

		}
		model.batchCreateNewEntryRow("entries", vs);
		model.endInit();
		getView().updateView("entries");
		rateManager.updateEntryRateType(getVoucherEditView());
		// The second argument differs between the show and hide calls, 1 versus 2 here and 5
		// versus 1 below. Keep each pair together when editing.
		if (!nocurrency) {
			visibleAndWidth(true, 1, new String[]{"oriamount", "localrate", "currency", "ratetype"});
		}else {
			visibleAndWidth(false, 2, new String[]{"oriamount", "localrate", "currency", "ratetype"});
		}
		if (isAc) {
			visibleAndWidth(true, 5, new String[]{"businessnum", "expiredate"});
		} else {
			visibleAndWidth(false, 1, new String[]{"businessnum", "expiredate"});
		}
		this.setVisiblePQM();
		// 重置现金、损益科目条数
		getPageCache().remove("cashAcctCount");
		// The cached cash and profit/loss account counts are cleared because the entry rows have
		// been replaced.
		getPageCache().remove("plAcctCount");
		this.dealCFTotal();
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		IDataModel model = this.getModel();
		// bar_view1 follows ispost after every operation, whether it succeeded or failed.
		boolean ispost = ((Boolean)model.getValue("ispost")).booleanValue();
		getView().setEnable(Boolean.valueOf(ispost),
			new String[] {"bar_view1"});

		String name = evt.getOperateKey();
		OperationResult operationResult = evt.getOperationResult();
		if(name.equals("submit") && operationResult.isSuccess()) {
			this.getPageCache().put("lockCash", "false");
			this.getPageCache().put("lockac", "false");
			entryFieldVisiableAndEnableManage();
			this.isReciprocal();
			this.updateCheckBars((String)this.getModel().getValue("ischeck") ,
					"C".equals(this.getModel().getValue("billstatus")));

			dapDeal();
			this.setBillnoEnable();
		} else if(name.equals("audit") && operationResult.isSuccess()) {
			this.hideFlex();
		} else if(name.equals("save")){
			if (operationResult != null && operationResult.isSuccess()){
				// 保存成功后，显示查看发票链接并隐藏电子回单链接
				getView().setVisible(true, "viewinvoice");
				getView().setVisible(false, "showelecreceipt");
			}
			// The autosave flag is set once, after the first save attempt, whether or not that
			// save succeeded.
			if(this.getPageCache().get("autosave") == null){
				this.getPageCache().put("autosave" , "true");
			}
			this.updateCheckBars((String)this.getModel().getValue("ischeck"),
					"C".equals(this.getModel().getValue("billstatus")));
			this.updateUserInfo("submitter", false);

		}
		if (operationResult != null && operationResult.isSuccess()) {
			// 通知服务业务处理
			Long orgId = (Long) model.getValue(GLField.id_("org"));
			if (NoticeTimeEnum.isTimeToSend(orgId, name)) {
				// 获取当前操作的行
				int rowIndex = Math.max(getVoucherEditView().getHeadRowIndex(),
					Math.min(model.getEntryRowCount("entries") - 1, model.getEntryCurrentRowIndex("entries")));
				// rowIndex is capped at the last entry row and raised to at least the head row
				// index. For example, with 3 rows and current index 5, it becomes max(head, 2).
				VoucherEditNoticeUtils.handleNoticeOnVoucherEditView(new RowClickEvent(getControl("entries"), rowIndex),
					this.getView(), orgId, (String) model.getValue("billstatus"));
			}
			if ("submit".equals(name)) {
				this.updateUserInfo("creator", false);
				this.updateUserInfo("cashier", false);
				this.updateUserInfo("submitter", false);
				this.afterLoadDataManage();

				ProgressBar bar = this.getControl("progressbarap");
				bar.stop();
			}

			if ("post".equals(name)) {
				this.updateUserInfo("poster", false);
				this.getView().setVisible(Boolean.valueOf(false), new String[] {"bar_uncheck"});

				this.afterLoadDataManage();
			}

			if ("antipost".equals(name)) {
				this.updateUserInfo("poster", true);
				if ("c".equals(model.getValue("ischeck"))) {
					this.getView().setVisible(Boolean.valueOf(true), new String[] {"bar_uncheck"});
				}
			}

			if ("audit".equals(name)) {
				this.updateCheckBars((String)this.getModel().getValue("ischeck"),
						"C".equals(this.getModel().getValue("billstatus")));
				this.dapDeal();
				this.updateUserInfo("auditor", false);
				this.afterLoadDataManage();

				this.autoMoveDown();
			}

			if ("unaudit".equals(name)) {
				this.updateCheckBars((String)this.getModel().getValue("ischeck"),
						"C".equals(this.getModel().getValue("billstatus")));
				this.updateUserInfo("auditor", true);
				getView().setVisible(Boolean.valueOf(true), new String[] {"assgrp"});

				this.isReciprocal();
				this.afterLoadDataManage();

				this.dapDeal();
			}

			if ("vouchercheck".equals(name)) {
				this.updateUserInfo("cashier", false);
				this.updateCheckBars((String)this.getModel().getValue("ischeck"),
						"C".equals(this.getModel().getValue("billstatus")));
				this.dapDeal();
			}

			if ("voucheruncheck".equals(name)) {
				this.updateUserInfo("cashier", true);
				this.updateCheckBars((String)this.getModel().getValue("ischeck"),
						"C".equals(this.getModel().getValue("billstatus")));
				this.dapDeal();
			}
		}

		// After a failed submit on a voucher still in billstatus A, ischeck "c" is set back to
		// "b".
		if ((operationResult != null) && (!operationResult.isSuccess()) && ("submit".equals(name)) &&
				(model.getValue("billstatus").equals("A")) && (model.getValue("ischeck").equals("c"))) {
			model.setValue("ischeck", "b");
		}
		// 凭证影像
		if ("voucherimage".equals(name)) {
			String[] urls = new VoucherImageView().showImage(getView(), this.getModel().getDataEntity().getPkValue());
			if (urls == null || urls.length == 0) {
				getView().showMessage(ResManager.loadKDString("该凭证没有对应的单据影像", "VoucherEdit_54", "fi-gl-formplugin"));
			} else {
				for (String url : urls) {
					getView().openUrl(url);
				}
			}
		} else if ("voucheragainst".equals(name)) {
			OperationResult result = evt.getOperationResult();
			if (null != result && result.isSuccess()) {
				List<Object> successPkIds = result.getSuccessPkIds();
				VoucherAgainst.openVoucher(getView(), successPkIds);
			}
		}
		// The current tab is re-selected after every operation except close, so the tab content
		// reflects the new voucher state.
		if (!name.equals("close")) {
			selectCurrenTab();
		}
	}

	private void setBillnoEnable() {
		DynamicObject voucherDO = this.getModel().getDataEntity();
		long orgId = voucherDO.getLong("org_id");
		// 根据编码规则中的修改选项判断
		CodeRuleInfo coderule = CodeRuleServiceHelper.getCodeRule("gl_voucher", voucherDO, String.valueOf(orgId));
		// billno is only ever disabled here, when a code rule exists and forbids edits. It is
		// never re-enabled by this method.
		if (null != coderule && !coderule.getIsModifiable()) {
			this.getView().setEnable(
				Boolean.valueOf(false),
				new String[] {"billno"});
		}
	}
	
	/**
	 * 对当前页签重新执行选中处理
	 */
	private void selectCurrenTab(){
		// This replays tabSelected for the tab that is already open, instead of waiting for a user
		// switch.
		Tab tab = getControl("itemtabap");
		String currentTab = tab.getCurrentTab();
		TabSelectEvent tabSel = new TabSelectEvent(tab, currentTab);
		this.tabSelected(tabSel);
	}
	
	private DynamicObject getAutoFillSetting() {
		return VoucherEditArgHelper.getAutoFillSetting(this.getModel());
	}

	private DynamicObject getVoucherArgsSetting() {
		return VoucherEditArgHelper.getVoucherArgsSetting(this.getModel());
	}

	// 当前行自动填充
	private void fieldAutoFill(int rowIndex) {
		// 首行没有上一行可供填充
		if (rowIndex == 0) {
			return;
		}
		DynamicObject autoFillSetting = getAutoFillSetting();
		List<String> configFields = FieldAutoFill.getConfigFields();// 需要配置自动填充的字段
		// Only fields enabled in the auto-fill setting are filled. Configured fields that match
		// none of the branches below are skipped.
		for (String field : configFields) {
			if (!autoFillSetting.getBoolean(field)) {
				continue;
			}
			// 按字段的类型进行自动填充
			// "摘要",收据号,
			if ("desc".equals(field) || "businessnum".equals(field)) {
				autoFillString(field,rowIndex);
			} else if ("account".equals(field) || "measureunit".equals(field) || "currency".equals(field)) {
				// 科目,币别,单位
				autoFillDynamicObject(field, rowIndex);
			} else if ("quantity".equals(field) || "price".equals(field) || "oriamount".equals(field) || "localrate".equals(field)) {
				// 数量，单价，汇率、金额、
				autoFillBigDecimal(field, rowIndex);
			} else if("expiredate".equals(field)) {
				// 到期日期
				autoFillDate(field, rowIndex);
			}
		}

	}
}
