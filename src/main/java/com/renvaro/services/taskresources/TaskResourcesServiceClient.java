/*
 * Reads task resources in two steps. getTaskResource gives the size of a named resource, and
 * getTaskResourceData then fetches it one range at a time, so a caller can keep asking until size
 * bytes have arrived.
 */
package com.renvaro.services.taskresources;

import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.services.FaultException;
import com.renvaro.services.InvalidResultException;
import com.renvaro.services.ServiceFaultException;
import com.renvaro.services.WcfServiceClient;

import java.net.URL;

/**
 * Client of the Task Resources service: the size of a named resource, then its data in parts.
 */
public class TaskResourcesServiceClient extends WcfServiceClient {
    public TaskResourcesServiceClient(URL url, boolean keepAliveHttps, String userName, String passToken) {
        super("TaskResources", url, keepAliveHttps, userName, passToken);
    }

    /**
     * The size in bytes of the named resource. Fault 57001 for an unknown resource.
     */
    public int getTaskResource(String name, String search)
            throws ServiceFaultException, FaultException, ServiceUnavailableException, InvalidResultException {
        // Only this call passes the reply through requireResult before reading it as an int; the
        // byte download below converts its reply directly.
        return toInt(text(requireResult(invoke("GetTaskResource", param("name", name), param("search", search)), "GetTaskResource")),
                "GetTaskResource");
    }

    /**
     * Up to length bytes of the named resource, from offset.
     */
    public byte[] getTaskResourceData(String name, int offset, int length)
            throws ServiceFaultException, FaultException, ServiceUnavailableException, InvalidResultException {
        // For example, a 10-byte resource read with length 4 takes offsets 0, 4 and 8. A null
        // conversion comes back as an empty array, never null.
        byte[] data = toBytes(text(invoke("GetTaskResourceData", param("name", name), param("offset", offset), param("length", length))),
                "GetTaskResourceData");
        return data == null ? new byte[0] : data;
    }
}
