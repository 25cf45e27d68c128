package kd.fi.gl.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.accsys.AccSysUtil;

/**
 * 列表过滤工具: the book that a list's filter on one org and one book type names.
 */
public class ControlFilterUtil {

    private ControlFilterUtil() {
    }

    /** The book of the single org and book type in the filter; null when it names none or several. */
    public static DynamicObject getAcctBookByOrgAndBookType(ControlFilters filters) {
        Long orgId = single(filters, "org.id");
        Long bookTypeId = single(filters, "booktype.id");
        return orgId == null || bookTypeId == null ? null
                : AccSysUtil.loadSingleBook(orgId, bookTypeId, "id,accounttable,startperiod,curperiod");
    }

    /** The accounts of that book's account table; null when the filter names no single book. */
    public static QFilter getAccountFilterByOrgAndBookType(ControlFilters filters) {
        DynamicObject book = getAcctBookByOrgAndBookType(filters);
        return book == null ? null : new QFilter("accounttable", "=", book.getLong("accounttable_id"));
    }

    private static Long single(ControlFilters filters, String field) {
        List<Object> values = filters == null ? null : filters.getFilter(field);
        if (values == null || values.size() != 1 || values.get(0) == null) {
            return null;
        }
        Long id = GLUtil.transferStr2Long(values.get(0).toString());
        return id == 0L ? null : id;
    }
}
