package kd.fi.gl.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.enums.AmortStyle;
import kd.fi.gl.finalprocess.info.scheme.VchAmortScheme;
import kd.fi.gl.finalprocess.service.impl.VchAmortService;
import kd.fi.gl.util.GLFabulousOperation;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PermissonType;
import kd.fi.gl.util.QFBuilder;

/**
 * Edit plugin for voucher amortisation schemes.
 */
public class VoucherAmortSchemeEdit extends AbstractBillPlugIn implements ClickListener {
    private BigDecimal oneHundred = new BigDecimal("100");

    /**
     * Replaces the last-version account filter with the scheme's versioned account filter;
     * cancels the selection when no book is found for the org and book type.
     */
    private void setAccountFilter(BeforeF7SelectEvent e) {
        AccountBookInfo bookDyn = getBookByOrg();
        if (bookDyn != null) {
            VchAmortService vchAmortService = new VchAmortService(new VchAmortScheme(getModel().getDataEntity(true)));
            QFBuilder acctFilterInVersioning = vchAmortService.getAccountFilterInVersion(null);
            List<QFilter> qFilters = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters();
            // The last-version filter is removed first. Otherwise it would combine with the
            // versioned filter and narrow the accounts to the latest version only.
            qFilters.removeIf(GLUtil::isLastVersionFilter);
            qFilters.addAll(acctFilterInVersioning.toList());
        } else {
            getView().showTipNotification(ResManager.loadKDString("请检查组织和账簿类型是否填写", "VoucherAmortSchemeEdit_29", "fi-gl-formplugin", new Object[0]));
            e.setCancel(Boolean.TRUE);
        }
    }

    private AccountBookInfo getBookByOrg() {
        IDataModel model = getModel();
        long orgId = (long) model.getValue("org_id");
        long bookTypeId = (long) model.getValue("accountbooks_id");
        // An id of 0 means the field is empty, so no book lookup is attempted.
        if (orgId == 0 || bookTypeId == 0) {
            return null;
        } else {
            return AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
        }
    }

    private void setDefaultValue(long orgId) {
        IDataModel model = getModel();
        // The "exchangeBook" flag resets the org to the context org and forces multi-book mode. It
        // is removed after use, so it applies to one load only.
        Object exchangeBook = getPageCache().get("exchangeBook");
        if (exchangeBook == null) {
            Map<String, Object> book = getAllBookByOrg(orgId);
            if (book == null) {
                return;
            }
            if ("false".equals(book.get("ismultiplebook"))) {
                model.setValue("ismultiplebook", "false");
                model.setValue("currency", book.get("currency"));
                model.setValue("vouchertype", book.get("vouchertype"));
                model.setValue("accountbooks", book.get("accountbooks"));
            } else if ("true".equals(book.get("ismultiplebook"))) {
                model.setValue("ismultiplebook", "true");
                model.setValue("currency", book.get("currency"));
                model.setValue("vouchertype", book.get("vouchertype"));
                model.setValue("accountbooks", book.get("accountbooks"));
            }
        } else {
            DynamicObject curOrg = (DynamicObject) getModel().getContextVariable("org");
            model.setValue("org", curOrg);
            getModel().setValue("ismultiplebook", "true");
            getPageCache().remove("exchangeBook");
        }
    }

