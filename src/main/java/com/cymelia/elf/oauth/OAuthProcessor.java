/*
 * Answers XML command documents for an OAuth service. runCommand reads the name in
 * /request/command, hands the request to one private handler, and returns that handler's new
 * Document: a Response root wrapping an element named after the command. Handlers read their
 * inputs under /request/data and use three repositories: one for clients, one for grant codes and
 * one for access and refresh tokens. They read expiry and refresh settings from the config object
 * and the calling user's handle from the provider. The validate, add and refresh handlers first
 * require that caller to be the configured service account.
 */
package com.cymelia.elf.oauth;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.cymelia.docushare.shadow.features.elf.UserHandleProvider;
import com.cymelia.docushare.util.JDOMUtil;
import com.cymelia.elf.kolvir.KVException;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.restlet.data.Reference;

/**
 * Keeps only final fields set at construction; each handler builds a fresh response Document, so
 * handlers share no mutable state of their own between calls.
 */
public class OAuthProcessor {
	private static Logger cat = Logger.getLogger("com.cymelia.elf.oauth.KVServiceImpl");

	// Commands
	public static final String REGISTER_KVSERVICE = "registerKVService";
	/**
	 * Each command constant is matched case-sensitively by the switch in runCommand and is also
	 * the name of the element wrapping that command's response, so renaming one changes both the
	 * accepted request and the returned XML.
	 */
	public static final String REGISTER_CLIENT = "registerClient";
	public static final String REVOKE_AUTHORIZATION = "revokeAuthorization";
	public static final String DEREGISTER_CLIENT = "deregisterClient";

	public static final String VALIDATE_CLIENT = "validateClient";
	public static final String GRANT_AUTHORIZATION = "grantAuthorization";
	public static final String VALIDATE_GRANT_CODE = "validateGrantCode";

	public static final String VALIDATE_ACCESS_TOKEN = "validateAccessToken";
	public static final String ADD_ACCESS_TOKEN = "addAccessToken";
	public static final String VALIDATE_REFRESH_TOKEN = "validateRefreshToken";
	public static final String REFRESH_ACCESS_TOKEN = "refreshAccessToken";

	/**
	 * Unlike the validate, add and refresh commands, these three never call
	 * checkPermissionServiceAccount; they work from a supplied token or from the current user's
	 * handle.
	 */
	public static final String GET_TOKEN_OWNER_HANDLE = "getTokenOwnerHandle";
	public static final String GET_KVSERVICE_CLIENT_ID_BY_OWNER = "getKVServiceClientIDbyOwner";
	public static final String REQUEST_TOKEN_OF_LOGIN_USER_FOR_KVSERVICE = "requestTokenOfLoginUserForKVService";

	/**
	 * Supplied per instance through assisted injection; getTokenOwnerHandle treats an exact match
	 * with it as the service account itself, and several repository lookups receive it as an extra
	 * argument.
	 */
	private final String oauthServiceAccessToken;
	private final UserHandleProvider userHandleProvider;
	private final OAuthTokenRepository tokenRepository;
	private final OAuthClientRepository clientRepository;
	private final OAuthCodeRepository codeRepository;
	private final OAuthServiceConfig oauthServiceConfig;

	@Inject
	public OAuthProcessor(@Assisted String oauthServiceAccessToken, UserHandleProvider userHandleProvider,
			OAuthTokenRepository tokenRepo, OAuthClientRepository clientRepository,
			OAuthCodeRepository oauthCodeRepository, OAuthServiceConfig oauthServiceConfig) {

		this.oauthServiceAccessToken = oauthServiceAccessToken;
		this.userHandleProvider = userHandleProvider;
		this.tokenRepository = tokenRepo;
		this.clientRepository = clientRepository;
		this.codeRepository = oauthCodeRepository;
		this.oauthServiceConfig = oauthServiceConfig;
	}

