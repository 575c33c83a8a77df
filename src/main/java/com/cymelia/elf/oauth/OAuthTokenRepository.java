/*
 * Stores, finds, refreshes and deletes OAuth access-token objects in the Shadow store, using its
 * access layer and SPARQL search. New token values come from oauthRdmGenerator. addAccessTokenDoc
 * wraps them in a request document holding the token, client, UTC expiry, refresh token, owner and
 * ACL, which is then posted to /falcon/object; each add method reads the ACL handle fresh from the
 * site system-objects preferences. Lookups fill one of the SPARQL templates with values passed
 * through escapeLiteral, run the search, and return the result document or null when nothing
 * matches. Methods that take an extra token argument send their search or post through
 * OAuthShadowAccessFactory with that token, and they log and swallow exceptions instead of
 * throwing.
 */
package com.cymelia.elf.oauth;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.cymelia.docushare.pipeline.restlet.Stuple;
import com.cymelia.docushare.shadow.features.SparqlSearch;
import com.cymelia.docushare.shadow.resource.ResourceAccess;
import com.cymelia.docushare.shadow.resource.ShadowAccess;
import com.cymelia.docushare.shadow.servlet.TokenProvider;
import com.cymelia.docushare.util.JDOMUtil;
import com.cymelia.elf.oauth.util.OAuthShadowAccessFactory;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.restlet.resource.ResourceException;

/**
 * OAuthTokenRepository is responsible to manage the OAuth AccessToken information in the Shadow database.
 *   
 */
public class OAuthTokenRepository {
	
	
	private static Logger cat = Logger.getLogger("com.cymelia.elf.oauth.KVServiceImpl");
	/**
	 * Used only by calculateExpirationDate; the pattern has no milliseconds and no zone suffix, so
	 * readers must know the value is UTC.
	 */
	public static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
	public static final String TIME_ZONE = "UTC";
	
	// Access token length for external applications
	protected static final int TOKEN_SIZE_EXTERNAL_APP = 40; 
	// Access token length for internal applications
	protected final int TOKEN_SIZE_INTERNAL_APP = 28;
	
	// Refresh Token SIZE'
	protected static final int REFRESH_TOKEN_SIZE = 40;
	
	/**
	 * Looks up one access token by value, returning its expiry, client, owner handle, owner
	 * username and client name. Clients that carry the OAuthKVService mixin are filtered out, so
	 * tokens created for KV services are not found here. The single %s is filled by String.format
	 * with the escaped token.
	 */
	private final String SPRQL_QUERY_ACCESSTOKEN = "#sparqlGenQueryName \"SPRQL_QUERY_ACCESSTOKEN\"\n"+
													 "BASE <http://localhost:8080/schema/>\n"+
												     "PREFIX OAuthAccessToken: <com.cymelia.xcm.elf.OAuthAccessToken/>\n"+
												     "PREFIX Owned: <com.cymelia.xcm.elf.Owned/>\n"+
												     "PREFIX User: <com.cymelia.xcm.elf.User/>\n"+
												     "PREFIX OAuthClient: <com.cymelia.xcm.elf.OAuthClient/>\n\n"+
				  									 "SELECT  ?token  ?expirationDate ?client ?owner ?ownerName  ?clientName WHERE {\n\n"+  
  													 "    ?principal      OAuthAccessToken:token            ?token .\n" +
  													 "    ?principal      OAuthAccessToken:expirationDate   ?expirationDate .\n" +
  													 "    ?principal      OAuthAccessToken:client   ?client .\n" +
  													 "    ?principal      Owned:owner            ?owner .\n" +
  													 "    ?owner          User:username         ?ownerName .\n" +
  													 "    ?client         OAuthClient:name      ?clientName .\n"+
  													 "    ?principal      a                     ?className .\n" +
  													 "    ?client         a                     ?mixins .\n\n"+
  													 "    FILTER(?className = \"com.cymelia.xcm.elf.OAuthAccessToken\"  && ?mixins !='com.cymelia.xcm.elf.OAuthKVService' && ?token = \"%s\" )\n}";
	// Get user and client name for a token
	private final String SPRQL_QUERY_ACCESSTOKEN_OWNER_HANDLE = "#sparqlGenQueryName \"SPRQL_QUERY_ACCESSTOKEN_OWNER_HANDLE\"\n"+
															     "BASE <http://localhost:8080/schema/>\n"+
															     "PREFIX OAuthAccessToken: <com.cymelia.xcm.elf.OAuthAccessToken/>\n"+
															     "PREFIX Owned: <com.cymelia.xcm.elf.Owned/>\n"+
															     "PREFIX OAuthClient: <com.cymelia.xcm.elf.OAuthClient/>\n"+
															     "PREFIX User: <com.cymelia.xcm.elf.User/>\n\n"+
															     "SELECT  ?token  ?owner ?client ?clientName  ?username WHERE {\n\n"+  
																 "    ?principal      OAuthAccessToken:token            ?token .\n" +
																 "    ?principal      OAuthAccessToken:client           ?client.\n" +
																 "    ?principal      Owned:owner            ?owner .\n" +
																 "    ?principal      a                     ?className .\n" +
																 "    ?client         OAuthClient:name      ?clientName .\n"+
																 "    ?owner          User:username         ?username .\n\n"+
																 "    FILTER(?className = \"com.cymelia.xcm.elf.OAuthAccessToken\" && ?token = \"%s\" )\n}";

