package com.renvaro.android.extensions;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

/**
 * ActivityBase that answers an AccountManager request, as the framework's
 * AccountAuthenticatorActivity does: the response passed in the intent under
 * AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE receives the bundle given to
 * {@link #setAccountAuthenticatorResult(Bundle)} when the activity finishes, or a "canceled"
 * error when none was given.
 */
public class AccountAuthenticatorActivityBase extends ActivityBase {
    private AccountAuthenticatorResponse _response;
    private Bundle _result;

    /**
     * Sets the result sent to the AccountManager request when this activity finishes.
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        _result = result;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (_response != null) {
            _response.onRequestContinued();
        }
    }

    @Override
    public void finish() {
        if (_response != null) {
            if (_result != null) {
                _response.onResult(_result);
            } else {
                _response.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            _response = null;
        }
        super.finish();
    }
}
