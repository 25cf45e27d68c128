package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.GLUtil;

/**
 * Base of the report filters over an org and its accounts' assist dimensions (aging schedule,
 * cash-flow statement). For the chosen org it keeps the accounting orgs the report covers in the
 * page cache (_childOrgSet: the org's accounting sub-orgs, or the org itself when it has none) and
 * the org type (orgtype) where the filter has that field; on an account change it drops chosen
 * assist types (fieldname) that the accounts do not check; before a query it hands on the orgs.
 * The orgs follow the org also for a subclass that keeps its data events to itself (the cash-flow
 * statement): they are cached again before the data is bound and on every change of the org.
 */
public abstract class AssistRptFilterPlugin extends AbstractReportFormPlugin {
    protected static final String CACHE_CHILD_ORGS = "_childOrgSet";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        cacheChildOrgs();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        getModel().addDataModelChangeListener(new IDataModelChangeListener() {
            @Override
            public void propertyChanged(PropertyChangedArgs args) {
                if ("org".equals(args.getProperty().getName())) {
                    cacheChildOrgs();
                }
            }
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        cacheChildOrgs();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("org".equals(key)) {
            cacheChildOrgs();
        } else if ("account".equals(key)) {
            keepAssistOfAccounts();
        }
    }

    private void cacheChildOrgs() {
        IDataModel model = getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            getPageCache().remove(CACHE_CHILD_ORGS);
            return;
        }
        long orgId = org.getLong("id");
        Set<Long> childOrgs = new HashSet<>();
        List<Long> subOrgs = OrgServiceHelper.getOrgAllSubIds(orgId, "10", Boolean.FALSE);
        if (subOrgs != null && !subOrgs.isEmpty()) {
            for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "org",
                    new QFilter("org", "in", subOrgs).toArray())) {
                childOrgs.add(book.getLong("org"));
            }
        }
        if (childOrgs.isEmpty()) {
            childOrgs.add(orgId);
        }
        getPageCache().put(CACHE_CHILD_ORGS, GLUtil.toSerializedString(childOrgs));
        if (model.getDataEntity().containsProperty("orgtype")) {
            model.setValue("orgtype", orgTypeOf(orgId, childOrgs).getValue());
        }
    }

    /** ENTITY for an org of its own; a virtual org is VIRTUAL_M when its orgs' base currencies differ. */
    private OrgType orgTypeOf(long orgId, Set<Long> childOrgs) {
        if (childOrgs.equals(Collections.singleton(orgId))) {
            return OrgType.ENTITY;
        }
        Set<Long> currencies = new HashSet<>();
        for (Long childOrg : childOrgs) {
            AccountBookInfo book = AccSysUtil.getDefaultBookFromAccSys(childOrg);
            if (book != null) {
                currencies.add(book.getBaseCurrencyId());
            }
        }
        return currencies.size() > 1 ? OrgType.VIRTUAL_M : OrgType.VIRTUAL;
    }

    /** The accounting orgs the report covers, as cached for the chosen org. */
    @SuppressWarnings("unchecked")
    protected Set<Long> getChildOrgs() {
        String cached = getPageCache().get(CACHE_CHILD_ORGS);
        return cached == null ? new HashSet<>() : (Set<Long>) GLUtil.fromSerializedString(cached);
    }

    private void keepAssistOfAccounts() {
        IDataModel model = getModel();
        if (!model.getDataEntity().containsProperty("fieldname")) {
            return;
        }
        DynamicObjectCollection accounts = (DynamicObjectCollection) model.getValue("account");
        if (accounts == null || accounts.isEmpty()) {
            return;
        }
        Set<Long> allowed = new HashSet<>();
        for (DynamicObject account : accounts) {
            allowed.addAll(getAssistByAcc(account.getLong("fbasedataid_id")));
        }
        Object chosen = model.getValue("fieldname");
        if (chosen instanceof DynamicObject && !allowed.contains(((DynamicObject) chosen).getLong("id"))) {
            model.setValue("fieldname", null);
        } else if (chosen instanceof DynamicObjectCollection) {
            List<Object> kept = new ArrayList<>();
            for (DynamicObject type : (DynamicObjectCollection) chosen) {
                if (allowed.contains(type.getLong("fbasedataid_id"))) {
                    kept.add(type.getLong("fbasedataid_id"));
                }
            }
            if (kept.size() < ((DynamicObjectCollection) chosen).size()) {
                model.setValue("fieldname", kept.toArray());
            }
        }
    }

    /** The assist types (bd_asstacttype ids) the account checks, in order. */
    protected Set<Long> getAssistByAcc(long accId) {
        Set<Long> result = new LinkedHashSet<>();
        for (DynamicObject item : QueryServiceHelper.query("bd_accountview",
                "checkitementry.asstactitem assist, checkitementry.enaccheck enaccheck",
                new QFilter("id", "=", accId).toArray())) {
            if (item.getBoolean("enaccheck")) {
                result.add(item.getLong("assist"));
            }
        }
        return result;
    }

    /** Called once the filter is verified: the query gets the orgs it covers (filter item "orgs"). */
    protected void beforeQuerySetParam(ReportQueryParam queryParam) {
        queryParam.getFilter().addFilterItem("orgs", new ArrayList<>(getChildOrgs()));
    }
}
