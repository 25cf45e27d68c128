package kd.fi.gl.reciprocal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.accsys.AccountBookInfo;
import kd.fi.gl.util.FlexUtils;

/**
 * 往来工具: reciprocal (current account) accounts, their write-off schemes and records.
 * <ul>
 * <li>A reciprocal account is a leaf account of a table with accheck set.</li>
 * <li>An account has ended its reciprocal initialisation in a book when gl_reci_init_state holds
 * isendinit for it.</li>
 * <li>A special permission (gl_reci_specialperm: user, isview, enable, orgs) lets a user reach the
 * reciprocal records of the orgs it lists.</li>
 * </ul>
 */
public class ReciprocalUtils {

    private ReciprocalUtils() {
    }

    /** The reciprocal accounts of the org's book: of the given table, else of the book's. */
    public static List<QFilter> getAccAccountFilter(Long orgId, Long bookTypeId, Long accountTableId) {
        Long tableId = accountTableId;
        if (tableId == null || tableId == 0L) {
            AccountBookInfo book = AccSysUtil.getBookFromAccSys(orgId, bookTypeId);
            tableId = book == null ? 0L : book.getAccountTableId();
        }
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("accounttable", "=", tableId));
        filters.add(new QFilter("accheck", "=", Boolean.TRUE));
        filters.add(new QFilter("isleaf", "=", Boolean.TRUE));
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        if (baseDataFilter != null) {
            filters.add(baseDataFilter);
        }
        return filters;
    }

    /** The accounts (by master id) that ended their reciprocal initialisation in a book of the orgs. */
    public static QFilter queryEndInitActFilter(Set<Long> orgIds, Long bookTypeId) {
        Set<Long> masterIds = new HashSet<>();
        for (DynamicObject state : QueryServiceHelper.query("gl_reci_init_state", "account.masterid as masterid",
                new QFilter[] {new QFilter("org", "in", orgIds), new QFilter("booktype", "=", bookTypeId),
                        new QFilter("isendinit", "=", Boolean.TRUE)})) {
            masterIds.add(state.getLong("masterid"));
        }
        return new QFilter("masterid", "in", masterIds);
    }

    /**
     * The enabled write-off schemes of the org and table that cover one of the accounts (master
     * ids) in the currency; a scheme without a currency covers all.
     */
    public static List<ReciprocalScheme> loadRcpSchemes(Long orgId, Long accountTableId, List<Long> accountMasterIds,
            Long currencyId) {
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("accounttable", "=", accountTableId));
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        filters.add(new QFilter("entryentity.account.masterid", "in", accountMasterIds));
        if (currencyId != null && currencyId != 0L) {
            filters.add(new QFilter("currency", "=", currencyId).or(new QFilter("currency", "=", 0L)));
        }
        List<ReciprocalScheme> schemes = new ArrayList<>();
        for (DynamicObject scheme : BusinessDataServiceHelper.load("gl_rcpscheme", "id",
                filters.toArray(new QFilter[0]))) {
            schemes.add(new ReciprocalScheme(scheme));
        }
        return schemes;
    }

    /** The assist group (gl_assist) of the flex values, created when none has them yet. */
    public static long rebuildAssgrpId(Map<String, Object> flexFieldToValue) {
        return FlexUtils.saveFlexData(flexFieldToValue);
    }

    /** The id of the current user's enabled special permission to view (or edit); "" when none. */
    public static String checkSpecialPerm(boolean isView) {
        DynamicObject perm = QueryServiceHelper.queryOne("gl_reci_specialperm", "id",
                new QFilter[] {new QFilter("user", "=", RequestContext.get().getCurrUserId()),
                        new QFilter("isview", "=", isView), new QFilter("enable", "=", Boolean.TRUE)});
        return perm == null ? "" : perm.getString("id");
    }

    /** The reciprocal records the special permission reaches: those of its orgs. */
    public static QFilter getSpecialPermFilter(String ruleId, ITimeService timeService, IUserService userService) {
        DynamicObject perm = BusinessDataServiceHelper.loadSingle(Long.valueOf(ruleId), "gl_reci_specialperm");
        Collection<Object> orgIds = new HashSet<>();
        if (perm != null) {
            DynamicObjectCollection orgs = perm.getDynamicObjectCollection("orgs");
            for (DynamicObject org : orgs) {
                orgIds.add(org.get("fbasedataid_id"));
            }
        }
        return new QFilter("org", "in", orgIds.isEmpty() ? Arrays.asList(0L) : orgIds);
    }
}
