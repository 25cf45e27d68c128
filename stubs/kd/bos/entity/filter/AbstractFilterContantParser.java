// Stand-in for the host platform's filter constant parser plug-in: turns a custom compare type
// ("current period" and the like) into a QFilter or a script filter; the base gives none.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public abstract class AbstractFilterContantParser {
    /** What the host asks of the parser for a filter row: its QFilter. */
    public QFilter parse(FilterContantParserArgs args) {
        return getQFilter(args);
    }

    protected QFilter getQFilter(FilterContantParserArgs args) {
        return null;
    }

    protected String getScriptFilter(FilterContantParserArgs args) {
        return null;
    }
}