	// Get the tokens issued for the given user and client
	private final String SPRQL_QUERY_ACCESSTOKEN_USER_CLIENT = "#sparqlGenQueryName \"SPRQL_QUERY_ACCESSTOKEN_USER_CLIENT\"\n"+
															     "BASE <http://localhost:8080/schema/>\n"+
															     "PREFIX OAuthAccessToken: <com.cymelia.xcm.elf.OAuthAccessToken/>\n"+
															     "PREFIX Owned: <com.cymelia.xcm.elf.Owned/>\n\n"+
															     "SELECT  ?token ?refreshToken ?client ?owner  WHERE {\n\n"+  
																 "    ?principal      OAuthAccessToken:token            ?token .\n" +
																 "    ?principal      OAuthAccessToken:refreshToken     ?refreshToken .\n" +
																 "    ?principal      OAuthAccessToken:client           ?client.\n" +
																 "    ?principal      Owned:owner            ?owner .\n" +
																 "    ?principal      a                     ?className .\n\n"+
																 "    FILTER(?className = \"com.cymelia.xcm.elf.OAuthAccessToken\" && ?owner = \"%s\"  && ?client = \"%s\" )\n}";

	// Get the access tokens that belong to the given client
	private final String SPRQL_QUERY_ACCESSTOKEN_BY_CLIENT = "#sparqlGenQueryName \"SPRQL_QUERY_ACCESSTOKEN_BY_CLIENT\"\n"+
															  "BASE <http://localhost:8080/schema/>\n"+
															  "PREFIX OAuthAccessToken: <com.cymelia.xcm.elf.OAuthAccessToken/>\n\n"+
															  "SELECT  ?client  WHERE {\n\n"+  
															  "    ?principal      OAuthAccessToken:client           ?client.\n" +
															  "    ?principal      a                     ?className .\n\n"+
															  "    FILTER(?className = \"com.cymelia.xcm.elf.OAuthAccessToken\" && ?client = \"%s\" )\n}";

	// Get the record by RefreshToken
	private final String SPRQL_QUERY_REFRESHTOKEN = "#sparqlGenQueryName \"SPRQL_QUERY_REFRESHTOKEN\"\n"+
													 "BASE <http://localhost:8080/schema/>\n"+
												     "PREFIX OAuthAccessToken: <com.cymelia.xcm.elf.OAuthAccessToken/>\n\n"+
				  									 "SELECT  ?refreshToken  ?client   WHERE {\n\n"+  
  													 "    ?principal      OAuthAccessToken:refreshToken            ?refreshToken .\n" +
  													 "    ?principal      OAuthAccessToken:client   ?client .\n" +
  													 "    ?principal      a                     ?className .\n\n"+
  													 "    FILTER(?className = \"com.cymelia.xcm.elf.OAuthAccessToken\" && ?refreshToken = \"%s\" )\n}";
	
