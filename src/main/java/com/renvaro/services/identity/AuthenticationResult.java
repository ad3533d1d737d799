package com.renvaro.services.identity;

/**
 * Result of an Authenticate call: the code and its data (the pass token on success, the state
 * for additional verification, the message for a client validation failure) and, for a client
 * validation failure, where the supported version can be had.
 */
public class AuthenticationResult {
    private final AuthenticationResultCode _resultCode;
    private final String _resultData;
    private final String _updateUrl;

    public AuthenticationResult(AuthenticationResultCode resultCode, String resultData, String updateUrl) {
        _resultCode = resultCode;
        _resultData = resultData;
        _updateUrl = updateUrl;
    }

    public AuthenticationResultCode getResultCode() {
        return _resultCode;
    }

    public String getResultData() {
        return _resultData;
    }

    public String getUpdateUrl() {
        return _updateUrl;
    }
}
