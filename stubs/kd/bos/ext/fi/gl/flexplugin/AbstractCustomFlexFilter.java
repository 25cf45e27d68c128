// Stand-in for the sibling finance app's extension point: a plug-in (named in the store's
// gl_flexplugin objects) that gives the filter of a flex field's bank account picker.
package kd.bos.ext.fi.gl.flexplugin;

public abstract class AbstractCustomFlexFilter {
    public abstract FilterInfo getCustomFilter(FilterArgs args);
}