	/**
	 * Guice fills these fields after the empty constructor returns, so none of them may be used
	 * inside the constructor. sparqlSearchProvider is a Provider, so each search calls get() for a
	 * SparqlSearch instance rather than holding one.
	 */
	@Inject
	private Provider<SparqlSearch> sparqlSearchProvider;
	@Inject
	private ShadowAccess shadowAccess;
	
	@Inject
	private ResourceAccess resourceAccess; 
	
	@Inject
	private OAuthShadowAccessFactory oauthShadowAccessFactory;
	
	@Inject
	private TokenProvider tokenProvider;
	
	@Inject
	private OAuthRdmGenerator oauthRdmGenerator;

	
    /**
     * The body is empty; Guice uses this constructor and then injects the annotated fields.
     */
    @Inject
    public OAuthTokenRepository() {
	}

    
    /**
     * Add a new token for the user that grant access to the client
     * 
     * @param userHandle The user ID
     * @param clientHandle The client that the token is about
     * @param tokenExpireIn The minutes before the token expire
     * @param issueRefreshToken indicate whether the refresh token should be issued
     * @return the access token, the refresh token and the expiry in seconds
     * @throws UnsupportedEncodingException 
     */
    protected String[] addAccessToken( String userHandle, String clientHandle, int tokenExpireIn, boolean issueRefreshToken ) throws UnsupportedEncodingException {
		
    	// The loop repeats until isAccessTokenIDUnique accepts the value; since that check returns
    	// true, exactly one token is generated, using the 40-character external size.
    	String tokenName = null;
    	// make sure the token value is unique
		do{
			tokenName = oauthRdmGenerator.generateOAuthToken(TOKEN_SIZE_EXTERNAL_APP, userHandle, clientHandle);
		}while(!isAccessTokenIDUnique(tokenName));
		
		// When no refresh token is requested, the empty string is stored in the refreshToken
		// element and also returned in slot 1 of the result.
		String refreshTokenName = "";
		// Issue this refresh token if specified
		if ( issueRefreshToken ){
			do{
				refreshTokenName = oauthRdmGenerator.generateRdmBase64Str(REFRESH_TOKEN_SIZE);
			}while(!isRefreshTokenIDUnique(refreshTokenName));
		}

		// The ACL handle is the handle attribute of the preferences object whose title id is
		// oAuthAccessTokenACL. If no such object exists, the fallback is null and the aclId
		// element gets no content.
		Document systemObjectDoc = shadowAccess.get("/elf/preferences/elfbase.populator/systemObjects/site");
		String oAuthAccessTokenACLHandle = JDOMUtil.selectAttributeValue(systemObjectDoc, "/preferences/objects/object[title[@id='oAuthAccessTokenACL']]/@handle", null);
		Document requestDoc = addAccessTokenDoc( tokenName, refreshTokenName, userHandle, clientHandle, tokenExpireIn, oAuthAccessTokenACLHandle );
		// The post result is ignored; the returned values are read back from the request document
		// that was built locally, not from the store.
		shadowAccess.postRepresentation("/falcon/object", requestDoc);
		
		
		// substring(0, 10) expects the generated token to have at least ten characters, so only a
		// prefix is logged.
		cat.debug("OAuthTokenRepository.addAccessToken: " + userHandle + "-" + clientHandle + "-" + tokenName.substring(0, 10));
		
		// Send back the values
		return new String[] { JDOMUtil.selectElement(requestDoc, "/request/object/com.cymelia.xcm.elf.OAuthAccessToken/token").getText(),
							  JDOMUtil.selectElement(requestDoc, "/request/object/com.cymelia.xcm.elf.OAuthAccessToken/refreshToken").getText(),
							  String.valueOf(tokenExpireIn*60)};
    }
    
