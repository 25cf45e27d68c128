package kd.fi.gl.vo;

/**
 * 辅助核算树的显示方式: how a report shows an assist dimension as a tree (kept as JSON in the
 * report cache).
 */
public class AssistTreeStyleVO {

    /** 重分类标准 */
    private Long category;
    /** 显示层次 (AssistShowType) */
    private int showType;
    /** 取值来源 */
    private String entityId;
    /** 弹性域字段 */
    private String assistProp;
    /** 指定显示层次 */
    private int specificLevel;

    public Long getCategory() {
        return category;
    }

    public void setCategory(Long category) {
        this.category = category;
    }

    public int getShowType() {
        return showType;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getAssistProp() {
        return assistProp;
    }

    public void setAssistProp(String assistProp) {
        this.assistProp = assistProp;
    }

    public int getSpecificLevel() {
        return specificLevel;
    }

    public void setSpecificLevel(int specificLevel) {
        this.specificLevel = specificLevel;
    }
}
