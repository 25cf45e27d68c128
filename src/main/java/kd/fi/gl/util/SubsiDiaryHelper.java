package kd.fi.gl.util;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;

/**
 * 明细账工具.
 */
public class SubsiDiaryHelper {

    private SubsiDiaryHelper() {
    }

    /** Whether the report's query is for an export: its filter item exportexcel holds a flag. */
    public static boolean isExport(FilterInfo filter) {
        FilterItemInfo item = filter == null ? null : filter.getFilterItem("exportexcel");
        Object flag = item == null ? null : item.getValue();
        return flag != null && !flag.toString().trim().isEmpty() && !"false".equalsIgnoreCase(flag.toString().trim());
    }
}
