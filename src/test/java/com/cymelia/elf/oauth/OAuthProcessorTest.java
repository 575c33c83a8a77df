package com.cymelia.elf.oauth;

import static com.cymelia.elf.oauth.TestHost.ALICE;
import static com.cymelia.elf.oauth.TestHost.BOB;
import static com.cymelia.elf.oauth.TestHost.REDIRECT;
import static com.cymelia.elf.oauth.TestHost.SERVICE;
import static com.cymelia.elf.oauth.TestHost.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class OAuthProcessorTest {

    private static final String VALID = "<UserName>alice</UserName><ClientName>Photos</ClientName>";
    private static final String INVALID = "<Response><validateAccessToken><Invalid /></validateAccessToken></Response>";

    @Test
    void registerAndDeregisterClient() throws Exception {
        TestHost host = new TestHost();
        String client = host.registerClient();
        assertTrue(client.contains("handle=\"13\"><OAuthClient><name>Photos</name><ID>"));
        assertTrue(value(client, "ID").matches("\\d+"));
        assertTrue(value(client, "secret").length() > 0);
        assertTrue(client.contains("<redirectURI>" + REDIRECT + "</redirectURI></OAuthClient><Owned><owner>3</owner></Owned>"
                + "<AccessControlled><aclId>11</aclId></AccessControlled>"));
        host.addAccessToken();

        assertEquals("<Response><deregisterClient /></Response>", host.call(ALICE, "deregisterClient", "clientHandle", "13"));
        assertEquals("<found><objects /></found>", host.search(TestHost.CLIENTS));
        assertEquals("<found><objects /></found>", host.search(
                "PREFIX T: <com.cymelia.xcm.elf.OAuthAccessToken/> SELECT ?c WHERE { ?principal T:client ?c . }"));
        assertTrue(host.call(ALICE, "deregisterClient", "clientHandle", "13").startsWith("<error code=\"2\">"));
    }

    @Test
    void validateClient() throws Exception {
        TestHost host = new TestHost();
        String client = host.registerClient();
        String id = value(client, "ID");
        String secret = value(client, "secret");
        assertEquals("13", value(host.call(SERVICE, "validateClient", "clientID", id, "clientSecret", secret, "redirectURI", REDIRECT), "ClientHandle"));
        assertEquals("", value(host.call(SERVICE, "validateClient", "clientID", id, "clientSecret", "wrong"), "ClientHandle"));
        assertEquals("", value(host.call(SERVICE, "validateClient", "clientID", id, "redirectURI", "https://other/cb"), "ClientHandle"));
        assertEquals("", value(host.call(SERVICE, "validateClient", "clientID", "1 || true"), "ClientHandle"));
        assertTrue(host.call(ALICE, "validateClient", "clientID", id).startsWith("<error code=\"1051\">"));
    }

    @Test
    void grantAndValidateCode() throws Exception {
        TestHost host = new TestHost();
        host.registerClient();
        String code = grant(host);
        String[] validate = { "code", code, "clientHandle", "13", "redirectURI", REDIRECT };
        assertEquals("3", value(host.call(SERVICE, "validateGrantCode", validate), "UserHandle"));
        assertNull(value(host.call(SERVICE, "validateGrantCode", validate), "UserHandle"));

        String other = grant(host);
        assertNull(value(host.call(SERVICE, "validateGrantCode", "code", other, "clientHandle", "14", "redirectURI", REDIRECT), "UserHandle"));
        assertTrue(host.call(SERVICE, "validateGrantCode", "code", "", "clientHandle", "13", "redirectURI", REDIRECT)
                .startsWith("<error code=\"6\">"));
        assertTrue(host.call(ALICE, "grantAuthorization", "clientHandle", "13", "redirectURI", REDIRECT, "state", "s1", "allowed", "false")
                .contains(REDIRECT + "?error=access_denied&amp;state=s1<"));

        OAuthCodeRepository codes = host.host.injector.getInstance(OAuthCodeRepository.class);
        List<String> granted = IntStream.range(0, 20000).parallel().mapToObj(i -> codes.addGrantedCode("3", "13", REDIRECT)).collect(Collectors.toList());
        assertTrue(granted.stream().allMatch(c -> codes.getGrantedCode(c) != null));
    }

    /** grantAuthorization as alice; the code from the redirect URI, which also holds the state. */
    private static String grant(TestHost host) {
        String answer = host.call(ALICE, "grantAuthorization", "clientHandle", "13", "redirectURI", REDIRECT, "state", "s1", "allowed", "true");
        Matcher redirect = Pattern.compile(Pattern.quote(REDIRECT) + "\\?code=([^&]+)&amp;state=s1<").matcher(answer);
        assertTrue(redirect.find(), answer);
        return URLDecoder.decode(redirect.group(1), StandardCharsets.UTF_8);
    }

    @Test
    void addAndValidateAccessToken() throws Exception {
        TestHost host = new TestHost();
        host.registerClient();
        String added = host.addAccessToken();
        String token = value(added, "AccessToken");
        assertEquals(40, token.length());
        assertTrue(value(added, "RefreshToken").length() > 0);
        assertEquals("3600", value(added, "ExpireIn"));
        assertTrue(host.validate(token).contains(VALID));

        String second = value(host.addAccessToken(), "AccessToken");
        assertEquals(INVALID, host.validate(token));
        assertTrue(host.validate(second).contains(VALID));
        assertEquals(INVALID, host.validate("short"));
        assertEquals(INVALID, host.validate("x".repeat(40)));
    }

    @Test
    void tokenPastItsTimeIsExpired() throws Exception {
        TestHost host = new TestHost("true", -1, "true", "true");
        host.registerClient();
        assertTrue(host.validate(value(host.addAccessToken(), "AccessToken")).contains("<Expired />"));
    }

    @Test
    void refreshWithRotation() throws Exception {
        TestHost host = new TestHost();
        host.registerClient();
        String added = host.addAccessToken();
        String refreshToken = value(added, "RefreshToken");
        assertNull(value(host.call(SERVICE, "validateRefreshToken", "refreshToken", refreshToken, "clientHandle", "99"), "TokenHandle"));
        assertEquals("<Response><validateRefreshToken /></Response>", host.call(SERVICE, "validateRefreshToken", "refreshToken", "abc", "clientHandle", "13"));
        String handle = value(host.call(SERVICE, "validateRefreshToken", "refreshToken", refreshToken, "clientHandle", "13"), "TokenHandle");

        String refreshed = host.call(SERVICE, "refreshAccessToken", "tokenHandle", handle);
        assertEquals(INVALID, host.validate(value(added, "AccessToken")));
        assertTrue(host.validate(value(refreshed, "AccessToken")).contains(VALID));
        assertNotEquals(refreshToken, value(refreshed, "RefreshToken"));
        assertEquals(handle, value(host.call(SERVICE, "validateRefreshToken", "refreshToken", value(refreshed, "RefreshToken"), "clientHandle", "13"), "TokenHandle"));

        host.answer("<set handle=\"" + handle + "\"><request><objects><object handle=\"" + handle
                + "\"><com.cymelia.xcm.elf.OAuthAccessToken><refreshToken>ab+cd/ef</refreshToken></com.cymelia.xcm.elf.OAuthAccessToken></object></objects></request></set>");
        assertEquals(handle, value(host.call(SERVICE, "validateRefreshToken", "refreshToken", "ab cd/ef", "clientHandle", "13"), "TokenHandle"));
    }

    @Test
    void refreshWithoutRotationOrRefreshable() throws Exception {
        TestHost host = new TestHost("true", 60, "true", "false");
        host.registerClient();
        String handle = value(host.call(SERVICE, "validateRefreshToken", "refreshToken", value(host.addAccessToken(), "RefreshToken"), "clientHandle", "13"), "TokenHandle");
        String refreshed = host.call(SERVICE, "refreshAccessToken", "tokenHandle", handle);
        assertTrue(host.validate(value(refreshed, "AccessToken")).contains(VALID));
        assertNull(value(refreshed, "RefreshToken"));

        host.answer("<service><setConfig><config>" + TestHost.config("true", 60, "false", "false") + "</config></setConfig></service>");
        assertEquals("<Response><refreshAccessToken><refused /></refreshAccessToken></Response>",
                host.call(SERVICE, "refreshAccessToken", "tokenHandle", handle));
    }

    @Test
    void revokeAuthorizationInvalidatesTheToken() throws Exception {
        TestHost host = new TestHost();
        host.registerClient();
        String added = host.addAccessToken();
        String handle = value(host.call(SERVICE, "validateRefreshToken", "refreshToken", value(added, "RefreshToken"), "clientHandle", "13"), "TokenHandle");
        assertEquals("<Response><revokeAuthorization /></Response>", host.call(ALICE, "revokeAuthorization", "tokenHandle", handle));
        assertEquals(INVALID, host.validate(value(added, "AccessToken")));
    }

    @Test
    void kvServiceClients() throws Exception {
        TestHost host = new TestHost();
        String registered = host.call(BOB, "registerKVService", "serviceName", "ReportService", "owner", "4");
        assertEquals("13", value(registered, "clientHandle"));
        assertEquals("14", value(registered, "tokenHandle"));
        assertTrue(host.call(BOB, "registerKVService", "serviceName", "NoSuchService", "owner", "4").startsWith("<error code=\"2\">"));

        String owned = host.call(BOB, "getKVServiceClientIDbyOwner");
        assertTrue(host.call(ALICE, "getKVServiceClientIDbyOwner").startsWith("<error code=\"1051\">"));
        String id = value(owned, "ClientID");
        String token = value(host.call(ALICE, "requestTokenOfLoginUserForKVService", "clientID", id, "clientSecret", value(owned, "Secret")), "AccessToken");
        assertEquals(28, token.length());
        assertEquals(token, value(host.call(ALICE, "requestTokenOfLoginUserForKVService", "clientID", id, "clientSecret", value(owned, "Secret")), "AccessToken"));
        assertTrue(host.call(ALICE, "requestTokenOfLoginUserForKVService", "clientID", id, "clientSecret", "wrong").startsWith("<error code=\"1051\">"));
        assertTrue(host.call(ALICE, "requestTokenOfLoginUserForKVService", "clientID", id, "clientSecret", "").startsWith("<error code=\"6\">"));
        assertEquals("<resolved userHandle=\"3\" userName=\"alice\" clientName=\"ReportService\" />", host.answer("<resolve token=\"" + token + "\"/>"));
    }

    @Test
    void tokenOwner() throws Exception {
        TestHost host = new TestHost();
        host.registerClient();
        String token = value(host.addAccessToken(), "AccessToken");
        assertEquals("<UserHandle>2</UserHandle><ClientName>com.cymelia.elf.oauth.KVServiceImpl</ClientName>",
                owner(host, "svc-token-0000000001").replaceAll("<UserName>.*", ""));
        assertEquals("<UserHandle>3</UserHandle><ClientName>Photos</ClientName><UserName>alice</UserName>", owner(host, token));
        assertEquals("<UserHandle /><ClientName /><UserName />", owner(host, "y".repeat(40)));
        assertEquals("<resolved userHandle=\"3\" userName=\"alice\" clientName=\"Photos\" />", host.answer("<resolve token=\"" + token + "\"/>"));
        assertEquals("<resolved userHandle=\"\" userName=\"\" clientName=\"\" />", host.answer("<resolve token=\"" + "y".repeat(40) + "\"/>"));
        assertTrue(host.call("token=\"" + "y".repeat(40) + "\"", "getKVServiceClientIDbyOwner").startsWith("<error>No user for token"));
    }

    private static String owner(TestHost host, String token) {
        return host.call(SERVICE, "getTokenOwnerHandle", "tokenID", token).replaceAll(".*<getTokenOwnerHandle>|</getTokenOwnerHandle>.*", "");
    }

    @ParameterizedTest
    @ValueSource(strings = { "<objects><object handle=\"3\"><com.cymelia.xcm.elf.Inactive/></object></objects>",
            "<prefixes><prefix name=\"Off\">com.cymelia.xcm.elf.Inactive/</prefix></prefixes><objects><object handle=\"3\"><Off/></object></objects>" })
    void inactiveUserTokensStopResolving(String request) throws Exception {
        TestHost host = new TestHost();
        host.registerClient();
        String token = value(host.addAccessToken(), "AccessToken");
        String resolve = "<resolve token=\"" + token + "\"/>";
        assertTrue(host.answer(resolve).startsWith("<resolved userHandle=\"3\""));

        assertTrue(host.answer("<set handle=\"3\"><request>" + request + "</request></set>").contains("<Inactive />"));
        assertTrue(host.answer(resolve).startsWith("<resolved userHandle=\"\""));
        assertTrue(host.call(SERVICE, "getTokenOwnerHandle", "tokenID", token).startsWith("<error code=\"5\">"));
    }
}
