// Stand-in for the host platform's flex (dimension) property: one dimension of a dimension group, as the
// dimension type basedata (bd_asstacttype) defines it: its flex field, value type ("1" basedata,
// "2" assistant data, "3" text), value source entity and name. The stand-in shows basedata by name.
package kd.bos.entity.flex;

import kd.bos.dataentity.entity.LocaleString;

public class FlexProperty {
    private final String flexField;
    private final String valueType;
    private final String valueSource;
    private final LocaleString name;

    public FlexProperty(String flexField, String valueType, String valueSource, String name) {
        this.flexField = flexField;
        this.valueType = valueType;
        this.valueSource = valueSource;
        this.name = new LocaleString(name);
    }

    public LocaleString getName() {
        return name;
    }

    public String getFlexField() {
        return flexField;
    }

    public String getValueType() {
        return valueType;
    }

    public String getValueSource() {
        return valueSource;
    }

    public DisplayStyle getDisplayStyle() {
        return new DisplayStyle("name");
    }

    /** How a dimension's value is shown: the property of its basedata shown. */
    public static class DisplayStyle {
        private final String displayProperty;

        public DisplayStyle(String displayProperty) {
            this.displayProperty = displayProperty;
        }

        public String getDisplayProperty() {
            return displayProperty;
        }
    }
}
