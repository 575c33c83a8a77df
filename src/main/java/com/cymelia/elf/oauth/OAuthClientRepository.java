/*
 * Stores and looks up OAuth client objects in the repository. Lookups fill SPARQL templates with a
 * client ID or owner and run them through SparqlSearch, or for KV service clients through a
 * token-bound access from OAuthShadowAccessFactory. They return the result document only when it
 * holds at least one object. registerClient builds a new OAuthClient object with a random ID and
 * secret, an owner and an ACL, then posts it; removeClient deletes a client by handle. Client IDs
 * go into the queries unquoted and are checked to be numeric first, while owners are escaped and
 * quoted.
 */
package com.cymelia.elf.oauth;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.cymelia.docushare.pipeline.restlet.Stuple;
import com.cymelia.docushare.shadow.features.SparqlSearch;
import com.cymelia.docushare.shadow.resource.ResourceAccess;
import com.cymelia.docushare.shadow.resource.ShadowAccess;
import com.cymelia.docushare.util.JDOMUtil;
import com.cymelia.elf.oauth.util.OAuthShadowAccessFactory;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.restlet.resource.ResourceException;

public class OAuthClientRepository {

    /**
     * Logs under the KVServiceImpl category, not under this class's name.
     */
    private static Logger cat = Logger.getLogger(KVServiceImpl.class.getName());

    /**
     * Finds a client by ID with its name, secret and redirect URI, keeping rows whose mixin
     * binding is not OAuthKVService; the %s takes the ID unquoted.
     */
    private final String SPRQL_QUERY_CLIENT = "#sparqlGenQueryName \"SPRQL_QUERY_CLIENT\"\n"
        + "BASE <http://localhost:8080/schema/>\n"
        + "PREFIX OAuthClient: <com.cymelia.xcm.elf.OAuthClient/>\n"
        + "\n"
        + "SELECT  ?name ?ID ?secret ?redirectURI   WHERE {\n"
        + "\n"
        + "    ?principal      OAuthClient:name             ?name .\n"
        + "    ?principal      OAuthClient:ID               ?ID.\n"
        + "    ?principal      OAuthClient:secret           ?secret .\n"
        + "    ?principal      OAuthClient:redirectURI      ?redirectURI .\n"
        + "    ?principal      a                     ?className .\n"
        + "    ?principal      a                     ?mixins .\n"
        + "\n"
        + "    FILTER(?className = \"com.cymelia.xcm.elf.OAuthClient\" && ?mixins !='com.cymelia.xcm.elf.OAuthKVService' && ?ID =%s )\n"
        + "}";

    /**
     * Finds KV service clients by owner; the %s sits inside double quotes, so the owner is escaped
     * first.
     */
    private final String SPRQL_QUERY_KVSERVICE_CLIENT_BY_OWNER = "#sparqlGenQueryName \"SPRQL_QUERY_KVSERVICE_CLIENT_BY_OWNER\"\n"
        + "BASE <http://localhost:8080/schema/>\n"
        + "PREFIX OAuthClient: <com.cymelia.xcm.elf.OAuthClient/>\n"
        + "PREFIX Owned: <com.cymelia.xcm.elf.Owned/>\n"
        + "\n"
        + "SELECT ?ID ?secret ?owner WHERE {\n"
        + "\n"
        + "    ?principal      OAuthClient:ID               ?ID.\n"
        + "    ?principal      OAuthClient:secret           ?secret .\n"
        + "    ?principal      Owned:owner             ?owner.\n"
        + "    ?principal      a                     ?className .\n"
        + "    ?principal      a                     ?mixins .\n"
        + "\n"
        + "    FILTER(?className = \"com.cymelia.xcm.elf.OAuthClient\" && ?mixins ='com.cymelia.xcm.elf.OAuthKVService' && ?owner =\"%s\" )\n"
        + "}";
 
