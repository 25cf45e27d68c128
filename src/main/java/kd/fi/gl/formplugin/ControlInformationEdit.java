/*
 * Edits control settings for an organization: an account table plus six multi-select account lists
 * (debit, credit and combined "must record" and "not record" lists). On new data it fills every
 * field from custom parameters passed by the opening form. The account-table field is shown only
 * when the organization's enabled books resolve to more than one table. Account pickers are
 * filtered by the chosen table and the org's visible accounts, changing the table empties all six
 * lists, and each list change is checked against the lists it contradicts. getaccountTable leaves
 * a default table id in the page cache, which afterCreateNewData reads right after calling it.
 */
package kd.fi.gl.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.cache.ThreadCacheKey;
import kd.fi.gl.util.GLUtil;

/**
 * The only value this plugin carries between calls outside the data model is the default account
 * table id, kept in the page cache under the key defortAccountTable.
 */
public class ControlInformationEdit extends AbstractBillPlugIn {
    /**
     * Keys of the six multi-select account fields; initialize, propertyChanged and
     * checkAccountInput all switch on these, so renaming a field on the form means changing it
     * here too.
     */
    private static final String DEBITMUSTRECORD = "debitmustrecord";
    private static final String CREDITMUSTRECORD = "creditmustrecord";
    private static final String DEBITNOTRECORD = "debitnotrecord";
    private static final String CREDITNOTRECORD = "creditnotrecord";
    private static final String DEBITORCREDITMUSTRECORD = "debitorcreditmustrecord";
    private static final String DEBITANDCREDITNOTRECORD = "debitandcreditnotrecord";
    /**
     * Each row of a multi-select collection holds the chosen account under fbasedataid, and
     * clashes are compared by that account's masterid, so two versions of one account count as the
     * same account.
     */
    private static final String FBASEDATAID = "fbasedataid";
    private static final String MASTERID = "masterid";
    private static final String NAME = "name";
    private static final String ACCOUNTTABLE = "accounttable";
    /**
     * These read the raw id values of the accounttable and orgid reference fields rather than the
     * referenced objects.
     */
    private static final String ACCOUNTTABLE_ID = "accounttable_id";
    private static final String ORGID_ID = "orgid_id";

    private static final String BD_ACCOUNTVIEW = "bd_accountview";