	/**
	 * Example: a request whose /request/command text is validateGrantCode goes to
	 * validateGrantCode, and that handler's Document is returned as is; an unmatched name fails
	 * with code 6.
	 */
	protected Document runCommand(Document request) {
		try {
			String command = JDOMUtil.selectElement(request, "/request/command").getText();
			cat.debug("OAuthProcessor.runCommand: " + command);
			switch (command) {
			case REGISTER_CLIENT:
				return registerClient(request);
			case REGISTER_KVSERVICE:
				return registerKVService(request);
			case REVOKE_AUTHORIZATION:
				return revokeAuthorization(request);
			case DEREGISTER_CLIENT:
				return deRegisterClient(request);
			case GRANT_AUTHORIZATION:
				return grantAuthorization(request);
			case VALIDATE_CLIENT:
				return validateClient(request);
			case VALIDATE_GRANT_CODE:
				return validateGrantCode(request);

			case VALIDATE_ACCESS_TOKEN:
				return validateAccessToken(request);
			case ADD_ACCESS_TOKEN:
				return addAccessToken(request);
			case VALIDATE_REFRESH_TOKEN:
				return validateRefreshToken(request);
			case REFRESH_ACCESS_TOKEN:
				return refreshAccessToken(request);

			// Service API
			case GET_TOKEN_OWNER_HANDLE:
				return getTokenOwnerHandle(request);
			case GET_KVSERVICE_CLIENT_ID_BY_OWNER:
				return getKVServiceClientIDByOwner(request);
			case REQUEST_TOKEN_OF_LOGIN_USER_FOR_KVSERVICE:
				return requestTokenOfLoginUserForKVService(request);

			default:
				// Thrown inside the try, so it relies on the KVException catch below to leave the
				// code 6 unchanged.
				throw new KVException(6, "CLIENT_ERROR_BAD_REQUEST");
			}
		} catch (KVException e) {
			// This catch must stay ahead of the generic one; otherwise handler codes such as 5, 6
			// and 1051 would be rewrapped as code 2.
			throw e;
		} catch (Exception e) {
			cat.error("OAuthProcessor.runCommand met exception", e);
			// Any other exception is logged and wrapped as code 2, for example a
			// NullPointerException from getText() on an element selectElement did not find, or a
			// ParseException from validateAccessToken.
			throw new KVException(2, e);
		}
	}

	/**
	 * Registers a client owned by the current user, passing false as the last flag where
	 * registerKVService passes true. Success returns an empty REGISTER_CLIENT element; a null
	 * handle raises code 2.
	 */
	private Document registerClient(Document request) throws UnsupportedEncodingException {

		String clientName = JDOMUtil.selectElement(request, "/request/data/clientName").getText();
		String redirectURI = JDOMUtil.selectElement(request, "/request/data/redirectURI").getText();

		String handle = clientRepository.registerClient(clientName, redirectURI, userHandleProvider.get(), false);
		cat.info("OAuthProcessor.REGISTER_CLIENT: " + clientName + "-" + redirectURI + "-" + handle);

		if (handle != null) {
			Element eResponse = new Element("Response");
			Element eCommand = new Element(REGISTER_CLIENT);
			eResponse.addContent(eCommand);
			return new Document().addContent(eResponse);
		}

		throw new KVException(2, "Handel is null");
	}

	/**
	 * Unlike registerClient, the owner comes from the request rather than the provider, and the
	 * redirect URI is empty. A token is issued for the new client at once, using the configured
	 * expiry and refresh settings.
	 */
	private Document registerKVService(Document request) throws UnsupportedEncodingException {

		String clientName = JDOMUtil.selectElement(request, "/request/data/serviceName").getText();
		String owner = JDOMUtil.selectElement(request, "/request/data/owner").getText();
		String redirectURI = "";

		String handle = clientRepository.registerClient(clientName, redirectURI, owner, true);
		cat.debug("OAuthProcessor.REGISTER_KVSERVICE: " + clientName + "-" + owner + "-" + handle);

		if (handle != null) {
			// Runs only after registration succeeds, because the token is bound to the client
			// handle that registration returns; a null token handle raises code 2.
			String tokenHandle = tokenRepository.addAccessTokenForKVService(owner, handle,
					oauthServiceConfig.getTokenExpireIn(), oauthServiceConfig.isTokenRefreshEnabled(), clientName);
			if (tokenHandle==null)
				throw new KVException(2, "Illegal Service Name");

			Element eResponse = new Element("Response");
			Element eCommand = new Element(REGISTER_KVSERVICE);
			eCommand.addContent(new Element("clientHandle").setText(handle));
			eCommand.addContent(new Element("tokenHandle").setText(tokenHandle));

			eResponse.addContent(eCommand);
			return new Document().addContent(eResponse);
		}

		throw new KVException(2, "Handel is null");
	}

