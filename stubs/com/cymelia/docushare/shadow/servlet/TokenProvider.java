/* Stand-in for the host server: the token of each KV service that the seed names, made once and kept. */
package com.cymelia.docushare.shadow.servlet;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.cymelia.docushare.shadow.resource.ShadowStore;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class TokenProvider {

    private final Map<String, String> tokens = new HashMap<String, String>();

    @Inject
    private TokenStringGenerator tokenStringGenerator;

    @Inject
    private ShadowStore store;

    /** null for a name that is not a KV service of the host. */
    public String getClientToken(String serviceName) {
        if (!store.isKVService(serviceName))
            return null;
        return tokens.computeIfAbsent(serviceName, name -> tokenStringGenerator.generateToken(40));
    }
}
