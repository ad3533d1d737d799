package com.renvaro.services.devicesettings;

import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.services.FaultException;
import com.renvaro.services.InvalidResultException;
import com.renvaro.services.ServiceFaultException;
import com.renvaro.services.WcfServiceClient;

import org.w3c.dom.Element;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Device Settings service.
 */
public class DeviceSettingsServiceClient extends WcfServiceClient {
    public DeviceSettingsServiceClient(URL url, boolean keepAliveHttps, String userName, String passToken) {
        super("DeviceSettings", url, keepAliveHttps, userName, passToken);
    }

    /**
     * All settings the server holds for devices.
     */
    public List<DeviceSetting> getAllDeviceSettings()
            throws ServiceFaultException, FaultException, ServiceUnavailableException, InvalidResultException {
        List<DeviceSetting> settings = new ArrayList<>();
        for (Element item : children(invoke("GetAllDeviceSettings"), "DeviceSetting")) {
            settings.add(new DeviceSetting(text(item, "Name"), text(item, "Value")));
        }
        return settings;
    }
}