    // The token is supplied by the token provider for the given service
    protected String addAccessTokenForKVService( String userHandle, String clientHandle, int tokenExpireIn, boolean issueRefreshToken, String serviceName ) throws UnsupportedEncodingException {
		
    	// The token value comes from the token provider for the service rather than from the
    	// random generator. When the provider has none, nothing is written and null is returned.
    	String tokenName = tokenProvider.getClientToken(serviceName);
    	if ( tokenName == null ) return null;
    	
		// No refresh token is issued for service tokens
		String refreshTokenName = "";

		// Service tokens use the noRightsInvisibleACL handle instead of the access-token ACL used
		// by the two-argument-plus-flag addAccessToken.
		Document systemObjectDoc = shadowAccess.get("/elf/preferences/elfbase.populator/systemObjects/site");
		String noRightsInvisibleACLHandle = JDOMUtil.selectAttributeValue(systemObjectDoc, "/preferences/objects/object[title[@id='noRightsInvisibleACL']]/@handle", null);
		// 5256000 minutes is about ten years
		Document requestDoc = addAccessTokenDoc( tokenName, refreshTokenName, userHandle, clientHandle, 5256000, noRightsInvisibleACLHandle ); 
		
		// Unlike addAccessToken, this uses post and keeps the response so the new object's handle
		// can be returned.
		Document doc = shadowAccess.post("/falcon/object", requestDoc);
		
		if ( doc != null ){
			// Returns the handle attribute of the first created object, or null if the response
			// has none.
			return JDOMUtil.selectAttributeValue(doc, "/objects/object/@handle", null);
		}
		
		// This line runs only when the post returned null, so the method returns null after
		// logging.
		cat.debug("OAuthTokenRepository.addAccessTokenForKVService: " + userHandle + "-" + clientHandle + "-" + serviceName + "-" + tokenName.substring(0, 10));
		
		return null;
    }
    
    /**
     * Builds the object-creation request shared by all three add methods. The root is request; its
     * object child has class OAuthAccessToken and holds four parts: the token part (token, client,
     * expirationDate, refreshToken), an Owned part with the owner, an AccessControlled part with
     * aclId, and an empty SystemInvariant marker. The callers read token and refreshToken back
     * through the paths /request/object/com.cymelia.xcm.elf.OAuthAccessToken/..., so these element
     * names must stay in step with those paths.
     */
    private Document addAccessTokenDoc( String accessToken, String refreshToken, String userHandle, String clientHandle, int tokenExpireIn, String acl ) throws UnsupportedEncodingException {
    	
    	Element eRequest = new Element("request");
		Element eObject = new Element("object");
		eObject.setAttribute("class", "com.cymelia.xcm.elf.OAuthAccessToken");
		Element eToken = new Element("com.cymelia.xcm.elf.OAuthAccessToken");
		eToken.addContent(new Element("token").addContent(accessToken));
		eToken.addContent(new Element("client").addContent(clientHandle));
		// expiration date in UTC, formatted as yyyy-MM-dd'T'HH:mm:ss
		eToken.addContent(new Element("expirationDate").addContent(calculateExpirationDate(tokenExpireIn)));
		eToken.addContent(new Element("refreshToken").addContent(refreshToken));
		
		Element eOwned = new Element("com.cymelia.xcm.elf.Owned");
		eOwned.addContent(new Element("owner").addContent(userHandle));

		Element eAcl = new Element("com.cymelia.xcm.elf.AccessControlled");
		eAcl.addContent(new Element("aclId").addContent(acl));
		
		eObject.addContent(eToken);
		eObject.addContent(eOwned);
		eObject.addContent(eAcl);
		eObject.addContent(new Element("com.cymelia.xcm.elf.SystemInvariant"));
		
		eRequest.addContent(eObject);
		
		return new Document(eRequest);
    }

    
    /**
     * Query the Shadow database and return the OAuthAccessToken information. 
     * 
     * @param sToken the access token
     * @return the matching document, or null if no token matches
     * @throws UnsupportedEncodingException 
     */
    protected Document getAccessToken ( String sToken ) throws UnsupportedEncodingException{
    	// The token is escaped before it is substituted, so a quote or backslash in it cannot end
    	// the SPARQL string literal early.
    	String sparql = String.format(SPRQL_QUERY_ACCESSTOKEN, escapeLiteral(sToken));
    	
    	Document doc = sparqlSearchProvider.get().doSearch(new ByteArrayInputStream(sparql.getBytes("UTF-8")));
    	// Only objects of the OAuthAccessToken class under the first objects element are
    	// considered.
    	List<Element> lsObjects = JDOMUtil.selectElements(doc, "/found/objects[1]/object[@class=\"com.cymelia.xcm.elf.OAuthAccessToken\"]");
    	cat.debug("OAuthTokenRepository.getAccessToken: found " + lsObjects.size() + " object(s) for " + sToken.substring(0, 10));
    	 
    	// Keep only exact (case-sensitive) matches
    	for(Element object: lsObjects){
    		// The path is relative to each result object, where the token text sits under an
    		// OAuthAccessToken child.
    		String token = JDOMUtil.selectElement(object, "OAuthAccessToken/token").getText();
    		
    		if ( !token.equals(sToken))
    			JDOMUtil.selectElement(doc, "/found/objects[1]").removeContent(object);
    	}
    	
    	// The count is taken again after the filtering, so a search whose hits were all dropped
    	// yields null.
    	if ( JDOMUtil.selectElements(doc, "/found/objects[1]/object").size() > 0 ){
        	return doc;
    	}else{
    		return null;
    	}
    }
    
