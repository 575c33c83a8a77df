/* Stand-in for the host server: runs body() in the session of getToken() and puts the caller's session back. */
package com.cymelia.docushare.shadow.session;

import com.google.inject.Inject;
import com.cymelia.docushare.shadow.resource.ShadowAccess;

public abstract class WithShadowSession {

    @Inject
    private ShadowSessions sessions;

    @Inject
    private ShadowAccess shadowAccess;

    public abstract Object body() throws Exception;

    public abstract String getToken();

    public Object execute() throws Exception {
        String callerUser = sessions.getUser();
        String callerToken = sessions.getToken();
        sessions.enter(null, getToken());
        try {
            return body();
        } finally {
            sessions.enter(callerUser, callerToken);
        }
    }

    public ShadowAccess getShadowAccess() {
        return shadowAccess;
    }
}
