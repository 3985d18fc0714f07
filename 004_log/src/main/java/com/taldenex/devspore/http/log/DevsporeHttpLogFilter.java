package com.taldenex.devspore.http.log;

/**
 * What the request interceptors read of this service: its APM environment id and the current
 * user.
 */
public class DevsporeHttpLogFilter {

    /**
     * System property that holds this service's APM environment id.
     */
    public static final String APM_ENV_ID_PROPERTY = "devspore.http-log.apm-env-id";

    /**
     * Gives the current user's id; the application sets its own. The default knows no user.
     */
    public static volatile UserInfoHandler userInfoHandler = () -> null;

    /**
     * @return this service's APM environment id, or null when it is not set
     */
    public static String getSelfApmEnvId() {
        return System.getProperty(APM_ENV_ID_PROPERTY);
    }

    /**
     * Gives the id of the user on whose behalf the current thread works.
     */
    @FunctionalInterface
    public interface UserInfoHandler {
        String getUserId();
    }
}
