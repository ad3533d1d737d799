/*
 * Builds and runs the OpenID requests for the sign-in and logout activities and for a blocking
 * token refresh. Authorization, code-exchange, refresh and end-session requests are assembled
 * field by field with the library's precondition checks. The authorization, exchange and refresh
 * requests carry one client ID and an acr_values parameter made from the app variant and an
 * optional customer ID. The token service URL and customer ID live in ConfigSettings.
 * loadTokenServiceUrl fills the URL from the service locator, and the flows read it back before
 * each issuer configuration fetch.
 */
package com.renvaro.business.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.renvaro.business.ServiceLocator;
import com.renvaro.business.UserLoginResult;
import com.renvaro.business.config.ConfigSettings;
import com.renvaro.common.StringUtility;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AdditionalParamsProcessor;
import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AsciiStringListUtil;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationManagementUtil;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.CodeVerifierUtil;
import net.openid.appauth.EndSessionRequest;
import net.openid.appauth.Preconditions;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.browser.CustomTabManager;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;
import net.openid.appauth.internal.Logger;

public class TokenServiceUtils {
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    /**
     * Space-separated; these are split and rejoined into the scope of both authorization and
     * refresh requests.
     */
    private static final String SCOPES = "example openid profile offline_access";
    /**
     * Formatted with the package name, so com.example.app gives com.example.app:/oauth2redirect.
     * Used as the sign-in redirect and the post-logout redirect.
     */
    private static final String REDIRECT_URI = "%1$s:/oauth2redirect";
    private static final String ACR_CLIENT_TYPE = "client_type:%1$s";
    /**
     * The leading space lets the tenant part append directly, for example client_type:Self_Service
     * tenant:T1.
     */
    private static final String ACR_TENANT = " tenant:%1$s";

    private static final String ACR_VALUES = "acr_values";

    // Stores the token service URL from the service locator in the settings
    public static void initTokenServiceUrl() {
        applyTokenServiceUri();
    }

    /**
     * Starts the sign-in activity with no extras, which makes it begin a fresh authorization.
     */
    public static void authenticate(Context context) {
        Intent startIntent = new Intent(context, TokenServiceAuthenticateActivity.class);
        context.startActivity(startIntent);
    }

    /**
     * Returns at once and the URL is stored later on the new thread, so getTokenServiceUrl called
     * right afterwards may still see the old value or none.
     */
    public static void loadTokenServiceUrl() {
        Thread thread = new Thread(new TokenServiceRunnable(0));
        thread.start();
    }

    /**
     * Blocks the calling thread until the refresh finishes. It returns null when the configuration
     * fetch fails without an exception, when the token callback brings neither response nor
     * exception, or when the wait is interrupted before a result is stored.
     */
    public static UserLoginResult performTokenRefresh(Context context, String refreshToken) {
        // Released either by the failure branch below or by RefreshCallback through
        // storeRefreshResult once the token request completes.
        final CountDownLatch latch = new CountDownLatch(1);
        // Set on the callback thread and read after the wait, so the service created there can be
        // released here.
        final AtomicReference<AuthorizationService> authService = new AtomicReference<>();
        final UserLoginResultHolder userLoginResultHolder = new UserLoginResultHolder();

        Uri url = Uri.parse(getTokenServiceUrl());
        AuthorizationServiceConfiguration.fetchFromIssuer(url, (configuration, ex) -> {
            if (configuration != null && ex == null) {
                TokenRequest tokenRefreshRequest = createTokenRefreshRequest(
                        context, configuration, refreshToken);
                authService.set(createAuthorizationService(context));
                authService.get().performTokenRequest(
                        tokenRefreshRequest,
                        new RefreshCallback(userLoginResultHolder, latch));
            } else {
                // A null configuration without an exception leaves the result null.
                if (ex != null) {
                    userLoginResultHolder.userLoginResult = new UserLoginResult(ex);
                }
                latch.countDown();
            }
        });

        try {
            // countDown happens-before await returns, so the holder's value written by the
            // callback is visible here.
            latch.await();
        } catch (InterruptedException e) {
            // Interruption ends the wait early. The flag is restored, and whatever result exists
            // so far is returned while the request may still be running.
            Thread.currentThread().interrupt();
        }

        // Release the custom tabs service connection held by the authorization service
        AuthorizationService service = authService.get();
        // authService stays null when the configuration step fails, so there is nothing to
        // release. Setting mDisposed afterwards makes a second pass skip this block.
        if (service != null && !service.mDisposed) {
            // Unbinds the custom tabs service through the library's own fields, under the
            // manager's lock. It then clears the client, so no bound connection outlives the
            // refresh.
            CustomTabManager customTabManager = service.mCustomTabManager;
            synchronized (customTabManager) {
                if (customTabManager.mConnection != null) {
                    Context boundContext = customTabManager.mContextRef.get();
                    if (boundContext != null) {
                        boundContext.unbindService(customTabManager.mConnection);
                    }
                    customTabManager.mClient.set(null);
                    Logger.debug("CustomTabsService is disconnected");
                }
            }
            service.mDisposed = true;
        }
        return userLoginResultHolder.userLoginResult;
    }

