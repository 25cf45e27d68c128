// Stand-in for the host platform's form plug-in interface: what a confirm box and a closing child form answer to.
package kd.bos.form.plugin;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public interface IFormPlugin {
    void confirmCallBack(MessageBoxClosedEvent evt);

    void closedCallBack(ClosedCallBackEvent evt);
}
