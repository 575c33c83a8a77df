/* Stand-in for the host server: the user of the current session, the login user or the one the TokenInterpreter gives for its token. */
package com.cymelia.docushare.shadow.features.elf;

import com.google.inject.Inject;
import com.cymelia.docushare.shadow.servlet.TokenInterpreter;
import com.cymelia.docushare.shadow.session.ShadowSessions;

public class UserHandleProvider {

    @Inject
    private ShadowSessions sessions;

    @Inject
    private TokenInterpreter tokenInterpreter;

    public String get() {
        return sessions.getUser() != null ? sessions.getUser() : tokenInterpreter.getUserHandle(sessions.getToken());
    }
}
