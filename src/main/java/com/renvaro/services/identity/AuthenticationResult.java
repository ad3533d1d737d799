package com.renvaro.services.identity;

/**
 * Result of an Authenticate call: the code and its data (the pass token on success, the state
 * for additional verification).
 */
public class AuthenticationResult {
    private AuthenticationResultCode _resultCode;
    private String _resultData;

    public AuthenticationResult() {
    }

    public AuthenticationResult(AuthenticationResultCode resultCode, String resultData) {
        _resultCode = resultCode;
        _resultData = resultData;
    }

    public AuthenticationResultCode getResultCode() {
        return _resultCode;
    }

    public void setResultCode(AuthenticationResultCode resultCode) {
        _resultCode = resultCode;
    }

    public String getResultData() {
        return _resultData;
    }

    public void setResultData(String resultData) {
        _resultData = resultData;
    }
}