	/**
	 * Deletes the token named by the handle in the request; the caller's handle is only logged.
	 * The response is an empty element and does not say whether anything was removed.
	 */
	private Document revokeAuthorization(Document request) {

		String tokenHandle = JDOMUtil.selectElement(request, "/request/data/tokenHandle").getText();
		cat.info("OAuthProcessor.REVOKE_AUTHORIZATION: " + tokenHandle);
		cat.debug("OAuthProcessor.REVOKE_AUTHORIZATION: by" + userHandleProvider.get());

		tokenRepository.removeAccessToken(tokenHandle);

		Element eResponse = new Element("Response");
		Element eCommand = new Element(REVOKE_AUTHORIZATION);
		eResponse.addContent(eCommand);
		return new Document().addContent(eResponse);
	}

	/**
	 * Removes the client's tokens before the client record, so no token is left pointing at a
	 * deleted client handle.
	 */
	private Document deRegisterClient(Document request) throws UnsupportedEncodingException {

		String clientHandle = JDOMUtil.selectElement(request, "/request/data/clientHandle").getText();
		cat.info("OAuthProcessor.DEREGISTER_CLIENT: " + clientHandle);
		cat.debug("OAuthProcessor.DEREGISTER_CLIENT: by" + userHandleProvider.get());

		tokenRepository.removeClientAccessTokens(clientHandle);
		clientRepository.removeClient(clientHandle);

		Element eResponse = new Element("Response");
		Element eCommand = new Element(DEREGISTER_CLIENT);
		eResponse.addContent(eCommand);
		return new Document().addContent(eResponse);
	}

	/**
	 * Builds the URL that sends the user back to the client. With redirectURI R and state S,
	 * allowed "true" (in any case) gives R?code=C&state=S, where C is the new code; any other
	 * value gives R?error=access_denied&state=S.
	 */
	private Document grantAuthorization(Document request) {

		String clientHandle = JDOMUtil.selectElement(request, "/request/data/clientHandle").getText();
		String redirectURI = JDOMUtil.selectElement(request, "/request/data/redirectURI").getText();
		String state = JDOMUtil.selectElement(request, "/request/data/state").getText();
		String allowed = JDOMUtil.selectElement(request, "/request/data/allowed").getText();

		cat.debug("OAuthProcessor.GRANT_AUTHORIZATION: " + clientHandle + "-" + userHandleProvider.get() + "-"
				+ allowed);

		Reference reference = new Reference(redirectURI);

		// Forge a new code so that the client can verify the code in a server
		// to server way.
		if (allowed.equalsIgnoreCase("true")) {
			// The code records the current user, the client and the redirect URI;
			// validateGrantCode later accepts it only for that same client and URI.
			String code = codeRepository.addGrantedCode(userHandleProvider.get(), clientHandle, redirectURI);
			reference.addQueryParameter("code", code);
		} else {
			reference.addQueryParameter("error", "access_denied");
		}

		// An empty state is left out rather than sent as an empty parameter.
		if (state != null && state.length() > 0)
			reference.addQueryParameter("state", state);

		// Build the response xml from the redirectURI string
		Element eResponse = new Element("Response");
		Element eCommand = new Element(GRANT_AUTHORIZATION);
		Element eRedirectURI = new Element("redirectURI").addContent(reference.toUri().toString());
		eCommand.addContent(eRedirectURI);
		eResponse.addContent(eCommand);
		return new Document().addContent(eResponse);
	}