    @Override
    public void initialize() {
        // The account-table picker lists only the tables getaccountTable returns for the current
        // org; each opening also rewrites the cached default table as a side effect of that call.
        BasedataEdit accounttable = (BasedataEdit) getControl(ACCOUNTTABLE);
        accounttable.addBeforeF7SelectListener(e -> {
            // The org id is cast to a primitive long, so the org must already be set on the model
            // before the picker opens.
            long orgId = (long) this.getModel().getValue(ORGID_ID);
            List<Long> accountTables = this.getaccountTable(orgId);
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("id", "in", accountTables));
            ListShowParameter showParam = (ListShowParameter)e.getFormShowParameter();
            ListFilterParameter filterParam = showParam.getListFilterParameter();
            filterParam.getQFilters().addAll(qFilters);
        });
        // All six account lists share one filter, so each picker offers the same accounts for the
        // same table and org.
        MulBasedataEdit debitmustrecord = (MulBasedataEdit) getControl(DEBITMUSTRECORD);
        debitmustrecord.addBeforeF7SelectListener(this::addAccountFilter);
        MulBasedataEdit creditmustrecord = (MulBasedataEdit) getControl(CREDITMUSTRECORD);
        creditmustrecord.addBeforeF7SelectListener(this::addAccountFilter);
        MulBasedataEdit debitnotrecord = (MulBasedataEdit) getControl(DEBITNOTRECORD);
        debitnotrecord.addBeforeF7SelectListener(this::addAccountFilter);
        MulBasedataEdit creditnotrecord = (MulBasedataEdit) getControl(CREDITNOTRECORD);
        creditnotrecord.addBeforeF7SelectListener(this::addAccountFilter);
        MulBasedataEdit debitorcreditmustrecord = (MulBasedataEdit) getControl(DEBITORCREDITMUSTRECORD);
        debitorcreditmustrecord.addBeforeF7SelectListener(this::addAccountFilter);
        MulBasedataEdit debitandcreditnotrecord = (MulBasedataEdit) getControl(DEBITANDCREDITNOTRECORD);
        debitandcreditnotrecord.addBeforeF7SelectListener(this::addAccountFilter);

    }

    private void addAccountFilter(BeforeF7SelectEvent e){
        long orgId = (long) this.getModel().getValue(ORGID_ID);
        Object accountTb = this.getModel().getValue(ACCOUNTTABLE_ID);
        // With no table chosen the id stays 0, so the picker filters on accounttable_id = 0 rather
        // than dropping that condition.
        long accountTableId = 0;
        if (accountTb != null) {
            accountTableId = (long) accountTb;
        }
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter(ACCOUNTTABLE_ID, "=", accountTableId));
        // Keeps only account rows whose enddate equals the value GLUtil.getEndDate returns.
        qFilters.add(new QFilter("enddate", "=", GLUtil.getEndDate()));
        // Adds the base-data visibility filter for bd_accountview in the current org.
        qFilters.add(BaseDataServiceHelper.getBaseDataFilter(BD_ACCOUNTVIEW, orgId));
        ListShowParameter showParam = (ListShowParameter)e.getFormShowParameter();
        ListFilterParameter filterParam = showParam.getListFilterParameter();
        // The three conditions are appended to the list's existing filters, not put in their
        // place.
        filterParam.getQFilters().addAll(qFilters);
    }

    @Override
    public void afterBindData(EventObject e) {
        // On an existing record the org comes from the bound model, whereas afterCreateNewData
        // reads it from the custom parameter.
        IDataModel model = this.getModel();
        long org = (long) model.getValue(ORGID_ID);
        setAccTableHide(org);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        FormShowParameter form = this.getView().getFormShowParameter();
        // The parameter is parsed through its string form, so a value given as the number 100 or
        // the text "100" both yield 100L.
        long org = Long.parseLong(form.getCustomParam("orgid").toString());
        // Must run before the accounttable assignment below, because getaccountTable, reached
        // through setAccTableHide, writes the defortAccountTable entry that line reads.
        this.setAccTableHide(org);
        model.setValue("vouchertype", form.getCustomParam("vouchertype"));
        model.setValue("orgid", form.getCustomParam("orgid"));
        // The cached default is a string id, "0" when the org has no enabled books.
        model.setValue("accounttable", this.getPageCache().get("defortAccountTable"));
        // Each list parameter is a bracketed, comma-separated id string that jsonStringToObjs
        // splits into the array the multi-select field is set from.
        model.setValue(DEBITMUSTRECORD, jsonStringToObjs(form.getCustomParam("debitmustrecord")));
        model.setValue(CREDITMUSTRECORD, jsonStringToObjs(form.getCustomParam("creditmustrecord")));
        model.setValue(DEBITNOTRECORD, jsonStringToObjs(form.getCustomParam("debitnotrecord")));
        model.setValue(CREDITNOTRECORD, jsonStringToObjs(form.getCustomParam("creditnotrecord")));
        model.setValue(DEBITORCREDITMUSTRECORD, jsonStringToObjs(form.getCustomParam("debitorcreditmustrecord")));
        model.setValue(DEBITANDCREDITNOTRECORD, jsonStringToObjs(form.getCustomParam("debitandcreditnotrecord")));


    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the six account lists and the account table trigger work here; changes to any other
        // field fall through the switch.
        String key = e.getProperty().getName();
        switch (key) {
            case DEBITMUSTRECORD:
            case CREDITMUSTRECORD:
            case DEBITNOTRECORD:
            case CREDITNOTRECORD:
            case DEBITORCREDITMUSTRECORD:
            case DEBITANDCREDITNOTRECORD:
                // Checks the changed list against every list it contradicts and empties it on the
                // first clash.
                checkAccountInput(key,e);
                break;
            // Switching tables empties all six lists, since their picker filter is tied to
            // accounttable_id and earlier picks may come from the previous table.
            case ACCOUNTTABLE:
                IDataModel model = this.getModel();
                model.setValue(DEBITMUSTRECORD, null);
                model.setValue(CREDITMUSTRECORD, null);
                model.setValue(DEBITNOTRECORD, null);
                model.setValue(CREDITNOTRECORD, null);
                model.setValue(DEBITORCREDITMUSTRECORD, null);
                model.setValue(DEBITANDCREDITNOTRECORD, null);
                break;
        }

    }

    private void checkAccountInput(String key,PropertyChangedArgs e){
        IDataModel model = this.getModel();
        // Each branch collects the master ids of the changed list into a set, then scans the
        // contradicting lists in order; the first clash shows a tip naming that account, empties
        // the whole changed list rather than just the clashing row, and returns. Pairs are tested
        // from both sides: debit must with debit not, credit must with credit not, and debit must,
        // credit must and debit-or-credit must each with debit-and-credit not.
        if(DEBITMUSTRECORD.equals(key)){
            DynamicObjectCollection debitmustrecord = (DynamicObjectCollection)model.getValue(key);
            DynamicObjectCollection debitnotrecord = (DynamicObjectCollection)model.getValue(DEBITNOTRECORD);
            DynamicObjectCollection debitandcreditnotrecord = (DynamicObjectCollection)model.getValue(DEBITANDCREDITNOTRECORD);

            Set<Long> set = new HashSet<Long>();
            // Example: picking accounts with master ids 11 and 12 while debit not holds 12 makes
            // the set {11, 12}; the scan below meets 12 and the debit must list is emptied.
            for(DynamicObject d:debitmustrecord){
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                set.add(dyAct.getLong(MASTERID));
            }
            for(DynamicObject d:debitnotrecord){
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                Long id = dyAct.getLong(MASTERID);
                if(set.contains(id)){
                    String name = dyAct.getString(NAME);
                    // The tip text is loaded by resource key and the clashing account's name is
                    // put in place of %s.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("科目[%s]在借方必无的配置中已存在", "ControlInformationEdit_0", "fi-gl-formplugin", new Object[0]), name));
                    model.setValue(key, null);
                    return;
                }
            }
            // Reached only when the debit-not list had no clash, so at most one tip is shown per
            // change.
            for(DynamicObject d:debitandcreditnotrecord){
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                Long id = dyAct.getLong(MASTERID);
                if(set.contains(id)){
                    String name = dyAct.getString(NAME);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("科目[%s]在借和贷必无的配置中已存在", "ControlInformationEdit_1", "fi-gl-formplugin", new Object[0]), name));
                    model.setValue(key, null);
                    return;
                }
            }
        }else if(CREDITMUSTRECORD.equals(key)){
            // Credit-side counterpart of the debit-must branch, using the credit-not and
            // debit-and-credit-not lists.
            DynamicObjectCollection creditmustrecord = (DynamicObjectCollection)model.getValue(key);
            DynamicObjectCollection creditnotrecord = (DynamicObjectCollection)model.getValue(CREDITNOTRECORD);
            DynamicObjectCollection debitandcreditnotrecord = (DynamicObjectCollection)model.getValue(DEBITANDCREDITNOTRECORD);

            Set<Long> set = new HashSet<Long>();
            for(DynamicObject d:creditmustrecord){
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                set.add(dyAct.getLong(MASTERID));
            }
            for(DynamicObject d:creditnotrecord){
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                Long id = dyAct.getLong(MASTERID);
                if(set.contains(id)){
                    String name = dyAct.getString(NAME);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("科目[%s]在贷方必无的配置中已存在", "ControlInformationEdit_2", "fi-gl-formplugin", new Object[0]), name));
                    model.setValue(key, null);
                    return;
                }
            }
            for(DynamicObject d:debitandcreditnotrecord){
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                Long id = dyAct.getLong(MASTERID);
                if(set.contains(id)){
                    String name = dyAct.getString(NAME);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("科目[%s]在借和贷必无的配置中已存在", "ControlInformationEdit_1", "fi-gl-formplugin", new Object[0]), name));
                    model.setValue(key, null);
                    return;
                }
            }
        }else if(DEBITNOTRECORD.equals(key)){
            // This list is compared only with debit must.
            DynamicObjectCollection debitnotrecord = (DynamicObjectCollection)model.getValue(key);
            DynamicObjectCollection debitmustrecord = (DynamicObjectCollection)model.getValue(DEBITMUSTRECORD);

            Set<Long> set = new HashSet<Long>();
            for(DynamicObject d:debitnotrecord){
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                set.add(dyAct.getLong(MASTERID));
            }
            for(DynamicObject d:debitmustrecord){
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                Long id = dyAct.getLong(MASTERID);
                if(set.contains(id)){
                    String name = dyAct.getString(NAME);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("科目[%s]在借方必有的配置中已存在", "ControlInformationEdit_3", "fi-gl-formplugin", new Object[0]), name));
                    model.setValue(key, null);
                    return;
                }
            }
        }else if(CREDITNOTRECORD.equals(key)){
            // Credit-side counterpart of the debit-not branch, compared only with credit must.
            DynamicObjectCollection creditnotrecord = (DynamicObjectCollection)model.getValue(key);
            DynamicObjectCollection creditmustrecord = (DynamicObjectCollection)model.getValue(CREDITMUSTRECORD);

            Set<Long> set = new HashSet<Long>();
            for(DynamicObject d:creditnotrecord){
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                set.add(dyAct.getLong(MASTERID));
            }
            for(DynamicObject d:creditmustrecord){
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                Long id = dyAct.getLong(MASTERID);
                if(set.contains(id)){
                    String name = dyAct.getString(NAME);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("科目[%s]在贷方必有的配置中已存在", "ControlInformationEdit_4", "fi-gl-formplugin", new Object[0]), name));
                    model.setValue(key, null);
                    return;
                }
            }
        }else if(DEBITORCREDITMUSTRECORD.equals(key)){
            // Compared only with the debit-and-credit-not list.
            DynamicObjectCollection debitorcreditmustrecord = (DynamicObjectCollection)model.getValue(key);
            DynamicObjectCollection debitandcreditnotrecord = (DynamicObjectCollection)model.getValue(DEBITANDCREDITNOTRECORD);

            Set<Long> set = new HashSet<Long>();
            for(DynamicObject d:debitorcreditmustrecord){
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                set.add(dyAct.getLong(MASTERID));
            }
            for(DynamicObject d:debitandcreditnotrecord){
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                Long id = dyAct.getLong(MASTERID);
                if(set.contains(id)){
                    String name = dyAct.getString(NAME);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("科目[%s]在借和贷必无的配置中已存在", "ControlInformationEdit_1", "fi-gl-formplugin", new Object[0]), name));
                    model.setValue(key, null);
                    return;
                }
            }
        }else if(DEBITANDCREDITNOTRECORD.equals(key)){
            // The widest check: this list is tested against credit must, debit must and
            // debit-or-credit must in that order, so the tip names the first list that clashes.
            DynamicObjectCollection debitandcreditnotrecord = (DynamicObjectCollection)model.getValue(key);
            DynamicObjectCollection debitorcreditmustrecord = (DynamicObjectCollection)model.getValue(DEBITORCREDITMUSTRECORD);
            DynamicObjectCollection debitmustrecord = (DynamicObjectCollection)model.getValue(DEBITMUSTRECORD);
            DynamicObjectCollection creditmustrecord = (DynamicObjectCollection)model.getValue(CREDITMUSTRECORD);

            Set<Long> set = new HashSet<Long>();
            for(DynamicObject d:debitandcreditnotrecord){
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                set.add(dyAct.getLong(MASTERID));
            }
            for(DynamicObject d:creditmustrecord){
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                Long id = dyAct.getLong(MASTERID);
                if(set.contains(id)){
                    String name = dyAct.getString(NAME);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("科目[%s]在贷方必有的配置中已存在", "ControlInformationEdit_4", "fi-gl-formplugin", new Object[0]), name));
                    model.setValue(key, null);
                    return;
                }
            }
            for(DynamicObject d:debitmustrecord){
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                Long id = dyAct.getLong(MASTERID);
                if(set.contains(id)){
                    String name = dyAct.getString(NAME);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("科目[%s]在借方必有的配置中已存在", "ControlInformationEdit_3", "fi-gl-formplugin", new Object[0]), name));
                    model.setValue(key, null);
                    return;
                }
            }
            for(DynamicObject d:debitorcreditmustrecord){
                DynamicObject dyAct = d.getDynamicObject(FBASEDATAID);
                Long id = dyAct.getLong(MASTERID);
                if(set.contains(id)){
                    String name = dyAct.getString(NAME);
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("科目[%s]在借或贷必有的配置中已存在", "ControlInformationEdit_5", "fi-gl-formplugin", new Object[0]), name));
                    model.setValue(key, null);
                    return;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Runs after any operation on the form; on success it shows a saved tip and closes the
        // view, and on failure it leaves the form open.
        boolean issuccess = afterDoOperationEventArgs.getOperationResult().isSuccess();
        if (issuccess) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "ControlInformationEdit_6", "fi-gl-formplugin", new Object[0]));
            this.getView().close();
        }
    }

    // Strips the enclosing brackets of a serialized list and splits the ids on commas
    public Object[] jsonStringToObjs(Object obj) {
        // Example: "[1,2,3]" loses its brackets to become "1,2,3" and splits into {"1","2","3"},
        // while "[5]" gives {"5"}.
        Object[] result = new Object[0];
        if (obj != null) {
            // Null and any text shorter than three characters, such as "[]", hold no id and yield
            // an empty array.
            if (obj.toString().length() < 3) {
                return result;
            }
            String str = obj.toString();
            str = str.substring(1, str.length() - 1);
            // The parts stay strings; nothing here converts them to numbers.
            return str.split(",");
        } else {
            return result;
        }
    }

    /**
     * Hides the account-table field and its blankflex spacer when the org's books resolve to
     * exactly one distinct table, and shows both in every other case.
     */
    public void setAccTableHide(Long org) {
        List<Long> list = getaccountTable(org);
        // Duplicates are dropped first, since several business-unit books may share a table: a
        // list [7, 7] becomes the set {7} of size 1, so the field is hidden.
        Set<Long> set = new HashSet(list.size());
        for (Long id : list
        ) {
            set.add(id);
        }
        // An org with no books gives an empty set, so the field stays visible.
        if (set != null && set.size() == 1) {
            this.getView().setVisible(false, new String[]{"accounttable"});
            this.getView().setVisible(false, new String[]{"blankflex"});
        } else {
            this.getView().setVisible(true, new String[]{"accounttable"});
            this.getView().setVisible(true, new String[]{"blankflex"});
        }
    }

    /**
     * Gathers the selectable table ids from the org's enabled books in account-type order and
     * caches the first one as the default.
     */
    public List<Long> getaccountTable(Long orgId) {

        List<Long> accountTables = new ArrayList<Long>();
        long defortAccountTable = 0L;
        List<Long> bookIds = getAllBookFromAccSys(orgId);
        DynamicObjectCollection books = QueryServiceHelper.query("gl_accountbook",
            "isbizunit,accounttable.id,bookstype.accounttype",
            new QFilter[]{new QFilter("id", "in", bookIds)},
            "bookstype.accounttype");

        // Business-unit books each add their own table; the first non-business-unit book adds
        // every bd_accounttable id not yet listed and ends the loop, so books after it are not
        // read.
        for (DynamicObject book : books) {
            if (book.getBoolean("isbizunit")) {
                accountTables.add(book.getLong("accounttable.id"));
            } else {
                // A non-business-unit book may use any account table
                DynamicObjectCollection dyns = QueryServiceHelper.query("bd_accounttable",
                    "id",
                    new QFilter[]{});
                for (DynamicObject dyn :
                    dyns) {
                    // Skips ids already added by earlier books.
                    if (!accountTables.contains(dyn.getLong("id"))) {
                        accountTables.add(dyn.getLong("id"));
                    }
                }
                break;
            }
        }
        // The first collected id becomes the default, e.g. books ordered with tables [7, 9] give
        // 7; with no books the default stays 0.
        if (!books.isEmpty() && defortAccountTable == 0l) {
            defortAccountTable = accountTables.get(0);
        }
        // Every call overwrites this page-cache entry, including calls made from the account-table
        // picker listener.
        this.getPageCache().put("defortAccountTable", String.valueOf(defortAccountTable));
        return accountTables;
    }

    /**
     * Returns the ids of the org's enabled books, cached per thread under a key built from the org
     * id, so repeated calls on the same thread share one query.
     */
    public static List<Long> getAllBookFromAccSys(final long orgId) {

        // The supplier runs only when the thread cache holds nothing under this key.
        return (List<Long>) ThreadCache.get(ThreadCacheKey.getAllBookIdKey(orgId), () -> {
            final QFilter orgFilter = new QFilter("org", "=", orgId);
            final QFilter enableFilter = new QFilter("enable", "=", "1");
            // Sorted by the same field as getaccountTable's book query, so the ids come back in
            // account-type order.
            final DynamicObjectCollection coll = QueryServiceHelper.query("gl_accountbook", "id", new QFilter[]{orgFilter, enableFilter}, "bookstype.accounttype");
            final List<Long> idList = new ArrayList<Long>();
            for (final DynamicObject obj : coll) {
                idList.add(obj.getLong("id"));
            }
            return idList;
        });
    }
}
