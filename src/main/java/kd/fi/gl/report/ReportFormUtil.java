/*
 * Builds account-level dropdown items for an account table, with captions and values numbered "1"
 * up to the table's depth. createAccountLevel takes the depth from maxlevel and also returns a
 * default item. createAcctLevel takes the depth from the hyphen-separated parts of accountlevel.
 * Both return null when the depth is zero, and both delegate item creation to createItemList.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 科目级次下拉项
 */
public class ReportFormUtil
{

        /**
         * Returns "levelList" and "defaultItem", the first item. For example, maxlevel 4 gives
         * items "1" to "4", with "1" as the default.
         */
        public static Map<String, Object> createAccountLevel(long accounttableId)
        {
                DynamicObject accounttable = BusinessDataServiceHelper.loadSingle(Long.valueOf(accounttableId),
                        "bd_accounttable");
                int level = accounttable.getInt("maxlevel");
                if (level == 0)
                {
                        return null;
                }
                Map<String, Object> map = new HashMap<>();
                List<ComboItem> list = createItemList(level);
                map.put("levelList", list);
                map.put("defaultItem", list.get(0));
                return map;
        }

        public static List<ComboItem> createAcctLevel(Object accounttablePK)
        {
                DynamicObject accounttable = BusinessDataServiceHelper.loadSingle(accounttablePK, "bd_accounttable");
                String accountlevel = accounttable.getString("accountlevel");
                // For example, accountlevel "4-2-2" splits into three parts, which gives the
                // levels "1", "2" and "3".
                int level = accountlevel.split("-").length;
                if (level == 0)
                {
                        return null;
                }
                return createItemList(level);
        }

        public static List<ComboItem> createItemList(int maxLevel)
        {
                List<ComboItem> list = new ArrayList<>(maxLevel);
                // Caption and value share the same text, so choosing an item yields the level
                // number as a string.
                for (int i = 1; i <= maxLevel; i++)
                {
                        ComboItem item = new ComboItem();
                        String viewStr = String.valueOf(i);
                        item.setCaption(new LocaleString(viewStr));
                        item.setValue(viewStr);
                        list.add(item);
                }
                return list;
        }

}
