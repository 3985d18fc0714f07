/*
 * Registers a DevSporeAuthOneAccessUserService as the UserDetailsService bean, unless the context
 * already defines one.
 */
package com.taldenex.devspore.auth.oneaccess;

import com.taldenex.devspore.auth.oneaccess.user.DevSporeAuthOneAccessUserService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * With proxyBeanMethods false, calling userDetailsService() directly builds a new instance instead
 * of returning the registered bean.
 */
@Configuration(proxyBeanMethods = false)
public class DevSporeOneAccessConfiguration {
    @Bean
    @ConditionalOnMissingBean
    protected UserDetailsService userDetailsService() {
        return new DevSporeAuthOneAccessUserService();
    }
}
