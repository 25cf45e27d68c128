package kd.fi.gl.formplugin;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Base of the lists of period-end processing schemes (期末处理方案, e.g. the voucher amortisation
 * schemes). The schemes' own jobs (extra columns, voucher drill-through, export of assist groups)
 * are the subclasses'; the list events they override are the host list plug-in's.
 */
public abstract class AbstractFinalProcessList extends AbstractListPlugin {
}
