/*
 * Adds nothing of its own; the namespace, element name and UUID all go to the WcfSoapPrimitive
 * constructor.
 */
package com.renvaro.services;

import java.util.UUID;

/**
 * A SOAP Guid value, written as xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx.
 */
public class Guid extends WcfSoapPrimitive<UUID> {
    public Guid(String namespace, String name, UUID value) {
        super(namespace, name, value);
    }
}
