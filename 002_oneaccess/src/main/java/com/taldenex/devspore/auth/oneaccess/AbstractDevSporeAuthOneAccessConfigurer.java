/*
 * Holds a request matcher for subclasses that supply the init and configure phases, each generic
 * over any HttpSecurityBuilder. The matcher is set through a chainable setter and read back by
 * getRequestMatcher.
 */
package com.taldenex.devspore.auth.oneaccess;

import org.springframework.security.config.annotation.ObjectPostProcessor;
import org.springframework.security.config.annotation.web.HttpSecurityBuilder;
import org.springframework.security.web.util.matcher.RequestMatcher;

public abstract class AbstractDevSporeAuthOneAccessConfigurer {
    private RequestMatcher requestMatcher;

    public AbstractDevSporeAuthOneAccessConfigurer(final ObjectPostProcessor<Object> objectPostProcessor) {
    }

    public abstract <B extends HttpSecurityBuilder<B>> void init(B builder);

    public abstract <B extends HttpSecurityBuilder<B>> void configure(B builder);

    /**
     * Returns this so calls can be chained; the matcher stays null until this is called.
     */
    public AbstractDevSporeAuthOneAccessConfigurer requestMatcher(final RequestMatcher requestMatcher) {
        this.requestMatcher = requestMatcher;
        return this;
    }

    public RequestMatcher getRequestMatcher() {
        return requestMatcher;
    }
}
