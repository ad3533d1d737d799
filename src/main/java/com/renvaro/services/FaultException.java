package com.renvaro.services;

import org.ksoap2.repackage.SoapFault;

/**
 * Provides details of a web service error.
 */
public class FaultException extends Exception {
    private static final long serialVersionUID = -830215513203389951L;

    private SoapFault _soapFault;

    private String _request;
    private String _response;

    public FaultException(SoapFault soapFault) {
        // The message comes from the fault's faultstring field. A null soapFault throws NullPointerException
        // here.
        super(soapFault.faultstring);

        _soapFault = soapFault;
    }

    public FaultException(SoapFault soapFault, String request, String response) {
        // With the single-argument constructor, the request and response stay null.
        this(soapFault);

        _request = request;
        _response = response;
    }

    /**
     * Access error fault information.
     *
     * @return fault information
     */
    public SoapFault getFault() {
        return _soapFault;
    }

    /**
     * Request XML sent to web service
     *
     * @return request xml
     */
    public String getRequest() {
        return _request;
    }

    /**
     * Response XML returned by the web service
     *
     * @return response xml
     */
    public String getResponse() {
        return _response;
    }
}
