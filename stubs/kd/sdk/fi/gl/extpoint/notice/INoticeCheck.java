// Stand-in for the SDK extension point of the general ledger's notice check: an extension may veto
// the manual check of the sent and received notices (false stops it).
package kd.sdk.fi.gl.extpoint.notice;

import kd.bos.report.ReportList;

public interface INoticeCheck {
    Boolean extCheck(ReportList send, ReportList receive);
}
