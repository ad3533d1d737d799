// Stand-in for ksoap2's SoapFault (repackaged as org.ksoap2.repackage.SoapFault): only the members the app calls.
package org.ksoap2.repackage;

import java.io.IOException;

/**
 * A SOAP fault returned by a web service.
 */
public class SoapFault extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * The fault string.
     */
    public String faultstring;

    public SoapFault(String faultString) {
        super(faultString);
        faultstring = faultString;
    }
}
