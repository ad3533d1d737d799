package com.renvaro.services;

import java.io.IOException;

/**
 * Thrown when a web service answers with a fault that carries a ServiceFault detail. The message
 * is the fault's own message.
 */
public class ServiceFaultException extends IOException {
    private static final long serialVersionUID = 1L;

    private final ServiceFault _fault;

    public ServiceFaultException(ServiceFault fault) {
        super(fault.getMessage());
        _fault = fault;
    }

    /**
     * The fault detail returned by the service.
     */
    public ServiceFault getFault() {
        return _fault;
    }
}