	/**
	 * For the service account only. clientID is required. The secret and redirectURI are checked
	 * only when the request contains those elements, since selectElement yields null for an absent
	 * one. Any mismatch, or an unknown client, returns an empty ClientHandle instead of an error.
	 */
	private Document validateClient(Document request) throws UnsupportedEncodingException {

		checkPermissionServiceAccount();

		String clientId = JDOMUtil.selectElement(request, "/request/data/clientID").getText();
		Element eClientSecret = JDOMUtil.selectElement(request, "/request/data/clientSecret");
		Element eRedirectURI = JDOMUtil.selectElement(request, "/request/data/redirectURI");
		if (clientId == null || clientId.length() == 0)
			throw new KVException(6, "CLIENT_ERROR_BAD_REQUEST");

		Document doc = clientRepository.getClient(clientId);
		String clientHandle = null;

		if (doc != null) {
			// Uses the first object in the lookup result as the client record.
			Element client = JDOMUtil.selectElement(doc, "/found/objects/object[1]");
			clientHandle = client.getAttributeValue("handle");
			if (eClientSecret != null && !JDOMUtil.selectElement(client, "OAuthClient/secret").getText()
					.equals(eClientSecret.getText())) {
				clientHandle = null;
				cat.debug("OAuthProcessor.VALIDATE_CLIENT: wrong secrete -" + clientId);
			}
			if (eRedirectURI != null && !JDOMUtil.selectElement(client, "OAuthClient/redirectURI").getText()
					.equals(eRedirectURI.getText())) {
				clientHandle = null;
				cat.debug("OAuthProcessor.VALIDATE_CLIENT: mismatached redirectURI -" + clientId);
			}
		}

		Element eResponse = new Element("Response");
		Element eCommand = new Element(VALIDATE_CLIENT);
		// The element is always present: it holds either the handle or "", so callers test for an
		// empty string.
		eCommand.addContent(new Element("ClientHandle").addContent(clientHandle != null ? clientHandle : ""));
		eResponse.addContent(eCommand);
		return new Document().addContent(eResponse);
	}

	/**
	 * Remove the code from db if the code is found.
	 */
	private Document validateGrantCode(Document request) {
		// For the service account only. From how the array is used, codeArr holds the user handle,
		// client handle, redirect URI and expiry in epoch milliseconds, in that order. UserHandle
		// is added only when the client and URI both match, ignoring case, and the expiry is still
		// ahead; otherwise the command element stays empty.
		checkPermissionServiceAccount();

		String code = JDOMUtil.selectElement(request, "/request/data/code").getText();
		String clientHandle = JDOMUtil.selectElement(request, "/request/data/clientHandle").getText();
		String redirectURI = JDOMUtil.selectElement(request, "/request/data/redirectURI").getText();

		// All three fields are required, so an empty string fails here with code 6 rather than
		// reaching the repository.
		if (code == null || code.length() == 0 || clientHandle == null || clientHandle.length() == 0
				|| redirectURI == null || redirectURI.length() == 0)
			throw new KVException(6, "CLIENT_ERROR_BAD_REQUEST");

		String[] codeArr = codeRepository.getGrantedCode(code);
		Element eResponse = new Element("Response");
		Element eCommand = new Element(VALIDATE_GRANT_CODE);

		if (codeArr != null) {
			// found the code
			if (codeArr[1].equalsIgnoreCase(clientHandle) && codeArr[2].equalsIgnoreCase(redirectURI)) {
				String strExpirationDate = codeArr[3];
				Date expirationDate = new Date(Long.valueOf(strExpirationDate));
				// A code whose expiry equals the current millisecond is not after now and so is
				// already rejected.
				if (expirationDate.after(new Date())) {
					eCommand.addContent(new Element("UserHandle").addContent(codeArr[0]));
				}
			}
			// Runs whenever the code is found, even on mismatch or expiry, so a code can be
			// presented only once.
			codeRepository.removeGrantedCode(code);
		}

		eResponse.addContent(eCommand);
		return new Document().addContent(eResponse);
	}

