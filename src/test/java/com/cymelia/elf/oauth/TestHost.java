package com.cymelia.elf.oauth;

import com.cymelia.docushare.host.HostExample;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host example on the seed, with the OAuth service started; commands go through its line method.
 */
class TestHost {

    static final String SERVICE = "token=\"svc-token-0000000001\"";
    static final String ALICE = "user=\"3\"";
    static final String BOB = "user=\"4\"";
    static final String REDIRECT = "https://photos.example/cb";
    static final String CLIENTS = "PREFIX OAuthClient: <com.cymelia.xcm.elf.OAuthClient/> SELECT ?ID WHERE { ?principal OAuthClient:ID ?ID . }";

    final HostExample host;

    TestHost() throws Exception {
        this("true", 60, "true", "true");
    }

    TestHost(String enable, int expireIn, String refreshable, String rotation) throws Exception {
        host = new HostExample("stubs/seed.xml");
        answer("<service><start mode=\"readWrite\"><token>svc-token-0000000001</token><config>"
                + config(enable, expireIn, refreshable, rotation) + "</config></start></service>");
    }

    static String config(String enable, int expireIn, String refreshable, String rotation) {
        return "<OAuthConfig><serviceAccount>2</serviceAccount><enable>" + enable + "</enable><tokenExpireIn>" + expireIn
                + "</tokenExpireIn><tokenRefreshable>" + refreshable + "</tokenRefreshable><enableRefreshTokenRotation>"
                + rotation + "</enableRefreshTokenRotation></OAuthConfig>";
    }

    String answer(String line) {
        return host.answer(line);
    }

    /** An OAuth command in the session of user="N" or token="T", its data given as name, value pairs. */
    String call(String session, String command, String... data) {
        StringBuilder elements = new StringBuilder();
        for (int i = 0; i < data.length; i += 2)
            elements.append('<').append(data[i]).append('>').append(data[i + 1]).append("</").append(data[i]).append('>');
        return answer("<service " + session + "><runCommand><command><request><command>" + command + "</command><data>"
                + elements + "</data></request></command></runCommand></service>");
    }

    String search(String sparql) {
        return answer("<search><![CDATA[" + sparql + "]]></search>");
    }

    /** Registers Photos as alice, the client with handle 13, and gives the search answer that holds it. */
    String registerClient() {
        call(ALICE, "registerClient", "clientName", "Photos", "redirectURI", REDIRECT);
        return search(CLIENTS);
    }

    /** A token for alice and client 13. */
    String addAccessToken() {
        return call(SERVICE, "addAccessToken", "userHandle", "3", "clientHandle", "13");
    }

    String validate(String token) {
        return call(SERVICE, "validateAccessToken", "tokenID", token);
    }

    /** The text of the first element of that name, or null when there is none. */
    static String value(String answer, String element) {
        Matcher matcher = Pattern.compile("<" + element + "(?: />|>([^<]*)</" + element + ">)").matcher(answer);
        return !matcher.find() ? null : matcher.group(1) == null ? "" : matcher.group(1);
    }
}
