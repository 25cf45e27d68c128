package kd.fi.gl.constant.basedata;

import kd.fi.gl.finalprocess.info.scheme.PropertyKey;

/**
 * 核算维度(bd_asstacttype)的字段.
 */
public class AsstactTypeConstant extends BaseDataConstant {

    /** 值来源: the base data entity the values come from */
    public static final PropertyKey Entity_BaseDataType = new PropertyKey("valuesource");
    /** 辅助资料类别 */
    public static final PropertyKey Entity_AssistantType = new PropertyKey("assistanttype");
    /** 值类型: "1" base data, "2" assistant data, "3" manual text */
    public static final PropertyKey Entity_ValueType = new PropertyKey("valuetype");

    public AsstactTypeConstant() {
        super("bd_asstacttype");
    }
}