    /*
     * Return the tokens for given user and client
     */
    protected Document getAccessToken ( String userHandle, String clientHandle ) throws UnsupportedEncodingException{
    	// The owner and client placeholders are filled in that order and compared by the query
    	// against the stored handles.
    	String sparql = String.format(SPRQL_QUERY_ACCESSTOKEN_USER_CLIENT, escapeLiteral(userHandle), escapeLiteral(clientHandle));
    	cat.debug("OAuthTokenRepository.getAccessToken -sparql:" + sparql);
    	Document doc = sparqlSearchProvider.get().doSearch(new ByteArrayInputStream(sparql.getBytes("UTF-8")));
    	// Returns the document if at least one object was found. Unlike the single-token lookup,
    	// no exact-match filtering is applied here.
    	if ( JDOMUtil.selectElement(doc, "/found/objects/object[1]") != null ){
        	return doc;
    	}else{
    		return null;
    	}
    }
    
    // remove the given token information from the Shadow database
    protected void removeAccessToken(String tokenHandle) {
    	cat.debug("OAuthTokenRepository.removeAccessToken -" + tokenHandle);
		// Deletes the object at /object/{handle}/falcon; for example, handle abc gives
		// /object/abc/falcon.
		Stuple stuple = resourceAccess.deleteStuple(String.format("/object/%s/falcon", tokenHandle));
		// An error status is turned into a ResourceException, so callers see a failed delete as an
		// unchecked exception rather than a return value.
		if ( stuple.status.isError() ){
			throw new ResourceException(stuple.status);
		}
	}
    

    /**
     * Check to see if token is unique. Uniqueness is not checked; always returns true.
     * 
     * @param token
     * @return
     * @throws UnsupportedEncodingException 
     */
    private boolean isAccessTokenIDUnique( String token ) throws UnsupportedEncodingException {
    	// Because this returns true, each generate-until-unique loop in the class runs its body
    	// exactly once.
    	return true;
    }
    
    // Uniqueness is not checked; always returns true
    private boolean isRefreshTokenIDUnique( String refreshToken ) {
    	return true;
    }


	/**
	 * Finds every access-token object whose client equals clientHandle and deletes each one by its
	 * handle attribute.
	 */
	protected void removeClientAccessTokens(String clientHandle) throws UnsupportedEncodingException {
		// query the database for the tokens associated with this client
		
		String sparql = String.format(SPRQL_QUERY_ACCESSTOKEN_BY_CLIENT, escapeLiteral(clientHandle));
    	cat.debug("OAuthTokenRepository.removeClientAccessTokens -sparql:" + sparql);
    	Document doc = sparqlSearchProvider.get().doSearch(new ByteArrayInputStream(sparql.getBytes("UTF-8")));
    	
    	// The handle comes from the handle attribute of each result object, which the query itself
    	// does not select.
    	List<Element> eTokens = JDOMUtil.selectElements(doc, "/found/objects/object[@class=\"com.cymelia.xcm.elf.OAuthAccessToken\"]");
    	for ( Element eToken: eTokens){
    		// If one delete fails, removeAccessToken throws and the remaining tokens are left in
    		// place; deletes already done are not undone.
    		removeAccessToken(eToken.getAttributeValue("handle"));
    	}
	}


