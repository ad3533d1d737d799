package com.renvaro.services.identity;

/**
 * Outcome of an Authenticate call.
 */
public enum AuthenticationResultCode {
    Succeeded,
    InvalidCredentials,
    AdditionalVerificationRequired,
    ClientValidationFailed
}
