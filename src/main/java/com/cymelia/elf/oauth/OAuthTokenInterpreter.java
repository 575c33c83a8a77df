/*
 * Resolves an OAuth token to its owner's user handle, client name and user name, caching each
 * answer in three maps keyed by token. A getter that misses its own map calls loadToken, which
 * asks the OAuth key-value service for the token's owner and fills all three maps at once, so a
 * later lookup of any field is served from memory. Tokens whose owner comes back empty are not
 * cached and are queried again on each call. removeUserHandle evicts every cached token of a
 * handle from all three maps.
 */
package com.cymelia.elf.oauth;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.cymelia.docushare.shadow.servlet.KVServiceProcessor;
import com.cymelia.docushare.shadow.servlet.TokenInterpreter;
import com.cymelia.docushare.util.JDOMUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

/**
 * As a singleton, the three maps are shared across all callers, so they are concurrent maps.
 */
@Singleton
public class OAuthTokenInterpreter implements TokenInterpreter {
	
	private static Logger cat = Logger.getLogger("com.cymelia.elf.oauth.KVServiceImpl");
	private Map<String, String> userHandleMap;
	private Map<String, String> clientNameMap;
	private Map<String, String> userNameMap;
	
	/**
	 * Set by field injection, so it is filled only after construction; an instance built without
	 * injection fails inside loadToken, and the getters turn that failure into null.
	 */
	@Inject
	private KVServiceProcessor kvServiceProcessor;

	public OAuthTokenInterpreter(){
		userHandleMap = new ConcurrentHashMap<String, String>();
		clientNameMap = new ConcurrentHashMap<String, String>();
    	userNameMap= new ConcurrentHashMap<String, String>();
	}
	
	/**
	 * Returns null for a null token, for a token the service reports no owner for, and when the
	 * service call throws, the exception being logged first.
	 */
	public String getUserHandle(String token){
		try{
			if (token==null){
				return null;
			}
			if (!this.userHandleMap.containsKey(token)){
				this.loadToken(token);
			}
			return this.userHandleMap.get(token);
		}catch (Exception e){
			cat.error("OAuthTokenInterpreter.getUserHandle met exception", e);
		}
		return null;
	}
	
	public String getClientName(String token){
		try{
			if (token==null){
				return null;
			}
			if (!this.clientNameMap.containsKey(token)){
				this.loadToken(token);
			}
			return this.clientNameMap.get(token);
		}catch (Exception e){
			cat.error("OAuthTokenInterpreter.getClientName met exception", e);
		}
		return null;
	}
	
	public String getUserName(String token){
		try{
			if (token==null){
				return null;
			}
			if (!this.userNameMap.containsKey(token)){
				this.loadToken(token);
			}
			return this.userNameMap.get(token);
		}catch (Exception e){
			cat.error("OAuthTokenInterpreter.getUserName met exception", e);
		}
		return null;
	}

	@Override
	public void removeUserHandle(String handle) {
		try{
			// containsValue scans the whole map first; the loop then removes every token mapped to
			// this handle, with its clientNameMap and userNameMap entries.
			if (this.userHandleMap.containsValue(handle)){
				cat.debug("OAuthTokenInterpreter.removeUserHandle userHandleMap contains an inactive user handle "+handle+". Remove it from the cached token handle map");
				Iterator<Map.Entry<String, String>> iter = this.userHandleMap.entrySet().iterator();
				while(iter.hasNext()){
					Map.Entry<String,String> entry = iter.next();
					if (handle!=null && handle.equals(entry.getValue())){
						iter.remove();
						// Removing the same token key from the other two maps keeps all three maps
						// holding the same set of tokens.
						this.clientNameMap.remove(entry.getKey());
						this.userNameMap.remove(entry.getKey());
					}
				}
			}
		}catch(Exception e){
			cat.error("OAuthTokenInterpreter.removeUserHandle met exception", e);
		}	
	}

	/**
	 * Sends a request document made of a command element plus data/tokenID to the OAuth service,
	 * then reads UserHandle, ClientName and UserName from the element under Response named after
	 * that command.
	 */
	private void loadToken(String token){
        // generate a request document
        Element eRequest = new Element("request");
        eRequest.addContent( new Element("command").addContent(OAuthProcessor.GET_TOKEN_OWNER_HANDLE) );

        // add data
        Element eData = new Element("data");
        eData.addContent( new Element("tokenID").addContent(token) );
        eRequest.addContent(eData);

        // get required response
        Document doc = kvServiceProcessor.runCommand(KVServiceImpl.OAUTH_SERVICE,new Document().addContent(eRequest));
        
        String userHandle = JDOMUtil.selectElement(doc, String.format("/Response/%s/UserHandle", OAuthProcessor.GET_TOKEN_OWNER_HANDLE)).getText();
        String clientName = JDOMUtil.selectElement(doc, String.format("/Response/%s/ClientName", OAuthProcessor.GET_TOKEN_OWNER_HANDLE)).getText();
        String userName = JDOMUtil.selectElement(doc, String.format("/Response/%s/UserName", OAuthProcessor.GET_TOKEN_OWNER_HANDLE)).getText();
        // An empty handle means no owner; nothing is stored, so the calling getter's map lookup
        // returns null.
        if (userHandle.length()>0){
        	this.userHandleMap.put(token, userHandle);
        	this.clientNameMap.put(token, clientName);
        	this.userNameMap.put(token, userName);
        }
	}
}