    /**
     * For example, package com.example.selfservice with customer ID T1 gives acr_values =
     * client_type:Self_Service tenant:T1. Without a customer ID only the client_type part is sent.
     */
    private static Map<String, String> getAdditionalParameters(Context context) {
        StringBuilder acrValues = new StringBuilder();
        acrValues.append(String.format(TokenServiceUtils.ACR_CLIENT_TYPE, TokenServiceUtils.getClientType(context)));
        String customerId = getCustomerId();
        if (customerId != null) {
            acrValues.append(String.format(TokenServiceUtils.ACR_TENANT, TokenServiceUtils.getCustomerId()));
        }

        return Collections.singletonMap(ACR_VALUES, acrValues.toString());
    }

    private static String getClientType(Context context) {
        // The variant is chosen by package name, and spaces become underscores, so the value is
        // either Self_Service or Example_Field_App.
        if (context.getPackageName().contains("selfservice")) {
            return "Self Service".replace(' ', '_');
        }

        return "Example Field App".replace(' ', '_');
    }

    /*
     *
     * BEGIN Common utility class methods
     *
     */
    public static AuthorizationRequest createAuthorizationRequest(Context context, AuthorizationServiceConfiguration configuration) {
        // The redirect URI is derived from the running package, so each app variant gets its own
        // scheme.
        Uri redirectUri = Uri.parse(String.format(REDIRECT_URI, context.getPackageName()));

        if (configuration == null) {
            throw new NullPointerException("configuration cannot be null");
        }
        Preconditions.checkNotEmpty(CLIENT_ID, "client ID cannot be null or empty");
        Preconditions.checkNotEmpty("code", "expected response type cannot be null or empty");
        Preconditions.checkNotNull(redirectUri, "redirect URI cannot be null or empty");

        /* The 'state' string uniquely identifies this AuthorizationRequest instance, and can
            help locate the original request and its internal state when handling the
            authorization response.

            The 'nonce' string is used as a unique / single-use value in the ID Token returned
            from the server upon completion of the Authorization Code grant, mitigating replay
            attacks. Providers SHOULD encode sufficient entropy into each of these values such
            that passing them over untrusted interfaces or networks is sufficiently secure.
         */
        String state = AuthorizationManagementUtil.generateRandomState();
        if (state != null) {
            Preconditions.checkNotEmpty(state, "state cannot be empty if defined");
        }
        // The same generator supplies state and nonce, giving two independent random values per
        // request.
        String nonce = AuthorizationManagementUtil.generateRandomState();
        if (nonce != null) {
            Preconditions.checkNotEmpty(nonce, "nonce cannot be empty if defined");
        }

        // PKCE code verifier: 64 random bytes, URL-safe Base64 without padding or line wraps
        SecureRandom random = new SecureRandom();
        // 64 bytes encode to 86 URL-safe characters without padding, inside the 43 to 128
        // character range that checkCodeVerifier enforces.
        byte[] verifierBytes = new byte[64];
        random.nextBytes(verifierBytes);
        String codeVerifier = Base64.encodeToString(verifierBytes, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
        String codeVerifierChallenge;
        String codeVerifierChallengeMethod;

        if (codeVerifier != null) {
            CodeVerifierUtil.checkCodeVerifier(codeVerifier);
            try {
                // The challenge is the URL-safe Base64 of the verifier's SHA-256 digest; 32 bytes
                // give 43 characters. When SHA-256 is missing, the verifier itself becomes the
                // challenge.
                MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
                sha256Digest.update(codeVerifier.getBytes("ISO_8859_1"));
                codeVerifierChallenge = Base64.encodeToString(sha256Digest.digest(),
                        Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
            } catch (NoSuchAlgorithmException e) {
                Logger.getInstance().log(Log.WARN, null, "SHA-256 is not supported on this device! Using plain challenge", e);
                codeVerifierChallenge = codeVerifier;
            } catch (UnsupportedEncodingException e) {
                Logger.getInstance().log(Log.ERROR, null, "ISO-8859-1 encoding not supported on this device!", e);
                throw new IllegalStateException("ISO-8859-1 encoding not supported", e);
            }
            // The method is found by probing SHA-256 a second time: S256 when it exists, otherwise
            // plain, matching the challenge chosen above.
            codeVerifierChallengeMethod = "plain";
            try {
                MessageDigest.getInstance("SHA-256");
                codeVerifierChallengeMethod = "S256";
            } catch (NoSuchAlgorithmException e) {
                // SHA-256 is unavailable, the plain method is used
            }
        } else {
            codeVerifierChallenge = null;
            codeVerifierChallengeMethod = null;
        }

        String scope;
        if (TextUtils.isEmpty(SCOPES)) {
            scope = null;
        } else {
            // Splitting on runs of spaces drops repeated separators, so the four scopes here are
            // rejoined with single spaces.
            String[] scopes = SCOPES.split(" +");
            scope = AsciiStringListUtil.iterableToString(Arrays.asList(scopes == null ? new String[0] : scopes));
        }

        // The acr_values map is checked against the request's built-in parameter names, then
        // copied into an unmodifiable map below.
        Map<String, String> additionalParameters = AdditionalParamsProcessor.checkAdditionalParams(getAdditionalParameters(context), AuthorizationRequest.BUILT_IN_PARAMS);

        // The response type is code, and the null arguments leave the remaining optional request
        // fields unset.
        return new AuthorizationRequest(configuration,
                CLIENT_ID,
                "code",
                redirectUri,
                null,
                null,
                null,
                null,
                scope,
                state,
                nonce,
                codeVerifier,
                codeVerifierChallenge,
                codeVerifierChallengeMethod,
                null,
                null,
                null,
                    Collections.unmodifiableMap(new HashMap<>(additionalParameters)));
    }

    /**
     * Each call creates a new service that accepts any browser; performTokenRefresh releases the
     * one it creates once the refresh ends.
     */
    public static AuthorizationService createAuthorizationService(Context context) {
        AppAuthConfiguration configuration = new AppAuthConfiguration(AnyBrowserMatcher.INSTANCE,
                DefaultConnectionBuilder.INSTANCE,
                false);
        return new AuthorizationService(context, configuration);
    }

    /**
     * Uses the same package-name redirect URI as sign-in, with a fresh state per request and no
     * additional parameters.
     */
    public static EndSessionRequest createEndSessionRequest(
            Context context, AuthorizationServiceConfiguration configuration, String idToken) {
        Map<String, String> additionalParameters = new HashMap<>();
        if (configuration == null) {
            throw new NullPointerException("configuration cannot be null");
        }
        String state = AuthorizationManagementUtil.generateRandomState();
        if (state != null) {
            Preconditions.checkNotEmpty(state, "state must not be empty");
        }

        if (idToken != null) {
            Preconditions.checkNotEmpty(idToken, "idTokenHint must not be empty");
        }
        Uri postLogoutRedirectUri = Uri.parse(String.format(REDIRECT_URI, context.getPackageName()));

        return new EndSessionRequest(
                configuration,
                idToken,
                postLogoutRedirectUri,
                state,
                null,
                Collections.unmodifiableMap(new HashMap<>(additionalParameters)));
    }

    /**
     * Apart from acr_values, every field comes from the original authorization request stored in
     * the response. The client ID, redirect URI, nonce and PKCE verifier therefore match those
     * used at sign-in.
     */
    public static TokenRequest createTokenExchangeRequest(Context context, AuthorizationResponse response) {
        Map<String, String> customParameters = TokenServiceUtils.getAdditionalParameters(context);
        Preconditions.checkNotNull(customParameters, "additionalExchangeParameters cannot be null");
        // Without an authorization code or a redirect URI the exchange cannot be built, and
        // IllegalStateException is thrown.
        String code = response.authorizationCode;
        if (code == null) {
            throw new IllegalStateException("authorizationCode not available for exchange request");
        }
        AuthorizationRequest request = response.request;
        AuthorizationServiceConfiguration configuration = request.configuration;
        Objects.requireNonNull(configuration);
        String clientId = request.clientId;
        Preconditions.checkNotEmpty(clientId, "clientId cannot be null or empty");
        Preconditions.checkNotEmpty("authorization_code", "grantType cannot be null or empty");
        Uri redirectUri = request.redirectUri;
        if (redirectUri != null) {
            Preconditions.checkNotNull(redirectUri.getScheme(), "redirectUri must have a scheme");
        }
        String codeVerifier = request.codeVerifier;
        if (codeVerifier != null) {
            CodeVerifierUtil.checkCodeVerifier(codeVerifier);
        }
        Preconditions.checkNullOrNotEmpty(code, "authorization code must not be empty");
        Map<String, String> requestParameters = AdditionalParamsProcessor.checkAdditionalParams(customParameters, TokenRequest.BUILT_IN_PARAMS);
        // An empty nonce is sent as null.
        String nonce = TextUtils.isEmpty(request.nonce) ? null : request.nonce;
        if (redirectUri == null) {
            throw new IllegalStateException("no redirect URI specified on token request for code exchange");
        }
        return new TokenRequest(configuration,
                clientId,
                nonce,
                "authorization_code",
                redirectUri,
                null,
                code,
                null,
                codeVerifier,
                Collections.unmodifiableMap(requestParameters));
    }

    /**
     * The refresh token travels in buildTokenRefreshRequest's authorizationCode parameter, with no
     * redirect URI, verifier or nonce.
     */
    public static TokenRequest createTokenRefreshRequest(Context context, AuthorizationServiceConfiguration configuration, String refreshToken) {
        return buildTokenRefreshRequest(configuration,
                CLIENT_ID,
                null,
                refreshToken,
                null,
                TokenServiceUtils.getAdditionalParameters(context),
                null);
    }

    public static void setCustomerId(String customerId) {
        ConfigSettings.getInstance().setValueString("CustomerId", customerId);
    }

    /**
     * Returns null for a missing or empty setting, so a single null check is enough;
     * getAdditionalParameters relies on this to omit the tenant.
     */
    public static String getCustomerId() {
        if (ConfigSettings.getInstance().hasSetting("CustomerId")) {
            String customerId = ConfigSettings.getInstance().getValueString("CustomerId");
            if (!StringUtility.isNullOrEmpty(customerId)) {
                return customerId;
            }
        }

        return null;
    }


    public static void setTokenServiceUrl(String tokenServerUrl) {
        ConfigSettings.getInstance().setValueString("TokenServerUrl", tokenServerUrl);
    }

    /**
     * Null when the setting is unset or empty, for example before loadTokenServiceUrl's thread has
     * stored a value.
     */
    public static String getTokenServiceUrl() {
        if (ConfigSettings.getInstance().hasSetting("TokenServerUrl")) {
            String tokenServiceUrl = ConfigSettings.getInstance().getValueString("TokenServerUrl");
            if (!StringUtility.isNullOrEmpty(tokenServiceUrl)) {
                return tokenServiceUrl;
            }
        }

        return null;
    }

    /**
     * Copies the service locator's URI into settings unchanged; a null or empty URI makes
     * getTokenServiceUrl return null.
     */
    private static void applyTokenServiceUri() {
        ServiceLocator locator = ServiceLocator.Instance;
        String tokenServerUrl = locator.getTokenServiceUri();
        TokenServiceUtils.setTokenServiceUrl(tokenServerUrl);
    }

    /**
     * Called by RefreshCallback when the refresh token request completes.
     */
    public static void onRefreshResult(UserLoginResultHolder userLoginResultHolder, CountDownLatch latch, TokenResponse tokenResponse, AuthorizationException authorizationException) {
        storeRefreshResult(userLoginResultHolder, latch, tokenResponse, authorizationException);
    }

    private static void storeRefreshResult(UserLoginResultHolder userLoginResultHolder, CountDownLatch latch, TokenResponse tokenResponse, AuthorizationException authorizationException) {
        // A token response takes precedence over an exception, and with neither the holder stays
        // null. The latch is released in every case, so performTokenRefresh stops waiting.
        if (tokenResponse != null) {
            userLoginResultHolder.userLoginResult = new UserLoginResult(tokenResponse);
        } else if (authorizationException != null) {
            userLoginResultHolder.userLoginResult = new UserLoginResult(authorizationException);
        }
        latch.countDown();
    }

    /*
     *
     * END Common utility class methods
     *
     */

    private static TokenRequest buildTokenRefreshRequest(
            AuthorizationServiceConfiguration mConfiguration,
            String clientId,
            Uri redirectUri,
            String authorizationCode,
            String codeVerifier,
            Map<String, String> additionalParameters,
            String nonce) {
        if (mConfiguration == null) {
            throw new NullPointerException("configuration cannot be null");
        } else {
            Preconditions.checkNotEmpty(clientId, "clientId cannot be null or empty");
            Preconditions.checkNotEmpty("refresh_token", "grantType cannot be null or empty");

            String scopeSet;

            // Scope
            if (TextUtils.isEmpty(SCOPES)) {
                scopeSet = null;
            } else {
                String[] scopes = SCOPES.split(" +");
                scopeSet = AsciiStringListUtil.iterableToString(Arrays.asList(scopes == null ? new String[0] : scopes));
            }

            // A non-null token must be non-empty, and the null check below makes it mandatory, so
            // both null and empty tokens fail before any request is built.
            if (authorizationCode != null) {
                Preconditions.checkNotEmpty(authorizationCode, "refresh token cannot be empty if defined");
            }

            Map<String, String> requestParameters = AdditionalParamsProcessor.checkAdditionalParams(additionalParameters, TokenRequest.BUILT_IN_PARAMS);

            Preconditions.checkNotNull(authorizationCode, "refresh token must be specified for grant_type = refresh_token");

            // Builds a refresh_token grant with the token in the refresh-token slot and no
            // authorization code.
            return new TokenRequest(
                    mConfiguration,
                    clientId,
                    nonce,
                    "refresh_token",
                    redirectUri,
                    scopeSet,
                    null,
                    authorizationCode,
                    codeVerifier,
                    Collections.unmodifiableMap(requestParameters));
        }
    }

    /**
     * Mutable box through which the refresh callback hands its result to the waiting thread. The
     * private constructor limits creation to TokenServiceUtils.
     */
    public static class UserLoginResultHolder {
        private UserLoginResult userLoginResult;

        private UserLoginResultHolder() {}
    }
}
