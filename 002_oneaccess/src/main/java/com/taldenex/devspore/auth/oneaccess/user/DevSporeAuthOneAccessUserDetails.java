/*
 * UserDetails for a OneAccess user, built from the user name alone. Every user gets the same
 * single guest authority, whatever the token said, and no password is held. The instance cannot be
 * changed after construction.
 */
package com.taldenex.devspore.auth.oneaccess.user;

import com.taldenex.devspore.auth.oneaccess.util.OneAccessRoleUtils;

import java.util.Collection;
import java.util.Collections;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * A OneAccess user: the user name, no password, and the guest role.
 */
public class DevSporeAuthOneAccessUserDetails implements UserDetails {

    private static final long serialVersionUID = -2361253711826400632L;

    private final String username;

    public DevSporeAuthOneAccessUserDetails(String username) {
        this.username = username;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // A new one-element list on each call. The authority's name is whatever
        // OneAccessRoleUtils.getName returns for GUEST_ROLE.
        return Collections.singletonList(
            new SimpleGrantedAuthority(OneAccessRoleUtils.getName(OneAccessRoleUtils.GUEST_ROLE)));
    }

    @Override
    public String getPassword() {
        // null, because no password is held.
        return null;
    }

    @Override
    public String getUsername() {
        return username;
    }
}
