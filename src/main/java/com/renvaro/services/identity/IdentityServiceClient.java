package com.renvaro.services.identity;

import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.services.FaultException;
import com.renvaro.services.InvalidResultException;
import com.renvaro.services.ServiceFaultException;
import com.renvaro.services.WcfServiceClient;

import org.joda.time.DateTime;
import org.w3c.dom.Element;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Identity service: sign-in, password change and the user's data key, permissions,
 * properties and details.
 */
public class IdentityServiceClient extends WcfServiceClient {
    public IdentityServiceClient(URL url, boolean keepAliveHttps, String userName, String passToken) {
        super("Identity", url, keepAliveHttps, userName, passToken);
    }

    /**
     * Signs in with the given details. Fault 50012 means this client must use authenticateUser.
     */
    public AuthenticationResult authenticate(AuthenticationDetails details)
            throws ServiceFaultException, FaultException, ServiceUnavailableException, InvalidResultException {
        Element result = requireResult(invoke("Authenticate", param("details", new Param[] {
                param("UserName", details.getUserName()),
                param("Password", details.getPassword()),
                param("ClientId", details.getClientId()),
                param("ClientType", details.getClientType()),
                param("ClientVersion", details.getClientVersion()),
                param("State", details.getState()),
                param("VerificationCode", details.getVerificationCode())
        })), "Authenticate");
        String code = text(result, "ResultCode");
        if (code == null) {
            throw new InvalidResultException("Authenticate: the result has no ResultCode");
        }
        return new AuthenticationResult(toEnum(AuthenticationResultCode.class, code, "Authenticate"), text(result, "ResultData"),
                text(result, "UpdateUrl"));
    }

    /**
     * Signs in with a user name and password and returns the pass token.
     */
    public String authenticateUser(String userName, String password)
            throws ServiceFaultException, FaultException, ServiceUnavailableException, InvalidResultException {
        return text(requireResult(invoke("AuthenticateUser", param("userName", userName), param("password", password)), "AuthenticateUser"));
    }

    public void changePassword(String userName, String oldPassword, String newPassword)
            throws ServiceFaultException, FaultException, ServiceUnavailableException, InvalidResultException {
        invoke("ChangePassword", param("userName", userName), param("oldPassword", oldPassword), param("newPassword", newPassword));
    }

    /**
     * The user's data encryption key.
     */
    public byte[] getEncryptionKey()
            throws ServiceFaultException, FaultException, ServiceUnavailableException, InvalidResultException {
        return toBytes(text(requireResult(invoke("GetEncryptionKey"), "GetEncryptionKey")), "GetEncryptionKey");
    }

    public DateTime getPasswordExpiryTime(String userName)
            throws ServiceFaultException, FaultException, ServiceUnavailableException, InvalidResultException {
        String text = text(invoke("GetPasswordExpiryTime", param("userName", userName)));
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        return new DateTime(toDateTimeMillis(text, "GetPasswordExpiryTime"));
    }

    public List<Permission> getUserPermissions(String userName)
            throws ServiceFaultException, FaultException, ServiceUnavailableException, InvalidResultException {
        List<Permission> permissions = new ArrayList<>();
        for (Element item : children(invoke("GetUserPermissions", param("userName", userName)), "Permission")) {
            permissions.add(new Permission(text(item, "Action"), text(item, "Resource")));
        }
        return permissions;
    }

    public List<NameValuePair> getUserProperties(String userName)
            throws ServiceFaultException, FaultException, ServiceUnavailableException, InvalidResultException {
        List<NameValuePair> properties = new ArrayList<>();
        for (Element item : children(invoke("GetUserProperties", param("userName", userName)), "NameValuePair")) {
            properties.add(new NameValuePair(text(item, "Name"), text(item, "Value")));
        }
        return properties;
    }

    public User getUser(String userName)
            throws ServiceFaultException, FaultException, ServiceUnavailableException, InvalidResultException {
        Element result = requireResult(invoke("GetUser", param("userName", userName)), "GetUser");
        return new User(text(result, "UserName"), text(result, "DisplayName"));
    }
}
