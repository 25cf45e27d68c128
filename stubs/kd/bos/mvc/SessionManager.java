// Stand-in for the host platform's session: the open pages by page id.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import standin.Host;

public final class SessionManager {
    private SessionManager() {
    }

    public static SessionManager getCurrent() {
        return new SessionManager();
    }

    public IFormView getView(String pageId) {
        return Host.get().page(pageId);
    }
}
