// Stand-in for the host platform's print event: a widget was output on a page with a value.
package kd.bos.print.core.plugin.event;

import kd.bos.print.core.data.field.Field;

public class AfterOutputWidgetEvent {
    private final String widgetKey;
    private final int pageIndex;
    private final Field outputValue;

    public AfterOutputWidgetEvent(String widgetKey, int pageIndex, Field outputValue) {
        this.widgetKey = widgetKey;
        this.pageIndex = pageIndex;
        this.outputValue = outputValue;
    }

    public String getWidgetKey() {
        return widgetKey;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public Field getOutputValue() {
        return outputValue;
    }
}
