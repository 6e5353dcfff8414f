package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.stub.Client;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open view of this page id, or null. */
    public IFormView getView(String pageId) {
        return Client.view(pageId);
    }
}
