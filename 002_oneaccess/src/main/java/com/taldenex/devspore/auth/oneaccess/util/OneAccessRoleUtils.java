package com.taldenex.devspore.auth.oneaccess.util;

public class OneAccessRoleUtils {

    /**
     * Guest role of the system.
     */
    public static final String GUEST_ROLE = "guest";

    private static final String ROLE_PREFIX = "ROLE_";

    /**
     * Gets the role name of the spring security.
     *
     * @param role role of the system.
     * @return role name of the spring security.
     */
    public static String getName(String role) {
        // Spring Security role checks expect this prefix: "guest" becomes "ROLE_guest".
        return ROLE_PREFIX + role;
    }
}