	/**
	 * For the service account, and only when OAuth is enabled (code 5 otherwise). The result holds
	 * exactly one of three outcomes: Invalid; Expired; or UserName and ClientName. The lookup
	 * document must carry the token, its owner's User object and its client's OAuthClient object,
	 * which the XPath queries below pick out by class and handle.
	 */
	private Document validateAccessToken(Document request) throws UnsupportedEncodingException, ParseException {
		checkPermissionServiceAccount();

		if (!oauthServiceConfig.isOAuthEnabled())
			throw new KVException(5, "OAuth service is not enabled");

		String tokenID = JDOMUtil.selectElement(request, "/request/data/tokenID").getText();
		if (tokenID == null || tokenID.length() == 0)
			throw new KVException(6, "CLIENT_ERROR_BAD_REQUEST");
		// Only the first 10 characters of the token are logged; Math.min keeps substring in range
		// for shorter ids.
		cat.debug("OAuthProcessor.VALIDATE_ACCESS_TOKEN TokenID:" + tokenID.substring(0, Math.min(10, tokenID.length())));

		Element eResponse = new Element("Response");
		Element eCommand = new Element(VALIDATE_ACCESS_TOKEN);
		// A token of the wrong length is rejected as Invalid without touching the repository.
		if (tokenID.length() != OAuthTokenRepository.TOKEN_SIZE_EXTERNAL_APP) {
			eCommand.addContent(new Element("Invalid"));
			cat.debug("OAuthProcessor.VALIDATE_ACCESS_TOKEN invalid token, token length is wroing");
		} else {
			Document doc = tokenRepository.getAccessToken(tokenID);
			if (doc != null) {
				Element token = JDOMUtil.selectElement(doc,
						"/found/objects/object[@class=\"com.cymelia.xcm.elf.OAuthAccessToken\"]");
				String strExpirationDate = JDOMUtil.selectElement(token, "OAuthAccessToken/expirationDate").getText();
				// The stored expiry is parsed as UTC without a zone suffix. A new SimpleDateFormat
				// is made per call because that class is not thread-safe; an unparsable value
				// throws ParseException, which runCommand wraps as code 2.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date expirationDate = sdf.parse(strExpirationDate);
				// A token expiring exactly now is not before now, so it still counts as valid.
				if (expirationDate.before(new Date())) {
					eCommand.addContent(new Element("Expired"));
					cat.debug("OAuthProcessor.VALIDATE_ACCESS_TOKEN expired");

				} else {
					// The owner's handle selects the matching User object in the same result
					// document.
					String ownerHandle = JDOMUtil.selectElement(token, "Owned/owner").getText();
					eCommand.addContent((new Element("UserName")).addContent(JDOMUtil.selectElement(doc,
							String.format("/found/objects/object[@class=\"com.cymelia.xcm.elf.User\" and @handle=\"%s\"]/User/username",
									ownerHandle))
							.getText()));
					String clientHandle = JDOMUtil.selectElement(token, "OAuthAccessToken/client").getText();
					String clientName = JDOMUtil.selectElement(doc, String.format(
							"/found/objects/object[@class=\"com.cymelia.xcm.elf.OAuthClient\" and @handle=\"%s\"]/OAuthClient/name",
							clientHandle)).getText();
					eCommand.addContent((new Element("ClientName")).addContent(clientName));
				}
			} else {
				eCommand.addContent(new Element("Invalid"));
				cat.debug("OAuthProcessor.VALIDATE_ACCESS_TOKEN invalid token");

			}
		}

		eResponse.addContent(eCommand);
		return new Document().addContent(eResponse);

	}

	/**
	 * For the service account only. Both handles are required. If a lookup finds a token for the
	 * user and client pair, it is removed before a new one is issued. tokenArr holds the access
	 * token, refresh token and expiry, in that order; a null result leaves the command element
	 * empty.
	 */
	private Document addAccessToken(Document request) throws UnsupportedEncodingException {
		checkPermissionServiceAccount();
		String userHandle = JDOMUtil.selectElement(request, "/request/data/userHandle").getText();
		String clientHandle = JDOMUtil.selectElement(request, "/request/data/clientHandle").getText();
		cat.debug("OAuthProcessor.ADD_ACCESS_TOKEN: " + clientHandle + "-" + userHandle);
		if (userHandle == null || userHandle.length() == 0 || clientHandle == null || clientHandle.length() == 0)
			throw new KVException(6, "CLIENT_ERROR_BAD_REQUEST");

		Element eResponse = new Element("Response");
		Element eCommand = new Element(ADD_ACCESS_TOKEN);

		// remove old records.
		Document doc = tokenRepository.getAccessToken(userHandle, clientHandle);
		if (doc != null) {
			// Only the first token object in the lookup result is removed.
			String handle = JDOMUtil
					.selectElement(doc, "/found/objects/object[@class=\"com.cymelia.xcm.elf.OAuthAccessToken\"]")
					.getAttributeValue("handle");
			cat.debug("OAuthProcessor.ADD_ACCESS_TOKEN: Removing old token " + handle);
			tokenRepository.removeAccessToken(handle);
		}

		String[] tokenArr = tokenRepository.addAccessToken(userHandle, clientHandle,
				oauthServiceConfig.getTokenExpireIn(), oauthServiceConfig.isTokenRefreshEnabled());
		if (tokenArr != null) {
			eCommand.addContent(new Element("AccessToken").addContent(tokenArr[0]));
			eCommand.addContent(new Element("RefreshToken").addContent(tokenArr[1]));
			eCommand.addContent(new Element("ExpireIn").addContent(tokenArr[2]));
			cat.debug("OAuthProcessor.ADD_ACCESS_TOKEN:  new token created");

		}
		eResponse.addContent(eCommand);
		return new Document().addContent(eResponse);
	}

