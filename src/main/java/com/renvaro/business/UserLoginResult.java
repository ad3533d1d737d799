/*
 * Each result is built by one constructor or factory that sets only the fields of its own outcome
 * and leaves the rest false or null. Among the factories only loggedIn reports success; the others
 * carry a verification state, a client refusal or a credential error. The TokenResponse
 * constructor derives success from the access token and the user name from the ID token's payload.
 * The Exception constructor walks the cause chain to decide whether retrying the same credentials
 * can help. Getters return the fields unchanged.
 */
package com.renvaro.business;

import android.util.Base64;

import com.renvaro.business.auth.LoginFunctions;
import com.renvaro.services.ServiceFaultException;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.TokenResponse;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The outcome of a login, by password against the Identity service or through the OpenID token
 * service. On success it carries what the account stores: the user name (the account name), the
 * password to replay later (the user's password, or the refresh token of an OpenID login), the
 * pass token (the account's auth token) and, for OpenID, the ID token used as the logout hint.
 */
public class UserLoginResult {

    private boolean success;
    private boolean additionalVerificationRequired;
    private boolean nonRetryableCredentialFailure;
    private ClientValidationResult clientValidationResult;
    private String userName;
    private String password;
    private String passToken;
    private String idToken;
    private String displayName;
    private String state;
    private Throwable error;

    /**
     * Private so each outcome is made through a factory that sets its own fields.
     */
    private UserLoginResult() {
    }

    /**
     * A successful OpenID login or token refresh. The user name and display name come from the ID
     * token's claims. A response without a new refresh token keeps the one the request used.
     */
    public UserLoginResult(TokenResponse tokenResponse) {
        // Success starts from the access token alone and is withdrawn below if no user name can be
        // read.
        this.success = tokenResponse.accessToken != null;
        this.passToken = tokenResponse.accessToken;
        this.idToken = tokenResponse.idToken;
        // null when neither the response nor its request holds a refresh token.
        this.password = tokenResponse.refreshToken != null ? tokenResponse.refreshToken
                : (tokenResponse.request != null ? tokenResponse.request.refreshToken : null);

        JSONObject claims = readIdTokenClaims(tokenResponse.idToken);
        if (claims != null) {
            String preferredName = claims.optString("preferred_username", "");
            // An empty or missing preferred_username falls back to sub; e.g. claims
            // {"preferred_username":"","sub":"u1"} give the user name u1.
            this.userName = !preferredName.isEmpty() ? preferredName : claims.optString("sub", null);
            this.displayName = claims.optString("name", null);
        }
        // An absent or undecodable ID token leaves userName null, so a token response is then
        // reported as a failure with this error.
        if (this.success && this.userName == null) {
            this.success = false;
            this.error = new IllegalStateException("The token response has no ID token naming the user");
        }
    }

    /**
     * A failed login. Failures that a retry with the same credentials cannot fix (a rejected
     * password, a refresh token the service no longer accepts) are marked non-retryable.
     */
    public UserLoginResult(Exception error) {
        this.error = error;
        // success stays false; only the cause chain decides the retry flag.
        this.nonRetryableCredentialFailure = isNonRetryable(error);
    }

    /**
     * A successful password login.
     */
    public static UserLoginResult loggedIn(String userName, String displayName, String password, String passToken) {
        UserLoginResult result = new UserLoginResult();
        result.success = true;
        result.userName = userName;
        result.displayName = displayName;
        result.password = password;
        result.passToken = passToken;
        return result;
    }

    /**
     * The server wants a verification code; the login is repeated with the state and the code.
     */
    public static UserLoginResult additionalVerificationRequired(String userName, String state) {
        UserLoginResult result = new UserLoginResult();
        result.additionalVerificationRequired = true;
        result.userName = userName;
        result.state = state;
        return result;
    }

    /**
     * The server refused this client (client management).
     */
    public static UserLoginResult clientValidationFailed(String userName, ClientValidationResult validationResult) {
        UserLoginResult result = new UserLoginResult();
        result.userName = userName;
        result.clientValidationResult = validationResult;
        return result;
    }

    /**
     * The server rejected the user name or password.
     */
    public static UserLoginResult credentialsRejected(String userName, Exception error) {
        UserLoginResult result = new UserLoginResult();
        result.userName = userName;
        result.error = error;
        // Set without inspecting the error, unlike the Exception constructor.
        result.nonRetryableCredentialFailure = true;
        return result;
    }

    private static boolean isNonRetryable(Throwable error) {
        // Walks causes outward, stopping at the end of the chain or at an exception that is its
        // own cause; the first recognised type decides.
        for (Throwable t = error; t != null; t = (t.getCause() == t ? null : t.getCause())) {
            // A ServiceFaultException without a fault is passed over and its cause examined.
            if (t instanceof ServiceFaultException && ((ServiceFaultException) t).getFault() != null) {
                int code = ((ServiceFaultException) t).getFault().getErrorCode();
                // Non-retryable only when the code is an authentication failure that
                // LoginFunctions does not class as retryable.
                return LoginFunctions.isErrorCodeAnAuthenticationFailure(code) && !LoginFunctions.isAuthFailureRetryable(code);
            }
            if (t instanceof AuthorizationException) {
                // invalid_grant is the OAuth error for a rejected grant, such as an expired or
                // revoked refresh token.
                return "invalid_grant".equals(((AuthorizationException) t).error);
            }
        }
        return false;
    }

    private static JSONObject readIdTokenClaims(String idToken) {
        if (idToken == null) {
            return null;
        }
        // An ID token is a JWT of dot-separated segments; the claims are the second segment,
        // base64url-encoded without padding.
        String[] parts = idToken.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new JSONObject(new String(payload, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any decoding or JSON error gives null, which the TokenResponse constructor turns
            // into a failure.
            return null;
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isAdditionalVerificationRequired() {
        return additionalVerificationRequired;
    }

    public boolean isClientValidationFailure() {
        // Derived from the stored result rather than kept as a separate flag.
        return clientValidationResult != null;
    }

    public boolean isNonRetryableCredentialFailure() {
        return nonRetryableCredentialFailure;
    }

    /**
     * Null unless the server refused this client.
     */
    public ClientValidationResult getClientValidationResult() {
        return clientValidationResult;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getPassToken() {
        return passToken;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getState() {
        return state;
    }

    public Throwable getError() {
        return error;
    }

    /**
     * Why the server refused this client, and where an update can be got, if it said.
     */
    public static class ClientValidationResult {
        private final String message;
        private final String updateUrl;

        public ClientValidationResult(String message, String updateUrl) {
            this.message = message;
            this.updateUrl = updateUrl;
        }

        public String getMessage() {
            return message;
        }

        public String getUpdateUrl() {
            return updateUrl;
        }
    }
}
