package kd.fi.gl.formplugin.voucher;
import com.google.common.collect.ImmutableList;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FlexEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.constant.FieldAutoFill;
import kd.fi.gl.util.GLUtil;

public class VoucherEdit extends AbstractBillPlugIn implements ClickListener,
	RowClickEventListener, HyperLinkClickListener, TabSelectListener, UploadListener, CellClickListener, ProgresssListener, EntryGridBindDataListener{
    /**
     * How an entry's account changed between its old and new value, as classified by isChangeType.
     */
    static enum AccountPropType {UNCHANGE, PLTOCASH, CASHTOPL, OTHER}

    /**
     * Entry columns that disableViewForCarryOver locks on negative rows, minus the ones its filter
     * lets stay editable.
     */
    private static final String[] ENTRYFIELD = new String[] {
        "edescription", "account", "assgrp", "expiredate",
        "maincfitem", "maincfassgrp", "suppcfitem",
        "quantity", "measureunit", "price",
        "currency", "localrate",
        "oriamount", "debitori", "creditori",
        "debitlocal", "creditlocal"
    };

    /**
     * 分录新增行设置默认值后,如果当前值为空则取上一行的值
     * 
     * @param field
     * @param curIndex
     */
    private void autoFillString(String field, int curIndex) {
        String voucherField = FieldAutoFill.getFieldMapping(field);
        // The business number is copied only when the row's account has accheck set.
        if ("businessnum".equals(voucherField)) {
            DynamicObject account = (DynamicObject)getModel().getValue("account", curIndex);
            if (account == null) {
                return;
            }
            if (!account.getBoolean("accheck")) {
                return;
            }
        }
        // 判断当前数据是否为空,非空不处理
        String str = (String)getModel().getValue(voucherField, curIndex);
        // Only blank values are filled, so user input is never overwritten.
        if (StringUtils.isNotBlank(str)) {
            return;
        }
        // Reads the row above, so curIndex must be at least 1.
        String preStr = (String)getModel().getValue(voucherField, curIndex - 1);
        if (StringUtils.isBlank(preStr)) {
            return;
        }

        getModel().setValue(voucherField, preStr, curIndex);
    }

    /**
     * 设置字段为DynamicObject的自动填充
     *
     * @param field 分录字段唯一标识
     * @param curIndex 分录当前修改/新增行
     */
    private void autoFillDynamicObject(String field, int curIndex) {
        String voucherField = FieldAutoFill.getFieldMapping(field);
        if (!"account".equals(voucherField)) {
            DynamicObject account = (DynamicObject)getModel().getValue("account", curIndex);
            if (account == null) {
                return;
            }
            // A unit is copied only when the account tracks quantity.
            if ("measureunit".equals(voucherField) && !account.getBoolean("isqty")) {
                return;
            }
            // 科目不核算外币
            if ("currency".equals(voucherField)) {
                // Accounts set to "nocurrency" get no currency copied from the row above.
                String acctCurrency = account.getString("acctcurrency");
                if ("nocurrency".equals(acctCurrency)) {
                    return;
                }
            }
        }
        // 判断当前数据是否为空,非空不处理
        DynamicObject dyn = (DynamicObject)getModel().getValue(voucherField, curIndex);
        if (dyn != null) {
            return;
        }
        // Like the other autoFill methods, this reads the row above and only fills an empty field.
        DynamicObject preDyn = (DynamicObject)getModel().getValue(voucherField, curIndex - 1);
        if (preDyn == null) {
            return;
        }
        // 币种：如果上一行币种不在科目指定币种中则不填充
        if ("currency".equals(voucherField)) {
            DynamicObject account = (DynamicObject)getModel().getValue("account");
            String acctCurrency = account.getString("acctcurrency");
            // For "descurrency" accounts, the copied currency must be one of the currencies in the
            // account's currencyentry.
            if ("descurrency".equals(acctCurrency)) {
                DynamicObjectCollection currencyEntry = account.getDynamicObjectCollection("currencyentry");
                boolean include = false;
                for (DynamicObject row : currencyEntry) {
                    DynamicObject currency = row.getDynamicObject("currency");
                    if (currency.getPkValue().equals(preDyn.getPkValue())) {
                        include = true;
                    }
                }
                if (!include) {
                    return;
                }
            }
        }
        getModel().setValue(voucherField, preDyn, curIndex);
    }

    /**
     * 分录新增行设置默认值后,数值字段为0时取上一行的非0值
     * 
     * @param field
     * @param curIndex
     */
    private void autoFillBigDecimal(String field, int curIndex) {
        String voucherField = FieldAutoFill.getFieldMapping(field);
        DynamicObject account = (DynamicObject)getModel().getValue("account", curIndex);
        // 如果科目为空不处理
        if (account == null) {
            return;
        }
        // 如果计量单位为空不处理
        if ("quantity".equals(voucherField) || "price".equals(voucherField)) {
            DynamicObject measureUnit = (DynamicObject)getModel().getValue("measureunit", curIndex);
            if (measureUnit == null) {
                return;
            }
        }
        // 汇率：币种为本位币时不处理
        if ("localrate".equals(voucherField)) {
            DynamicObject currency = (DynamicObject)getModel().getValue("currency");
            DynamicObject localCur = (DynamicObject)getModel().getValue("localcur");
            // No rate is copied when the currency is the local currency.
            if (currency.getPkValue().equals(localCur.getPkValue())) {
                return;
            }
        }
        // 当前值非0不处理
        BigDecimal value = (BigDecimal)getModel().getValue(voucherField, curIndex);
        // Zero counts as empty. The current value is expected to be non-null, but the previous one
        // may be null.
        if (value.compareTo(BigDecimal.ZERO) != 0) {
            return;
        }

        // 前一行为空/0
        BigDecimal preValue = (BigDecimal)getModel().getValue(voucherField, curIndex - 1);
        if (preValue == null || preValue.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        getModel().setValue(voucherField, preValue, curIndex);
    }

    /**
     * 分录新增行设置默认值后,如果当前日期为空则取上一行的日期
     * 
     * @param field
     * @param curIndex
     */
    private void autoFillDate(String field, int curIndex) {
        String voucherField = FieldAutoFill.getFieldMapping(field);
        // An expiry date is copied only when the row's account has accheck set.
        if ("expiredate".equals(voucherField)) {
            DynamicObject account = (DynamicObject)getModel().getValue("account", curIndex);
            if (account == null) {
                return;
            }
            if (!account.getBoolean("accheck")) {
                return;
            }
        }
        // 判断当前数据是否为空,非空不处理
        Date date = (Date)getModel().getValue(voucherField, curIndex);
        if (date != null) {
            return;
        }
        Date preDate = (Date)getModel().getValue(voucherField, curIndex - 1);
        if (preDate == null) {
            return;
        }

        getModel().setValue(voucherField, preDate, curIndex);
    }

    /**
     * Does nothing unless the row has an account and the voucher settings turn auto-balance on.
     */
    private void autoBalanceAfterAcctChanged(DynamicObject account, int rowIndex) {
        if (account == null) {
            return;
        }
        DynamicObject voucherArgsSetting = getVoucherArgsSetting();
        boolean isAutoBalance = voucherArgsSetting.getBoolean("isautobalance");
        if (!isAutoBalance) {
            return;
        }
        // 先确定是填借方还是贷方
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entries");
        BigDecimal debitAmount = BigDecimal.ZERO;
        BigDecimal creditAmount = BigDecimal.ZERO;
        // The row being balanced is left out of the totals so its own amounts don't count.
        // Example: other rows debit 500 and credit 300 give credit 200 on this row. Equal totals
        // also take this branch and write credit 0.
        for (int i = 0; i < entryEntity.size(); i++) {
            if (i != rowIndex) {
                DynamicObject dyn = (DynamicObject)entryEntity.get(i);
                // 统计借贷总额
                debitAmount = debitAmount.add(dyn.getBigDecimal("debitlocal"));
                creditAmount = creditAmount.add(dyn.getBigDecimal("creditlocal"));
            }
        }
        // 判断借贷总额差额填借方/贷方
        if (debitAmount.compareTo(creditAmount) >= 0) {
            // 借方填贷方
            getModel().setValue("creditlocal", debitAmount.subtract(creditAmount), rowIndex);
        } else {
            getModel().setValue("debitlocal", creditAmount.subtract(debitAmount), rowIndex);
        }
    }

    /**
     * 参数设置
     */
    private void showVoucherOptions() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("gl_voucheroptions");
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        DynamicObject creator = (DynamicObject)getModel().getValue("creator");
        // The options form gets the org and the voucher creator as its context.
        param.setCustomParam("orgId", org.getPkValue());
        param.setCustomParam("userId", creator.getPkValue());
        param.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(param);
    }

    /*
     * 功能:点击Tab页签
     */
    @Override
    public void tabSelected(final TabSelectEvent e) {
        final String key = e.getTabKey();
        final String relationTab = "relationtab";
        if (relationTab.equals(key)) {
            String relationTabCacheKey = "first_relationtab";
            // The relation view is built only on the first selection of its tab. The flag is set
            // before the view is shown.
            if (!Boolean.TRUE.toString().equals(this.getCacheManager().get(relationTabCacheKey))) {
                this.getCacheManager().set(relationTabCacheKey, Boolean.TRUE.toString());
                this.getVoucherEditRightTabManager().showRelationView();
            }
        }
    }

    /*
     * 功能: 数量/计量单位/单价哪里需要显示，根据科目动态显示
     * 逻辑:一个凭证所有行，只要其中一行的科目勾选了数量核算，那一列就需要显示
     */
    private void entryFieldVisiableAndEnableManage() {

        IDataModel model = this.getModel();
        final DynamicObjectCollection entry = model.getEntryEntity("entries");
        // Vouchers with source type "2" never show the quantity columns.
        if (!model.getValue("sourcetype").equals("2")) {

            boolean isShowQty = false;
            boolean flag = true;
            String status = (model.getValue("billstatus") != null) ? (String)model.getValue("billstatus") : "";

            for (final DynamicObject dyo : entry) {
                if (dyo.get("account") != null) {
                    if (!isShowQty) {
                        isShowQty = dyo.getBoolean("account.isqty");
                    }
                }
                // flag stays true only while no row seen has a unit, a non-zero price or a
                // non-zero quantity. It is only tracked for audited ("C") vouchers.
                if (flag && status.equals("C")) {
                    if ((dyo.get("measureunit") != null) || (dyo.getBigDecimal("price").compareTo(BigDecimal.ZERO) != 0)
                        || (dyo.getBigDecimal("quantity").compareTo(BigDecimal.ZERO) != 0)) {
                        flag = false;
                    }
                }
                // Stops scanning once a quantity account has been found and an audited voucher is
                // known to hold quantity data.
                if (isShowQty && (!flag)) {
                    break;
                }

            }

            this.getView().setVisible(isShowQty, new String[]{"measureunit", "price", "quantity"});
            // An audited voucher with no quantity data hides the columns even when an account
            // tracks quantity.
            if (status.equals("C") && flag) {
                this.getView().setVisible(false, new String[]{"measureunit", "price", "quantity"});
            }
        } else {
            this.getView().setVisible(false, new String[]{"measureunit", "price", "quantity"});
        }
    }

    /**
     * 根据分录行index，从缓存中取出当前行最后一次修改的列
     * @param index
     * @return
     */
    private int getChangeField(final String index) {
        final IPageCache cache = this.getPageCache();
        final String str = cache.get("changefield");
        if (str == null) {
            return -1;
        }
        @SuppressWarnings("unchecked")
        final Map<String, Integer> map = (Map<String, Integer>)SerializationUtils.fromJsonString(str, Map.class);
        // The map is keyed by the row index as a string. -1 means no change has been recorded for
        // that row.
        if (map.get(index) == null) {
            return -1;
        }
        return map.get(index) == null ? -1 : map.get(index);
    }

    /**
     * 根据分录行index，向缓存中放入当前行最后一次修改的列
     * @param index
     */
    private void setChangeField(final String index, final int field) {
        final IPageCache cache = this.getPageCache();
        // The whole map is read, updated and written back as JSON on every call.
        final String str = cache.get("changefield");
        if (str == null) {
            final Map<String, Integer> map = new HashMap<>();
            map.put(index, field);
            final String mapStr = SerializationUtils.toJsonString(map);
            cache.put("changefield", mapStr);
        } else {
            @SuppressWarnings("unchecked")
            final Map<String, Integer> map = (Map<String, Integer>)SerializationUtils.fromJsonString(str, Map.class);
            map.put(index, field);
            final String mapStr = SerializationUtils.toJsonString(map);
            cache.put("changefield", mapStr);
        }
    }

    @Override
    public void cellClick(final CellClickEvent evt) {
        String key = evt.getFieldKey();
        // The fill-entry button is enabled only while the clicked cell is the description column.
        this.getView().setEnable(Boolean.valueOf("edescription".equals(key)), new String[]{"fillentry"});
    }

    @Override
    public void cellDoubleClick(final CellClickEvent evt) {}

    /**
     * 根据分录行index，清空当前行的业务流水记录
     * @param index
     */
    private void clearBizNumRecord(final int index) {
        // Zero is written as the cleared value.
        this.getModel().setValue("biznumrecord", Integer.valueOf(0), index);
    }

    @Override
    public void onProgress(final ProgressEvent event) {
        final IPageCache cache = this.getPageCache();
        // Runs on every progress event while the "autosave" key is in the page cache. The setting
        // is read once and kept as a string, and each later event saves again if it is true.
        if (cache.get("autosave") != null) {
            if (cache.get("autosaveargs") == null) {
                final DynamicObject argsSetting = this.getVoucherArgsSetting();
                boolean isAutoSave = argsSetting.getBoolean("autosave");
                cache.put("autosaveargs", String.valueOf(isAutoSave));
                if (isAutoSave) {
                    this.getView().invokeOperation("save");
                }
            } else {
                String args = cache.get("autosaveargs");
                boolean isAutoSave = Boolean.parseBoolean(args);
                if (isAutoSave) {
                    this.getView().invokeOperation("save");
                }
            }
        }
    }

    /**
     * 取得会计参数设置-币种换算的汇率来源
     * 
     * @return
     */
    private boolean rateBizdate() {
        final IPageCache pageCache = this.getPageCache();
        final String rateSource = pageCache.get("rateBizdate");
        // The setting is read once and cached as a string in the page cache.
        if (rateSource == null) {
            // 读取会计设置
            final DynamicObject argsSetting = this.getVoucherArgsSetting();
            boolean rateBizdate = argsSetting.getBoolean("ratebybizdate");
            pageCache.put("rateBizdate", String.valueOf(rateBizdate));
            return rateBizdate;
        }
        return Boolean.parseBoolean(rateSource);
    }

    /**
     * 取得会计参数设置-取用汇率时，若币种汇率未对填写的日期定义汇率，自动更新币种汇率为接口中的最新汇率
     * 
     * @return
     */
    private boolean updateRate() {
        IPageCache pageCache = this.getPageCache();
        String updateRate = pageCache.get("updateRate");
        // Same caching as rateBizdate, under its own key.
        if (updateRate == null) {
            // 读取会计设置
            DynamicObject argsSetting = this.getVoucherArgsSetting();
            boolean ifUpdateRate = argsSetting.getBoolean("updaterate");

            pageCache.put("updateRate", String.valueOf(ifUpdateRate));
            return ifUpdateRate;
        }
        return Boolean.parseBoolean(updateRate);
    }

    /**
     * 取得会计参数设置-是否自动下移，是则执行下一张操作
     */
    private void autoMoveDown() {
        // 读取会计设置
        final DynamicObject argsSetting = this.getVoucherArgsSetting();
        boolean isAutoMovedown = argsSetting.getBoolean("isautomovedown");
        if(isAutoMovedown){
            this.getView().invokeOperation("next");
        }
    }

    /**
     * 取得系统时间
     * 
     * @return
     */
    private Date getSystemTime() {
        Date now = new Date();
        // Prints the current instant as the user's wall-clock time, then reads that text back as
        // system-zone time. The result carries the user's calendar day. Example: 01:30 for the
        // user and 17:30 the day before on the server gives the user's day. If parsing fails, the
        // server instant is kept.
        final String format = "yyyy-MM-dd HH:mm:ss";
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        // 用户时区
        simpleDateFormat.setTimeZone(TimeServiceHelper.getUserTimeZone().getTimeZone());
        try {
            final String str = simpleDateFormat.format(now);
            // 系统时区
            simpleDateFormat.setTimeZone(TimeServiceHelper.getSysTimeZone().getTimeZone());
            now = simpleDateFormat.parse(str);
        } catch (final ParseException e) {
            // ignore
        }
        // Time of day is dropped so only the date is compared or stored.
        return formatDate(now);
    }

    /**
     * 校验日期是否可记账
     * 
     * @param bookDate
     */
    private boolean checkDateAccountable(final Date bookDate) {
        final IDataModel m = this.getModel();
        // Assumes org and booktype are set and their keys are Long.
        final Long orgId = (Long)((DynamicObject)m.getValue("org")).getPkValue();
        final DynamicObject bookType = (DynamicObject)m.getValue("booktype");
        final Long btId = (Long)bookType.getPkValue();
        return AccSysUtil.checkDateAccountable(orgId, btId, bookDate);
    }

    /**
     * 将日期的时、分、秒、毫秒清零
     * 
     * @param bookDate
     * @return
     */
    private Date formatDate(Date bookDate) {
        // Calendar.getInstance uses the JVM default zone, so midnight here is in that zone.
        final Calendar c = Calendar.getInstance();
        c.setTime(bookDate);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        bookDate = c.getTime();
        return bookDate;
    }

    /**
     * 判断是否复制单据
     */
    private boolean isCopy() {
        return Boolean.TRUE.toString().equals(this.getCacheManager().get("iscopy"));
    }

    private boolean isDateInRange(Date date, Date curPeriodBegin, Date curPeriodEnd) {
        // Both period ends are inclusive.
        return date.compareTo(curPeriodBegin) >= 0 && date.compareTo(curPeriodEnd) <= 0;
    }

    private void setAccountFlexValue(int rowIndex, Object pkValue) {
        // The model value and the flex control's model are both set so they stay in step.
        this.getModel().setValue("assgrp", pkValue, rowIndex);
        FlexEdit flexEdit = getView().getControl("assgrp");
        flexEdit.setFlexModelValue(pkValue, rowIndex);
    }
    
    //get assvals by gl_assist
    private String getAssitFlexValue(Long grpId){
    	DynamicObject assist = QueryServiceHelper.queryOne("gl_assist", "assvals", new QFilter("id", "=", grpId).toArray());  
    	// An empty string is returned when no gl_assist row has this id.
    	String value = "";
    	if(assist != null) {
    		value = assist.getString("assvals");
    	}
    	return value;
    }

    
    /**
     * 清空现金流量，已审核凭证不允许清空
     */
    private void clearCashflow() {
        IDataModel model = getModel();

        // 只有未审核状态凭证可以清空现金流
        String status = (String)model.getValue("billstatus");
        // Audited ("C") vouchers keep their cash flow.
        if ("C".equals(status)) {
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("已审核的凭证不允许清空现金流量。", "VoucherEdit_68", "fi-gl-formpulgin", new Object[0]));
            return;
        }

        // 启用分页时不支持清空
        EntryGrid grid = this.getView().getControl("entries");
        // Clearing is refused when the grid pages, whether through the control or the
        // billmodel.splitpage system property.
        final String split = System.getProperty("billmodel.splitpage");
        if (grid.isSplitPage() || Boolean.parseBoolean(split)) {
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("启用分页后不支持清空现金流量。", "VoucherEdit_69", "fi-gl-formpulgin", new Object[0]));
            return;
        }

        // Rows are changed with row.set inside beginInit/endInit, so no field-change events fire.
        // The cash panel is refreshed by hand afterwards.
        model.beginInit();

        // 表单更新，分录行现金流量清空
        DynamicObjectCollection entryEntity = model.getEntryEntity("entries");
        for (DynamicObject row : entryEntity) {
            row.set("maincfitem", null);
            row.set("maincfamount", BigDecimal.ZERO);
            row.set("maincfassgrp", null);
            row.set("suppcfitem", null);
            row.set("suppcfamount", BigDecimal.ZERO);
        }

        // 表单更新表头合计
        model.setValue("maincf", null);
        model.setValue("mcfassgrp", null);
        model.setValue("maincfamt", BigDecimal.ZERO);
        model.setValue("suppcf", null);
        model.setValue("suppcfamt", BigDecimal.ZERO);
        // With every cash flow item cleared, nothing is allocated, so the unused amounts go back
        // to the full totals.
        model.setValue("cashunused", model.getValue("cashtotal"));
        model.setValue("plunused", model.getValue("pltotal"));

        model.endInit();

        this.getView().updateView("cashpanelap");
    }

    /** 科目变更类型 */
    private AccountPropType isChangeType(DynamicObject oldAccount, DynamicObject account) {
        // A missing old or new account counts as OTHER. The two direct swaps are checked before
        // the general cash/PL cases, so those cases never return them.
        if (oldAccount == null || account == null) {
            return AccountPropType.OTHER;
        }
        // 原科目为损益，新科目为现金类
        if (GLUtil.isPLAcct(oldAccount) && GLUtil.isCashAcct(account)) {
            return AccountPropType.PLTOCASH;
        }
        // 原科目为现金类，新科目为损益
        if (GLUtil.isCashAcct(oldAccount) && GLUtil.isPLAcct(account)) {
            return AccountPropType.CASHTOPL;
        }
        // 其他情况变化为：现金，损益
        if ((GLUtil.isCashAcct(account) && !GLUtil.isCashAcct(oldAccount))
            || (GLUtil.isPLAcct(account) && !GLUtil.isPLAcct(oldAccount))) {
            return AccountPropType.OTHER;
        }
        return AccountPropType.UNCHANGE;
    }

    /** 结转凭证---锁定表头及负数分录行的字段 */
    private void disableViewForCarryOver() {
        IDataModel model = getModel();
        // Only status "B" vouchers with source type "c" are locked.
        if ("B".equals(model.getValue("billstatus")) && "c".equals(model.getValue("sourcetype"))) {
            // 表头控制
            getView().setEnable(Boolean.FALSE, "bizdate", "bookeddate", "vouchertype");

            // 分录控制
            String[] disableField = Stream.of(ENTRYFIELD)
                .filter(prop -> !ImmutableList.of("edescription", "expiredate", "businessnum").contains(prop))
                .toArray(String[]::new);

            model.getEntryEntity("entries").stream()
                .filter(row -> row.getBigDecimal("creditlocal").compareTo(BigDecimal.ZERO) < 0
                    || row.getBigDecimal("debitlocal").compareTo(BigDecimal.ZERO) < 0)
                .map(row -> row.getInt("seq") - 1)
                .forEach(index -> getView().setEnable(Boolean.FALSE, index, disableField));
        }
    }
}
