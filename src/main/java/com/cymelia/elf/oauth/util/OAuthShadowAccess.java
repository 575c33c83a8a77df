/*
 * Runs one operation inside a shadow session, chosen by the command entry of a parameter map that
 * is given at construction together with a token. body reads command and dispatches: get and post
 * forward the uri (and xml) to the session's shadow access, postRepresenation posts a JDOM
 * document and returns null, and searchdb passes a query stream to a SparqlSearch taken from an
 * injected provider. Unknown commands return null, and every exception is logged and rethrown.
 */
package com.cymelia.elf.oauth.util;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;
import com.cymelia.docushare.shadow.error.WebSystemException;
import com.cymelia.docushare.shadow.error.WebUserException;
import com.cymelia.docushare.shadow.features.SparqlSearch;
import com.cymelia.docushare.shadow.session.WithShadowSession;

import java.io.InputStream;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Document;

public class OAuthShadowAccess extends WithShadowSession {

	private final String token;
	private final Map map;
	private static Logger cat = Logger.getLogger("com.cymelia.elf.oauth.KVServiceImpl");
	
	@Inject
	private Provider<SparqlSearch> sparqlSearchProvider;
	
	
	@Inject
	public OAuthShadowAccess(@Assisted String token, @Assisted Map map) {
		this.token = token;
		this.map = map;
	}

	/**
	 * Map values are cast to the types each command expects, so a value of another type raises
	 * ClassCastException, which the last catch logs and rethrows.
	 */
	public Object body() throws Exception {
		try{
            String command = (String)map.get("command");
            if (command == null || command.length() == 0) {
                cat.error("OAuthShadowAccess.body: Invalid parameter.");
                throw new Exception("OAuthShadowAccess.body: Invalid parameter.");
            }

            if (command.equals("get")) {
                String uri = (String) map.get("uri");
                return this.getShadowAccess().get(uri);
            }
            else if (command.equals("post")) {
                String uri = (String) map.get("uri");
                String xml = (String) map.get("xml");
                return this.getShadowAccess().post(uri, xml);
            }
            else if (command.equals("postRepresenation")) {
            	String uri = (String) map.get("uri");
                Document doc = (Document) map.get("doc");
                this.getShadowAccess().postRepresentation(uri, doc);
                return null;
            }
            else if (command.equals("searchdb")) {
            	InputStream spqlStream = (InputStream)map.get("query");
            	// A missing query stream returns null without obtaining a SparqlSearch.
            	if (spqlStream==null){
            		return null;
            	}
            	return sparqlSearchProvider.get().doSearch(spqlStream);
            }
            else{
            	return null;
            }
        }
        catch (WebUserException wue) {
            cat.error("OAuthShadowAccess.body: caught WebUserException", wue);
            throw wue;
        }
        catch (WebSystemException wse) {
            cat.error("OAuthShadowAccess.body: caught WebSystemException", wse);
            throw wse;
        }
        catch (Exception e) {
            cat.error("OAuthShadowAccess.body: caught exception", e);
            throw e;
        }
	}

	public String getToken() {
		return this.token;
	}
}
