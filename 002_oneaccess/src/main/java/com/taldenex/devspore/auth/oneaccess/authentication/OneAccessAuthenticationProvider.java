/*
 * Turns an unauthenticated OneAccessTokenAuthenticationToken into an authenticated token. The
 * subject string is looked up as a user name, and the user details found become the principal,
 * with their authorities. supports limits the provider to that token type, so an
 * AuthenticationManager hands it only those requests.
 */
package com.taldenex.devspore.auth.oneaccess.authentication;

import com.taldenex.devspore.auth.oneaccess.user.DevSporeAuthOneAccessUserService;

import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * Authenticates the subject of a verified OneAccess token: the result carries the subject's user
 * details as its principal, and their authorities.
 */
public class OneAccessAuthenticationProvider implements AuthenticationProvider {

    /**
     * Each provider creates its own user service instance; it is not injected.
     */
    private final UserDetailsService userDetailsService = new DevSporeAuthOneAccessUserService();

    @Override
    public Authentication authenticate(Authentication authentication) {
        // The cast relies on supports: the principal of OneAccessTokenAuthenticationToken is its
        // subject String.
        UserDetails userDetails = userDetailsService.loadUserByUsername((String) authentication.getPrincipal());
        UsernamePasswordAuthenticationToken result =
            UsernamePasswordAuthenticationToken.authenticated(userDetails, null, userDetails.getAuthorities());
        // The incoming token's details are carried over to the authenticated result.
        result.setDetails(authentication.getDetails());
        return result;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return OneAccessTokenAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
