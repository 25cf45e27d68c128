/*
 * Drives the assist-accounting filter entry of general-ledger report filter forms. Each entry row
 * picks an assist type (fieldname), and the kind of data behind that type decides whether the
 * row's grouping standard, show type and display level can be used. propertyChanged resets a row's
 * dependent fields when it is edited, calls getEntityId to find the backing entity, and re-runs
 * setVisibleAssistEntry to recompute what can be used and which columns are shown. Before a query,
 * the first row asking for tree display becomes an AssistTreeStyleVO stored as JSON in the report
 * distributed cache. loadOtherEntryFilter rebuilds the entry from a drill-through query's flex
 * filter items once per page, and otherwise copies rows from a saved scheme.
 */
package kd.fi.gl.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.cache.CacheHelper;
import kd.fi.gl.cache.CacheModule;
import kd.fi.gl.cache.DistributeCache;
import kd.fi.gl.enums.AssistShowType;
import kd.fi.gl.vo.AssistTreeStyleVO;

import org.apache.commons.lang3.StringUtils;

/**
 * Inherits the text-filter behaviour and adds per-row groupstandard, showtype and asstlevel
 * fields; the showtype codes used are "1" as default, "2" and "3", and only "3" unlocks the level
 * column.
 */
public class AssistLevelFilterPlugin extends AssistTxtFilterPlugin {

