/*
 * Holds one OAuth client handle per shadow session; set keeps only the first non-null value, later
 * calls are ignored, and get returns null until then.
 */
package com.cymelia.elf.oauth;

import com.google.inject.Inject;
import com.cymelia.docushare.shadow.session.ShadowSessionScoped;
import com.cymelia.docushare.util.guice.MutableProvider;

@ShadowSessionScoped
public class OAuthClientHandleProvider implements MutableProvider<String> {

    private String clientHandle = null;

    @Inject
    OAuthClientHandleProvider() {
    }

    public void set(String s) {
        if (clientHandle == null)
            clientHandle = s;
    }

    public String get() {
        return clientHandle;
    }
}
