package kd.fi.gl.formplugin.voucher;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.form.BindingContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.common.VoucherSourceType;
import kd.fi.gl.constant.Voucher;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.VoucherUtil;

public class VoucherEdit extends AbstractBillPlugIn implements ClickListener, RowClickEventListener,
        HyperLinkClickListener, TabSelectListener, UploadListener, CellClickListener, ProgresssListener,
        EntryGridBindDataListener {
    private final VoucherEditRateManager rateManager = new VoucherEditRateManager();
    // DAP 来源凭证默认锁定的表头字段
    private static final String[] HEADFIELD = {"account", "attachment", "bizdate", "bookeddate", "description"};
    // DAP 来源凭证默认锁定的分录字段
    private static final String[] ENTRYFIELD = {"edescription", "account", "assgrp", "expiredate", "maincfitem",
            "maincfassgrp", "suppcfitem", "quantity", "measureunit", "price", "currency", "localrate", "oriamount",
            "debitori", "creditori", "debitlocal", "creditlocal"};

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // 根据业务裁剪外币录入方式
        rateManager.updateEntryRateType(getVoucherEditView(), e.getRows());
        initOriAMO(e.getRows());
        // 若不存在辅助项数据，则禁用辅助项录入框
        setAssgrpEnable(e.getRows());
        // 凭证字段映射DAP处理 Begin
        dapDeal(e.getRows());
        // 凭证字段映射DAP处理 End

        //消息中心
        VoucherEditNoticeUtils.afterEntryGridBindData(getView(), getValueGetter().getStatus(), e.getRows(), getCacheManager());
        //锁住内部往来单据分录行
        getReciprocalManager().lockEntry(getView(), getValueGetter(), getCacheManager(), e.getRows());

        //期末处理凭证特殊页面处理
        String sourceType = getView().getModel().getValue("sourcetype").toString();
        if(VoucherSourceType.fromEndingProcess(sourceType)) {
        	// On grid binds, only the rows being bound are checked. The same check over all
        	// entries runs after the form binds its data.
        	afterBindEndingProcessVch(sourceType , getView(), e.getRows().stream().map(RowDataEntity :: getDataEntity).iterator());
		}

        EntryGrid entryGrid = this.getControl("entries");
        // Each bound row is turned into grid values and sent back to the front end. The model's
        // entry cache is then refreshed to match.
        List<List<Object>> rows = e.getRows().stream().map(dataEntity -> {
            BindingContext bindCtx = new BindingContext(dataEntity.getDataEntity().getDataEntityType(), dataEntity.getDataEntity(), dataEntity.getRowIndex());
            return entryGrid.getRowBindValue(bindCtx);
        }).collect(Collectors.toList());
        // 将行数据回传到前端界面
        e.getData().put("rows", rows);
        getModel().updateEntryCache(getModel().getEntryEntity("entries"));

        IPageCache cache = getPageCache();
        // A "copyline" entry in the page cache skips resetting the cash account count and
        // recalculating the cash flow totals.
        if (null == cache.get("copyline")){
            getPageCache().remove("cashAcctCount");
            dealCFTotal();
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        IFormView view = getView();
        view.setVisible(false, "reqtab");
        // 清理缓存
        clearPageCache();
        FormShowParameter form = getView().getFormShowParameter();
        Map<String, Object> map = form.getCustomParams();
        // This is removed after loading, so a later setBook in the same view picks a book again
        // instead of keeping the current one.
        map.remove("voucheragainst");

        // 设置默认不显示的列
        visibleAndWidth(false, 2, "oriamount", "localrate", "currency", "measureunit", "price", "quantity", "businessnum", "expiredate", "ratetype");
        IDataModel dataModel = getModel();
        String billstatus = dataModel.getDataEntity().getString("billstatus");
        if ("C".equals(billstatus)) {
            // 隐藏提交按钮
            view.setVisible(false, "submit");
        }
        IPageCache pageCache = getPageCache();
        // 首次加载标识，在 afterBindData 中清除
        pageCache.put("firstLoad", "");
        DynamicObject book = (DynamicObject) dataModel.getValue("book");
        if (book == null) {
            // Returning early skips period, rate and lock setup, which all need the book.
            getView().showTipNotification(ResManager.loadKDString("凭证加载账簿异常，账簿丢失！", "VoucherEdit_19",
                    "fi-gl-formplugin"));
            return;
        }
        DynamicObject curperiod = (DynamicObject) dataModel.getValue("period");
        if (curperiod == null) {
            getView().showTipNotification(ResManager.loadKDString("凭证加载,期间数据已丢失,请检查数据是否异常！", "VoucherEdit_20",
                    "fi-gl-formplugin"));
            return;
        }
        initPeriod(true);
        // 支持录入根据具体业务裁剪币别、汇率类型、本位币金额、折算汇率、数量、计量单位、单价、结算方式展示
        rateManager.updateEntryRateType(getVoucherEditView());
        //费用项目、现金流量主表设置与分录联动
        entryFieldVisiableAndEnableManage();
        initOriAMO();
        initOriAmt();
        // 若不存在辅助项数据，则禁用辅助项录入框
        setAssgrpEnable();
        // 设置内部往来锁定
        isReciprocal();

        updateCheckBars((String) dataModel.getValue("ischeck"), "C".equals(dataModel.getValue("billstatus")));
        // 凭证字段映射DAP处理 Begin
        dapDeal();
        // 凭证字段映射DAP处理 End

        selectCurrenTab();

        afterLoadDataManage();

        //是否已补充资料调整
        suppAjusted();
    }

    private void suppAjusted() {
        if(VoucherUtil.isSuppAdjusted(getModel())) {
            getView().showTipNotification(ResManager.loadKDString("凭证已进行补充资料调整，不允许编辑凭证。", "VoucherEdit_72", GLApp.instance.formpluginModule()));
            getView().setEnable(Boolean.FALSE, "advconap");
        }
    }

    private void afterLoadDataManage() {
        // Source type "c" hides the whole right panel. Any other source type shows the relation
        // tab, and also the notice tab when the status is not "A".
        if("c".equals(getModel().getValue("sourcetype"))) {
            //不显示关联关系与消息中心
            getVoucherEditRightTabManager().setRightSplitPanelVisiable(false);
        }else {
            //关联关系tab
            getVoucherEditRightTabManager().setRelationTabVisiable();
            //消息中心
            Object status = getModel().getValue("billstatus");
            if(!"A".equals(status)) {
                getVoucherEditRightTabManager().setNoticeTabVisiable();
                VoucherEditNoticeUtils.lockEntryByNoticeCheckStatus(getView(), (String)status, getCacheManager());
                //已审核凭证，显示右侧面板
                if("C".equals(status)) {
                    // The right panel is shown only for audited vouchers.
                    getVoucherEditRightTabManager().setRightSplitPanelVisiable();
                }
            }
        }
    }

    /**
     * 获取当前页签需要的分录页
     *
     * @param col
     * @param grid
     */
    private int getPageSize(DynamicObjectCollection col, EntryGrid grid) {

        String split = System.getProperty("billmodel.splitpage");
        // The context variable may be absent, so it is checked for null before unboxing.
        boolean billSplit = (getModel().getContextVariable("MODEL_INIT_LOADSPLITPAGE") != null)
                && (boolean) getModel().getContextVariable("MODEL_INIT_LOADSPLITPAGE");

        int size = 0;
        // Every entry is used only when the grid is not paged, the system property is not "true",
        // and the model context has not asked for paged loading.
        if ((!grid.isSplitPage() && !Boolean.parseBoolean(split)) && !billSplit) {
            size = col.size();
        } else {
            size = grid.getPageRow();

            // The page size is capped at the entry count. For example, with a page size of 50 and
            // 12 entries, 12 rows are processed.
            if (size > col.size()) {
                size = col.size();
            }

        }

        return size;
    }

    private void dapDeal() {
        IFormView view = getView();
        IDataModel model = getModel();

        if ("4".equals(model.getValue("sourcetype"))
                && view.getFormShowParameter().getStatus() != OperationStatus.VIEW
                && !model.getValue("billstatus").equals("C")) {

            DynamicObject[] rules = getFitRule();
            // Rules are preferred from most to least specific: a rule for this source bill type,
            // then one for the source system with no bill list, then one with no source system at
            // all. If none is found, nothing is locked.
            DynamicObject rule = rules[2];
            if (rule == null) {
                rule = rules[1] == null ? rules[0] : rules[1];
            }

            if (null != rule) {
                // 查询引入字段规则
                DynamicObjectCollection enryField = rule.getDynamicObjectCollection("entryentity");

                List<String> head = new ArrayList<>(Arrays.asList(HEADFIELD));
                List<String> entry = new ArrayList<>(Arrays.asList(ENTRYFIELD));

                // Organisation, book type and voucher type are always locked as well, unless the
                // rule's field list names them. Each field the rule lists is unlocked in both the
                // header and the entry lists.
                head.add("org");
                head.add("booktype");
                head.add("vouchertype");
                if (!enryField.isEmpty()) {
                    for (DynamicObject e : enryField) {
                        String field = e.getString("voucherfield");
                        head.remove(field);
                        entry.remove(field);
                    }
                }

                // The entry fields still locked are cached here so that later grid binds can lock
                // rows. Until this runs, dapDeal(rows) finds no cache and locks nothing.
                getPageCache().put("entry-field-key", SerializationUtils.toJsonString(entry));
                view.setEnable(false, head.toArray(new String[] {}));
                if (!entry.isEmpty()) {
                    EntryGrid grid = this.getView().getControl("entries");
                    DynamicObjectCollection col = model.getDataEntity(true).getDynamicObjectCollection("entries");
                    // Only the first page of rows is locked here when the grid pages. Rows on
                    // later pages are locked when the grid binds them.
                    int size = getPageSize(col, grid);
                    for (int i = 0; i < size; i++) {
                        DynamicObject obj = col.get(i);
                        // 置灰
                        if (obj.getBoolean("isdap")) {
                            view.setEnable(false, i, entry.toArray(new String[] {}));
                        }

                        // 解锁
                        if (null == obj.getDynamicObject("account")) {
                            view.setEnable(true, "account", "assgrp", "measureunit", "price", "quantity", "currency");
                        }
                    }
                }
            }
        }
    }

    /**
     * entrygridbinddata dap管控逻辑处理
     *
     * @param rowdata
     */
    private void dapDeal(List<RowDataEntity> rowdata) {
        IFormView view = getView();
        IDataModel model = getModel();
        if ("4".equals(model.getValue("sourcetype"))
                && view.getFormShowParameter().getStatus() != OperationStatus.VIEW
                && !model.getValue("billstatus").equals("C")) {
            final String json = getPageCache().get("entry-field-key");
            // There is no cached list when the load-time check found no fitting rule. In that case
            // bound rows stay editable.
            if (null != json) {
                @SuppressWarnings("unchecked")
                List<String> entryField = (List<String>) SerializationUtils.fromJsonString(json, List.class);
                if (!entryField.isEmpty()) {
                    for (RowDataEntity row : rowdata) {
                        final DynamicObject obj = row.getDataEntity();
                        final int rowIndex = row.getRowIndex();
                        if (obj.getBoolean("isdap")) {
                            view.setEnable(false, rowIndex, entryField.toArray(new String[] {}));
                        }
                    }
                }
            }
        }
    }

    private DynamicObject[] getFitRule() {
        IDataModel dataModel = getModel();
        final DynamicObject sys = (DynamicObject) dataModel.getValue("sourcesys");
        final DynamicObject sysBill = (DynamicObject) dataModel.getValue("sourcebilltype");
        final DynamicObject org = (DynamicObject) dataModel.getValue("org");

        final QFilter filter = BaseDataServiceHelper.getBaseDataFilter("ai_vchchangefield", org.getLong("id"));
        final QFilter fenable = new QFilter("enable", "=", "1");
        final DynamicObject[] rules = BusinessDataServiceHelper.load("ai_vchchangefield",
                "id, org, applyapp, applybill, entryentity.voucherfield", new QFilter[] { filter, fenable });

        // [0] 未指定业务系统 [1] 按业务系统 [2] 按业务单据
        final DynamicObject[] result = new DynamicObject[3];

        for (final DynamicObject o : rules) {
            final DynamicObjectCollection apps = o.getDynamicObjectCollection("applyapp");
            final DynamicObjectCollection bills = o.getDynamicObjectCollection("applybill");
            if (!apps.isEmpty()) {
                boolean appFit = false;
                for (final DynamicObject app : apps) {
                    final String num = app.getDynamicObject("fbasedataid").getString("number");
                    if (sys.getString("number").equals(num)) {
                        appFit = true;
                        break;
                    }
                }
                if (appFit) {
                    // A rule that matches the system but lists bills that don't include this bill
                    // type fills no slot.
                    if (bills.isEmpty()) {
                        result[1] = o;
                    } else {
                        for (final DynamicObject bill : bills) {
                            final String billnum = bill.getDynamicObject("fbasedataid").getString("number");
                            if (billnum.equals(sysBill.getString("number"))) {
                                result[2] = o;
                                return result;
                            }
                        }
                    }
                }
            } else {
                result[0] = o;
            }
        }
        return result;
    }

    private void clearPageCache() {
        getCacheManager().releaseCache();
    }

    private void isReciprocal() {
        IPageCache pageCache = getPageCache();
        String status = (String) getModel().getValue("billstatus");
        // Reciprocal locking applies only to vouchers in status "B". Only entries whose account
        // has accheck set are looked up.
        if ("B".equals(status)) {
            DynamicObjectCollection entries = (DynamicObjectCollection) getModel().getDataEntity()
                    .getDynamicObjectCollection("entries");

            List<Long> ids = new ArrayList<Long>(entries.size());
            for (DynamicObject entry : entries) {
                if (entry.getDynamicObject("account").getBoolean("accheck")) {
                    ids.add(entry.getLong("id"));
                }
            }

            if (!ids.isEmpty()) {
                Set<Long> idset = new HashSet<>();
                QFilter fentryId = new QFilter("voucherentry", "in", ids);
                // Only current-account records whose status is not "0" lock an entry.
                QFilter fstatus = new QFilter("status", "!=", "0"); // 过滤条件
                try (DataSet ds = QueryServiceHelper.queryDataSet("queryReciprocal", "gl_acccurrent", "voucherentry",
                        new QFilter[] { fentryId, fstatus }, null)) {
                    for (Row row : ds) {
                        idset.add(row.getLong("voucherentry"));
                    }
                }

                if (!idset.isEmpty()) {
                    final String jsonIdset = SerializationUtils.toJsonString(idset);
                    // These locked entry ids are cached for later use in this view.
                    pageCache.put("isReciprocal_cache", jsonIdset);
                    // The counter gives each entry's grid row index, across all entries and not
                    // just the first page.
                    int i = 0;
                    IFormView view = getView();
                    for (DynamicObject entry : entries) {
                        if (idset.contains(entry.getLong("id"))) {
                            view.setEnable(false, i, new String[] { "account", "assgrp", "oriamount", "businessnum",
                                    "currency", "creditlocal", "debitlocal" });
                        }
                        i++;
                    }
                }
            }
        }
    }

    private void setAssgrpEnable() {
        String status = (String) getModel().getValue("billstatus");
        if ("B".equals(status) || "A".equals(status)) {
            DynamicObjectCollection entries = (DynamicObjectCollection) getModel().getDataEntity().getDynamicObjectCollection("entries");
            EntryGrid grid = this.getView().getControl("entries");
            int size = getPageSize(entries, grid);
            for (int i = 0; i < size; i++) {
                DynamicObject account = entries.get(i).getDynamicObject("account");
                // Entries without an account are left alone. Only accounts that have no check
                // items get their assistant group cell disabled.
                if (null != account && account.getDynamicObjectCollection("checkitementry").isEmpty()) {
                    getView().setEnable(false, i, new String[]{"entries", "assgrp"});
                }
            }
        }
    }

    private void setAssgrpEnable(List<RowDataEntity> rowData) {
        String status = (String) getModel().getValue("billstatus");

        if ("B".equals(status) || "A".equals(status)) {
            for (RowDataEntity row : rowData) {
                DynamicObject entry = row.getDataEntity();
                int index = row.getRowIndex();
                DynamicObject account = entry.getDynamicObject("account");
                if (null != account && account.getDynamicObjectCollection("checkitementry").isEmpty()) {
                    getView().setEnable(false, index, new String[]{"entries", "assgrp"});
                }
            }
        }
    }

    private void setBookTypeVisable(IDataModel model) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        Map<Long, DynamicObject> map = getBookType(org);
        IFormView view = getView();
        // The book type field is hidden only when the organisation has exactly one book and that
        // book's account type is "1".
        view.setVisible(
                (map.size() != 1 || !map.values().iterator().next().getString("bookstype.accounttype").equals("1")),
                "booktype");
    }

    private void hideFlex() {
        String status = (String) getModel().getValue("billstatus");
        getView().setVisible(true, "assgrp");
        // The assistant group column is shown by default. For audited vouchers it is hidden only
        // when no entry has one.
        if ("C".equals(status)) {
            DynamicObjectCollection entries = (DynamicObjectCollection) getModel().getDataEntity()
                    .getDynamicObjectCollection("entries");
            boolean isShowFlex = false;
            for (DynamicObject entry : entries) {
                if (entry.get("assgrp") != null) {
                    isShowFlex = true;
                    break;
                }
            }
            if (!isShowFlex) {
                getView().setVisible(false, "assgrp");
            }
        }
    }
    
    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = getModel();
        // 禁结转来源单据的修改
        disableViewForCarryOver();
        // 进度条
        if (model.getValue("billstatus").equals("A")) {
            setProgressBar();
        }

        // 过账按钮
        boolean ispost = (boolean) model.getValue("ispost");
        // The view button is enabled only for posted vouchers.
        getView().setEnable(ispost, new String[] { "bar_view1" });
        // 取消首次加载标记
        IPageCache pageCache = getPageCache();
        // initbook is cleared the same way, so setting up the book also leaves the voucher marked
        // unchanged.
        if (pageCache.get("firstLoad") != null || pageCache.get("initbook") != null) {
            pageCache.remove("firstLoad");
            pageCache.remove("initbook");
            model.setDataChanged(false);
        }

        // 票据上显示或隐藏账簿
        setBookTypeVisable(model);
        // 设置默认选中第一行分录
        EntryGrid eg = this.getControl("entries");
        // The first-row click handler runs before the first row is selected, so the first row is
        // set up as if the user had clicked it.
        entryRowClick(new RowClickEvent(eg, 0)); // 设置选中第一行时的处理逻辑
        eg.selectRows(0);
        Image image = this.getControl("againstdisableimg");
        Boolean hasreverse = (Boolean) model.getValue("hasreverse");
        String status = (String) model.getValue("billstatus");
        Map<String, Object> props = new HashMap<>(1);
        props.put("zIndex", 1);

        // A reversed voucher shows its stamp even when it is also voided. zIndex 1 raises the
        // stamp, and 0 lowers it again when it is hidden.
        if (Boolean.TRUE.equals(hasreverse)) {
            // 已冲销
            image.setUrl("/images/pc/other/cwy_ycx_110_110.png");
            getView().updateControlMetadata("againstdisableimg", props);
        } else if ("D".equals(status)) {
            // 作废
            image.setUrl("/images/pc/other/cwy_zf_110_110.png");
            getView().updateControlMetadata("againstdisableimg", props);
        } else {
            props.put("zIndex", 0);
            this.getView().setVisible(false, "againstdisableimg");
            getView().updateControlMetadata("againstdisableimg", props);
        }

        // 若为红冲凭证，隐藏分录行操作图标
        Boolean isreveses = (Boolean) model.getValue("isreverse");
        // On reversing vouchers, the operation icons on entry rows are removed.
        if (Boolean.TRUE.equals(isreveses)) {
            Map<String, Object> operateIconMap = new HashMap<>(1);
            operateIconMap.put("hasOperateIcon", false);
            this.getView().updateControlMetadata("entries", operateIconMap);
        }

        // 是否启用影像查看
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter("billid", "=", this.getModel().getValue("id")));
        qFilters.add(new QFilter("billtype.number", "=", "gl_voucher"));
        // The image viewer is enabled only when this voucher has image records with an upload way
        // other than "3".
        qFilters.add(new QFilter("uploadway", "!=", "3"));
        boolean exsitImage = QueryServiceHelper.exists("aef_acelre", qFilters.toArray(new QFilter[0]));
        getView().setEnable(exsitImage, "traceimageview");

        getVoucherEditView().setEpmShowBalanceBtnVisiable();
        //合计金额
        caclSumDebitLocalAmt();

      //期末处理凭证特殊页面处理
        String sourceType = getView().getModel().getValue("sourcetype").toString();
        if(VoucherSourceType.fromEndingProcess(sourceType)) {
        	afterBindEndingProcessVch(sourceType , getView(), this.getValueGetter().getVoucherEntries().iterator());
		}
    }
    
    // 来源类型为 "1" 时，锁定损益类科目所在的分录行
    private void afterBindEndingProcessVch(String sourceType , IFormView v , Iterator<DynamicObject> entryItr ) {
    	QFilter typeF = new QFilter("accounttype", "=", "4");
    	// These are the ids of account types whose accounttype is "4". An entry whose account type
    	// id is in this set has every entry field locked.
    	Set<Object> profitLossSet = BusinessDataServiceHelper.loadFromCache("bd_accounttype", new QFilter[] { typeF }).keySet();
		if("1".equals(sourceType)) {
			while(entryItr.hasNext()) {
				DynamicObject entryDyo = entryItr.next();
				if(profitLossSet.contains(entryDyo.get("account.accounttype.id"))) {
					int seq = entryDyo.getInt("seq");
					// seq is 1-based, while the grid row index is 0-based. For example, the entry
					// with seq 3 is locked at row 2.
					v.setEnable(false, seq - 1, Voucher.ENTRY_PROPS.toArray(new String[0]));
				}
			}
		}
    }

    private boolean setBook(DynamicObject org, Long bookstypeId) {
        IDataModel model = getModel();
        Map<Long, DynamicObject> bookTypeMap = getBookType(org);
        IFormView view = getView();
        if (bookTypeMap.size() == 0) {
            // A null organisation gives an empty name in the message.
            String name = org == null ? "" : org.getString("name");
            view.showTipNotification(String.format(ResManager.loadKDString("%s没有可用的账簿数据，请先建账簿", "VoucherEdit_21",
                    "fi-gl-formplugin"), name));
            // With no books, the whole voucher panel is disabled and the caller stops before
            // setting up references and the period.
            view.setEnable(false, "vpanel");
            view.setVisible(false, "booktype");
            return false;
        }

        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object reverse = map.get("voucheragainst");
        // When voucheragainst is present, the book already on the voucher is kept and nothing is
        // changed.
        if (reverse != null) {
            return true;
        }

        if (null != bookstypeId && bookTypeMap.get(bookstypeId) != null) {
            model.setValue("book", bookTypeMap.get(bookstypeId).getPkValue());
            model.setValue("booktype", bookstypeId);
        } else {
            // With no requested book type, or one this organisation lacks, the first book in the
            // map is used.
            DynamicObject book = bookTypeMap.values().iterator().next();
            model.setValue("book", book.getPkValue());
            model.setValue("booktype", book.getLong("bookstype_id"));
        }
        return true;
    }

    private void initBook(DynamicObject org, Long bookstypeId) {
        // When no book is set, references and the period are not set up.
        if (!setBook(org, bookstypeId)) {
            return;
        }
        setBookRef();
        initPeriodAndCurRef();
    }

}
