/*
 * Reads OAuth settings from an XML document held by the instance, each getter selecting one
 * element under /OAuthConfig and converting its text. setConfig must be called with the document
 * before any getter, because the injected constructor leaves it unset and every getter reads it.
 * The flag getters compare the text case-insensitively with true, so TRUE or True enables a flag
 * and any other text, such as yes or 1, disables it.
 */
package com.cymelia.elf.oauth;

import com.google.inject.Inject;
import com.cymelia.docushare.util.JDOMUtil;

import org.jdom.Document;

public class OAuthServiceConfig {
    private Document doc;

    @Inject
    public OAuthServiceConfig(){
    }

    protected void setConfig( Document doc){
        this.doc = doc;
    }

    protected String getOAUTHServiceAccount(){
        return JDOMUtil.selectElement(doc, "/OAuthConfig/serviceAccount").getText();
    }

    protected boolean isOAuthEnabled(){
        if (JDOMUtil.selectElement(doc, "/OAuthConfig/enable").getText().equalsIgnoreCase("true")){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Integer.valueOf takes only a plain signed decimal, so 30 gives 30, while 30.5 or text with
     * spaces around the digits falls back.
     */
    protected int getTokenExpireIn(){
        String expireIn = JDOMUtil.selectElement(doc, "/OAuthConfig/tokenExpireIn").getText();
        try{
            return Integer.valueOf(expireIn);
        }catch( NumberFormatException nfe ){
            return 1440; // default when the configured value is not a number
        }
    }

    protected boolean isTokenRefreshEnabled(){
        if (JDOMUtil.selectElement(doc, "/OAuthConfig/tokenRefreshable").getText().equalsIgnoreCase("true")){
            return true;
        }else{
            return false;
        }
    }

    protected boolean isRefreshTokenRotationEnabled(){
        if (JDOMUtil.selectElement(doc, "/OAuthConfig/enableRefreshTokenRotation").getText().equalsIgnoreCase("true")){
            return true;
        }else{
            return false;
        }
    }
}
