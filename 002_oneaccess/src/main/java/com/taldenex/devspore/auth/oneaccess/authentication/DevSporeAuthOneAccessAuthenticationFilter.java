/*
 * Authenticates matching requests from a signed token carried in the X-Auth-Token header.
 * doFilterInternal extracts the token with getToken and hands it to OneAccessTokenParser for
 * verification. It rejects expired tokens, then authenticates the token subject through the
 * resolved AuthenticationManager. On success it fills OneAccessTokenStore and installs a fresh
 * SecurityContext before continuing the chain. A missing, invalid or expired token gets a 401 JSON
 * body from setErrorResponse.
 */
package com.taldenex.devspore.auth.oneaccess.authentication;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.taldenex.devspore.auth.oneaccess.config.OneAccessConfigProperties;
import com.taldenex.devspore.auth.oneaccess.util.ErrorResponse;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.http.HttpStatus;
import org.springframework.lang.NonNull;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationManagerResolver;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.server.resource.web.BearerTokenAuthenticationEntryPoint;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.security.web.context.NullSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.Assert;
import org.springframework.web.filter.OncePerRequestFilter;

public class DevSporeAuthOneAccessAuthenticationFilter extends OncePerRequestFilter {
    /**
     * The whole header value must be the raw token: letters, digits and the listed punctuation,
     * optionally ending in '=' padding. A value like "Bearer abc" fails because the space is not
     * allowed.
     */
    private static final Pattern AUTHORIZATION_PATTERN = Pattern.compile(
            "^(?<token>[a-zA-Z0-9-._~+/]+=*)$",
            Pattern.CASE_INSENSITIVE);
    private static final String TOKEN_HEADER_TOKEN_KEY = "X-Auth-Token";
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private final AuthenticationManagerResolver<HttpServletRequest> authenticationManagerResolver;
    private final OneAccessConfigProperties oneAccessConfigProperties;
    private final RequestMatcher requestMatcher;
    private final AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource = new WebAuthenticationDetailsSource();
    /**
     * NullSecurityContextRepository discards saved contexts, so nothing carries over between
     * requests and each request must present its token again.
     */
    private final SecurityContextRepository securityContextRepository =
            new NullSecurityContextRepository();
    private AuthenticationEntryPoint authenticationEntryPoint =
            new BearerTokenAuthenticationEntryPoint();
    /**
     * AuthenticationServiceException is rethrown and propagates out of the filter. Any other
     * AuthenticationException goes to the entry point held at the time of the failure, which by
     * default is a BearerTokenAuthenticationEntryPoint.
     */
    private final AuthenticationFailureHandler authenticationFailureHandler =
            (request, response, exception) -> {
                if (exception instanceof AuthenticationServiceException) {
                    throw exception;
                }
                this.authenticationEntryPoint.commence(request, response, exception);
            };

    /**
     * oneAccessConfigProperties and authRequestMatcher are not checked here, yet doFilterInternal
     * dereferences them, so neither may be null.
     */
    public DevSporeAuthOneAccessAuthenticationFilter(AuthenticationManagerResolver<HttpServletRequest> authenticationResolver,
                                                     OneAccessConfigProperties oneAccessConfigProperties, RequestMatcher authRequestMatcher) {
        Assert.notNull(authenticationResolver, "authenticationManagerResolver cannot be null");
        this.authenticationManagerResolver = authenticationResolver;
        this.oneAccessConfigProperties = oneAccessConfigProperties;
        this.requestMatcher = authRequestMatcher;
    }

    public DevSporeAuthOneAccessAuthenticationFilter(final AuthenticationManager authenticationManager,
                                                     OneAccessConfigProperties oneAccessConfigProperties, RequestMatcher authRequestMatcher) {
        Assert.notNull(authenticationManager, "authenticationManager cannot be null");
        this.authenticationManagerResolver = (request) -> authenticationManager;
        this.oneAccessConfigProperties = oneAccessConfigProperties;
        this.requestMatcher = authRequestMatcher;
    }


    /**
     * The token and the Jackson JSON of oneAccessTokenInfo are stored even when the info is null,
     * in which case the JSON is the text null. userId and userName are set only when a user is
     * present.
     */
    public static void updateOneAccessTokenStore(String token, OneAccessTokenInfo oneAccessTokenInfo)
            throws JsonProcessingException {
        OneAccessTokenStore.setToken(token);
        OneAccessTokenStore.setTokenInfo(objectMapper.writeValueAsString(oneAccessTokenInfo));
        if (oneAccessTokenInfo == null || oneAccessTokenInfo.getUser() == null) {
            return;
        }
        OneAccessTokenStore.setId(oneAccessTokenInfo.getUser().getId());
        OneAccessTokenStore.setUserName(oneAccessTokenInfo.getUser().getUserName());
    }

