/*
 * Turns a semicolon-separated pattern string into Spring Security request matchers and applies
 * them to web security. extractExcludePath splits each entry into an optional HTTP method and an
 * Ant path, and getRequestMatchers wraps each pair in an AntPathRequestMatcher. parsePathPatterns
 * and parseExcludePathPatterns then combine that list into one matcher. applyExcludePaths reads
 * the string from the environment and passes the list to WebSecurity's ignoring configuration, and
 * getBean looks up a bean through the builder's shared ApplicationContext.
 */
package com.taldenex.devspore.auth.oneaccess.util;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.web.HttpSecurityBuilder;
import org.springframework.security.config.annotation.web.builders.WebSecurity;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.AnyRequestMatcher;
import org.springframework.security.web.util.matcher.NegatedRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.StringUtils;

public class DevSporeAuthOneAccessConfigurerUtils {

    /**
     * getBeanByType.
     *
     * @param builder builder
     * @param beanType beanType
     * @param <B> HttpSecurity
     * @param <T> Bean
     * @return Bean
     */
    public static <B extends HttpSecurityBuilder<B>, T> T getBean(B builder, Class<T> beanType) {
        try {
            ApplicationContext context = builder.getSharedObject(ApplicationContext.class);
            // A type with several beans throws NoUniqueBeanDefinitionException, a subclass of
            // NoSuchBeanDefinitionException, so that case also returns null instead of an
            // exception.
            return context.getBean(beanType);
        } catch (NoSuchBeanDefinitionException noSuchBeanDefinitionException) {
            return null;
        }
    }

    /**
     * getRequestMatcher.
     *
     * @param patterns pathPatterns
     * @return RequestMatcher
     */
    public static RequestMatcher parsePathPatterns(String patterns) {

        if (!StringUtils.hasText(patterns)) {
            // A null or blank pattern string matches every request, not none.
            return AnyRequestMatcher.INSTANCE;
        }

        final List<RequestMatcher> matcherList = getRequestMatchers(patterns);

        // A non-blank string with no usable entry, such as ";", gives an empty list here, and
        // OrRequestMatcher rejects an empty list with an IllegalArgumentException.
        return new OrRequestMatcher(matcherList);
    }

    /**
     * parseExcludePathPatterns.
     *
     * @param excludePattern excludePathPatterns
     * @return NegatedRequestMatcher
     */
    public static RequestMatcher parseExcludePathPatterns(String excludePattern) {
        RequestMatcher requestMatcher = parsePathPatterns(excludePattern);
        // With no patterns the match-all matcher is returned unnegated, so every request still
        // matches; otherwise the result matches only requests that none of the patterns match.
        return AnyRequestMatcher.INSTANCE.equals(requestMatcher) ? requestMatcher : new NegatedRequestMatcher(requestMatcher);
    }

    /**
     * getRequestMatchers.
     *
     * @param patterns patterns
     * @return List<RequestMatcher>
     */
    public static List<RequestMatcher> getRequestMatchers(final String patterns) {
        final List<Pair<HttpMethod, String>> excludePathPairs = extractExcludePath(patterns);
        final List<RequestMatcher> matcherList = new LinkedList<>();

        if (excludePathPairs != null) {
            excludePathPairs.forEach(p -> {
                if (p.getKey() != null) {
                    matcherList.add(new AntPathRequestMatcher(p.getValue(), p.getKey().name()));
                } else {
                    matcherList.add(new AntPathRequestMatcher(p.getValue()));
                }
            });
        }

        return matcherList;
    }

    private static List<Pair<HttpMethod, String>> extractExcludePath(String excludePaths) {
        return org.apache.commons.lang3.StringUtils.isEmpty(excludePaths) ? null : Stream.of(excludePaths.split(";"))
            .filter(path -> !path.isEmpty())
            .map(path -> {
                String[] split = path.split(":");
                if (split.length == 2) {
                    return new MutablePair<HttpMethod, String>(HttpMethod.valueOf(split[0].toUpperCase(Locale.ROOT)), split[1]);
                }

                // A lone token that names an HTTP method, compared case-insensitively, covers
                // every path for that method; any other lone token is a path for all methods.
                return Arrays.stream(HttpMethod.values()).anyMatch(it -> it.name().equalsIgnoreCase(split[0])) ?
                    new MutablePair<HttpMethod, String>(HttpMethod.valueOf(split[0].toUpperCase(Locale.ROOT)), "/**") :
                    new MutablePair<HttpMethod, String>(null, split[0]);
            }).collect(Collectors.toList());
    }

    /**
     * applyExcludePaths.
     *
     * @param webSecurity webSecurity
     * @param context context
     * @return WebSecurity
     */
    public static WebSecurity applyExcludePaths(WebSecurity webSecurity, ApplicationContext context) {
        final String excludePaths = context.getEnvironment().getProperty("devspore.auth.exclude-paths");
        if (!StringUtils.hasText(excludePaths)) {
            // AnyRequestMatcher matches every request, so this predicate is always false and no
            // request is ignored when the property is unset or blank.
            webSecurity.ignoring().requestMatchers(r -> !AnyRequestMatcher.INSTANCE.matches(r));
            return webSecurity;
        }

        final List<RequestMatcher> matcherList = getRequestMatchers(excludePaths);
        // Requests matching any of these patterns skip the Spring Security filter chain entirely.
        webSecurity.ignoring().requestMatchers(matcherList.toArray(new RequestMatcher[matcherList.size()]));
        return webSecurity;
    }

}
