package kd.fi.gl.flex;

import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;

/**
 * 弹性域项目: one flex field of an assist group and its property (value source, name).
 */
public class FlexItem {

    private final String flexField;

    public FlexItem(String flexField) {
        this.flexField = flexField;
    }

    public FlexProperty getFlexProperty() {
        return FlexEntityMetaUtils.getFlexProperty(flexField);
    }
}
