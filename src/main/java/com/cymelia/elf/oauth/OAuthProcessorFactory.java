/*
 * Assisted-inject factory that builds an OAuthProcessor bound to a given token.
 */
package com.cymelia.elf.oauth;

import com.google.inject.assistedinject.Assisted;

public interface OAuthProcessorFactory {

    OAuthProcessor create(@Assisted String token);

}