	/**
	 * Query the Shadow and get the OAuthAccessToken information by the given RefreshToken. 
	 * 
	 * A refresh token containing a space, a '+' decoded as form data, gets its '+' back before the query.
	 * 
	 * @param refreshToken the refresh token
	 * @return the matching document, or null if no token matches
	 * @throws UnsupportedEncodingException 
	 */
	protected Document getRefreshToken ( String refreshToken ) throws UnsupportedEncodingException{
		// Turn the spaces of a token back into the '+' of its Base64 before querying
		if ( refreshToken != null && !refreshToken.isEmpty() && refreshToken.contains(" ")){
    		
			// For example, ab cd becomes ab+cd, which restores a Base64 value whose plus signs
			// were read as spaces in form data.
			refreshToken = refreshToken.replace(' ', '+');
			cat.debug("OAuthTokenRepository.getRefreshToken: refresh token had a space, read as '+'");
    	}
    	
    	String sparql = String.format(SPRQL_QUERY_REFRESHTOKEN, escapeLiteral(refreshToken));
    	
    	
    	Document doc = sparqlSearchProvider.get().doSearch(new ByteArrayInputStream(sparql.getBytes("UTF-8")));
    	List<Element> lsObjects = JDOMUtil.selectElements(doc, "/found/objects[1]/object[@class=\"com.cymelia.xcm.elf.OAuthAccessToken\"]");
    	// Math.min caps the logged prefix at the token length, so tokens shorter than ten
    	// characters are logged whole.
    	cat.debug("OAuthTokenRepository.getRefreshToken: found " + lsObjects.size() + " object(s) for " + refreshToken.substring(0, Math.min(10, refreshToken.length())));
    	 
    	// Keep only exact (case-sensitive) matches
    	for(Element object: lsObjects){
    		// Compares against the refresh token after the space-to-plus rewrite, so the rewritten
    		// form must match the stored value exactly.
    		String token = JDOMUtil.selectElement(object, "OAuthAccessToken/refreshToken").getText();
    		
    		if ( !token.equals(refreshToken))
    			JDOMUtil.selectElement(doc, "/found/objects[1]").removeContent(object);
    	}
    	
    	if ( JDOMUtil.selectElements(doc, "/found/objects[1]/object").size() > 0 ){
        	return doc;
    	}else{
    		return null;
    	}
    }


	/**
	 * Reads the existing token object's properties to learn its owner and client, then hands them
	 * to the five-argument overload. Returns null if the handle does not resolve to an
	 * OAuthAccessToken object.
	 */
	protected String[] refreshAccessToken( String tokenHandle, int tokenExpireIn, boolean newRefreshToken ) throws UnsupportedEncodingException {
		// get user and client
		String uri = String.format("/object/%s/falcon/properties",tokenHandle);
		
		Document doc = shadowAccess.get(uri);
		if ( doc != null && 
				JDOMUtil.selectElements(doc, "/found/objects[1]/object[@class=\"com.cymelia.xcm.elf.OAuthAccessToken\"]").size()>0 ){
			// Both paths assume the object has Owned/owner and OAuthAccessToken/client children;
			// the size check above only proves that the object exists.
			String userHandle = JDOMUtil.selectElement(doc, "/found/objects[1]/object[@class=\"com.cymelia.xcm.elf.OAuthAccessToken\"]/Owned/owner").getText();
			String clientHandle = JDOMUtil.selectElement(doc, "/found/objects[1]/object[@class=\"com.cymelia.xcm.elf.OAuthAccessToken\"]/OAuthAccessToken/client").getText();

			return refreshAccessToken( tokenHandle, tokenExpireIn, newRefreshToken, userHandle, clientHandle );
		}else{
			// Invalid use
    		cat.debug("OAuthTokenRepository.refreshAccessToken invalid token-" + tokenHandle);
    		
			return null;
		} 
	}


