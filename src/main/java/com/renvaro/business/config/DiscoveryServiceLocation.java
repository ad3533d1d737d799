package com.renvaro.business.config;

import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.business.InvalidServiceConfigurationFileException;
import com.renvaro.business.R;
import com.renvaro.common.StringUtility;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Class which holds the information on the service location
 * of the discovery application
 */
@SuppressWarnings("WeakerAccess")
public class DiscoveryServiceLocation {
    /**
     * The tab separates fields in both createConfigurationString and parseConfigurationString.
     */
    private static final String DELIMITER = "\t";

    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private String _environment = "";
    private String _name = "";
    private String _serverName = "";
    private String _serviceLocation = "";
    private String _customerId = "";
    private String _portNumber = "";

    public DiscoveryServiceLocation() {
        // Relies on the global application context. The port stays empty, which getServiceUrl
        // treats as no explicit port.
        _serviceLocation = ApplicationBase.getGlobalContext().getString(R.string.business_defaultDiscoveryLocation);
        _name = "";
        _serverName = "";
        _customerId = "";
        _environment = "";
    }

    @Override
    public DiscoveryServiceLocation clone(){
        // The copy gets its own PropertyChangeSupport, so listeners are not copied.
        DiscoveryServiceLocation l = new DiscoveryServiceLocation();
        l.setName(this.getName());
        l.setPortNumber(this.getPortNumber());
        l.setServerName(this.getServerName());
        l.setServiceLocation(this.getServiceLocation());
        l.setCustomerId(this.getCustomerId());
        l.setEnvironment(this.getEnvironment());
        return l;
    }
    /**
     * Create a discovery service configuration from a configuration string
     *
     * @param configString the string to use to create the configuration
     */
    public DiscoveryServiceLocation(String configString) throws InvalidServiceConfigurationFileException {
        parseConfigurationString(configString);
    }

    /**
     * Create a discovery service from its component parts
     *
     * @param name        A name to apply to the discovery service
     * @param serverName  The server name
     * @param portNumber  The port number
     * @param servicePath The service path
     * @param customerId  The discovery service customer id
     * @param environment The environment to describe the discovery service
     */
    public DiscoveryServiceLocation(String name, String serverName, String portNumber, String servicePath, String customerId, String environment) {
        _name = name;
        _serverName = serverName;
        _portNumber = portNumber;
        _serviceLocation = servicePath;
        _customerId = customerId;
        _environment = environment;
    }

    /**
     * Split the configuration string into its component parts
     *
     * @param configString the complete configuration string
     * @return the constituent parts of the configuration string
     */
    public static String[] getConfigurationParts(String configString) {
        // The -1 limit keeps trailing empty fields. Example: "Prod\thost\t\tsvc\tenv\t" splits
        // into six parts, with an empty port and customer id.
        return configString.split(DELIMITER, -1);
    }

    private void parseConfigurationString(String configString) throws InvalidServiceConfigurationFileException {
        if (StringUtility.isNullOrEmpty(configString)) {
            throw new InvalidServiceConfigurationFileException();
        }

        String[] configParts = getConfigurationParts(configString);
        // Five parts means no customer id field; the field order is name, server, port, service
        // location, environment, customer id.
        if (!(configParts.length == 6 || configParts.length == 5)) {
            throw new InvalidServiceConfigurationFileException();
        }

        _name = configParts[0];
        _serverName = configParts[1];
        _portNumber = configParts[2];
        _serviceLocation = configParts[3];
        _environment = configParts[4];
        if (configParts.length == 6) {
            _customerId = configParts[5];
        } else {
            _customerId = "";
        }

        if (this.getServerName() == null || this.getServiceLocation() == null) {
            throw new InvalidServiceConfigurationFileException();
        }
    }

    /**
     * Add a PropertyChangeListener for all properties.
     *
     * @param listener The PropertyChangeListener to be added
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Copy all the properties of this instance to the parameter DiscoveryServiceLocation
     *
     * @param dst the instance to receive the properties of this DiscoveryServiceLocation
     */
    public void copyTo(DiscoveryServiceLocation dst) {
        // Goes through the setters, so listeners on dst are notified for each field that changes.
        dst.setName(this.getName());
        dst.setPortNumber(this.getPortNumber());
        dst.setServerName(this.getServerName());
        dst.setServiceLocation(this.getServiceLocation());
        dst.setCustomerId(this.getCustomerId());
        dst.setEnvironment(this.getEnvironment());
    }

