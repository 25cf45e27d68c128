package kd.fi.gl.accsys;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.PermissonType;

/**
 * 核算体系工具: the account books of the accounting system, by org and book type.
 */
public class AccSysUtil {

    private static final String BOOK = "gl_accountbook";

    private AccSysUtil() {
    }

    /**
     * The org's book of a book type, enabled or not; null when the org has none of that type.
     */
    public static AccountBookInfo getBookFromAccSys(long orgId, long bookTypeId) {
        DynamicObject book = QueryServiceHelper.queryOne(BOOK, "id,curperiod,accounttable,basecurrency",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        return book == null ? null : new AccountBookInfo(book);
    }

    /**
     * 核算组织下拉项: the orgs with an account book that the user holds the permission on for an
     * entity, by org number; the value is the org id, the caption its name.
     *
     * @param includeDisabledBook whether an org whose books are all disabled counts
     */
    public static List<ComboItem> getAcctOrgComboItem(String entityId, boolean includeDisabledBook, PermissonType type) {
        List<QFilter> filters = new ArrayList<>();
        if (!includeDisabledBook) {
            filters.add(new QFilter("enable", "=", "1"));
        }
        Set<Object> orgIds = new LinkedHashSet<>();
        for (DynamicObject book : QueryServiceHelper.query(BOOK, "org", filters.toArray(new QFilter[0]))) {
            orgIds.add(book.get("org"));
        }
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(),
                AppMetadataCache.getAppInfo("gl").getId(), entityId, type.getPermItemId());
        if (!perm.hasAllOrgPerm()) {
            orgIds.retainAll(perm.getHasPermOrgs());
        }
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name",
                new QFilter[] {new QFilter("id", "in", orgIds)}, "number")) {
            items.add(new ComboItem(new LocaleString(org.getString("name")), String.valueOf(org.get("id"))));
        }
        return items;
    }
}
