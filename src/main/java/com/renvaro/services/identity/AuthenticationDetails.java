package com.renvaro.services.identity;

/**
 * The details sent to the Identity service's Authenticate operation.
 */
public class AuthenticationDetails {
    private String _userName;
    private String _password;
    private String _clientId;
    private String _clientType;
    private String _clientVersion;
    private String _state;
    private String _verificationCode;

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        _userName = userName;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(String password) {
        _password = password;
    }

    public String getClientId() {
        return _clientId;
    }

    public void setClientId(String clientId) {
        _clientId = clientId;
    }

    public String getClientType() {
        return _clientType;
    }

    public void setClientType(String clientType) {
        _clientType = clientType;
    }

    /**
     * The app's version code; the service refuses versions it no longer supports.
     */
    public String getClientVersion() {
        return _clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        _clientVersion = clientVersion;
    }

    /**
     * The state returned by an earlier AdditionalVerificationRequired result.
     */
    public String getState() {
        return _state;
    }

    public void setState(String state) {
        _state = state;
    }

    /**
     * The verification code the user entered for an AdditionalVerificationRequired result.
     */
    public String getVerificationCode() {
        return _verificationCode;
    }

    public void setVerificationCode(String verificationCode) {
        _verificationCode = verificationCode;
    }
}
