/*
 * Reads and writes this application's accounts through the Android AccountManager, always filtered
 * by the configured account type. Lookups by user name scan the accounts of that type, and the
 * password, auth token and ID token user data that createNewAccount stores are what the later
 * getters and UserLoginTask read back under the same keys.
 */
package com.renvaro.business.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;

import com.renvaro.android.extensions.ApplicationBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The application's accounts in the Android AccountManager, all of the configured account type. An
 * account is named after its user; its password is what a later login replays (the user's
 * password, or the refresh token of an OpenID login), and its auth token is the pass token.
 */
public class AndroidAccountManagement {

    /** Account user data key holding the ID token of an OpenID login (the logout hint). */
    public static final String USER_DATA_ID_TOKEN = "idToken";

    private final AuthenticationConfiguration config;

    public AndroidAccountManagement(AuthenticationConfiguration config) {
        this.config = config;
    }

    private AccountManager getAccountManager() {
        // The manager is fetched from the application's global context on every call rather than
        // held.
        return AccountManager.get(ApplicationBase.getGlobalContext());
    }

    /**
     * Gets the account of the given user, or null when there is none.
     */
    public Account getExistingAccount(String userName) {
        if (userName == null) {
            return null;
        }
        // Linear scan with a case-sensitive exact match, so "User" and "user" are different
        // accounts.
        for (Account account : getAccountManager().getAccountsByType(config.getAccountTypeName())) {
            if (userName.equals(account.name)) {
                return account;
            }
        }
        return null;
    }

    public List<AccountWrapper> getAllAccounts() {
        List<AccountWrapper> accounts = new ArrayList<>();
        for (Account account : getAccountManager().getAccountsByType(config.getAccountTypeName())) {
            accounts.add(new AccountWrapper(account));
        }
        return accounts;
    }

    /**
     * Adds the account for a newly logged in user with its password, stores the pass token as its
     * auth token and keeps the ID token, when there is one, as user data.
     *
     * @throws IllegalStateException if the AccountManager refuses the account
     */
    public Account createNewAccount(String passToken, String userName, String password, String idToken) {
        AccountManager accountManager = getAccountManager();
        Account account = new Account(userName, config.getAccountTypeName());
        // addAccountExplicitly answers false when the account cannot be added, for example when an
        // account of that name and type already exists; nothing is stored then.
        if (!accountManager.addAccountExplicitly(account, password, null)) {
            throw new IllegalStateException("Unable to add account for user " + userName);
        }
        // The pass token is cached under the configured token type, so the AccountManager can
        // answer getAuthToken from its cache without calling the authenticator.
        accountManager.setAuthToken(account, config.getAuthTokenType(), passToken);
        // No ID token means a password login, and the ID token key is left unset.
        if (idToken != null) {
            accountManager.setUserData(account, USER_DATA_ID_TOKEN, idToken);
        }
        return account;
    }

    /**
     * Removes the account; the callback hears when the removal has finished.
     */
    @SuppressWarnings("deprecation")
    public void removeAccount(AccountWrapper account, AccountManagerCallback<Boolean> callback) {
        // A null handler makes the AccountManager run the callback on the main thread.
        getAccountManager().removeAccount(account.getWrappedAccount(), callback, null);
    }

    /**
     * @throws IllegalStateException if the user has no account
     */
    public void updatePasswordForAccount(String userName, String password) {
        // Only an existing account can take a password; this never creates one.
        Account account = getExistingAccount(userName);
        if (account == null) {
            throw new IllegalStateException("No account for user " + userName);
        }
        getAccountManager().setPassword(account, password);
    }

    public void clearPasswordForUser(Account account) {
        getAccountManager().clearPassword(account);
    }

    /**
     * Gets the stored password of the user's account, or null when there is no account or no
     * password. The AccountManager may throw SecurityException.
     */
    public String getPasswordForUsername(String userName) {
        Account account = getExistingAccount(userName);
        // A missing account and a missing password both give null, so callers cannot tell them
        // apart.
        return account == null ? null : getAccountManager().getPassword(account);
    }

    /**
     * Gets a user data value of the user's account, or null when there is no account or no value.
     */
    public String getDataForUsername(String userName, String key) {
        Account account = getExistingAccount(userName);
        return account == null ? null : getAccountManager().getUserData(account, key);
    }
}
