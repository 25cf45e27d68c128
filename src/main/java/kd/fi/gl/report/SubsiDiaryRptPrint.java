package kd.fi.gl.report;

import kd.bos.print.core.plugin.AbstractPrintPlugin;

/**
 * Print plug-in of the subsidiary-ledger tree report (明细账树形报表). Its print runs on the
 * template's own data sources; the subsidiary-ledger print plug-ins log under this class.
 */
public class SubsiDiaryRptPrint extends AbstractPrintPlugin {
}
