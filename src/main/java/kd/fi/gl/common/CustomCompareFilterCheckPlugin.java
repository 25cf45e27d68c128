/*
 * Rejects a filter search that combines a period-style booked-date comparison with several
 * organisations or with an unrestricted book type, by throwing a business exception with a
 * localized message. filterCheck scans the scheme filter rows when there is no current common
 * filter, and the custom filter rows otherwise. Each row can set flags, and the flags are tested
 * once the loop ends. isBookeddateCustom decides whether a row is a period-style booked-date
 * comparison through CustomCompare.isCustomCompare. The class holds no state and is not meant to
 * be instantiated.
 */
package kd.fi.gl.common;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.SingleOrgContextHelper;
import kd.bos.form.events.FilterContainerSearchClickArgs;

/**
 * 用于校验以期间类型的过滤字段的合法性
 */
public class CustomCompareFilterCheckPlugin {

    /**
     * Throwing here stops even reflective construction of this static-only helper.
     */
    private CustomCompareFilterCheckPlugin() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * 多组织，多账簿不支持以期间过滤
     */
    public static void filterCheck(FilterContainerSearchClickArgs args){
        Map<String, List<Object>> curMap = args.getCurrentCommonFilter();
        // The flags start as "several orgs, no book limit, no period comparison", and rows can
        // only change each one once, in one direction; for example, an org row with the single
        // value [5] clears multiSelected.
        boolean multiSelected = true;
        boolean bookUnlimit = true;
        boolean custom = false;
        // In single-org management mode the organisation rule is skipped in both branches.
        boolean isSingleOrgManageMode =  SingleOrgContextHelper.isSingleOrgManageMode() ;
        //常用条件为空时
        if (null == curMap) {
            Map<String, List<Map<String, List<Object>>>> map = args.getFilterValues();
            List<Map<String, List<Object>>> list = map.get("schemefilter");
            // With no scheme filter rows there is nothing to validate, so the search proceeds
            // without error.
            if(list == null){
                return;
            }
            for (Map<String, List<Object>> field : list) {
                String compareField = (String) field.get("FieldName").get(0);
                // A book counts as limited only when the row has exactly one value and that value
                // is not the empty string.
                if ("booktype.name".equals(compareField) && !"".equals(field.get("Value").get(0)) && field.get("Value").size() == 1) {
                    bookUnlimit = false;
                }
                if ("org.name".equals(compareField) && !"".equals(field.get("Value").get(0)) && field.get("Value").size() == 1) {
                    multiSelected = false;
                }
                if(isBookeddateCustom(compareField, field)){
                    custom = true;
                }
            }
            if(!isSingleOrgManageMode && multiSelected && custom){
                throw new KDBizException(ResManager.loadKDString("以期间过滤时不支持多选组织，请修改为日期范围过滤",
                        "CustomCompareFilterCheckPlugin_0", "fi-gl-formplugin", new Object[0]));
            }
            // In this branch, a period comparison with no booktype.name row at all also fails,
            // because bookUnlimit stays true.
            if (bookUnlimit && custom) {
                throw new KDBizException(ResManager.loadKDString("以期间过滤时不支持多选账簿，请修改为日期范围过滤",
                        "CustomCompareFilterCheckPlugin_1", "fi-gl-formplugin", new Object[0]));
            }
        } else { //常用条件非空时
            Map<String, List<Map<String, List<Object>>>> map = args.getFilterValues();
            List<Map<String, List<Object>>> list = map.get("customfilter");
            // Stays true until a booktype.id row appears, so here the book rule applies only when
            // the custom filter contains a book-type row, unlike the scheme-filter branch.
            boolean singleBookType = true;
            for(Map<String, List<Object>> field : list){
                String compareField = (String) field.get("FieldName").get(0);
                if ("booktype.id".equals(compareField)) {
                    singleBookType = false;
                    if (field.get("Value").size() == 1 && !field.get("Value").get(0).equals("")) {
                        bookUnlimit = false;
                    }
                }
                if("org.id".equals(compareField) && field.get("Value").size() == 1 && !field.get("Value").get(0).equals("")){
                    multiSelected = false;
                }
                if(isBookeddateCustom(compareField, field)){
                    custom = true;
                }
            }
            if (!isSingleOrgManageMode && multiSelected && custom) {
                throw new KDBizException(ResManager.loadKDString("以期间过滤时不支持多选组织，请修改为日期范围过滤",
                        "CustomCompareFilterCheckPlugin_0", "fi-gl-formplugin", new Object[0]));
            }
            if (!singleBookType && bookUnlimit && custom) {
                throw new KDBizException(ResManager.loadKDString("以期间过滤时不支持多选账簿，请修改为日期范围过滤",
                        "CustomCompareFilterCheckPlugin_1", "fi-gl-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 判断过滤字段是否是bookeddate及按期间过滤类型
     */
    private static boolean isBookeddateCustom(String compareField,Map<String , List<Object>> field){
        // Period-style only when the field is bookeddate, it has exactly one value and one compare
        // entry, and CustomCompare recognises the compare id.
        if("bookeddate".equals(compareField) && field.get("Value").size() == 1 && field.get("Compare").size()== 1
                && CustomCompare.isCustomCompare(String.valueOf(field.get("Compare").get(0)))){
            return true;
        }
        return false;
    }
}
