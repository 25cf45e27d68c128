/*
 * Runs an upgrade service chosen on the form. After the execute operation, it loads the class
 * named in the class field, calls its pre-SQL step and writes the outcome to the result field
 * along with a notification.
 */
package kd.fi.gl.formplugin;

import kd.bos.dataentity.TypesContainer;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

/**
 * 通用升级插件
 * 
 */
public class GLAdmin extends AbstractFormPlugin {
	private static final Log LOGGER = LogFactory.getLog(GLAdmin.class);
	private static final String RESULT = "resultinfo";

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs)
	{
		// Other operations are ignored.
		if (!"execute".equals(afterDoOperationEventArgs.getOperateKey())) {
			return;
		}
		
		String className = (String)this.getModel().getValue("class");
		
		try {
			Class<?> pluginClazz = TypesContainer.getOrRegister(className);
			IUpgradeService instance = (IUpgradeService)pluginClazz.newInstance();
			// The step is called with all four arguments null. Success stores the service log, and
			// failure stores both the log and the error text.
			UpgradeResult result = instance.beforeExecuteSqlWithResult(null, null, null, null);
			if (result.isSuccess()) {
				this.getView().showSuccessNotification("execute success");
				this.getModel().setValue(RESULT, result.getLog());
			} else {
				this.getView().showErrorNotification("execute failed");
				
				this.getModel().setValue(RESULT, String.format("log:%s, errorinfo: %s", result.getLog(),result.getErrorInfo()));
				
			}
		} catch (Exception e) {
			// A failure to load, instantiate or cast the class, or an error thrown by the step,
			// shows an error and stores the stack trace.
			this.getView().showErrorNotification("exception happens");
			this.getModel().setValue(RESULT, ExceptionUtils.getExceptionStackTraceMessage(e));
		}
	}
}
