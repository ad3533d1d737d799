/*
 * Hosts the Android account authenticator: the AccountManager binds to this service, and every
 * request that needs the user is answered with a bundle holding an intent for
 * AuthenticatorActivity rather than a result. The activity receives the
 * AccountAuthenticatorResponse and so reports the outcome back to the AccountManager itself; the
 * authenticator keeps no state beyond its context.
 */
package com.renvaro.business.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.renvaro.business.AuthenticatorActivity;

/**
 * Exposes the application's account authenticator to the Android AccountManager. Adding an
 * account, confirming or updating credentials, and getting an auth token that is not cached all
 * lead to the sign-in screen (AuthenticatorActivity), which reports back through the response.
 */
public class AccountAuthenticatorService extends Service {

    private Authenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // One authenticator per service instance, created before any bind so onBind always has it.
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only the AccountManager's authenticator binding gets the binder; any other intent gets
        // null and cannot bind.
        if (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
            return authenticator.getIBinder();
        }
        return null;
    }

    private static class Authenticator extends AbstractAccountAuthenticator {
        private final Context context;

        Authenticator(Context context) {
            super(context);
            this.context = context;
        }

        /**
         * Builds the bundle the AccountManager uses to start the sign-in screen: KEY_INTENT tells
         * it to launch the intent instead of taking a result, and the response extra lets the
         * activity finish the request.
         */
        private Bundle signInIntent(AccountAuthenticatorResponse response, Account account, boolean confirmCredentials) {
            Intent intent = new Intent(context, AuthenticatorActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            if (account != null) {
                // Prefills the sign-in screen with the account's user name; adding an account
                // passes none.
                intent.putExtra("username", account.name);
            }
            if (confirmCredentials) {
                // Only confirmCredentials sets this flag; updating credentials and token requests
                // open the plain sign-in.
                intent.putExtra("confirmCredentials", true);
            }
            Bundle result = new Bundle();
            result.putParcelable(AccountManager.KEY_INTENT, intent);
            return result;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) {
            return signInIntent(response, null, false);
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return signInIntent(response, account, true);
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                   Bundle options) {
            // The AccountManager answers from its cache when it holds a token, so reaching here
            // means the token was invalidated and the user has to sign in again.
            return signInIntent(response, account, false);
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                        Bundle options) {
            return signInIntent(response, account, false);
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            // The token type itself serves as its label.
            return authTokenType;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            Bundle result = new Bundle();
            // Reports true only when no features were asked for; any requested feature makes the
            // answer false.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
            return result;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException("There are no account properties to edit");
        }
    }
}
