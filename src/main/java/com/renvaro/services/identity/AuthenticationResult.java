package com.renvaro.services.identity;

/**
 * Result of an Authenticate call: the code and its data (the pass token on success, the state
 * for additional verification).
 */
public class AuthenticationResult {
    private final AuthenticationResultCode _resultCode;
    private final String _resultData;

    public AuthenticationResult(AuthenticationResultCode resultCode, String resultData) {
        _resultCode = resultCode;
        _resultData = resultData;
    }

    public AuthenticationResultCode getResultCode() {
        return _resultCode;
    }

    public String getResultData() {
        return _resultData;
    }
}