    private static final String GROUP_STANDARD = "groupstandard";
    private static final String SHOW_TYPE = "showtype";
    private static final String ASSIST_LEVEL = "asstlevel";
    /**
     * Fixed key under which beforeQuery stores the tree style JSON; the same key is written on
     * every query.
     */
    private static final String CACHE_KEY = "AssistRptTxtFilterPlugin_param";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The level column starts disabled; setVisibleAssistEntry later enables it per row only
        // when that row's show type is "3".
        getView().setEnable(false, ASSIST_LEVEL);
    }

    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        //只有辅助余额表构建树
        if ("gl_rpt_assistbalance".equals(getView().getFormShowParameter().getFormId())) {
            // Other report forms using this plugin skip the parent's tree construction, so the
            // event is left untouched for them.
            super.setTreeReportList(event);
        }
    }

    /**
     * Recomputes per-row availability after the parent's pass, and hides the groupstandard and
     * asstlevel columns unless at least one row needs them.
     */
    @Override
    protected void setVisibleAssistEntry() {
        super.setVisibleAssistEntry();
        IDataModel model = getModel();
        IFormView view = getView();
        int size = model.getEntryRowCount("entryentity");
        boolean isMulTree = false;
        boolean isLevel = false;
        for (int i = 0; i < size; i++) {
            DynamicObject fieldNameDyn = (DynamicObject) model.getValue("fieldname", i);
            // Rows without an assist type get neither a grouping standard nor a level.
            if (fieldNameDyn == null) {
                //辅助核算尚未选择或者为空
                view.setEnable(false, i, GROUP_STANDARD, ASSIST_LEVEL);
                continue;
            }

            // valuetype "1" marks a base-data assist type; only those carry a valuesource whose
            // number is compared with grpEntity.
            boolean isBase = "1".equals(fieldNameDyn.getString("valuetype"));
            if (isBase) {
                //基础资料
                DynamicObject valueSource = fieldNameDyn.getDynamicObject("valuesource");
                String sourceNumber = valueSource.getString("number");
                if (grpEntity.contains(sourceNumber)) {
                    //客户，供应商，物料，重分类标准
                    isMulTree = true;
                    view.setEnable(true, i, GROUP_STANDARD);
                }
            }

            // Rows not on show type "3" have their level forced back to 0, so a level left from an
            // earlier choice does not stay on the row.
            if ("3".equals(model.getValue(SHOW_TYPE, i))) {
                isLevel = true;
                view.setEnable(true, i, ASSIST_LEVEL);
            } else {
                model.setValue(ASSIST_LEVEL, 0, i);
                view.setEnable(false, i, ASSIST_LEVEL);
            }
        }

        //重分类标准是否显示(客户，供应商，物料)
        view.setVisible(isMulTree, GROUP_STANDARD);
        //指定显示层次是否显示
        view.setVisible(isLevel, ASSIST_LEVEL);

    }

    /**
     * Handles edits to fieldname, account and showtype; only the first entry of the change set is
     * read, so its row index is the row that gets updated.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = getModel();
        IReportView view = getView();
        ChangeData data = e.getChangeSet()[0];
        String propertyName = e.getProperty().getName();
        Object newValue = data.getNewValue();
        int seq = data.getRowIndex();
        switch (propertyName) {
            case "fieldname":
                // Changing the assist type invalidates both the picked values and the free text of
                // that row.
                model.setValue("value", null, seq);
                model.setValue("textinput", null, seq);
                if (newValue == null) {
                    //清空上一个辅助核算重分类标准
                    model.setValue(GROUP_STANDARD, null, seq);
                    //辅助核算为空，恢复初始化状态
                    model.setValue(SHOW_TYPE, "1", seq);
                    //清空上一个辅助核算指定显示层次
                    model.setValue(ASSIST_LEVEL, 0, seq);
                    // This call passes no row index, unlike the row-scoped calls in the else
                    // branch, so it targets the fields as a whole.
                    view.setEnable(false, ASSIST_LEVEL, "textinput", SHOW_TYPE);
                } else {
                    //清空上一个辅助核算重分类标准
                    model.setValue(GROUP_STANDARD, null, seq);
                    // groupstandard is cleared before this call because getEntityId may write a
                    // default grouping standard for customer, supplier and material types;
                    // reversing the order would wipe that default.
                    String entityId = getEntityId(seq);
                    // Free text is allowed only when getEntityId returns null, meaning no base
                    // data or assistant data backs the assist type.
                    view.setEnable(entityId == null, seq, "textinput");
                    //判断是否是分组或树形档案(可以进行重分类)
                    if (isGroupOrTreeEntity(entityId)) {
                        //可用显示层次
                        view.setEnable(true, seq, SHOW_TYPE);
                    } else {
                        //不可用显示层次，恢复初始化状态
                        model.setValue(SHOW_TYPE, "1", seq);
                        view.setEnable(false, seq, SHOW_TYPE);
                    }
                    //刷新分录字段的可用性和可见性
                    setVisibleAssistEntry();
                }
                break;
            case "account":
                // A cleared account selection leaves the entry untouched.
                if (newValue == null) {
                    return;
                }
                // The multi-select account value arrives as a collection; an empty one skips
                // setFlexField.
                DynamicObjectCollection accCols = (DynamicObjectCollection) newValue;
                if (!accCols.isEmpty()) {
                    //根据科目组获科目辅核算维载到行上
                    setFlexField(accCols);
                }
                break;
            case SHOW_TYPE:
                //显示类型：跟随显示和指定级别,其他所有辅助核算行的显示类型恢复为默认
                if ("2".equals(newValue) || "3".equals(newValue)) {
                    // Picking "2" or "3" on one row resets every other row to "1", so only the
                    // edited row keeps a non-default show type; getAssistTreeStyleInfo returns
                    // just the first qualifying row.
                    clearAsstLevel(seq);
                }
                // Runs for every show type change, including a change back to "1", so the level is
                // re-locked and zeroed.
                setVisibleAssistEntry();
                break;
        }
    }

    //其他所有行的显示类型恢复为默认
    private void clearAsstLevel(int indexRow) {
        // Example: with three rows and indexRow 1, rows 0 and 2 are set to "1" and row 1 keeps its
        // new value.
        IDataModel model = getModel();
        int count = model.getEntryRowCount("entryentity");
        for (int i = 0; i < count; i++) {
            if (indexRow != i) {
                model.setValue(SHOW_TYPE, "1", i);
            }
        }
    }

    //可供重分类的基础资料树形结构
    private static final List<String> specialEntity = new ArrayList<>(2);
    /**
     * Entities with a companion "<id>groupstandard" grouping form; membership decides where
     * groupstandard is retyped, enabled and required.
     */
    private static final List<String> grpEntity;

    static {
        // bos_org and bos_adminorg pass isGroupOrTreeEntity directly, without the metadata check
        // in isTreeEntity.
        specialEntity.add("bos_org");
        specialEntity.add("bos_adminorg");
        grpEntity = new ArrayList<>(3);
        grpEntity.add("bd_customer");
        grpEntity.add("bd_supplier");
        grpEntity.add("bd_material");
    }

    /**
     * Decides whether a row's showtype may be changed: grouped entities, the two organisation
     * entities, or any entity whose metadata looks like a tree.
     */
    private boolean isGroupOrTreeEntity(String entityId) {
        if (entityId == null) {
            return false;
        }

        if (grpEntity.contains(entityId)) {
            //分组类型
            return true;
        }

        if (specialEntity.contains(entityId)) {
            //父子结构但被当做可分组
            return true;
        }

        return isTreeEntity(entityId);
    }

    /**
     * An entity counts as a tree only when parent, isleaf and level all exist with a non-blank
     * alias; a property that exists but has a blank alias fails the test.
     */
    private boolean isTreeEntity(String entityId) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        DynamicProperty parent = mainEntityType.getProperty("parent");
        DynamicProperty isleaf = mainEntityType.getProperty("isleaf");
        DynamicProperty level = mainEntityType.getProperty("level");
        return isExist(parent) && isExist(isleaf) && isExist(level);
    }

    private boolean isExist(DynamicProperty property) {
        return property != null && !StringUtils.isBlank(property.getAlias());
    }

    /**
     * Runs when the form's entity type is built; for the current row of a grouped assist type it
     * points groupstandard at that entity's grouping form, for example bd_customer gives
     * bd_customergroupstandard.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType type = getModel().getDataEntityType();
        EntryProp entry = (EntryProp) type.getProperty("entryentity");
        IDataModel model = getModel();
        int rowIndex = model.getEntryCurrentRowIndex("entryentity");
        DynamicObject fieldNameDyn = (DynamicObject) model.getValue("fieldname", rowIndex);
        if (fieldNameDyn == null) {
            return;
        }
        String valuetype = fieldNameDyn.getString("valuetype");
        if ("1".equals(valuetype)) {
            DynamicObject valuesource = fieldNameDyn.getDynamicObject("valuesource");
            String entityNumber = valuesource.getString("id");
            if (grpEntity.contains(entityNumber)) {
                //重分类标准
                String formId = entityNumber + GROUP_STANDARD;
                BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType().getProperty(GROUP_STANDARD);
                prop.setBaseEntityId(formId);
                prop.setComplexType(EntityMetadataCache.getDataEntityType(formId));
            }
        }
    }

    /**
     * Returns the entity backing a row's assist type: the valuesource id for valuetype "1",
     * bos_assistantdata_detail for "2", otherwise null, also when no assist type is set.
     */
    private String getEntityId(int index) {
        MainEntityType type = getModel().getDataEntityType();
        EntryProp entry = (EntryProp) type.getProperty("entryentity");
        IDataModel model = getModel();
        DynamicObject fieldNameDyn = (DynamicObject) model.getValue("fieldname", index);
        if (fieldNameDyn == null) {
            return null;
        }
        String valuetype = fieldNameDyn.getString("valuetype");
        String entityNumber = null;
        if ("1".equals(valuetype)) {
            DynamicObject valuesource = fieldNameDyn.getDynamicObject("valuesource");
            entityNumber = valuesource.getString("id");
            // For grouped entities this also retypes groupstandard and writes a default into the
            // row, so calling it changes the model.
            if (grpEntity.contains(entityNumber)) {
                //重分类标准
                String formId = entityNumber + GROUP_STANDARD;
                BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType().getProperty(GROUP_STANDARD);
                prop.setBaseEntityId(formId);
                prop.setComplexType(EntityMetadataCache.getDataEntityType(formId));
                // The default is the standard with ispreset '1' and status 'C'; if none matches, 0
                // is written instead of a record id.
                QFilter fispreset = new QFilter("ispreset", "=", '1');
                QFilter fstatus = new QFilter("status", "=", 'C');
                DynamicObject defaultSet = QueryServiceHelper.queryOne(formId, "id", new QFilter[]{fispreset, fstatus});
                long defaultId = defaultSet == null ? 0L : defaultSet.getLong("id");
                model.setValue(GROUP_STANDARD, defaultId, index);
            }
        } else if ("2".equals(valuetype)) {
            entityNumber = "bos_assistantdata_detail";
        }

        return entityNumber;
    }

    /**
     * Names the entry fields copied from a saved scheme in loadOtherEntryFilter; groupstandard is
     * handled there through its _id value.
     */
    @Override
    protected String[] getFields() {
        return new String[]{GROUP_STANDARD, SHOW_TYPE, ASSIST_LEVEL, "textinput"};
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);

        // Only one style, from the first qualifying row, is sent per query.
        Optional<AssistTreeStyleVO> styleVO = getAssistTreeStyleInfo();

        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.report);
        // An empty string is stored when no row qualifies, replacing any style left under the same
        // key by an earlier query.
        cache.put(CACHE_KEY, styleVO.isPresent() ? SerializationUtils.toJsonString (styleVO.get()) : "");
    }

    /**
     * Scans rows in order and returns the first that asks for tree display and resolves to an
     * entity; once one is found, later rows are not examined.
     */
    public Optional<AssistTreeStyleVO> getAssistTreeStyleInfo() {
        IDataModel model = getModel();
        int count = model.getEntryRowCount("entryentity");

        for (int i = 0; i < count; i++) {
            // showtype is held as a numeric string, so it is parsed before mapping to
            // AssistShowType.
            AssistShowType showType = AssistShowType.valueOf(Integer.parseInt((String) model.getValue(SHOW_TYPE, i)));
            int assistLevel = (int) model.getValue(ASSIST_LEVEL, i);
            // FollowLevel qualifies at any level, while SpecificLevel qualifies only with a
            // non-zero level; a SpecificLevel row with level 0 is passed over.
            boolean isShowUp = showType == AssistShowType.FollowLevel  //跟随展现的不需要控制辅助核算层级
                    || ((showType == AssistShowType.SpecificLevel) && (assistLevel != 0));     //指定层次但是辅助核算初始层次不为0的时候
            if (isShowUp) {
                DynamicObject assisType = (DynamicObject) model.getValue("fieldname", i);
                if (assisType == null) {
                    continue;
                }

                String valuetype = assisType.getString("valuetype");
                String entityId;
                // Assistant-data types need an assistanttype to qualify, but all of them map to
                // the shared bos_assistantdata_detail entity.
                if ("1".equals(valuetype)) {
                    DynamicObject valuesource = assisType.getDynamicObject("valuesource");
                    if (valuesource == null) {
                        continue;
                    }
                    entityId = valuesource.getString("id");
                } else if ("2".equals(valuetype)) {
                    DynamicObject valuesource = assisType.getDynamicObject("assistanttype");
                    if (valuesource == null) {
                        continue;
                    }
                    entityId = "bos_assistantdata_detail";
                } else {
                    continue;
                }
                AssistTreeStyleVO styleVO = new AssistTreeStyleVO();
                if (grpEntity.contains(entityId)) {
                    //需要重分类的档案类型
                    Long value = (Long) model.getValue("groupstandard_id", i);
                    // A grouped entity without a chosen standard (id 0) is skipped and the scan
                    // moves on to the next row.
                    if (value == 0) {
                        continue;
                    }
                    styleVO.setCategory(value);
                }
                styleVO.setShowType(showType.getValue());
                styleVO.setEntityId(entityId);
                styleVO.setAssistProp(assisType.getString("flexfield"));
                styleVO.setSpecificLevel(assistLevel);
                return Optional.of(styleVO);
            }
        }

        return Optional.empty();
    }

    /**
     * Fills the entry either from the drill-through query that opened the report or from a saved
     * scheme; the firstHyperQuery page-cache flag lets the query path run only once per page,
     * after which scheme loads take over.
     */
    @Override
    public void loadOtherEntryFilter(DynamicObject scheme) {
        IDataModel model = getModel();
        MainEntityType type = model.getDataEntityType();
        EntryProp entryProp = (EntryProp) type.getProperty("entryentity");

        ReportQueryParam queryParam = ((ReportShowParameter) getView().getFormShowParameter()).getReportQueryParam();
        String firstHyperQuery = getPageCache().get("firstHyperQuery");
        if (queryParam != null && !Objects.equals(firstHyperQuery, "true")) {  //首次联查进入界面
            FilterInfo filter = queryParam.getFilter();
            List<FilterItemInfo> flexFilterItems = filter.getFlexFilterItems();

            // Blank property names are left out of the lookup.
            Set<String> flexFields = new HashSet<>(flexFilterItems.size());
            for (FilterItemInfo item : flexFilterItems) {
                String flex = item.getPropName();
                if (!StringUtils.isEmpty(flex)) {
                    flexFields.add(flex);
                }
            }

            // Assist types are fetched in one cached load and re-keyed by flexfield, so each
            // filter item can be matched by name.
            Map<Object, DynamicObject> asstTypeMap = BusinessDataServiceHelper.loadFromCache("bd_asstacttype", new QFilter[]{new QFilter("flexfield", "in", flexFields)});

            Map<String, DynamicObject> flexFieldAndAssMap = new HashMap<>(asstTypeMap.size());
            for (DynamicObject assType : asstTypeMap.values()) {
                flexFieldAndAssMap.put(assType.getString("flexfield"), assType);
            }

            // Existing rows are removed so the entry holds only drill-through items that match a
            // known assist type; items without a match add no row.
            model.deleteEntryData("entryentity");
            for (FilterItemInfo item : flexFilterItems) {
                String flex = item.getPropName();
                if (kd.bos.util.StringUtils.isEmpty(flex)) {
                    continue;
                }

                DynamicObject asstType = flexFieldAndAssMap.get(flex);
                if (asstType != null) {
                    String entityNumber = null;
                    String valueType = asstType.getString("valuetype");
                    // Types that are neither "1" nor "2" keep entityNumber null and get their
                    // filter value as free text.
                    if ("2".equals(valueType)) {
                        entityNumber = "bos_assistantdata_detail";
                    } else if ("1".equals(valueType)) {
                        DynamicObject valueSource = asstType.getDynamicObject("valuesource");
                        // A base-data type without a valuesource adds no row.
                        if (valueSource == null) {
                            continue;
                        }
                        entityNumber = valueSource.getString("id");
                    }

                    int rowIndex = model.createNewEntryRow("entryentity");
                    model.setValue("fieldname", asstType.getPkValue(), rowIndex);
                    if (entityNumber != null) {
                        //维护辅助核算的基础资料的数据类型(动态类型) 辅助核算表头字段
                        MulBasedataProp prop = (MulBasedataProp) entryProp.getDynamicCollectionItemPropertyType().getProperty("value");
                        // The shared value field and its fbasedataid item are both retyped to this
                        // row's entity before the ids are set, so those ids are read as records of
                        // that entity.
                        prop.setBaseEntityId(entityNumber);
                        BasedataProp baseProp = (BasedataProp) prop.getItemType().getProperties().get("fbasedataid");
                        baseProp.setBaseEntityId(entityNumber);
                        baseProp.setComplexType(EntityMetadataCache.getDataEntityType(entityNumber));

                        // Only a Set value is copied as ids; any other value type leaves value
                        // empty for that row.
                        if (item.getValue() instanceof Set) {
                            Set<?> pkSet = (Set) item.getValue();
                            model.setValue("value", pkSet.toArray(new Object[0]), rowIndex);
                        }
                    } else {
                        model.setValue("textinput", item.getValue(), rowIndex);
                    }
                }
            }
            // Set after the rebuild so later loads on this page take the scheme branch.
            getPageCache().put("firstHyperQuery", "true");
        } else {
            // Copies scheme rows into the model by index; rows the model already has beyond the
            // scheme's size are left as they are.
            DynamicObjectCollection entryEntity = scheme.getDynamicObjectCollection("entryentity");
            int count = model.getEntryRowCount("entryentity");
            String[] fields = getFields();
            for (int i = 0; i < entryEntity.size(); i++) {
                if (i >= count) {   //当切换辅助核算方案的时候，模型中的数据可能比展示的更少
                    model.createNewEntryRow("entryentity");
                }
                DynamicObject dyn = entryEntity.get(i);
                for (String field : fields) {
                    // groupstandard depends on the row's fieldname already being in the model,
                    // since fieldname is not among getFields; the property is retyped to the
                    // matching grouping form before its id is set, and rows without a grouped
                    // entity get null.
                    if (field.equals(GROUP_STANDARD)) {
                        DynamicObject fieldNameDyn = (DynamicObject) model.getValue("fieldname", i);
                        DynamicObject valuesource;
                        if (fieldNameDyn != null && (valuesource = fieldNameDyn.getDynamicObject("valuesource")) != null && grpEntity.contains(valuesource.getString("id"))) {
                            String formId = valuesource.getString("id") + GROUP_STANDARD;
                            BasedataProp prop = (BasedataProp) entryProp.getDynamicCollectionItemPropertyType().getProperty(GROUP_STANDARD);
                            prop.setBaseEntityId(formId);
                            prop.setComplexType(EntityMetadataCache.getDataEntityType(formId));
                            Object val = dyn.get(field + "_id");
                            model.setValue(GROUP_STANDARD, val, i);
                        } else {
                            model.setValue(GROUP_STANDARD, null, i);
                        }
                    } else {
                        Object val = dyn.get(field);
                        model.setValue(field, val, i);
                    }
                }
            }
        }
    }
}