	/**
	 * Validate the refresh token. Return the tokennHandle if it's valid. The
	 * actual refreshment will be triggered by refreshAccessToken()
	 */
	private Document validateRefreshToken(Document request) throws UnsupportedEncodingException {
		// Succeeds only when the refresh token exists and its client equals clientHandle, ignoring
		// case; a bad token or a client mismatch leaves the command element empty. The returned
		// TokenHandle is the input refreshAccessToken expects.
		checkPermissionServiceAccount();

		String refreshToken = JDOMUtil.selectElement(request, "/request/data/refreshToken").getText();
		String clientHandle = JDOMUtil.selectElement(request, "/request/data/clientHandle").getText();

		if (refreshToken == null || refreshToken.length() == 0 || clientHandle == null || clientHandle.length() == 0)
			throw new KVException(6, "CLIENT_ERROR_BAD_REQUEST");

		cat.debug("OAuthProcessor.VALIDATE_REFRESH_TOKEN refreshToken:"
				+ refreshToken.substring(0, Math.min(10, refreshToken.length())));
		Document doc = tokenRepository.getRefreshToken(refreshToken);
		Element eResponse = new Element("Response");
		Element eCommand = new Element(VALIDATE_REFRESH_TOKEN);

		if (doc != null) {
			String client = JDOMUtil
					.selectElement(doc,
							"/found/objects/object[@class=\"com.cymelia.xcm.elf.OAuthAccessToken\"]/OAuthAccessToken/client")
					.getText();

			if (client.equalsIgnoreCase(clientHandle)) {
				String handle = JDOMUtil
						.selectElement(doc, "/found/objects/object[@class=\"com.cymelia.xcm.elf.OAuthAccessToken\"]")
						.getAttributeValue("handle");

				eCommand.addContent(new Element("TokenHandle").addContent(handle));
			} else {
				cat.debug("OAuthProcessor.VALIDATE_REFRESH_TOKEN: mismatched client handle -" + clientHandle);
			}
		} else {
			cat.debug("OAuthProcessor.VALIDATE_REFRESH_TOKEN: invalid refresh token");
		}
		eResponse.addContent(eCommand);
		return new Document().addContent(eResponse);
	}

	/**
	 * For the service account only. When refresh is disabled in the config, the response holds a
	 * refused element and no tokens change.
	 */
	private Document refreshAccessToken(Document request) throws UnsupportedEncodingException {
		checkPermissionServiceAccount();
		String tokenHandle = JDOMUtil.selectElement(request, "/request/data/tokenHandle").getText();

		if (tokenHandle == null || tokenHandle.length() == 0)
			throw new KVException(6, "CLIENT_ERROR_BAD_REQUEST");

		Element eResponse = new Element("Response");
		Element eCommand = new Element(REFRESH_ACCESS_TOKEN);

		cat.debug("OAuthProcessor.REFRESH_ACCESS_TOKEN: isTokenRefreshEnabled --> "
				+ oauthServiceConfig.isTokenRefreshEnabled());
		if (oauthServiceConfig.isTokenRefreshEnabled()) {
			String[] tokenArr = tokenRepository.refreshAccessToken(tokenHandle, oauthServiceConfig.getTokenExpireIn(),
					oauthServiceConfig.isRefreshTokenRotationEnabled());
			// Returned values include new AccessToken, RefreshToken(Optional,
			// if
			// Refresh rotation is disabled, return null), ExpireIn.
			if (tokenArr != null) {
				eCommand.addContent(new Element("AccessToken").addContent(tokenArr[0]));
				// A RefreshToken element appears only when the repository returns one, so callers
				// must handle its absence.
				if (tokenArr[1] != null)
					eCommand.addContent(new Element("RefreshToken").addContent(tokenArr[1]));
				eCommand.addContent(new Element("ExpireIn").addContent(tokenArr[2]));
				cat.debug("OAuthProcessor.REFRESH_ACCESS_TOKEN:  token refreshed");
			}
		} else {
			cat.debug("OAuthProcessor.REFRESH_ACCESS_TOKEN:  No new tokens will be generated.");
			Element eRefused = new Element("refused");
			eCommand.addContent(eRefused);
		}
		eResponse.addContent(eCommand);
		return new Document().addContent(eResponse);
	}

