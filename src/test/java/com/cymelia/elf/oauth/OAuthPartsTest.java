package com.cymelia.elf.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cymelia.docushare.util.JDOMUtil;
import com.cymelia.elf.oauth.util.OAuthShadowAccessFactory;
import com.google.inject.Injector;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.junit.jupiter.api.Test;

class OAuthPartsTest {

    private static final String BASE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-+.~";

    @Test
    void generateTokenLeadsWithTheDigitsOfTheTime() {
        long before = System.currentTimeMillis();
        String token = new OAuthRdmGenerator().generateToken(40);
        long after = System.currentTimeMillis();
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < 13; i++)
            digits.append(BASE.indexOf(token.charAt(i)) / 6);
        long time = Long.parseLong(digits.toString());
        assertTrue(before <= time && time <= after, token);
        assertEquals(40, token.length());
    }

    @Test
    void generateOAuthTokenLaysOutTheHandles() {
        OAuthRdmGenerator generator = new OAuthRdmGenerator();
        String token = generator.generateOAuthToken(40, "3", "13");
        assertEquals(40, token.length());
        assertEquals("D0BD0", token.substring(0, 5));
        assertTrue(BASE.indexOf(token.charAt(5)) < 60);
        String base64 = generator.generateRdmBase64Str(40);
        assertFalse(base64.contains("="));
        assertEquals(54, base64.length());
    }

    @Test
    void shadowAccessRunsItsCommands() throws Exception {
        Injector injector = new TestHost().host.injector;
        OAuthShadowAccessFactory factory = injector.getInstance(OAuthShadowAccessFactory.class);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("command", "post");
        map.put("uri", "/falcon/object");
        map.put("xml", "<request><object class=\"C\"><C><p>v</p></C></object></request>");
        assertEquals("<objects><object handle=\"13\" /></objects>", JDOMUtil.jdomToString((Document) factory.create("t", map).execute()));

        map.put("command", "get");
        map.put("uri", "/object/13/falcon/properties");
        assertEquals("<found><objects><object class=\"C\" handle=\"13\"><C><p>v</p></C></object></objects></found>",
                JDOMUtil.jdomToString((Document) factory.create("t", map).execute()));

        map.put("command", "searchdb");
        assertNull(factory.create("t", map).execute());
        map.put("query", new ByteArrayInputStream("PREFIX C: <C/> SELECT ?p WHERE { ?principal C:p ?p . }".getBytes(StandardCharsets.UTF_8)));
        assertEquals("<found><objects><object class=\"C\" handle=\"13\"><C><p>v</p></C></object></objects></found>",
                JDOMUtil.jdomToString((Document) factory.create("t", map).execute()));

        map.remove("command");
        assertThrows(Exception.class, () -> factory.create("t", map).execute());
    }

    @Test
    void clientHandleProviderKeepsTheFirstHandle() throws Exception {
        Injector injector = new TestHost().host.injector;
        injector.getInstance(OAuthClientHandleProvider.class).set("13");
        injector.getInstance(OAuthClientHandleProvider.class).set("14");
        assertEquals("13", injector.getInstance(OAuthClientHandleProvider.class).get());
    }
}
