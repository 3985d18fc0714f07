/*
 * Spring Security configurer that adds OneAccess token authentication to an HttpSecurity builder.
 * During init it registers a OneAccessConfigurer sub-configurer, runs the init of each
 * sub-configurer and adds a OneAccessAuthenticationProvider. During configure it wraps the shared
 * AuthenticationManager and the path matcher from OneAccessConfigProperties in a
 * DevSporeAuthOneAccessAuthenticationFilter and inserts that filter after HeaderWriterFilter.
 * HttpSecurity runs every configurer's init before any configure and builds the shared
 * AuthenticationManager in between, so the provider has to be added in init and the manager read
 * in configure.
 */
package com.taldenex.devspore.auth.oneaccess.configurers;

import com.taldenex.devspore.auth.oneaccess.AbstractDevSporeAuthOneAccessConfigurer;
import com.taldenex.devspore.auth.oneaccess.authentication.DevSporeAuthOneAccessAuthenticationFilter;
import com.taldenex.devspore.auth.oneaccess.authentication.OneAccessAuthenticationProvider;
import com.taldenex.devspore.auth.oneaccess.config.OneAccessConfigProperties;
import com.taldenex.devspore.auth.oneaccess.util.DevSporeAuthOneAccessConfigurerUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.core.GenericTypeResolver;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationManagerResolver;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.ObjectPostProcessor;
import org.springframework.security.config.annotation.web.HttpSecurityBuilder;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.oauth2.server.resource.web.BearerTokenAuthenticationEntryPoint;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.header.HeaderWriterFilter;
import org.springframework.security.web.util.matcher.AnyRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.Assert;

public class DevSporeAuthOneAccessConfigurer<H extends HttpSecurityBuilder<H>>
        extends AbstractHttpConfigurer<DevSporeAuthOneAccessConfigurer<H>, H> {

    private final ApplicationContext context;
    /**
     * Holds at most one sub-configurer per class, and a second put for the same class replaces the
     * first.
     */
    private final Map<Class<? extends AbstractDevSporeAuthOneAccessConfigurer>, AbstractDevSporeAuthOneAccessConfigurer> configurers =
            new HashMap<>();
    private final CompositeObjectPostProcessor objectPostProcessor = new CompositeObjectPostProcessor();
    /**
     * On an authentication failure it answers 401 with a Bearer WWW-Authenticate header.
     */
    private final AuthenticationEntryPoint authenticationEntryPoint = new BearerTokenAuthenticationEntryPoint();

    public DevSporeAuthOneAccessConfigurer(ApplicationContext context) {
        Assert.notNull(context, "context cannot be null");
        this.context = context;
    }

    @Override
    public void init(H http) {
        OneAccessConfigProperties configProperties = this.context.getBean(OneAccessConfigProperties.class);
        // This configurer is found on the builder once apply has added it. If it is missing while
        // properties exist, init stops with IllegalStateException.
        DevSporeAuthOneAccessConfigurer<H> devSporeAuthOneAccessConfigurer =
                http.getConfigurer(DevSporeAuthOneAccessConfigurer.class);
        if (configProperties != null) {
            if (devSporeAuthOneAccessConfigurer == null) {
                throw new IllegalStateException("need config oneAccess oauth2 resource server " +
                        "first");
            }
            // The sub-configurer receives this::postProcess, so the objects it creates pass
            // through the same post-processor chain.
            configurers.put(OneAccessConfigurer.class, new OneAccessConfigurer(this::postProcess));
        }

        // HashMap iteration order is unspecified, so no sub-configurer may depend on another
        // having run its init first.
        for (AbstractDevSporeAuthOneAccessConfigurer configurer : this.configurers.values()) {
            configurer.init(http);
        }

        // The provider is added before the AuthenticationManager is built, so the manager includes
        // it.
        AuthenticationProvider authenticationProvider =
                this.postProcess(new OneAccessAuthenticationProvider());
        if (authenticationProvider != null) {
            http.authenticationProvider(authenticationProvider);
        }
    }

    @Override
    public void configure(H http) {
        // Every request resolves to this one manager, which the builder shares before configure
        // runs.
        AuthenticationManager authenticationManager = http.getSharedObject(AuthenticationManager.class);
        AuthenticationManagerResolver<HttpServletRequest> resolver = (request) -> authenticationManager;
        OneAccessConfigProperties configProperties = DevSporeAuthOneAccessConfigurerUtils.getBean(http,
                OneAccessConfigProperties.class);
        // Requests are authenticated whenever no properties bean is present. Otherwise the
        // configured authPatterns decide.
        RequestMatcher authRequestMatcher = AnyRequestMatcher.INSTANCE;
        if (configProperties != null) {
            authRequestMatcher = DevSporeAuthOneAccessConfigurerUtils.parsePathPatterns(configProperties.getAuthPatterns());
        }

        DevSporeAuthOneAccessAuthenticationFilter filter = new DevSporeAuthOneAccessAuthenticationFilter(resolver,
                configProperties, authRequestMatcher);
        filter.setAuthenticationEntryPoint(this.authenticationEntryPoint);
        // The entry point is set before post-processing, so any post-processor sees the filter
        // fully set up.
        filter = postProcess(filter);
        http.addFilterAfter(filter, HeaderWriterFilter.class);
    }

    /**
     * Hands the registered OneAccessConfigurer to the customizer and returns this for chaining.
     * The entry exists only after init, so a call made before init passes null to the customizer.
     */
    public DevSporeAuthOneAccessConfigurer<H> oneaccess(Customizer<OneAccessConfigurer> oneAccessConfigurerCustomizer) {
        Assert.notNull(oneAccessConfigurerCustomizer, "OneAccessConfigurer cannot be null");
        oneAccessConfigurerCustomizer.customize(getConfigurer(OneAccessConfigurer.class));
        return this;
    }

    @SuppressWarnings("unchecked")
    protected <T> T postProcess(T object) {
        // The unchecked cast holds only while each post-processor returns an object of the type it
        // was given.
        return (T) this.objectPostProcessor.postProcess(object);
    }

    @SuppressWarnings("unchecked")
    private <T> T getConfigurer(Class<T> type) {
        return (T) this.configurers.get(type);
    }

    /**
     * Runs its post-processors in list order and feeds the result of each into the next. For
     * example, a processor typed for AuthenticationProvider would change the provider from init
     * but skip the filter from configure.
     */
    private static final class CompositeObjectPostProcessor implements ObjectPostProcessor<Object> {

        private List<ObjectPostProcessor<?>> postProcessors = new ArrayList<>();

        @Override
        @SuppressWarnings({"rawtypes", "unchecked"})
        public Object postProcess(Object object) {
            for (ObjectPostProcessor opp : this.postProcessors) {
                Class<?> oppClass = opp.getClass();
                Class<?> oppType = GenericTypeResolver.resolveTypeArgument(oppClass,
                        ObjectPostProcessor.class);
                // A processor whose type argument cannot be resolved is applied to every object. A
                // typed processor is applied only when the object's class is assignable to that
                // type.
                if (oppType == null || oppType.isAssignableFrom(object.getClass())) {
                    object = opp.postProcess(object);
                }
            }
            return object;
        }

    }
}
