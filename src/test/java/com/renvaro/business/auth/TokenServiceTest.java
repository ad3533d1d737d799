/*
 * Runs the OpenID sign-in, sign-out and token refresh flow through
 * TokenServiceAuthenticateActivity, TokenServiceLogoutActivity and TokenServiceUtils, against a
 * StandInServer started for the Cloud environment. Each browser step takes two launches of the
 * same activity. The first starts an intent that comes back carrying the authorisation result. The
 * second, built from that intent, completes the step and finishes. nextStarted waits for the
 * returned intent, alertText reads the latest visible dialog, and refresh runs performTokenRefresh
 * on a worker thread and waits for it to end.
 */
package com.renvaro.business.auth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.renvaro.StandIn;
import com.renvaro.business.CredentialsState;
import com.renvaro.business.R;
import com.renvaro.business.UserLoginResult;
import com.renvaro.standin.StandInServer;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationServiceConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * OpenID sign-in, sign-out and token refresh through the AppAuth stand-ins and the stand-in token
 * service (which signs in its OpenID user, olivia).
 */
@RunWith(RobolectricTestRunner.class)
public class TokenServiceTest {
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start("Cloud");
        app = RuntimeEnvironment.getApplication();
        // Initialises the token service URL after the Cloud server has started.
        TokenServiceUtils.initTokenServiceUrl();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the result intent the stand-in browser step sends back to the app. */
    private Intent nextStarted() throws InterruptedException {
        // A one-element array lets the polling lambda keep the intent it found; the assignment
        // happens inside the condition.
        Intent[] next = new Intent[1];
        assertTrue(StandIn.waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 15000));
        return next[0];
    }

    private Account signInThroughTokenService() throws Exception {
        // The first launch starts the browser step and finishes; the intent it gets back drives
        // the second launch.
        TokenServiceAuthenticateActivity first = Robolectric.buildActivity(TokenServiceAuthenticateActivity.class).setup().get();
        Intent back = nextStarted();
        assertTrue(first.isFinishing());
        TokenServiceAuthenticateActivity second = Robolectric.buildActivity(TokenServiceAuthenticateActivity.class, back).setup().get();
        assertTrue(StandIn.waitUntil(second::isFinishing, 15000));
        // The account comes from the current credentials, which the second launch has set by the
        // time it finishes.
        return NewAuthenticator.getInstance().getCurrentCredentials().getAccount();
    }

    private static String alertText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null both when there is no dialog and when it has been dismissed, so a poll
        // waits until an alert is actually showing.
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    private UserLoginResult refresh(String refreshToken) throws InterruptedException {
        UserLoginResult[] result = new UserLoginResult[1];
        // Waits up to 15 seconds for the worker to end; result[0] is read only after the thread is
        // no longer alive.
        Thread worker = new Thread(() -> result[0] = TokenServiceUtils.performTokenRefresh(app, refreshToken));
        worker.start();
        assertTrue(StandIn.waitUntil(() -> !worker.isAlive(), 15000));
        return result[0];
    }

    @Test
    public void signInEndsWithTheTokenServiceUsersCredentials() throws Exception {
        Account account = signInThroughTokenService();
        NewAuthenticator na = NewAuthenticator.getInstance();
        assertEquals("olivia", account.name);
        assertEquals(CredentialsState.Valid, na.getCredentialsState());
        // The account's password is the refresh token (renewed in performTokenRefresh... below).
        assertTrue(server.getData().isTokenLive(na.getCurrentCredentials().getPassToken()));
        // The ID token is kept as account user data, which is where the sign-out test reads it
        // from.
        assertNotNull(AccountManager.get(app).getUserData(account, AndroidAccountManagement.USER_DATA_ID_TOKEN));
    }

    /** A second sign-in of the same user keeps the account and stores that sign-in's tokens. */
    @Test
    public void signInAgainAfterLogoutStoresTheNewTokens() throws Exception {
        Account account = signInThroughTokenService();
        AccountManager accounts = AccountManager.get(app);
        String idToken = accounts.getUserData(account, AndroidAccountManagement.USER_DATA_ID_TOKEN);
        String passToken = NewAuthenticator.getInstance().getCurrentCredentials().getPassToken();

        // The ID token is passed as an extra. The first launch starts the end-session step, and
        // the second, built from the returned intent, closes it.
        TokenServiceLogoutActivity logout = Robolectric.buildActivity(TokenServiceLogoutActivity.class,
                new Intent(app, TokenServiceLogoutActivity.class).putExtra(TokenServiceLogoutActivity.ID_TOKEN, idToken)).setup().get();
        Intent back = nextStarted();
        assertTrue(logout.isFinishing());
        TokenServiceLogoutActivity closing = Robolectric.buildActivity(TokenServiceLogoutActivity.class, back).setup().get();
        assertTrue(closing.isFinishing());
        // After sign-out, the server no longer counts the old pass token live.
        assertFalse(server.getData().isTokenLive(passToken));

        signInThroughTokenService();
        NewAuthenticator na = NewAuthenticator.getInstance();
        // The same user signs in again, so the state and a new live token are checked through the
        // shared instance.
        assertTrue(StandIn.waitUntil(() -> na.getCredentialsState() == CredentialsState.Valid, 15000));
        assertTrue(server.getData().isTokenLive(na.getCurrentCredentials().getPassToken()));
    }

    @Test
    public void failedStepsShowTheirAlertAndDoNotStartAgain() throws Exception {
        // Builds an intent carrying an access_denied authorisation error, addressed to the sign-in
        // activity, as the browser step would return it.
        Intent failed = AuthorizationException.oauth(AuthorizationException.TYPE_OAUTH_AUTHORIZATION_ERROR,
                "access_denied", "The user refused").toIntent().setClass(app, TokenServiceAuthenticateActivity.class);
        TokenServiceAuthenticateActivity signIn = Robolectric.buildActivity(TokenServiceAuthenticateActivity.class, failed).setup().get();
        assertTrue(StandIn.waitUntil(() -> alertText() != null, 5000));
        assertEquals(signIn.getString(R.string.activity_token_service_authenticate_failed_to_authenticate), alertText());
        // On failure the activity shows its alert and stays open instead of finishing.
        assertFalse(signIn.isFinishing());

        // The token service refuses an end-session request whose hint is not an ID token.
        Robolectric.buildActivity(TokenServiceLogoutActivity.class,
                new Intent(app, TokenServiceLogoutActivity.class).putExtra(TokenServiceLogoutActivity.ID_TOKEN, "not-a-token")).setup();
        // The first launch starts the end-session step, and the relaunch receives the refusal and
        // shows the failed-to-logout alert.
        TokenServiceLogoutActivity relaunched = Robolectric.buildActivity(TokenServiceLogoutActivity.class, nextStarted()).setup().get();
        assertTrue(StandIn.waitUntil(() -> relaunched.getString(R.string.activity_token_service_logout_failed_to_logout).equals(alertText()), 5000));
        // Waits one second and expects no further activity, so a failed step does not start again
        // on its own.
        assertFalse(StandIn.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 1000));
    }

    @Test
    public void performTokenRefreshRenewsAStoredTokenAndReportsARevokedOne() throws Exception {
        Account account = signInThroughTokenService();
        // The account's password is the refresh token.
        String stored = AccountManager.get(app).getPassword(account);

        UserLoginResult renewed = refresh(stored);
        assertTrue(renewed.isSuccess());
        assertEquals("olivia", renewed.getUserName());
        // A successful refresh returns a different refresh token as the password, and a pass token
        // the server counts live.
        assertNotEquals(stored, renewed.getPassword());
        assertTrue(server.getData().isTokenLive(renewed.getPassToken()));

        // Reusing the original refresh token after it was renewed fails with invalid_grant, and
        // this is reported as a credential failure that will not be retried.
        UserLoginResult revoked = refresh(stored);
        assertFalse(revoked.isSuccess());
        assertEquals("invalid_grant", ((AuthorizationException) revoked.getError()).error);
        assertTrue(revoked.isNonRetryableCredentialFailure());
    }

    @Test
    public void acrValuesCarryTheClientTypeAndCustomerId() {
        // An AppAuth configuration with only the authorise and token endpoints; the registration
        // endpoint is null.
        AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
                Uri.parse(server.getBaseUrl() + "/token/connect/authorize"),
                Uri.parse(server.getBaseUrl() + "/token/connect/token"), null);
        TokenServiceUtils.setCustomerId("42");
        // acr_values holds the client type, then "tenant:" followed by the customer id set just
        // above, separated by a space.
        assertEquals("client_type:Self_Service tenant:42",
                TokenServiceUtils.createAuthorizationRequest(app, config).toUri().getQueryParameter("acr_values"));
    }
}
