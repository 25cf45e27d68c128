package kd.fi.gl.formplugin;

/**
 * 往来通知单列表 (gl_acnotice_list over gl_acnotice): its check report is gl_acnoticecheck, its check log gl_acnoticechecklog.
 */
public class ACNoticeList extends AbstractNoticeList {

	@Override
	protected String getNoticeCheckFormId() {
		return "gl_acnoticecheck";
	}

	@Override
	protected String getCheckLogEntity() {
		return "gl_acnoticechecklog";
	}
}
