/* Stand-in for the host server: the scope annotation of one instance per shadow session (see ShadowSessions). */
package com.cymelia.docushare.shadow.session;

import com.google.inject.ScopeAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@ScopeAnnotation
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface ShadowSessionScoped {
}
