/*
 * Wraps an Android account of this application and reads its name as the user name; toString gives
 * the same name, so anything printing the wrapper shows the user.
 */
package com.renvaro.business.auth;

import android.accounts.Account;

/**
 * An Android account of this application; its name is the user name.
 */
public class AccountWrapper {
    private final Account account;

    public AccountWrapper(Account account) {
        this.account = account;
    }

    public String getUsername() {
        return account.name;
    }

    public Account getWrappedAccount() {
        return account;
    }

    @Override
    public String toString() {
        return account.name;
    }
}
