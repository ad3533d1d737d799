/*
 * Runs one login and maps its outcome to a UserLoginResult. run raises the shared attempt flag,
 * calls login, turns any exception into a failed result, hands the result to onPostExecute or
 * onCancelled, and lowers the flag only after that handler returns. login first checks whether the
 * password is an OpenID account's stored refresh token and, if so, renews tokens through
 * NewAuthenticator; otherwise it authenticates with the Identity service, reads the user's
 * canonical and display names, and stores the new pass token on the user's existing account.
 */
package com.renvaro.business.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.provider.Settings;

import com.renvaro.business.ServiceLocator;
import com.renvaro.business.UserLoginResult;
import com.renvaro.business.config.ConfigSettings;
import com.renvaro.common.StringUtility;
import com.renvaro.services.ServiceFaultException;
import com.renvaro.services.identity.AuthenticationDetails;
import com.renvaro.services.identity.AuthenticationResult;
import com.renvaro.services.identity.IdentityServiceClient;
import com.renvaro.services.identity.User;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.utilities.EventLog;

import java.net.URL;

/**
 * One login attempt, run synchronously by run() on the calling thread, which then calls
 * onPostExecute with the result, or onCancelled if cancel() was called meanwhile. Subclasses
 * override those two to handle the outcome.
 * <p>
 * A password login signs in with the Identity service (Authenticate, or AuthenticateUser for users
 * the service sends there with fault 50012), passing the state and verification code when the
 * service asked for additional verification. When the password given is the stored password of an
 * account from an OpenID login (a re-login with stored credentials), it is that account's refresh
 * token, and the login refreshes the tokens with the token service instead. A successful login of
 * an existing account stores the new pass token on it.
 */
public class UserLoginTask implements Runnable {

    private static final String TAG = "UserLoginTask";
    /**
     * Client type reported to the Identity service with every password login.
     */
    private static final String CLIENT_TYPE = "Self Service";
    /**
     * Identity fault meaning Authenticate refuses this user, who must log in through
     * AuthenticateUser instead.
     */
    private static final int FAULT_AUTHENTICATE_NOT_ALLOWED = 50012;

    /** Message of a rejected user name or password; AuthenticatorActivity translates this text. */
    public static final String LOGON_FAILURE_MESSAGE = "Logon failure: unknown user or bad password";

    private final Context context;
    private final String userName;
    private final String password;
    private final String state;
    private final String verificationCode;
    /**
     * Volatile so a cancel from another thread is seen by the thread running the task.
     */
    private volatile boolean cancelled = false;

    public UserLoginTask(Context context, String userName, String password, String state, String verificationCode) {
        this.context = context;
        this.userName = userName;
        this.password = password;
        this.state = state;
        this.verificationCode = verificationCode;
    }

    /**
     * Asks the task to stop; onCancelled is then called instead of onPostExecute.
     */
    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public void run() {
        UserLoginResult result;
        LoginFunctions.setAttemptInProgress(true);
        try {
            // Any exception, including a rethrown service fault, ends here as a failed result, so
            // run never throws from login.
            result = login();
        } catch (Exception e) {
            EventLog.logException(TAG, LogSeverity.Warning, e, "Login failed");
            result = new UserLoginResult(e);
        }

        // The attempt ends once the outcome is handled, e.g. the new credentials are current.
        try {
            // Cancellation is checked only after login returns; the network calls themselves are
            // not stopped, and loginWithPassword checks the flag once before starting.
            if (cancelled) {
                onCancelled();
            } else {
                onPostExecute(result);
            }
        } finally {
            LoginFunctions.setAttemptInProgress(false);
        }
    }

    /**
     * Called on the thread that ran the task when the attempt has finished.
     */
    public void onPostExecute(UserLoginResult result) {
    }

    /**
     * Called on the thread that ran the task when it was cancelled.
     */
    public void onCancelled() {
    }

    private UserLoginResult login() throws Exception {
        NewAuthenticator authenticator = NewAuthenticator.getInstance();
        Account tokenAccount = findTokenServiceAccount(authenticator);
        if (tokenAccount != null) {
            return refreshTokenServiceLogin(authenticator, tokenAccount);
        }
        return loginWithPassword(authenticator);
    }

    /**
     * Gets the user's account when it comes from an OpenID login (it holds an ID token) and the
     * password given is its stored refresh token; otherwise null.
     */
    private Account findTokenServiceAccount(NewAuthenticator authenticator) {
        // A pending verification (state set) or an empty password always takes the password path.
        if (authenticator == null || StringUtility.isNullOrEmpty(password) || state != null) {
            return null;
        }
        AndroidAccountManagement accounts = authenticator.getAccountManagementUtils();
        Account account = accounts.getExistingAccount(userName);
        if (account == null) {
            return null;
        }
        AccountManager accountManager = AccountManager.get(context);
        // Without an ID token the account's password is the user's own, from a password login.
        if (accountManager.getUserData(account, AndroidAccountManagement.USER_DATA_ID_TOKEN) == null) {
            return null;
        }
        // The typed text must equal the stored value exactly; anything else is treated as a
        // password.
        return password.equals(accountManager.getPassword(account)) ? account : null;
    }

    private UserLoginResult refreshTokenServiceLogin(NewAuthenticator authenticator, Account account) {
        UserLoginResult result = authenticator.updateRefreshToken(context, account);
        // A null answer from the token refresh is reported as a failed result instead of being
        // passed on.
        if (result == null) {
            return new UserLoginResult(new AuthenticationOperationException("The token service gave no answer"));
        }
        if (result.isSuccess()) {
            // Only a successful refresh replaces the stored tokens; a failed one leaves the
            // account as it was.
            storeNewTokens(context, authenticator, account, result);
        }
        return result;
    }