    private Map<String, Object> getAllBookByOrg(Long orgId) {
        Map<String, Object> bookInfoMap = new HashMap<>();
        List<Long> bookIdList = AccSysUtil.getAllBookFromAccSys(orgId);
        if (bookIdList.isEmpty()) {
            bookInfoMap.put("ismultiplebook", "true");
            getView().showErrorNotification(ResManager.loadKDString("该核算组织没有设置账簿", "VoucherAmortSchemeEdit_30", "fi-gl-formplugin", new Object[0]));
        } else {
            // More than one book for the org counts as multi-book. With no books, only the
            // multi-book flag is set. The caller then writes null currency, voucher type and book
            // type.
            bookInfoMap.put("ismultiplebook", bookIdList.size() > 1 ? "true" : "false");
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            Object booktypeId = customParams.get("book"); //账簿类型
            Map<Object, DynamicObject> books = BusinessDataServiceHelper.loadFromCache(bookIdList.toArray(), "gl_accountbook");
            DynamicObject book = null;
            // The book whose type matches the "book" custom parameter is preferred. If none
            // matches, the first book of the org is used.
            if (booktypeId != null) {
                for (Long id : bookIdList) {
                    long btypeid = books.get(id).getLong("bookstype_id");
                    if (btypeid == Long.parseLong(booktypeId.toString())) {
                        book = books.get(id);
                        break;
                    }
                }
                if (book == null) {
                    book = books.get(bookIdList.get(0));
                }
            } else {
                book = books.get(bookIdList.get(0));
            }
            bookInfoMap.put("currency", book.getLong("basecurrency.id"));
            bookInfoMap.put("period", book.getLong("curperiod.id"));
            bookInfoMap.put("vouchertype", book.getLong("defaultvouchertype.id"));
            bookInfoMap.put("accountbooks", book.getLong("bookstype.id"));
            bookInfoMap.put("accounttable", book.getLong("accounttable.id"));
        }

        return bookInfoMap;
    }

    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("thumbimg".equals(key)) {
            doFabulous();
        } else if ("addpolicie".equals(key)) {
            IDataModel dataModel = this.getModel();
            Object value = dataModel.getValue("accountbooks_id");
            // A book type id of "0" means no book has been chosen yet.
            if ("0".equals(value.toString())) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择账簿", "VoucherAmortSchemeEdit_31", "fi-gl-formplugin", new Object[0]));
            }
        } else if ("targetassgrp".equals(key)) {
            IDataModel model = this.getModel();
            int index = model.getEntryCurrentRowIndex("targetaccounts");
            showAssgrpValue(index, "targetrowid");
        } else if ("destassgrp".equals(key)) {
            IDataModel model = this.getModel();
            int index = model.getEntryCurrentRowIndex("destaccounts");
            showAssgrpValue(index, "destrowid");
        }
    }

    public void doFabulous() {
        Long creator = ((DynamicObject) getModel().getValue("creator")).getLong("id");
        if (GLFabulousOperation.isCanThumbUp(creator, "gl_voucheramortacheme")) {
            GLFabulousOperation.createFabulous(creator, "gl_voucheramortacheme");
            setDefaultHeart();
        }
    }

    public void setDefaultHeart() {
        Long creator = ((DynamicObject) getModel().getValue("creator")).getLong("id");
        Label heart = (Label) getControl("heart");
        // A creator id of 0 shows a count of 0 without a lookup.
        if (creator != 0) {
            int heartQu = GLFabulousOperation.getFabulousOne(creator, "gl_voucheramortacheme", false, true);
            heart.setText(String.valueOf(heartQu));
        } else {
            heart.setText(String.valueOf(0));
        }
        if (!GLFabulousOperation.isThumbUp(creator, "gl_voucheramortacheme")) {
            ((Image) getControl("thumbimg")).setUrl("/icons/pc/state/praised.png");

        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        putDestTypeCash("true");
        String entryName = e.getEntryProp().getName();
        RowDataEntity currow = e.getRowDataEntities()[0];
        IDataModel model = getModel();
        int curIndex = currow.getRowIndex();
        if ("destaccounts".equals(entryName)) {
            model.setValue("destrowid", genRowId(), curIndex);
            model.setValue("destratio", BigDecimal.ZERO, curIndex);
            DynamicObjectCollection coll = model.getEntryEntity("destaccounts");
            if (coll.size() > 1) {
                // A new row takes its direction from an existing row. It copies row 1 when
                // inserted at the top, and row 0 otherwise.
                if (curIndex == 0) {
                    model.setValue("destdirection", ((DynamicObject) coll.get(1)).get("destdirection"), curIndex);
                } else {
                    model.setValue("destdirection", ((DynamicObject) coll.get(0)).get("destdirection"), curIndex);
                }
            }
        } else if ("targetaccounts".equals(entryName)) {
            DynamicObjectCollection coll = model.getEntryEntity("targetaccounts");
            int i = 0;
            // All rows are scanned rather than only the new one, so any row without a row id gets
            // one.
            for (DynamicObject row : coll) {
                String rowId = row.getString("targetrowid");
                if (StringUtils.isBlank(rowId)) {
                    model.setValue("targetrowid", genRowId(), i);
                }
                i++;
            }
            if (coll.size() > 1) {
                if (curIndex == 0) {
                    model.setValue("plandirection", ((DynamicObject) coll.get(1)).get("plandirection"), curIndex);
                } else {
                    model.setValue("plandirection", ((DynamicObject) coll.get(0)).get("plandirection"), curIndex);
                }
            }
        }
    }

    private void averPoliciesRatio() {
        IDataModel model = getModel();
        DynamicObjectCollection coll = (DynamicObjectCollection) model.getEntryEntity("policies");
        if (coll == null || coll.size() == 0)
            return;
        BigDecimal totalAmountVal = (BigDecimal) model.getValue("totalamount");
        if (totalAmountVal.compareTo(BigDecimal.ZERO) == 0)
            return;
        for (int i = 0; i < coll.size(); i++) {
            DynamicObject row = (DynamicObject) coll.get(i);
            BigDecimal amount = row.getBigDecimal("amount");
            // Each row's ratio is its amount as a percentage of the total, rounded half-up to 2
            // decimals. For example, amount 1 of total 3 gives 33.33. The zero-total check above
            // is what keeps this divide from throwing.
            BigDecimal ratio = amount.multiply(oneHundred).divide(totalAmountVal, 2, RoundingMode.HALF_UP);
            model.setValue("policiesratio", ratio, i);
        }
    }

    private void policiesRatioDeal(int curIndex, BigDecimal curRatio, BigDecimal oldRatio, String fieldKey, String amountKey, String entryKey) {
        IDataModel model = getModel();
        int count = model.getEntryRowCount(entryKey);
        // A single row has nothing to balance against, so any ratio is accepted.
        if (count == 1)
            return;
        DynamicObjectCollection coll = model.getEntryEntity(entryKey);
        BigDecimal upTotal = BigDecimal.ZERO;
        for (int i = 0; i < curIndex; i++) {
            BigDecimal ratioVal = ((DynamicObject) coll.get(i)).getBigDecimal(fieldKey);
            upTotal = upTotal.add(ratioVal);
        }
        // Remainder = 100 minus the ratios of the rows above the current one minus the new ratio.
        // Rows below are not counted. For example, rows above at 60 and 30 with a new value of 20
        // give -10, so the old ratio is restored.
        BigDecimal overVal = oneHundred.subtract(upTotal).subtract(curRatio);
        if (overVal.compareTo(BigDecimal.ZERO) < 0) {
            model.setValue(fieldKey, oldRatio, curIndex);
            this.getView().showTipNotification(ratioNoEqualHundred());
            return;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObjectCollection policies = (DynamicObjectCollection) getModel().getValue("policies");
        DynamicObjectCollection custompolicies = (DynamicObjectCollection) getModel().getValue("custompolicies");
        // A custom period is marked "1" when at least one policies row has the same period id, and
        // "0" otherwise.
        custompolicies.stream()
                .forEach(c -> c.set("isgenvoucher", policies.stream().filter(p -> p.get("period_id").equals(c.get("cperiod_id"))).count() > 0 ? "1" : "0"));

        this.getView().updateView("custompolicies");
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setDefaultHeart();
        DynamicObject book = (DynamicObject) this.getModel().getValue("accountbooks");
        if (book != null) {
            String bookId = book.getString("id");
            getPageCache().put("oldBookId", bookId);
        }
        setDestAmount();
        visibleAssgrp("targetaccounts");
        visibleAssgrp("destaccounts");
        setDateRangeFilter(false);
        setCurAmortAmount();
        // The rate field is shown only in edit status.
        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"rate"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"rate"});
        }
        customeIsGenVoucher();
        enableTargetOriAndRate();
        // Called last so the defaults and derived values set above do not count as user changes.
        this.getModel().setDataChanged(false);
    }

    private void customeIsGenVoucher() {
        if (AmortStyle.isCustome(getModel().getValue("amortstyle").toString())) {
            DynamicObjectCollection custompolicies = this.getModel().getEntryEntity("custompolicies");
            Optional<DynamicObject> isgenvoucher = custompolicies.stream().filter(v -> v.getBoolean("isgenvoucher")).findFirst();
            if (isgenvoucher.isPresent()) {
                getPageCache().put("isgenvoucher", "true");
            } else {
                getPageCache().put("isgenvoucher", "false");
            }
        }
    }

    private void setDestAmount() {
        IDataModel model = getModel();
        BigDecimal periodAmount = (BigDecimal) model.getValue("periodamortamount");
        DynamicObjectCollection coll = model.getEntryEntity("destaccounts");
        for (DynamicObject dyn : coll) {
            BigDecimal ratio = (BigDecimal) dyn.get("destratio");
            BigDecimal destAmountVal = dyn.getBigDecimal("destamount");
            if (destAmountVal == null || destAmountVal.compareTo(BigDecimal.ZERO) == 0) {
                // Only rows with an empty or zero amount are filled, so amounts already entered
                // are kept. For example, a period amount of 1000 at ratio 25 gives 250. Dividing
                // by 100 always gives an exact decimal, so no scale is needed.
                dyn.set("destamount", periodAmount.multiply(ratio).divide(oneHundred));
            }
        }
        this.getView().updateView("destaccounts");
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // The user's answer is kept in the page cache under "save". On Yes the save operation is
        // invoked again.
        if (callBackId.equalsIgnoreCase("save")) {
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                getPageCache().put("save", "yes");
                this.getView().invokeOperation("save");
            } else {
                getPageCache().put("save", "no");
            }
        }
    }

    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IDataModel model = getModel();
        // A copy starts unamortised, with status "1", zero amortised amount and no policy rows.
        model.setValue("status", "1");
        model.setValue("amortamount", BigDecimal.ZERO);
        model.getEntryEntity("policies").clear();
        afterCopyEntryData("targetaccounts", "targetrowid", "targetassgrp");
        afterCopyEntryData("destaccounts", "destrowid", "destassgrp");
        visibleAssgrp("targetaccounts");
        visibleAssgrp("destaccounts");
        // Periods already amortised are added to the planned periods before the amortised count is
        // reset to zero.
        model.setValue("planperiod", ((BigDecimal) model.getValue("planperiod")).add((BigDecimal) model.getValue("amortperiod")));
        model.setValue("amortperiod", BigDecimal.ZERO);
        // Throws NullPointerException when no book exists for the org and book type.
        long curPeriodId = Objects.requireNonNull(getBookByOrg()).getCurPeriodId();
        long startPeriodId = (long) model.getValue("startperiod_id");
        // When the start period id is below the current period id, the start moves to the current
        // period. For custom amortisation the custom schedule is then amended.
        if (curPeriodId > startPeriodId) {
            model.setValue("startperiod", curPeriodId);
            if (AmortStyle.isCustome((String) model.getValue("amortstyle"))) {
                amendCustomAmort();
            }
        }
        changePeriodAmortAmount();
        setCCurrency();
    }

    /**
     * Every row gets a new row id. Its assistant group is copied under that id and cached as JSON
     * keyed by the new id. Detail rows are remapped from old to new ids, and ids not in the map
     * are left as they are.
     */
    private void afterCopyEntryData(String entryKey, String rowIdKey, String assgrpKey) {
        Map<String, String> rowIdMap = new HashMap<>(8);
        IDataModel model = getModel();
        Long orgId = (Long) model.getValue("org_id");
        IPageCache cache = getPageCache();
        int targetCount = model.getEntryRowCount(entryKey);
        for (int i = 0; i < targetCount; i++) {
            // Assumes every row already has a row id. A null value here throws.
            String oldRowId = model.getValue(rowIdKey, i).toString();
            String newRowId = genRowId();
            rowIdMap.put(oldRowId, newRowId);
            DynamicObject newAssgrpDyn = FPFormUtil.copyFinalProcessAssgrpDyn(oldRowId, orgId, newRowId, orgId);
            if (newAssgrpDyn != null) {
                cache.put(newRowId, FPFormUtil.toDynamicObjectJson(newAssgrpDyn));
                model.setValue(assgrpKey, FPFormUtil.getDesc(newAssgrpDyn.getDynamicObjectCollection("entryentity")), i);
            }
            model.setValue(rowIdKey, newRowId, i);
        }
        model.getEntryEntity("detailentry").forEach(detailRow -> {
            final String originRowId = detailRow.getString("detailrowid");
            detailRow.set("detailrowid", rowIdMap.getOrDefault(originRowId, originRowId));
        });
    }

    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        EntryProp entry = e.getEntryProp();
        int[] rowIndexs = e.getRowIndexs();
        // The entry is identified by comparing its string form with the entry keys.
        if ("policies".equals(entry.toString()) || "targetaccounts".equals(entry.toString())) {
            if ("policies".equals(entry.toString())) {
                IDataModel model = this.getModel();
                int count = model.getEntryRowCount("policies");
                for (int index : rowIndexs) {
                    // An index at or past the row count cancels the whole delete.
                    if (count <= index) {
                        e.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("请选择删除行", "VoucherAmortSchemeEdit_32", "fi-gl-formplugin", new Object[0]));
                    }
                }
            }
            if ("targetaccounts".equals(entry.toString())) {
                IDataModel model = this.getModel();
                // The target amounts of the deleted rows are taken off the total. Rows with a null
                // amount are skipped.
                BigDecimal total = (BigDecimal) model.getValue("totalamount");
                for (int index : rowIndexs) {
                    BigDecimal amount = (BigDecimal) model.getValue("targetlocal", index);
                    if (amount != null) {
                        total = total.subtract(amount);
                    }
                }
                model.setValue("totalamount", total);
            }
            // Assistant groups and detail rows tied to the deleted rows are removed in the same
            // step.
            deleteAssgrp(entry.toString(), rowIndexs);
            Arrays.stream(rowIndexs).forEach(this::removeDetailEntry);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        model.setValue("amortabstract", ResManager.loadKDString("凭证摊销", "VoucherAmortSchemeEdit_33", "fi-gl-formplugin", new Object[0]));
        model.setValue("status", "1");
        setPeriodFilter();
        DynamicObject creator = (DynamicObject) getModel().getValue("creator");
        if (creator != null) {
            Long creatorId = creator.getLong("id");
            Map<String, Object> dpt = GlFormUtil.getDptNameByUserId(creatorId);
            model.setValue("dptnames", dpt.get("dpt"));
        }
        setOrgFilter();
        long orgId = (long) model.getValue("org_id");
        setDefaultValue(orgId);
        List<Long> orgIds = AccSysUtil.getAcctOrgPkList(getView().getEntityId(), false, PermissonType.VIEW);
        // Only orgs the user can view are allowed. An org outside that list is cleared. With no
        // such org at all, the title and content panels are disabled.
        if (orgIds != null && orgIds.size() != 0) {
            //清空不在有权限核算组织范围内的组织
            if (!orgIds.contains(orgId)) {
                model.setValue("org", null);
            }
            visibleAssgrp("targetaccounts");
            visibleAssgrp("destaccounts");
        } else {
            IFormView view = getView();
            view.showTipNotification(ResManager.loadKDString("没有有权限的核算组织", "VoucherAmortSchemeEdit_34", "fi-gl-formplugin", new Object[0]));
            view.setEnable(Boolean.valueOf(false), new String[]{"titlepanelflex", "contentpanelflex"});
        }
    }
}
