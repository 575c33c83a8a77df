/*
 * Assisted-inject factory building an OAuthShadowAccess from a caller's token and parameter map.
 */
package com.cymelia.elf.oauth.util;

import com.google.inject.assistedinject.Assisted;

import java.util.Map;

public interface OAuthShadowAccessFactory {
	public OAuthShadowAccess create(@Assisted String token, @Assisted Map map);
}
