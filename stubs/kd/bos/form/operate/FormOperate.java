// Stand-in for the host platform's form operation: its view. The host does the work of the plain
// kinds (save, disable ...) itself; an operation class the metadata names (a DefaultEntityOperate)
// does its own in invokeOperation.
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public OperationResult invokeOperation() {
        return new OperationResult();
    }
}
