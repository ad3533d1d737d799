package com.renvaro.business;

/**
 * Thrown when the stored discovery service configuration cannot be parsed.
 */
public class InvalidServiceConfigurationFileException extends Exception {
    public InvalidServiceConfigurationFileException() {
        super("Invalid service configuration");
    }

    public InvalidServiceConfigurationFileException(String message) {
        super(message);
    }
}
