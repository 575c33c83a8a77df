/*
 * Stand-in for the host server: a host example that loads the OAuth plug-in through OAuthModule,
 * creates its KV service and answers one XML element a line from standard input:
 * <service [user="N" | token="T"]>...</service>, <resolve token="T"/>, <search>SPARQL</search> and
 * <set handle="N"><request>...</request></set>.
 */
package com.cymelia.docushare.host;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.cymelia.docushare.shadow.error.WebUserException;
import com.cymelia.docushare.shadow.features.SparqlSearch;
import com.cymelia.docushare.shadow.resource.ShadowAccess;
import com.cymelia.docushare.shadow.resource.ShadowStore;
import com.cymelia.docushare.shadow.servlet.KVServiceProcessor;
import com.cymelia.docushare.shadow.servlet.TokenInterpreter;
import com.cymelia.docushare.shadow.session.ShadowSessions;
import com.cymelia.docushare.util.JDOMUtil;
import com.cymelia.elf.kolvir.KVException;
import com.cymelia.elf.kolvir.KVService;
import com.cymelia.elf.oauth.KVServiceImpl;
import com.cymelia.elf.oauth.OAuthModule;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class HostExample {

    public final Injector injector = Guice.createInjector(new OAuthModule(), new HostModule());
    private final KVService oauthService = injector.getInstance(KVServiceImpl.class);
    private final ShadowSessions sessions = injector.getInstance(ShadowSessions.class);
    private final TokenInterpreter tokenInterpreter = injector.getInstance(TokenInterpreter.class);

    public HostExample(String seedPath) throws JDOMException, IOException {
        injector.getInstance(ShadowStore.class).load(seedPath);
        injector.getInstance(KVServiceProcessor.class).register(KVServiceImpl.OAUTH_SERVICE, oauthService);
    }

    public static void main(String[] args) throws Exception {
        HostExample host = new HostExample(args.length > 0 ? args[0] : "stubs/seed.xml");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;)
            if (!line.isBlank())
                System.out.println(host.answer(line));
    }

    /** The answer to one input line, on one line; errors become <error [code="N"]>message</error>. */
    public String answer(String line) {
        try {
            return JDOMUtil.jdomToString(dispatch(new SAXBuilder().build(new StringReader(line)).getRootElement()));
        } catch (KVException e) {
            return toLine(error(e).setAttribute("code", String.valueOf(e.getCode())));
        } catch (Exception e) {
            return toLine(error(e));
        } finally {
            sessions.enter(null, null);
        }
    }

    private Document dispatch(Element input) {
        switch (input.getName()) {
        case "service":
            return service(input);
        case "resolve":
            String token = input.getAttributeValue("token");
            return new Document(new Element("resolved")
                    .setAttribute("userHandle", orEmpty(tokenInterpreter.getUserHandle(token)))
                    .setAttribute("userName", orEmpty(tokenInterpreter.getUserName(token)))
                    .setAttribute("clientName", orEmpty(tokenInterpreter.getClientName(token))));
        case "search":
            return injector.getInstance(SparqlSearch.class)
                    .doSearch(new ByteArrayInputStream(input.getText().getBytes(StandardCharsets.UTF_8)));
        case "set":
            String uri = "/object/" + input.getAttributeValue("handle") + "/falcon/properties";
            ShadowAccess shadowAccess = injector.getInstance(ShadowAccess.class);
            shadowAccess.postRepresentation(uri, new Document((Element) input.getChild("request").clone()));
            return shadowAccess.get(uri);
        default:
            throw new WebUserException("Unknown input " + input.getName());
        }
    }

    /** Runs the service element in the session that its user or token attribute names. */
    private Document service(Element input) {
        String user = input.getAttributeValue("user");
        String token = input.getAttributeValue("token");
        if (token != null && tokenInterpreter.getUserHandle(token) == null)
            throw new WebUserException("No user for token " + token);
        input.removeAttribute("user");
        input.removeAttribute("token");
        sessions.enter(user, token);
        return oauthService.process(new Document((Element) input.detach()));
    }

    private static Element error(Exception e) {
        return new Element("error").setText(String.valueOf(e.getMessage()));
    }

    private static String toLine(Element element) {
        return JDOMUtil.jdomToString(new Document(element));
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