    /**
     * The same ID lookup as SPRQL_QUERY_CLIENT, but only for rows with the OAuthKVService mixin,
     * and returning just the ID and secret.
     */
    private final String SPRQL_QUERY_CLIENT_FOR_KVSERVICE_BY_ID = "#sparqlGenQueryName \"SPRQL_QUERY_CLIENT_FOR_KVSERVICE_BY_ID\"\n"
        + "BASE <http://localhost:8080/schema/>\n"
        + "PREFIX OAuthClient: <com.cymelia.xcm.elf.OAuthClient/>\n"
        + "\n"
        + "SELECT  ?ID ?secret  WHERE {\n"
        + "\n"
        + "    ?principal      OAuthClient:ID               ?ID.\n"
        + "    ?principal      OAuthClient:secret           ?secret .\n"
        + "    ?principal      a                     ?className .\n"
        + "    ?principal      a                     ?mixins .\n"
        + "\n"
        + "    FILTER(?className = \"com.cymelia.xcm.elf.OAuthClient\" && ?mixins ='com.cymelia.xcm.elf.OAuthKVService' && ?ID =%s )\n"
        + "}";

    @Inject
    private Provider<SparqlSearch> sparqlSearchProvider;

    @Inject
    private ShadowAccess shadowAccess;

    @Inject
    private ResourceAccess resourceAccess;

    @Inject
    private OAuthShadowAccessFactory oauthShadowAccessFactory;

    @Inject
    private OAuthRdmGenerator oauthRdmGenerator;


    @Inject
    public OAuthClientRepository() {
    }

    // Client IDs are inserted unquoted into the query, so only plain numbers are accepted.
    private static boolean isNumericId(String clientID) {
        // Accepts an optional leading minus followed by one or more digits: "42" and "-7" pass,
        // while "4 2", "12a" or null fail.
        return clientID != null && clientID.matches("-?\\d+");
    }

    private static String escapeLiteral(String value) {
        if (value == null)
            return null;
        // Backslashes are doubled before quotes are escaped so the added backslashes are not
        // doubled again; a"b becomes a\"b. A null owner stays null, and String.format then writes
        // the text null into the query.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    protected Document getClient(String clientID)throws UnsupportedEncodingException {
        // A non-numeric ID returns null without running a query.
        if (!isNumericId(clientID))
            return null;
        String sparql = String.format(SPRQL_QUERY_CLIENT, clientID);

        cat.debug("OAUTHDEBUG:getClient -sparql:" + sparql);

        // The query is sent as a UTF-8 byte stream.
        Document doc = sparqlSearchProvider.get().doSearch(new ByteArrayInputStream(sparql.getBytes("UTF-8")));
        if (JDOMUtil.selectElement(doc, "/found/objects/object[1]") != null)
            return doc;
        else
            return null;
    }

    protected void removeClient(String clientHandle) {
        cat.debug("OAUTHDEBUG:removeClient " + clientHandle);
        // Deletes through the object's falcon path; an error status becomes a ResourceException.
        Stuple stuple = resourceAccess.deleteStuple(String.format("/object/%s/falcon", clientHandle));
        if (stuple.status.isError())
            throw new ResourceException(stuple.status);
    }