    private UserLoginResult loginWithPassword(NewAuthenticator authenticator) throws Exception {
        // The only cancellation check before contacting the service.
        if (cancelled) {
            return new UserLoginResult(new AuthenticationOperationException("Login cancelled"));
        }
        URL identityUrl = new URL(ServiceLocator.Instance.getServiceAddress("Identity"));
        boolean keepAliveHttps = ConfigSettings.KnownSettings.getKeepAliveHttps();
        // Anonymous client: no user name or token, since the user is not signed in yet.
        IdentityServiceClient anonymousClient = new IdentityServiceClient(identityUrl, keepAliveHttps, null, null);

        String passToken;
        try {
            AuthenticationDetails details = new AuthenticationDetails();
            details.setUserName(userName);
            details.setPassword(password);
            // The device's ANDROID_ID identifies the client, and the installed version code is
            // sent as text.
            details.setClientId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            details.setClientType(CLIENT_TYPE);
            details.setClientVersion(String.valueOf(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).getLongVersionCode()));
            // State and verification code are null on a first attempt and carry the verification
            // values on a retry the service asked for.
            details.setState(state);
            details.setVerificationCode(verificationCode);
            AuthenticationResult authResult = anonymousClient.authenticate(details);

            switch (authResult.getResultCode()) {
                case Succeeded:
                    passToken = authResult.getResultData();
                    break;
                case AdditionalVerificationRequired:
                    return UserLoginResult.additionalVerificationRequired(userName, authResult.getResultData());
                case ClientValidationFailed:
                    return UserLoginResult.clientValidationFailed(userName,
                            new UserLoginResult.ClientValidationResult(authResult.getResultData(), authResult.getUpdateUrl()));
                case InvalidCredentials:
                // Any result code not listed, like InvalidCredentials, reads as a rejected name or
                // password.
                default:
                    return UserLoginResult.credentialsRejected(userName,
                            new AuthenticationOperationException(LOGON_FAILURE_MESSAGE));
            }
        } catch (ServiceFaultException e) {
            // A fault with no fault body gives code 0 and is rethrown below.
            int code = e.getFault() == null ? 0 : e.getFault().getErrorCode();
            if (code == FAULT_AUTHENTICATE_NOT_ALLOWED) {
                try {
                    // The fallback sends only user name and password; state, verification code and
                    // client details are not passed.
                    passToken = anonymousClient.authenticateUser(userName, password);
                } catch (ServiceFaultException userFault) {
                    if (userFault.getFault() != null && userFault.getFault().getErrorCode() == LoginFunctions.FAULT_UNKNOWN_USER_OR_BAD_PASSWORD) {
                        return UserLoginResult.credentialsRejected(userName, new AuthenticationOperationException(LOGON_FAILURE_MESSAGE));
                    }
                    // Faults other than a rejected password propagate to run, which turns them
                    // into a failed result.
                    throw userFault;
                }
            } else if (code == LoginFunctions.FAULT_UNKNOWN_USER_OR_BAD_PASSWORD) {
                return UserLoginResult.credentialsRejected(userName, new AuthenticationOperationException(LOGON_FAILURE_MESSAGE));
            } else {
                throw e;
            }
        }

        // Success without a token is treated as a failure, not as a login.
        if (StringUtility.isNullOrEmpty(passToken)) {
            return new UserLoginResult(new AuthenticationOperationException("The Identity service issued no token"));
        }

        // The service names the user without any tenant prefix typed in front ("Tenant\\user").
        String accountName = stripTenant(userName);
        String displayName = null;
        try {
            // A second client signed in with the new pass token reads the user; a failure here
            // only costs the canonical name and display name, so the login still succeeds.
            User user = new IdentityServiceClient(identityUrl, keepAliveHttps, accountName, passToken).getUser(accountName);
            if (user != null) {
                if (!StringUtility.isNullOrEmpty(user.getUserName())) {
                    // The service's spelling of the name replaces the stripped typed name, so the
                    // account lookup below matches the stored account name.
                    accountName = user.getUserName();
                }
                displayName = user.getDisplayName();
            }
        } catch (Exception e) {
            EventLog.logException(TAG, LogSeverity.Warning, e, "Unable to get the user's details; using the name entered");
        }

        // The typed password travels in the result alongside the pass token.
        UserLoginResult result = UserLoginResult.loggedIn(accountName, displayName, password, passToken);
        if (authenticator != null) {
            Account account = authenticator.getAccountManagementUtils().getExistingAccount(accountName);
            // A user with no account yet gets nothing stored here.
            if (account != null) {
                storeNewTokens(context, authenticator, account, result);
            }
        }
        return result;
    }

    /**
     * Existing accounts keep their cached data, so the new pass token and ID token are stored here
     * for the credential refresh to use. A password login clears the ID token, as the account's
     * password is then the user's password, not a refresh token.
     */
    static void storeNewTokens(Context context, NewAuthenticator authenticator, Account account, UserLoginResult result) {
        AccountManager accountManager = AccountManager.get(context);
        accountManager.setAuthToken(account, authenticator.getAuthenticationConfig().getAuthTokenType(), result.getPassToken());
        // Passing null clears this key in the AccountManager.
        accountManager.setUserData(account, AndroidAccountManagement.USER_DATA_ID_TOKEN, result.getIdToken());
    }

    private static String stripTenant(String name) {
        // The last backslash wins, so a\b\c gives c; a name without one is returned unchanged.
        int slash = name.lastIndexOf('\\');
        return slash >= 0 ? name.substring(slash + 1) : name;
    }
}
