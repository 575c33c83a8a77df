/*
 * Stand-in for the host server: the current shadow session, a login user or a token (neither for
 * the host itself), and the scope that keeps one instance per session.
 */
package com.cymelia.docushare.shadow.session;

import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.Scope;

import java.util.HashMap;
import java.util.Map;

public class ShadowSessions implements Scope {

    private String user;
    private String token;
    private final Map<String, Map<Key<?>, Object>> instances = new HashMap<String, Map<Key<?>, Object>>();

    public void enter(String user, String token) {
        this.user = user;
        this.token = token;
    }

    public String getUser() {
        return user;
    }

    public String getToken() {
        return token;
    }

    @SuppressWarnings("unchecked")
    public <T> Provider<T> scope(final Key<T> key, final Provider<T> unscoped) {
        return () -> {
            Map<Key<?>, Object> session = instances.computeIfAbsent(user + "/" + token, k -> new HashMap<Key<?>, Object>());
            if (!session.containsKey(key))
                session.put(key, unscoped.get());
            return (T) session.get(key);
        };
    }
}