	/**
	 * Not restricted to the service account. All three fields start as "", so an unknown token
	 * yields empty UserHandle, ClientName and UserName rather than an error.
	 */
	private Document getTokenOwnerHandle(Document request) {
		String tokenID = JDOMUtil.selectElement(request, "/request/data/tokenID").getText();

		if (tokenID == null || tokenID.length() == 0)
			throw new KVException(6, "CLIENT_ERROR_BAD_REQUEST");

		String userHandle = "";
		String clientName = "";
		String userName = "";
		boolean isUserInactive = false;

		// The processor's own token matches exactly, so it maps straight to the configured service
		// account handle with fixed names and skips the repository.
		if (tokenID.equals(oauthServiceAccessToken)) {
			// Return the service account handle directly.
			userHandle = oauthServiceConfig.getOAUTHServiceAccount();
			clientName = "com.cymelia.elf.oauth.KVServiceImpl";
			userName = "com.cymelia.elf.oauth.KVServiceImpl";
		} else {
			Document doc = tokenRepository.getAccessTokenOwnerHandle(tokenID, oauthServiceAccessToken);
			if (doc != null) {
				Element eOwner = JDOMUtil.selectElement(doc,
						"/found/objects/object[@class=\"com.cymelia.xcm.elf.OAuthAccessToken\"]/Owned/owner");
				// If the token has no owner element, userHandle stays "" for the lookups below.
				if (eOwner != null)
					userHandle = eOwner.getText();
				String clientHandle = JDOMUtil
						.selectElement(doc,
								"/found/objects/object[@class=\"com.cymelia.xcm.elf.OAuthAccessToken\"]/OAuthAccessToken/client")
						.getText();
				clientName = JDOMUtil.selectElement(doc, String.format(
						"/found/objects/object[@class=\"com.cymelia.xcm.elf.OAuthClient\" and @handle=\"%s\"]/OAuthClient/name",
						clientHandle)).getText();
				userName = JDOMUtil
						.selectElement(doc, String.format(
								"/found/objects/object[@class=\"com.cymelia.xcm.elf.User\" and @handle=\"%s\"]/User/username",
								userHandle))
						.getText();
				// The owner counts as inactive when its User object has an Inactive child; that
				// raises code 5 before any response is built.
				isUserInactive = JDOMUtil.selectElement(doc,
						String.format("/found/objects/object[@class=\"com.cymelia.xcm.elf.User\" and @handle=\"%s\"]/Inactive",
								userHandle)) != null;
				if (isUserInactive) {
					throw new KVException(5, "Owner " + userHandle + " is inactive");
				}
			}
		}
		cat.debug("OAuthProcessor.GET_TOKEN_OWNER_HANDLE: " + clientName + "-" + userHandle + "-"
				+ tokenID.substring(0, Math.min(10, tokenID.length())));

		Element eResponse = new Element("Response");
		Element eCommand = new Element(GET_TOKEN_OWNER_HANDLE);
		eCommand.addContent(new Element("UserHandle").addContent(userHandle));
		eCommand.addContent(new Element("ClientName").addContent(clientName));
		eCommand.addContent(new Element("UserName").addContent(userName));
		eResponse.addContent(eCommand);
		return new Document().addContent(eResponse);
	}

