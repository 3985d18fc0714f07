package com.taldenex.devspore.auth.oneaccess.configurers;

import com.taldenex.devspore.auth.oneaccess.AbstractDevSporeAuthOneAccessConfigurer;

import org.springframework.security.config.annotation.ObjectPostProcessor;
import org.springframework.security.config.annotation.web.HttpSecurityBuilder;

/**
 * The OneAccess sub-configurer that DevSporeAuthOneAccessConfigurer registers and hands to
 * {@code oneaccess(...)}. The provider and the token filter are set up by that configurer, so this
 * one adds nothing to the builder.
 */
public class OneAccessConfigurer extends AbstractDevSporeAuthOneAccessConfigurer {

    public OneAccessConfigurer(ObjectPostProcessor<Object> objectPostProcessor) {
        super(objectPostProcessor);
    }

    @Override
    public <B extends HttpSecurityBuilder<B>> void init(B builder) {
    }

    @Override
    public <B extends HttpSecurityBuilder<B>> void configure(B builder) {
    }
}
