/* Stand-in for the host server: its Guice module, the sessions and their scope. */
package com.cymelia.docushare.host;

import com.google.inject.AbstractModule;
import com.cymelia.docushare.shadow.session.ShadowSessionScoped;
import com.cymelia.docushare.shadow.session.ShadowSessions;

public class HostModule extends AbstractModule {

    @Override
    protected void configure() {
        ShadowSessions sessions = new ShadowSessions();
        bind(ShadowSessions.class).toInstance(sessions);
        bindScope(ShadowSessionScoped.class, sessions);
    }
}
