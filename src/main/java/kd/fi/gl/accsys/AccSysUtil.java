package kd.fi.gl.accsys;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.GlFormUtil;
import kd.fi.gl.util.PermissonType;

/**
 * 核算体系工具: the account books of the accounting system, by org and book type, and the orgs
 * with books that the user may use.
 */
public class AccSysUtil {

    static final String BOOK = "gl_accountbook";
    private static final String BOOK_TYPE = "bd_accountbookstype";
    private static final String ORG_STRUCTURE = "bos_org_structure";

    private AccSysUtil() {
    }

    /**
     * The org's book of a book type, enabled or not; null when the org has none of that type.
     */
    public static AccountBookInfo getBookFromAccSys(long orgId, long bookTypeId) {
        DynamicObject book = QueryServiceHelper.queryOne(BOOK, AccountBookInfo.FIELDS,
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        return book == null ? null : new AccountBookInfo(book);
    }

    /**
     * 默认账簿: the org's main book, the one whose book type has account type "1"; null when none.
     */
    public static AccountBookInfo getDefaultBookFromAccSys(long orgId) {
        DynamicObject book = QueryServiceHelper.queryOne(BOOK, AccountBookInfo.FIELDS,
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype.accounttype", "=", "1")});
        return book == null ? null : new AccountBookInfo(book);
    }

    /**
     * The saved book of an org and book type with the fields asked for; null when there is none.
     */
    public static DynamicObject loadSingleBook(Object orgId, Object bookTypeId, String selectFields) {
        return BusinessDataServiceHelper.loadSingle(BOOK, selectFields,
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
    }

    /**
     * The ids of the org's enabled books.
     */
    public static List<Long> getAllBookFromAccSys(Long orgId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject book : QueryServiceHelper.query(BOOK, "id",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("enable", "=", "1")}, "id")) {
            ids.add(book.getLong("id"));
        }
        return ids;
    }

    /**
     * The book types of the org's books.
     */
    public static List<Long> getAllBookTypeByOrg(long orgId) {
        return bookTypesOf(new QFilter("org", "=", orgId));
    }

    /**
     * The book types of the books of these orgs; of every book when no org is given.
     */
    public static List<Long> getBookTypeIdList(List<Long> orgIds) {
        return bookTypesOf(orgFilter(orgIds));
    }

    /**
     * The book types the user may see: those of the books of the given orgs, or, with none given,
     * of the orgs whose books the user may view.
     */
    public static List<Long> getBookTypeDataPermission(List<Long> orgIds) {
        List<Long> orgs = orgIds == null || orgIds.isEmpty() ? getAcctOrgPkList(BOOK, true, PermissonType.VIEW) : orgIds;
        return bookTypesOf(new QFilter("org", "in", orgs));
    }

    /** 账簿类型数量: the number of book types in the system. */
    public static int getAllBookTypeCount() {
        return QueryServiceHelper.query(BOOK_TYPE, "id", new QFilter[0]).size();
    }

    /**
     * 账簿类型下拉项: the book types of the books of these orgs (of every book when none is given),
     * by number; the value is the book type id, the caption its name.
     */
    public static List<ComboItem> getBookTypeCombo(List<Long> orgIds) {
        return bookTypeCombo(getBookTypeIdList(orgIds));
    }

    /** 账簿类型下拉项 of one org's books. */
    public static List<ComboItem> getBookTypeComboByOrg(long orgId) {
        return bookTypeCombo(getAllBookTypeByOrg(orgId));
    }

    private static List<ComboItem> bookTypeCombo(List<Long> bookTypeIds) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject type : QueryServiceHelper.query(BOOK_TYPE, "id,name",
                new QFilter[] {new QFilter("id", "in", bookTypeIds)}, "number")) {
            items.add(new ComboItem(new LocaleString(type.getString("name")), String.valueOf(type.getLong("id"))));
        }
        return items;
    }

    private static QFilter orgFilter(Collection<Long> orgIds) {
        return orgIds == null || orgIds.isEmpty() ? null : new QFilter("org", "in", orgIds);
    }

    private static List<Long> bookTypesOf(QFilter filter) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject book : QueryServiceHelper.query(BOOK, "bookstype", new QFilter[] {filter}, "bookstype")) {
            ids.add(book.getLong("bookstype"));
        }
        return new ArrayList<>(ids);
    }

    /**
     * The account table of the org's book of a book type in a period: a book keeps one table, so it
     * is the book's; 0 when the org has no such book.
     */
    public static long getCurPeriodAccountTableId(long orgId, long bookTypeId, long periodId) {
        DynamicObject book = QueryServiceHelper.queryOne(BOOK, "accounttable",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        return book == null ? 0L : book.getLong("accounttable");
    }

    /**
     * 可记账日期: whether vouchers may be booked on the date in the org's book of a book type, that
     * is whether its period is the current one, a later one or a reopened one.
     */
    public static boolean checkDateAccountable(Long orgId, Long bookTypeId, Date date) {
        if (orgId == null || bookTypeId == null || date == null) {
            return false;
        }
        AccountBookInfo book = getBookFromAccSys(orgId, bookTypeId);
        if (book == null) {
            return false;
        }
        DynamicObject period = GLUtil.getPeriodByDate(date, book.getPeriodTypeId());
        if (period == null) {
            return false;
        }
        long periodId = period.getLong("id");
        return periodId >= book.getCurPeriodId() || GLUtil.getOpenPeriod(orgId, bookTypeId).contains(periodId);
    }

    /**
     * 是否核算组织: whether the org keeps a book as a business unit.
     */
    public static boolean isBizUnit(long orgId) {
        return QueryServiceHelper.exists(BOOK,
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("isbizunit", "=", "1")});
    }

    /**
     * Whether the user holds the permission item on the entity in any org.
     */
    public static boolean isPerm(String entityId, String permItemId) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(),
                AppMetadataCache.getAppInfo("gl").getId(), entityId, permItemId);
        return perm.hasAllOrgPerm() || !perm.getHasPermOrgs().isEmpty();
    }

    /**
     * 核算组织: the orgs with an account book that the user holds the permission on for an entity,
     * by org number.
     *
     * @param includeDisabledBook whether an org whose books are all disabled counts
     */
    public static List<Long> getAcctOrgPkList(String entityId, boolean includeDisabledBook, PermissonType type) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : acctOrgs(entityId, includeDisabledBook, type, "id")) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }

    /** The orgs of {@link #getAcctOrgPkList} with the fields asked for, by number. */
    private static DynamicObjectCollection acctOrgs(String entityId, boolean includeDisabledBook, PermissonType type,
            String fields) {
        List<QFilter> filters = new ArrayList<>();
        if (!includeDisabledBook) {
            filters.add(new QFilter("enable", "=", "1"));
        }
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject book : QueryServiceHelper.query(BOOK, "org", filters.toArray(new QFilter[0]))) {
            orgIds.add(book.getLong("org"));
        }
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(),
                AppMetadataCache.getAppInfo("gl").getId(), entityId, type.getPermId());
        if (!perm.hasAllOrgPerm()) {
            orgIds.retainAll(perm.getHasPermOrgs());
        }
        return QueryServiceHelper.query("bos_org", fields, new QFilter[] {new QFilter("id", "in", orgIds)}, "number");
    }

    /** The filter on org id to the orgs of {@link #getAcctOrgPkList}. */
    public static QFilter getAcctOrgFilter(String entityId, boolean includeDisabledBook, PermissonType type) {
        return new QFilter("id", "in", getAcctOrgPkList(entityId, includeDisabledBook, type));
    }

    /**
     * 默认核算组织: the current org when it is one of {@link #getAcctOrgPkList}, else the first of
     * them; 0 when there is none.
     */
    public static long getAccountingOrg(String entityId, boolean includeDisabledBook, PermissonType type) {
        Long org = GlFormUtil.getDefaultAcctOrg(getAcctOrgPkList(entityId, includeDisabledBook, type));
        return org == null ? 0L : org;
    }

    /**
     * 核算组织下拉项: the orgs of {@link #getAcctOrgPkList}; the value is the org id, the caption its
     * name.
     */
    public static List<ComboItem> getAcctOrgComboItem(String entityId, boolean includeDisabledBook, PermissonType type) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject org : acctOrgs(entityId, includeDisabledBook, type, "id,name")) {
            items.add(new ComboItem(new LocaleString(org.getString("name")), String.valueOf(org.get("id"))));
        }
        return items;
    }

    /**
     * 上级组织: the nearest org of the structure view that is the given org or above it for every
     * one of the orgs; 0 when they share none.
     */
    public static Long getParentOrgByChildre(List<Long> orgIds, Long viewId) {
        if (orgIds == null || orgIds.isEmpty()) {
            return 0L;
        }
        List<Long> common = null;
        for (Long orgId : orgIds) {
            List<Long> chain = new ArrayList<>();
            Long current = orgId;
            while (current != null && current != 0L && !chain.contains(current)) {
                chain.add(current);
                DynamicObject node = QueryServiceHelper.queryOne(ORG_STRUCTURE, "parent",
                        new QFilter[] {new QFilter("view", "=", viewId), new QFilter("org", "=", current)});
                current = node == null ? null : node.getLong("parent");
            }
            if (common == null) {
                common = chain;
            } else {
                common.retainAll(chain);
            }
        }
        return common.isEmpty() ? 0L : common.get(0);
    }
}