    /**
     * Get the configuration as a string, which can be parsed by the configuration string constructor
     *
     * @return The configuration string
     */
    public String createConfigurationString() {
        // Field order matches parseConfigurationString, and the environment is written before the
        // customer id. That is not the six-argument constructor's order.
        return String.format("%1$s%7$s%2$s%7$s%3$s%7$s%4$s%7$s%5$s%7$s%6$s",
                this.getName(),
                this.getServerName(),
                this.getPortNumber(),
                this.getServiceLocation(),
                this.getEnvironment(),
                this.getCustomerId(),
                DELIMITER);
    }

    /**
     * The customer ID associated with the discovery service
     */
    public String getCustomerId() {
        return _customerId;
    }

    /**
     * The environment name
     */
    public String getEnvironment() {
        return _environment;
    }

    /**
     * Whether an environment has been set for this service
     */
    public boolean getIsAvailable() {
        // Only the environment is checked. An entry can be available without being valid, and the
        // reverse.
        return !StringUtility.isNullOrEmpty(this.getEnvironment());
    }

    /**
     * Does this point to a discovery service location
     */
    public boolean getIsValid() {
        // Requires both the server name and the service location to be non-empty.
        return !StringUtility.isNullOrEmpty(this.getServerName()) && !StringUtility.isNullOrEmpty(this.getServiceLocation());
    }

    /**
     * The short name for the service
     */
    public String getName() {
        return _name;
    }

    /**
     * The port number for TCP traffic to the service
     */
    public String getPortNumber() {
        return _portNumber;
    }

    /**
     * The name of the server
     */
    public String getServerName() {
        return _serverName;
    }

    /**
     * The part of the URL identifying the service
     */
    public String getServiceLocation() {
        return _serviceLocation;
    }

    /**
     * Create a URL from server name/port number/service location
     */
    public URL getServiceUrl() {
        try {
            String protocol = "https://";

            String url = StringUtility.isNullOrEmpty(getPortNumber()) ?
                    StringUtility.concat(protocol, getServerName(), "/", getServiceLocation()) :
                    StringUtility.concat(protocol, getServerName(), ":", getPortNumber(), "/", getServiceLocation());

            return new URL(url);
        } catch (MalformedURLException e) {
            // Callers receive null rather than an exception for a malformed URL.
            return null;
        }
    }

    /**
     * Report a property update to any registered listeners.
     */
    public void notifyPropertyChanged(String propertyName, Object oldValue, Object newValue) {
        PropertyChangeEvent p = new PropertyChangeEvent(this, propertyName, oldValue, newValue);
        changeSupport.firePropertyChange(p);
    }

    /**
     * Remove a PropertyChangeListener registered for all properties.
     *
     * @param listener the PropertyChangeListener to be removed
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Set the CustomerId and send PropertyChanged event
     */
    public void setCustomerId(String customerId) {
        if (_customerId != customerId) {
            _customerId = customerId;
            // Old and new values are both null, so PropertyChangeSupport always delivers the
            // event; listeners get only the property name.
            notifyPropertyChanged("CustomerId", null, null);
        }
    }

    /**
     * Set the environment and send PropertyChanged event
     */
    public void setEnvironment(String environment) {
        if (_environment != environment) {
            _environment = environment;
            notifyPropertyChanged("Environment", null, null);
        }
    }

    /**
     * Set the name and send PropertyChanged event
     */
    public void setName(String name) {
        if (_name != name) {
            _name = name;
            notifyPropertyChanged("Name", null, null);
        }
    }

    /**
     * Set the DiscoveryService port number
     *
     * @param value the port number to use. An empty string value will represent the default port number (443)
     */
    public void setPortNumber(String value) {
        if (_portNumber != value) {
            _portNumber = value;
            notifyPropertyChanged("PortNumber", null, null);
        }
    }

    /**
     * Set the name of the server providing the Discovery service
     */
    public void setServerName(String serverName) {
        if (_serverName != serverName) {
            _serverName = serverName;
            notifyPropertyChanged("ServerName", null, null);
        }
    }

    /**
     * Set the ServiceLocation and send PropertyChanged event
     */
    public void setServiceLocation(String serviceLocation) {
        if (_serviceLocation != serviceLocation) {
            _serviceLocation = serviceLocation;
            notifyPropertyChanged("ServiceLocation", null, null);
        }
    }

    /**
     * Get an appropriate string to display this service in the UI
     *
     * @return displayable string
     */
    @Override
    public String toString() {
        // With no environment, the name is shown with the unvalidated-location text instead.
        if (!StringUtility.isNullOrEmpty(this.getEnvironment()))
            return String.format("%s [%s]", this.getName(), this.getEnvironment());

        return String.format("%s %s", this.getName(),
                ApplicationBase.getGlobalContext().getString(R.string.common_unvalidatedServiceLocation));
    }
}
