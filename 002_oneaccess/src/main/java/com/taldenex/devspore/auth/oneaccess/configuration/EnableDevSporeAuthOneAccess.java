/*
 * Annotation for a configuration class that imports both OneAccess configurations and so turns on
 * the filter chain. It is retained at runtime so that Spring can read the import.
 */
package com.taldenex.devspore.auth.oneaccess.configuration;

import com.taldenex.devspore.auth.oneaccess.DevSporeOneAccessConfiguration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import({DevSporeOneAccessConfiguration.class, DevSporeAuthOneAccessConfiguration.class})
public @interface EnableDevSporeAuthOneAccess {
}
