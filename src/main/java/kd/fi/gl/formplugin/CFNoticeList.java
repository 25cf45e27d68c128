package kd.fi.gl.formplugin;

/**
 * 现金流量通知单列表 (gl_cfnotice_list over gl_cfnotice): its check report is gl_cfnoticecheck, its check log gl_cfnoticechecklog.
 */
public class CFNoticeList extends AbstractNoticeList {

	@Override
	protected String getNoticeCheckFormId() {
		return "gl_cfnoticecheck";
	}

	@Override
	protected String getCheckLogEntity() {
		return "gl_cfnoticechecklog";
	}
}
