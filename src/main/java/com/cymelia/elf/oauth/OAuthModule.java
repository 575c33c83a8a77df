/*
 * Guice bindings for the OAuth feature: repositories, token generation and interpretation, two
 * assisted-inject factories, and the inactive-user observer.
 */
package com.cymelia.elf.oauth;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.Multibinder;
import com.cymelia.docushare.shadow.features.BeforeSetPropertiesObserver;
import com.cymelia.docushare.shadow.servlet.TokenInterpreter;
import com.cymelia.docushare.shadow.servlet.TokenStringGenerator;
import com.cymelia.elf.oauth.util.OAuthShadowAccessFactory;

public class OAuthModule extends AbstractModule implements Module {

    public void configure() {
        bind(OAuthTokenRepository.class);
        bind(OAuthClientRepository.class);
        bind(OAuthCodeRepository.class);
        // A single OAuthServiceConfig instance is shared, so the config set through KVServiceImpl
        // is seen at every other injection point.
        bind(OAuthServiceConfig.class).in(Singleton.class);

        bind(TokenStringGenerator.class).to(OAuthRdmGenerator.class);
        bind(TokenInterpreter.class).to(OAuthTokenInterpreter.class);

        // Guice generates this factory; the token passed to create fills the @Assisted parameter
        // of OAuthProcessor.
        install(new FactoryModuleBuilder().build(OAuthProcessorFactory.class));

        install(new FactoryModuleBuilder().build(OAuthShadowAccessFactory.class));

        Multibinder<BeforeSetPropertiesObserver> m = Multibinder.newSetBinder(binder(), BeforeSetPropertiesObserver.class);
        // Adds InactiveUserObserver to the set of BeforeSetPropertiesObserver bindings.
        m.addBinding().to(InactiveUserObserver.class);
    }
}
