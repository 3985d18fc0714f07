/*
 * Spring Security token that carries only a OneAccess subject. OneAccessAuthenticationProvider
 * accepts this type and returns a new, authenticated token in its place.
 */
package com.taldenex.devspore.auth.oneaccess.authentication;

import java.util.Collections;

import org.springframework.security.authentication.AbstractAuthenticationToken;

/**
 * An unauthenticated request to authenticate the subject of a verified OneAccess token.
 */
public class OneAccessTokenAuthenticationToken extends AbstractAuthenticationToken {

    private static final long serialVersionUID = 4375306346432981045L;

    private final String subject;

    public OneAccessTokenAuthenticationToken(String subject) {
        // Starts with no authorities; the provider's result carries the user's authorities.
        super(Collections.emptyList());
        this.subject = subject;
        // Marked unauthenticated explicitly, so an AuthenticationManager must still process it.
        setAuthenticated(false);
    }

    @Override
    public Object getCredentials() {
        // No credentials: the subject alone identifies the user.
        return null;
    }

    @Override
    public Object getPrincipal() {
        return subject;
    }
}