    protected String registerClient(String clientName, String redirectURI, String owner, boolean isKVService)throws UnsupportedEncodingException {

        String clientid;
        do {
            // A new ID is drawn for as long as isClientIDUnique reports the current one as taken.
            clientid = String.valueOf(oauthRdmGenerator.generateRdmLong());
        } while (!isClientIDUnique(clientid));

        Element eRequest = new Element("request");
        Element eObject = new Element("object");
        eObject.setAttribute("class", "com.cymelia.xcm.elf.OAuthClient");
        Element eClient = new Element("com.cymelia.xcm.elf.OAuthClient");

        eClient.addContent(new Element("name").addContent(clientName));
        eClient.addContent(new Element("ID").addContent(clientid));
        // The secret is a fresh random Base64 string, generated independently of the ID.
        eClient.addContent(new Element("secret").addContent(oauthRdmGenerator.generateRdmBase64Str(16)));
        // The redirectURI element is left out when the URI is null or empty.
        if(redirectURI != null && redirectURI.length() > 0)
            eClient.addContent(new Element("redirectURI").addContent(redirectURI));

        Element eOwned = new Element("com.cymelia.xcm.elf.Owned");
        eOwned.addContent(new Element("owner").addContent(owner)); 
        Element eAcl = new Element("com.cymelia.xcm.elf.AccessControlled");

        // ACL handles come from the site systemObjects preferences, matched by title id; a missing
        // title leaves that handle null.
        Document systemObjectDoc = shadowAccess.get("/elf/preferences/elfbase.populator/systemObjects/site");
        String noRightsInvisibleACLHandle = JDOMUtil.selectAttributeValue(systemObjectDoc,
                "/preferences/objects/object[title[@id='noRightsInvisibleACL']]/@handle", null);
        String oauthClientACLHandle = JDOMUtil.selectAttributeValue(systemObjectDoc,
                "/preferences/objects/object[title[@id='oAuthClientACL']]/@handle", null);
        // KV service clients get the noRightsInvisibleACL, and all other clients get the
        // oAuthClientACL.
        String aclHandle = isKVService?noRightsInvisibleACLHandle:oauthClientACLHandle;

        eAcl.addContent(new Element("aclId").addContent(aclHandle));
        eObject.addContent(eClient);
        eObject.addContent(eOwned);
        eObject.addContent(eAcl);
        eObject.addContent(new Element("com.cymelia.xcm.elf.SystemInvariant"));
        // The OAuthKVService mixin is what the two KV service queries filter on.
        if(isKVService)
          eObject.addContent(new Element("com.cymelia.xcm.elf.OAuthKVService"));

        eRequest.addContent(eObject);
        cat.info("OAUTHDEBUG: registerClient:" + clientName + "-" + clientid);
        Document doc = shadowAccess.post("/falcon/object", new Document(eRequest));

        // Returns the handle of the created object, or null when the post returns no document.
        if (doc != null)
            return  JDOMUtil.selectAttributeValue(doc, "/objects/object/@handle", null);
        else
            return null;
    }

    private boolean isClientIDUnique(String clientID)throws UnsupportedEncodingException {
        return true;
    }

    protected Document getKVServiceOAuthClientHandlebyOwner(String owner)throws UnsupportedEncodingException {
        String sparql = String.format(SPRQL_QUERY_KVSERVICE_CLIENT_BY_OWNER, escapeLiteral(owner));
        cat.debug("getKVServiceOAuthClientHandlebyOwner -sparql:" + sparql);

        Document doc = sparqlSearchProvider.get().doSearch(new ByteArrayInputStream(sparql.getBytes("UTF-8")));
        Element eObject = JDOMUtil.selectElement(doc, "/found/objects/object[1]");
        if (eObject != null)
           return doc;
        else
           return null;
    }

    protected Document getClientForKVService(String clientID, String oauthServiceAccessToken)throws UnsupportedEncodingException {
        try {
            if (!isNumericId(clientID))
                return null;
            String sparql = String.format(SPRQL_QUERY_CLIENT_FOR_KVSERVICE_BY_ID, clientID);
            cat.debug("OAUTHDEBUG:getFalconClient -sparql:" + sparql);

            Map<String, Object> map = new HashMap<String, Object>();
            // The shadow access is driven by this map: the searchdb command with the query as a
            // UTF-8 stream, run under the supplied access token.
            map.put("command", "searchdb");
            map.put("query", new ByteArrayInputStream(sparql.getBytes("UTF-8")));

            Document doc = (Document) oauthShadowAccessFactory.create(oauthServiceAccessToken, map).execute();
            if (JDOMUtil.selectElement(doc, "/found/objects/object[1]") != null)
                return doc;
            else
                return null;
        }
        catch (Exception e) {
            cat.error("OAuthClientRepository.getClientForKVService met exception", e);
            return null;
        }
    }
}
