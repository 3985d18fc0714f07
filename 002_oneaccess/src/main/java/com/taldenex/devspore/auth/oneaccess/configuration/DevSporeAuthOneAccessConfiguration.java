/*
 * Registers a security filter chain for OneAccess authentication, imports
 * DevSporeOneAccessConfiguration and enables binding of OneAccessConfigProperties. The chain's
 * scope comes from the devspore.auth.exclude-paths environment property, which is parsed into a
 * request matcher. The stock browser-oriented features are switched off, and
 * DevSporeAuthOneAccessConfigurer is applied to add the token filter.
 */
package com.taldenex.devspore.auth.oneaccess.configuration;

import com.taldenex.devspore.auth.oneaccess.DevSporeOneAccessConfiguration;
import com.taldenex.devspore.auth.oneaccess.config.OneAccessConfigProperties;
import com.taldenex.devspore.auth.oneaccess.configurers.DevSporeAuthOneAccessConfigurer;
import com.taldenex.devspore.auth.oneaccess.util.DevSporeAuthOneAccessConfigurerUtils;

import org.springframework.boot.autoconfigure.security.ConditionalOnDefaultWebSecurity;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.util.matcher.RequestMatcher;

@Configuration(proxyBeanMethods = false)
@Import(DevSporeOneAccessConfiguration.class)
@EnableConfigurationProperties(OneAccessConfigProperties.class)
public class DevSporeAuthOneAccessConfiguration {

    @Bean
    @ConditionalOnDefaultWebSecurity
    SecurityFilterChain oauth2SecurityFilterChain(HttpSecurity http, ApplicationContext context)
            throws Exception {
        DevSporeAuthOneAccessConfigurer<HttpSecurity> devSporeAuthConfigurer = new DevSporeAuthOneAccessConfigurer<>(context);

        String excludePaths = context.getEnvironment().getProperty("devspore.auth.exclude-paths");
        RequestMatcher requestMatcher = DevSporeAuthOneAccessConfigurerUtils.parseExcludePathPatterns(excludePaths);

        // The same matcher both limits which requests this chain handles and marks them as needing
        // authentication. With anonymous access disabled, a matched request without a valid token
        // is never given an anonymous identity.
        http.securityMatcher(requestMatcher)
                .authorizeRequests(authorize -> authorize
                        .requestMatchers(requestMatcher)
                        .authenticated()
                )
                .csrf().disable()
                .httpBasic().disable()
                .logout().disable()
                .anonymous().disable()
                .sessionManagement().disable()
                .cors().disable();
        // Must come before build, because build is what runs the configurer's init and configure
        // steps.
        http.apply(devSporeAuthConfigurer);
        return http.build();
    }
}
