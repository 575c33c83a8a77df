/*
 * Keeps issued authorization codes in memory, mapping each code to its user handle, client handle,
 * redirect URI and expiry time.
 */
package com.cymelia.elf.oauth;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;

@Singleton
public class OAuthCodeRepository {

    /**
     * Value layout: index 0 is the user handle, 1 the client handle, 2 the redirect URI, and 3 the
     * expiry in epoch milliseconds as a string.
     */
    private ConcurrentHashMap<String, String[]> hmGrantedCodes = new ConcurrentHashMap<String, String[]>();
    private OAuthRdmGenerator oauthRdmGenerator = new OAuthRdmGenerator();

    @Inject
    public OAuthCodeRepository() {
    }

    protected String addGrantedCode(String userHandle, String clientHandle, String redirectURI) {
        String code = null;
        String[] grant = new String[] { userHandle, clientHandle, redirectURI, String.valueOf(calculateExpirationDate()) };
        do {
            code = oauthRdmGenerator.generateRdmBase64Str(24);
        } while (hmGrantedCodes.putIfAbsent(code, grant) != null);

        return code;
    }

    protected String[] getGrantedCode(String code) {
        return hmGrantedCodes.get(code);
    }

    protected void removeGrantedCode(String code) {
        hmGrantedCodes.remove(code);
    }

    private Long calculateExpirationDate() {
        Calendar cal = Calendar.getInstance();
        // Sets the expiry ten minutes ahead, so a code issued at 12:00 expires at 12:10.
        cal.add(Calendar.MINUTE, 10);
        return cal.getTimeInMillis();
    }
}
