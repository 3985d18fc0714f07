/*
 * Builds Spring Security user details directly from the requested username by constructing a
 * DevSporeAuthOneAccessUserDetails, without looking the name up in any user store.
 */
package com.taldenex.devspore.auth.oneaccess.user;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Custom UserDetailsService to build the UserDetails.
 *
 */
public class DevSporeAuthOneAccessUserService implements UserDetailsService {

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        return new DevSporeAuthOneAccessUserDetails(username);
    }
}