	/**
	 * Looks up the service client owned by the current user; the request document is not read. If
	 * there is none, code 1051 is raised; otherwise the ID and secret of the first result are
	 * returned.
	 */
	private Document getKVServiceClientIDByOwner(Document request) throws UnsupportedEncodingException {
		Document doc = clientRepository.getKVServiceOAuthClientHandlebyOwner(userHandleProvider.get());
		if (doc == null)
			throw new KVException(1051, "Forbidded");

		Element eResponse = new Element("Response");
		Element eCommand = new Element(GET_KVSERVICE_CLIENT_ID_BY_OWNER);
		eCommand.addContent(new Element("ClientID")
				.addContent(JDOMUtil.selectElement(doc, "/found/objects/object[1]/OAuthClient/ID").getText()));
		eCommand.addContent(new Element("Secret")
				.addContent(JDOMUtil.selectElement(doc, "/found/objects/object[1]/OAuthClient/secret").getText()));

		eResponse.addContent(eCommand);
		return new Document().addContent(eResponse);
	}

	/**
	 * Requires a clientID and a non-empty clientSecret. An unknown client returns an empty command
	 * element, and a wrong secret raises code 1051. For a known client, the current user's
	 * existing token string is reused, or a new one is created when the lookup finds none.
	 */
	private Document requestTokenOfLoginUserForKVService(Document request) throws UnsupportedEncodingException {
		String clientId = JDOMUtil.selectElement(request, "/request/data/clientID").getText();
		Element eClientSecret = JDOMUtil.selectElement(request, "/request/data/clientSecret");
		if (clientId == null || clientId.length() == 0 || eClientSecret == null || eClientSecret.getText().length() == 0)
			throw new KVException(6, "CLIENT_ERROR_BAD_REQUEST");

		Document doc = clientRepository.getClientForKVService(clientId, oauthServiceAccessToken);
		String clientHandle = null;

		if (doc != null) {
			Element eClient = JDOMUtil.selectElement(doc, "/found/objects/object[1]");
			// The secret comparison is exact and case-sensitive, unlike the handle comparisons in
			// validateGrantCode and validateRefreshToken.
			if (!JDOMUtil.selectElement(eClient, "OAuthClient/secret").getText().equals(eClientSecret.getText())) {
				throw new KVException(1051, "Forbidded");
			}
			clientHandle = eClient.getAttributeValue("handle");
		}

		Element eResponse = new Element("Response");
		Element eCommand = new Element(REQUEST_TOKEN_OF_LOGIN_USER_FOR_KVSERVICE);
		if (clientHandle != null) {
			String userHandle = userHandleProvider.get();
			doc = tokenRepository.getAccessToken(userHandle, clientHandle, oauthServiceAccessToken);
			String tokenID = null;
			if (doc == null) {
				tokenID = tokenRepository.addAccessToken(userHandle, clientHandle, oauthServiceConfig.getTokenExpireIn(),
						oauthServiceConfig.isTokenRefreshEnabled(),
						oauthServiceAccessToken);
				cat.debug("OAuthProcessor.REQUEST_TOKEN_OF_LOGIN_USER_FOR_KVSERVICE: token created -" + userHandle
						+ "-" + clientHandle);
			} else {
				tokenID = JDOMUtil.selectElement(doc,
						"/found/objects/object[@class=\"com.cymelia.xcm.elf.OAuthAccessToken\"]/OAuthAccessToken/token")
						.getText();
				cat.debug("OAuthProcessor.REQUEST_TOKEN_OF_LOGIN_USER_FOR_KVSERVICE: token found -" + userHandle + "-"
						+ clientHandle);
			}

			// An empty string stands in when token creation returns null, so the AccessToken
			// element is always present for a known client.
			eCommand.addContent(new Element("AccessToken").addContent(tokenID != null ? tokenID : ""));
		}

		eResponse.addContent(eCommand);
		return new Document().addContent(eResponse);

	}

	/**
	 * Passes only when the provider's handle equals the configured service account handle; any
	 * other caller gets code 1051. A null handle from the provider would throw
	 * NullPointerException here, which runCommand wraps as code 2.
	 */
	private void checkPermissionServiceAccount() {
		if (userHandleProvider.get().equals(oauthServiceConfig.getOAUTHServiceAccount()))
			return;
		throw new KVException(1051, "ONLY OAUTH SERVICE ACCOUNT IS ALLOWED");
	}

}