	/**
	 * Replaces the token value and expiry of an existing object in place, and optionally its
	 * refresh token, by posting a partial object to its properties URI. Client, owner and ACL are
	 * not sent. The handle attribute identifies which stored object is updated.
	 */
	protected String[] refreshAccessToken( String tokenHandle, int tokenExpireIn, boolean newRefreshToken, String userHandle, String clientHandle ) throws UnsupportedEncodingException {
		
		// generate new token values and update the existing token object
		String refreshToken = null;
  		// The new value is generated with the external 40-character size, even when the original
  		// token was created with the internal size.
  		String tokenID = null;
  		do{
  			tokenID = oauthRdmGenerator.generateOAuthToken(TOKEN_SIZE_EXTERNAL_APP, userHandle, clientHandle);
		}while(!isAccessTokenIDUnique(tokenID));
  		
		Element eRequest = new Element("request");
		Element eObject = new Element("object");
		eObject.setAttribute("handle", tokenHandle);
		eObject.setAttribute("class", "com.cymelia.xcm.elf.OAuthAccessToken");
		
		Element eToken = new Element("com.cymelia.xcm.elf.OAuthAccessToken");
		eToken.addContent(new Element("token").addContent(tokenID));
		eToken.addContent(new Element("expirationDate").addContent(calculateExpirationDate(tokenExpireIn)));
		// When no new refresh token is requested, no refreshToken element is sent and slot 1 of
		// the result is null. This differs from addAccessToken, which returns an empty string in
		// that case.
		if ( newRefreshToken ){
    		do{
    			refreshToken = oauthRdmGenerator.generateRdmBase64Str(REFRESH_TOKEN_SIZE);
    		}while(!isRefreshTokenIDUnique(refreshToken));
    		
    		eToken.addContent(new Element("refreshToken").addContent(refreshToken));
		}

		eObject.addContent(eToken);
		eRequest.addContent(eObject);
		
		cat.debug("OAuthTokenRepository.refreshAccessToken -" + tokenHandle);
		shadowAccess.postRepresentation(String.format("/object/%s/falcon/properties", tokenHandle), new Document(eRequest));
		
		// Slot 2 is seconds; for example, a tokenExpireIn of 60 gives "3600".
		return new String[] {tokenID, refreshToken, String.valueOf(tokenExpireIn*60)};
	}
    

