package com.cymelia.elf.oauth;

import static com.cymelia.elf.oauth.TestHost.ALICE;
import static com.cymelia.elf.oauth.TestHost.SERVICE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class KVServiceImplTest {

    @Test
    void stopAndModesStopAndStartTheService() throws Exception {
        TestHost host = new TestHost();
        assertEquals("<service><stop><status>true</status></stop></service>", host.answer("<service><stop/></service>"));
        assertTrue(host.call(ALICE, "registerClient", "clientName", "A", "redirectURI", "b").startsWith("<error code=\"1038\">"));

        host.answer("<service><changeMode mode=\"readWrite\"/></service>");
        assertEquals("<Response><registerClient /></Response>", host.call(ALICE, "registerClient", "clientName", "A", "redirectURI", "b"));
        assertEquals("<service><changeMode><status>true</status></changeMode></service>",
                host.answer("<service><changeMode mode=\"readOnly\"/></service>"));
        assertTrue(host.call(ALICE, "registerClient", "clientName", "A", "redirectURI", "b").startsWith("<error code=\"1038\">"));
    }

    @Test
    void setConfigSwapsTheConfiguration() throws Exception {
        TestHost host = new TestHost();
        host.registerClient();
        String token = TestHost.value(host.addAccessToken(), "AccessToken");
        assertEquals("<service><setConfig><status>true</status></setConfig></service>", host.answer(
                "<service><setConfig><config>" + TestHost.config("false", 60, "true", "true") + "</config></setConfig></service>"));
        assertTrue(host.validate(token).startsWith("<error code=\"5\">"));
    }

    @Test
    void otherServiceCommands() throws Exception {
        TestHost host = new TestHost();
        assertEquals("<service><checkConfig><status>true</status></checkConfig></service>",
                host.answer("<service><checkConfig><config/></checkConfig></service>"));
        assertEquals("", host.answer("<service><diagnostics/></service>"));
        Matcher schema = Pattern.compile("src=\"shadow:([^\"]+)\"").matcher(host.answer("<service><getConfigSchema/></service>"));
        assertTrue(schema.find());
        assertNotNull(KVServiceImpl.class.getResource(schema.group(1)));
        assertEquals("<service><noCommand><status>false</status><problem>No command given</problem></noCommand></service>",
                host.answer("<service/>"));
        assertTrue(host.answer("<service><unknown/></service>").startsWith("<error>"));
        assertTrue(host.call(SERVICE, "unknownCommand").startsWith("<error code=\"6\">"));
    }
}
