/*
 * Ties BaseDataConstant's loading to bos_assistantdata_detail and adds the key of the data's
 * category.
 */
package kd.fi.gl.constant.basedata;

import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * 辅助资料(bos_assistantdata_detail)的字段.
 */
public class AssistantDataDetailConstant extends BaseDataConstant {

    /** 辅助资料类别 */
    public static final PropertyKey Entity_Group = new PropertyKey("group");

    public AssistantDataDetailConstant() {
        super("bos_assistantdata_detail");
    }
}