    @Override
    protected void doFilterInternal(@NonNull HttpServletRequest request,
                                    @NonNull HttpServletResponse response,
                                    @NonNull FilterChain filterChain)
            throws ServletException, IOException {
        // Starts each request from an empty store, so values written for an earlier request cannot
        // be read here.
        OneAccessTokenStore.clearThreadLocal();
        // Requests outside the matcher pass through without authentication and without touching
        // the security context.
        if (!requestMatcher.matches(request)) {
            filterChain.doFilter(request, response);
            return;
        }

        String token = getToken(request);
        // Each rejection below writes the 401 body and returns without calling the chain. These
        // exits come before the try, so the finally block does not run, but nothing has been
        // stored yet.
        if (token == null) {
            logger.error("null token or not a bearer token!");
            setErrorResponse(response, "DEV.00000001", "Token missing or not a bearer token.");
            return;
        }

        OneAccessTokenInfo oneAccessTokenInfo = OneAccessTokenParser.parseOneAccessToken(token, oneAccessConfigProperties.getJwt().getJwkSetUri(),
                oneAccessConfigProperties.getJwt().getIssuerUri(), oneAccessConfigProperties.getCustomMappingFields());
        if (oneAccessTokenInfo == null) {
            logger.error("invalid token.");
            setErrorResponse(response, "DEV.00000002", "Token is wrong or resolve token failed.");
            return;
        }

        // This has to follow the null check above, because isTokenExpired reads the info without
        // checking it for null.
        if (OneAccessTokenParser.isTokenExpired(oneAccessTokenInfo)) {
            setErrorResponse(response, "DEV.00000003", "Token expired.");
            return;
        }

        try {
            // Only the subject claim goes into the authentication request, and the
            // AuthenticationManager decides what that principal maps to.
            OneAccessTokenAuthenticationToken authenticationRequest = new OneAccessTokenAuthenticationToken(oneAccessTokenInfo.getSubject());
            authenticationRequest.setDetails(this.authenticationDetailsSource.buildDetails(request));

            AuthenticationManager authenticationManager = this.authenticationManagerResolver.resolve(request);
            Authentication authenticationResult = authenticationManager.authenticate(authenticationRequest);

            // The store is filled only after authenticate succeeds and before the chain runs, so
            // downstream code sees user data only for authenticated requests.
            updateOneAccessTokenStore(token, oneAccessTokenInfo);

            SecurityContext context = SecurityContextHolder.createEmptyContext();
            context.setAuthentication(authenticationResult);
            SecurityContextHolder.setContext(context);
            this.securityContextRepository.saveContext(context, request, response);

            filterChain.doFilter(request, response);

        } catch (AuthenticationException failed) {
            // Drops any partly set context before the failure handler writes the response or
            // rethrows.
            SecurityContextHolder.clearContext();
            this.logger.trace("Failed to process authentication request", failed);
            this.authenticationFailureHandler.onAuthenticationFailure(request, response, failed);
        } finally {
            // Removes this request's stored values once the chain returns or authentication fails.
            OneAccessTokenStore.clearThreadLocal();
        }
    }

    /**
     * Returns null when the header is absent or does not match the pattern; both cases reach the
     * client as DEV.00000001.
     */
    private String getToken(HttpServletRequest request) {
        String authorization = request.getHeader(TOKEN_HEADER_TOKEN_KEY);
        if (authorization == null) {
            return null;
        }

        Matcher matcher = AUTHORIZATION_PATTERN.matcher(authorization);
        if (!matcher.matches()) {
            return null;
        }
        return matcher.group("token");
    }

    /**
     * A null response is ignored. The JSON body is written before the status is set. If
     * serialization throws, a plain "invalid token" body is written instead, and in both cases the
     * writer is closed.
     */
    protected void setErrorResponse(HttpServletResponse response, String code, String reason) throws IOException {
        if (response == null) {
            return;
        }

        PrintWriter printWriter = response.getWriter();
        try {
            ErrorResponse errorResponse = new ErrorResponse(code, reason);
            printWriter.write(objectMapper.writeValueAsString(errorResponse));
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
        } catch (Exception e) {
            logger.error("invalid token. fail to get detailed error message");
            printWriter.write("invalid token");
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
        } finally {
            printWriter.close();
        }
    }

    /**
     * The failure handler reads this field on each failure, so a replacement applies to later
     * failures.
     */
    public void setAuthenticationEntryPoint(AuthenticationEntryPoint authenticationEntryPoint) {
        Assert.notNull(authenticationEntryPoint, "authenticationEntryPoint cannot be null");
        this.authenticationEntryPoint = authenticationEntryPoint;
    }

}