	// Escape a value for use inside a quoted SPARQL string literal
	private static String escapeLiteral(String value) {
		// A null value stays null, and String.format then writes the text null into the query.
		if ( value == null ) return null;
		StringBuilder sb = new StringBuilder(value.length());
		for ( int i = 0; i < value.length(); i++ ){
			char c = value.charAt(i);
			// Backslash is handled first in the list but is matched per character, so each input
			// character is escaped once. For example, a"b\c becomes a\"b\\c, and a newline becomes
			// the two characters \n.
			switch ( c ){
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '\b': sb.append("\\b"); break;
				case '\f': sb.append("\\f"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// This time is UTC time
	private String calculateExpirationDate(int tokenExpireIn) {
		// The current instant plus tokenExpireIn minutes; a zero or negative value gives now or a
		// past time.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, tokenExpireIn);
		
		 // A new SimpleDateFormat is made on each call, since instances are not thread-safe.
		 // Setting the UTC zone means 23:45:10 UTC plus 30 minutes prints as 00:15:10 on the
		 // following day.
		 SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
	     sdf.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
	     
	     return sdf.format(cal.getTime());
	}
    
    /**
     * Query the Shadow database and return the user/client name. 
     * 
     * @param oauthTokenID the access token to look up
     * @param token the token used to access Shadow
     * @return the matching document, or null if none matches or an error occurs
     */
    protected Document getAccessTokenOwnerHandle ( String oauthTokenID, String token ){
    	Document doc = null;
    	try{
    		cat.debug("OAuthTokenRepository.getAccessTokenOwnerHandle -" + oauthTokenID.substring(0, 10));
    		
    		String sparql = String.format(SPRQL_QUERY_ACCESSTOKEN_OWNER_HANDLE, escapeLiteral(oauthTokenID));
    		// The factory receives its operation as a map: the command name plus a query stream
    		// holding the UTF-8 SPARQL text.
    		Map<String, Object> map = new HashMap<String, Object>();
    		map.put("command", "searchdb");
    		map.put("query",  new ByteArrayInputStream(sparql.getBytes("UTF-8")));
			// The search runs with the caller-supplied token rather than the injected
			// shadowAccess, so the results follow that token's access.
			doc = (Document)oauthShadowAccessFactory.create(token, map).execute();
    		if ( JDOMUtil.selectElement(doc, " /found/objects[1]/object[@class=\"com.cymelia.xcm.elf.OAuthAccessToken\"]") == null ){
    			return null;
    		}
    		return doc;
    	}catch(Exception e){
    		cat.error("OAuthTokenRepository.getAccessTokenOwnerHandle met exception", e);
    	}
		return null;
    }
    

    /*
     * Return the tokens for given user and client
     */
    protected Document getAccessToken ( String userHandle, String clientHandle , String token) throws UnsupportedEncodingException{
    	try{
	    	// Same query as the two-argument overload, but executed through the factory with the
	    	// caller's token. Exceptions are logged and turned into null instead of being thrown.
	    	String sparql = String.format(SPRQL_QUERY_ACCESSTOKEN_USER_CLIENT, escapeLiteral(userHandle), escapeLiteral(clientHandle));
	    	Map<String, Object> map = new HashMap<String, Object>();
	    	map.put("command", "searchdb");
	    	map.put("query", new ByteArrayInputStream(sparql.getBytes("UTF-8")));
			Document doc = (Document)oauthShadowAccessFactory.create(token, map).execute();
	    	cat.debug("OAuthTokenRepository.getAccessToken -" + userHandle + "-" + clientHandle);
	    	if ( JDOMUtil.selectElement(doc, "/found/objects/object[1]") != null ){
	        	return doc;
	    	}else{
	    		return null;
	    	}
    	}catch(Exception e){
    		cat.error("OAuthTokenRepository.getAccessToken met exception", e);
    	}
    	return null;
    }
    
    /**
     * The internal-application variant: it generates a 28-character token, uses the
     * noRightsInvisibleACL handle, posts through the factory with the caller's token, and returns
     * only the access-token string. It returns null if anything throws, even though a refresh
     * token may have been generated.
     */
    protected String addAccessToken( String userHandle, String clientHandle, int tokenExpireIn, boolean issueRefreshToken, String token ) throws UnsupportedEncodingException {
		try{
    	String tokenName = null;
    	// make sure the token value is unique
    	do{
			tokenName = oauthRdmGenerator.generateOAuthToken(TOKEN_SIZE_INTERNAL_APP, userHandle, clientHandle);
		}while(!isAccessTokenIDUnique(tokenName));
		
		String refreshTokenName = "";
		// Issue this refresh token if specified
		if ( issueRefreshToken ){
			do{
				refreshTokenName = oauthRdmGenerator.generateRdmBase64Str(REFRESH_TOKEN_SIZE);
			}while(!isRefreshTokenIDUnique(refreshTokenName));
		}

		Document systemObjectDoc = shadowAccess.get("/elf/preferences/elfbase.populator/systemObjects/site");
		String noRightsInvisibleACLHandle = JDOMUtil.selectAttributeValue(systemObjectDoc, "/preferences/objects/object[title[@id='noRightsInvisibleACL']]/@handle", null);
		Document requestDoc = addAccessTokenDoc( tokenName, refreshTokenName, userHandle, clientHandle, tokenExpireIn, noRightsInvisibleACLHandle );
		// The command map carries the operation name, the target URI and the request document
		// built above for the factory to execute.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("command", "postRepresenation");
		map.put("uri", "/falcon/object");
		map.put("doc", requestDoc);
		oauthShadowAccessFactory.create(token, map).execute();
		
		cat.debug("OAuthTokenRepository.addAccessToken2 -" + userHandle + "-" + clientHandle + "-" +  tokenName.substring(0, 10));
		
		// Send back the values
		return JDOMUtil.selectElement(requestDoc, "/request/object/com.cymelia.xcm.elf.OAuthAccessToken/token").getText();
		}catch(Exception ex){
			cat.error("OAuthTokenRepository.addAccessToken met exception", ex);
		}
		return null;
    }
}
