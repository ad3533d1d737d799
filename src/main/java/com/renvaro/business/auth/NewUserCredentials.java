/*
 * Keeps one signed-in user's profile in an Android AccountManager account: qualified user name,
 * display name, data encryption key, permissions, properties and password expiry. The factories
 * either create a new account and load everything from the identity service synchronously in the
 * constructor, or reuse an existing account: they read the cached user data at once, then refresh
 * from the server on a background thread. When a refresh ends, the state is recorded, the data is
 * written back to the account, and the readiness listener is told on its own thread. Permission
 * and property changes go to static listener lists that every instance shares. The stored key is
 * used to build ciphers for data encryption and decryption.
 */
package com.renvaro.business.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.business.CredentialsState;
import com.renvaro.business.EncryptionUnavailableException;
import com.renvaro.business.LocationTrackerService;
import com.renvaro.business.ServiceLocator;
import com.renvaro.business.UserLoginResult;
import com.renvaro.business.UserPermissions;
import com.renvaro.business.UserPermissionsChangedHandlerSupport;
import com.renvaro.business.UserPermissionsChangedListener;
import com.renvaro.business.UserPropertiesChangedHandlerSupport;
import com.renvaro.business.UserPropertiesChangedListener;
import com.renvaro.business.UserPropertyCollection;
import com.renvaro.business.auth.actions.GetEncryptionAction;
import com.renvaro.business.auth.actions.GetPasswordExpiryDateAction;
import com.renvaro.business.auth.actions.GetPermissionsAction;
import com.renvaro.business.auth.actions.GetPropertiesAction;
import com.renvaro.business.auth.actions.IdentityServiceActionCaller;
import com.renvaro.business.config.ConfigSettings;
import com.renvaro.common.ByteArrayStringConverter;
import com.renvaro.common.DataEventObject;
import com.renvaro.common.QualifiedUserName;
import com.renvaro.common.StringUtility;
import com.renvaro.services.ServiceFaultException;
import com.renvaro.services.identity.IdentityServiceClient;
import com.renvaro.services.identity.NameValuePair;
import com.renvaro.services.identity.Permission;
import com.renvaro.services.identity.User;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.utilities.EventLog;


import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewUserCredentials {

    private static final String TAG = NewUserCredentials.class.getSimpleName();
    private static final String JSON_KEY_ACTION = "action";
    private static final String JSON_KEY_RESOURCE = "resource";
    /**
     * Used when an account has no stored hash algorithm value; see getHashAlgorithmForEncryption.
     */
    private static final String HASH_ALGORITHM_FOR_COMPATIBILITY_WITH_ACCOUNTS_CREATED_ON_OLDER_VERSIONS = "SHA-1";
    /**
     * Written into the account's user data by createCredentialsFromLogin when it creates a new
     * account.
     */
    public static final String HASH_ALGORITHM_FOR_NEWLY_CREATED_ACCOUNTS = "SHA-256";
    /**
     * Static, so listeners registered once receive events from every instance, not just the
     * current one.
     */
    private static UserPermissionsChangedHandlerSupport userPermissionsChangedListeners = new UserPermissionsChangedHandlerSupport();
    private static UserPropertiesChangedHandlerSupport userPropertiesChangedListeners = new UserPropertiesChangedHandlerSupport();
    private Account account;
    private QualifiedUserName qualifiedUsername;
    private String displayName;
    /**
     * Key bytes, stored in the account as a string under the encryptedDataKey entry. Null means no
     * key is known yet, and getDataEncryptor and getDataDecryptor then throw.
     */
    private byte[] dataKey;

    /**
     * Stays Unknown until a refresh ends. It becomes Valid on success, Local when the server data
     * couldn't be loaded (cached data still usable), and Invalid when the background refresh sees
     * an invalid or expired token fault.
     */
    private CredentialsState lastAuthState = CredentialsState.Unknown;
    private AuthenticationOperationException lastFailure = null;
    private DateTime passwordExpiryTime = null;
    private List<Permission> userPermissions = new ArrayList<>();
    private UserPropertyCollection userProperties = new UserPropertyCollection();
    /**
     * Called at most once per instance, because fireReadyListener clears this field after
     * scheduling the callback.
     */
    private CredentialReadinessListener readyListener = null;
    private AccountManager accMgr = AccountManager.get(ApplicationBase.getGlobalContext());
    /**
     * Runs the identity service actions and keeps the last exception, which the failure paths wrap
     * into AuthenticationOperationException.
     */
    private IdentityServiceActionCaller serviceCaller = new IdentityServiceActionCaller();


    /**
     * The JSON object must hold string "action" and "resource" keys, otherwise getString throws
     * JSONException. This is the same shape that saveUserPermissions writes.
     */
    private Permission createPermission(JSONObject jsonPermissions) throws JSONException {
        Permission permissionRecord = new Permission();
        permissionRecord.setAction(jsonPermissions.getString(JSON_KEY_ACTION));
        permissionRecord.setResource(jsonPermissions.getString(JSON_KEY_RESOURCE));
        return permissionRecord;
    }

    /**
     * The field is copied into a final local before the thread starts, so the callback still has
     * its listener after the field is nulled below. The callback runs on a new thread, so it may
     * run before or after the caller goes on, and even before a factory has returned the instance.
     */
    private void fireReadyListener(final boolean success) {
        final CredentialReadinessListener listener = readyListener;
        if (listener == null) return; // nobody's listening.
        (new Thread() {
            public void run()
            {
                if (success) {
                    listener.onCredentialsReady(NewUserCredentials.this);
                } else {
                    listener.onCredentialsLoadFailure(NewUserCredentials.this);
                }
            }
        }).start();
        readyListener = null;
    }

    private void fireUserPropertyListeners() {
        // A fresh Object is the event source. The payload is the current collection reference,
        // which later loads may replace with a new object.
        NewUserCredentials.userPropertiesChangedListeners.fireEventAsync(new DataEventObject<UserPropertyCollection>(new Object(), this.userProperties));
    }

    /**
     * Fills every cached field from the account's user data with no network access. It gives the
     * existing-account path something to use while the background refresh runs. Loading properties
     * also fires the property listeners.
     */
    private void getDataFromManager() {
        this.qualifiedUsername = new QualifiedUserName(this.accMgr.getUserData(this.account, "qualifiedUserName"));
        this.displayName = this.accMgr.getUserData(this.account, "displayName");

        String encryptedDataKey = this.accMgr.getUserData(this.account, "com.renvaro.UserCredentials.encryptedDataKey");
        this.dataKey = ByteArrayStringConverter.toByteArray(encryptedDataKey);
        this.loadUserPermissionsFromAccountManager();
        this.loadUserPropertiesFromAccountManager();
    }

    /**
     * Runs the key, permissions, properties and expiry-date actions in that order, each under the
     * retry strategy and each given this instance. The first action that fails throws, and the
     * later ones never run. For example, a failed permissions fetch leaves properties and expiry
     * untouched. The expiry notification check runs only after all four have succeeded.
     */
    private void getDataFromServer() throws AuthenticationOperationException
    {
        GetEncryptionAction getEncryptionKey = new GetEncryptionAction(this);
        if (!this.serviceCaller.performActionWithRetryStrategy(getEncryptionKey)) {
            throw AuthenticationOperationException.repackageAuthException("Failed to get encryption key", this.serviceCaller.getLastException());
        }

        GetPermissionsAction getPermissions = new GetPermissionsAction(this);
        if (!this.serviceCaller.performActionWithRetryStrategy(getPermissions)) {
            throw AuthenticationOperationException.repackageAuthException("Failed to get permissions", this.serviceCaller.getLastException());
        }

        GetPropertiesAction getProperties = new GetPropertiesAction(this);
        if (!this.serviceCaller.performActionWithRetryStrategy(getProperties)) {
            throw AuthenticationOperationException.repackageAuthException("Failed to get properties", this.serviceCaller.getLastException());
        }

        GetPasswordExpiryDateAction getPasswordExpiryDate = new GetPasswordExpiryDateAction(this);
        if (!this.serviceCaller.performActionWithRetryStrategy(getPasswordExpiryDate)) {
            throw AuthenticationOperationException.repackageAuthException("Failed to get expiry date", this.serviceCaller.getLastException());
        }

        NewAuthenticator.getInstance().considerPasswordExpiryNotification();
    }

    private String getHashAlgorithmForEncryption() {
        // Accounts without a stored hash algorithm were created by older versions and use SHA-1.
        String hashAlgorithmUserData = this.accMgr.getUserData(this.account, "com.renvaro.UserCredentials.hashAlgorithm");
        if (!StringUtility.isNullOrEmpty(hashAlgorithmUserData)) {
            return this.accMgr.getUserData(this.account, "com.renvaro.UserCredentials.hashAlgorithm");
        } else {
            return HASH_ALGORITHM_FOR_COMPATIBILITY_WITH_ACCOUNTS_CREATED_ON_OLDER_VERSIONS;
        }
    }

    /**
     * Builds a new client on every call, using the account name and a token from getPassToken.
     * That call blocks on AccountManager, so these server methods belong off the main thread. Any
     * failure, such as a bad service address, is wrapped with a fixed message.
     */
    private IdentityServiceClient getIdentityService() throws AuthenticationOperationException {
        try {
            URL url = new URL(ServiceLocator.Instance.getServiceAddress("Identity"));
            return new IdentityServiceClient(url,
                    ConfigSettings.KnownSettings.getKeepAliveHttps(),
                    this.getUserName(),
                    this.getPassToken());
        } catch (Exception e) {
            throw new AuthenticationOperationException(e, "Failed to obtain Identity Service client");
        }
    }

    /**
     * If the stored JSON can't be parsed, the in-memory list is cleared and the stored value is
     * blanked, so the same bad data isn't parsed again on the next load. Clearing also drops any
     * entries added before the failure.
     */
    private void loadUserPermissionsFromAccountManager() {
        String userPermissionsJson = this.accMgr.getUserData(this.account, "com.renvaro.UserCredentials.permissions");
        if (!StringUtility.isNullOrEmpty(userPermissionsJson)) {
            try {
                this.loadUserPermissionsFromJSON(userPermissionsJson);
            } catch (Exception e) {
                EventLog.logException(TAG, e);
                this.userPermissions.clear();
                this.accMgr.setUserData(this.account, "com.renvaro.UserCredentials.permissions", "");
            }
        }
    }

    /**
     * Appends to the existing list rather than replacing it. Any entry that isn't a JSON object
     * gives null from optJSONObject, so createPermission throws, and the caller's catch then
     * clears the whole list.
     */
    private void loadUserPermissionsFromJSON(String input) throws JSONException {
        JSONArray jsonPermissions = ApplicationBase.getJSONMapper().readValue(input, JSONArray.class);
        for (int i = 0; i < jsonPermissions.length(); i++) {
            this.userPermissions.add(this.createPermission(jsonPermissions.optJSONObject(i)));
        }
    }

    /**
     * The listeners fire even when nothing is stored. When stored JSON parses, they fire twice:
     * once inside loadUserPropertiesFromJSONString and once here.
     */
    private void loadUserPropertiesFromAccountManager() {
        String userPropertiesJson = this.accMgr.getUserData(this.account, "com.renvaro.UserCredentials.properties");
        if (!StringUtility.isNullOrEmpty(userPropertiesJson)) {
            try {
                this.loadUserPropertiesFromJSONString(userPropertiesJson);
            } catch (Exception e) {
                EventLog.logException(TAG, e);
                this.userProperties = new UserPropertyCollection();
                this.accMgr.setUserData(this.account, "com.renvaro.UserCredentials.properties", "");
            }
        }
        this.fireUserPropertyListeners();
    }

    private void loadUserPropertiesFromJSONString(String userPropertiesJson) throws JSONException {
        JSONArray jsonUserProperties = ApplicationBase.getJSONMapper().readValue(userPropertiesJson, JSONArray.class);
        // A new collection is assigned rather than the old one changed, so references taken
        // earlier keep the old values.
        this.userProperties = new UserPropertyCollection();
        this.userProperties.loadFromJSON(jsonUserProperties);
        this.fireUserPropertyListeners();
    }

    /**
     * Writes every cached field back to the account, and its entry names match those read by
     * getDataFromManager. A JSON failure while saving is rethrown as
     * AuthenticationOperationException, so a refresh then ends in the Local state.
     */
    private void persistDataToManager() throws AuthenticationOperationException {
        this.accMgr.setUserData(this.account,
                "qualifiedUserName",
                this.getQualifiedUserName().toString());
        this.accMgr.setUserData(this.account,
                "displayName",
                this.getDisplayName());
        byte[] encryptionKey = this.dataKey;
        this.accMgr.setUserData(this.account,
                "com.renvaro.UserCredentials.encryptedDataKey",
                ByteArrayStringConverter.toString(encryptionKey));
        try {
            this.saveUserPermissions();
            this.saveUserProperties();
        } catch (JSONException e) {
            throw new AuthenticationOperationException(e, "Couldn't persist JSON content");
        }
    }

    public static void registerUserPermissionsChangedListener(UserPermissionsChangedListener utl) {
        NewUserCredentials.userPermissionsChangedListeners.registerListener(utl);
    }

    public static void registerUserPropertiesChangedListener(UserPropertiesChangedListener utl) {
        NewUserCredentials.userPropertiesChangedListeners.registerListener(utl);
    }

    /**
     * Saves only properties and permissions, not names or the key. Unlike persistDataToManager, a
     * JSON failure is logged and swallowed.
     */
    private void saveCredentials() {
        EventLog.addLogEntry(TAG, LogSeverity.Trace, "Saving user profile");
        try
        {
            this.saveUserProperties();
            this.saveUserPermissions();
        } catch (JSONException e)
        {
            EventLog.logException(TAG, e, "Unable to save user profile");
        }
    }

    /**
     * Writes each permission as an object with "action" and "resource" keys. An empty list is
     * stored as an empty array, which the loader skips as nothing to parse.
     */
    private void saveUserPermissions() throws JSONException {
        JSONArray newUserPermissions = new JSONArray();
        for (Permission p : this.userPermissions) {
            JSONObject newPermission = new JSONObject();
            newPermission.put(JSON_KEY_ACTION, p.getAction());
            newPermission.put(JSON_KEY_RESOURCE, p.getResource());
            newUserPermissions.put(newPermission);
        }
        this.accMgr.setUserData(this.account,
                "com.renvaro.UserCredentials.permissions",
                newUserPermissions.toString());
    }

    private void saveUserProperties() {
        JSONArray properties = this.userProperties.saveToJSON();
        this.accMgr.setUserData(this.account,
                "com.renvaro.UserCredentials.properties",
                properties.toString());
    }

    public static void unregisterUserPermissionsChangedListener(UserPermissionsChangedListener utl) {
        NewUserCredentials.userPermissionsChangedListeners.unregisterListener(utl);
    }

    public Account getAccount() {
        return account;
    }

    /**
     * The caller picks the transformation, while the encryptor always uses AES/GCM/NoPadding. The
     * key field is read once into a local, so a key swapped by getEncryptionKeyFromServer can't
     * change between the null check and its use.
     */
    public Cipher getDataDecryptor(String transformation) throws EncryptionUnavailableException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        byte[] encryptionKey = this.dataKey;
        if (encryptionKey == null) {
            throw new EncryptionUnavailableException("Data decryption is not available");
        }
        return EncryptionUtils.createCipher(encryptionKey, Cipher.DECRYPT_MODE, transformation);
    }

    public Cipher getDataEncryptor() throws EncryptionUnavailableException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        byte[] encryptionKey = this.dataKey;
        if (encryptionKey == null) {
            throw new EncryptionUnavailableException("Data encryption is not available");
        }
        return EncryptionUtils.createCipher(encryptionKey, Cipher.ENCRYPT_MODE, "AES/GCM/NoPadding");
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The new key is written to the account only when it differs from the cached one or none was
     * cached. If writing fails, the new key stays in memory and the failure is only logged as a
     * warning.
     */
    public void getEncryptionKeyFromServer() throws AuthenticationOperationException {
        EventLog.addLogEntry(TAG, LogSeverity.Trace, "Getting encryption key");
        byte[] newEncryptionKey;
        try {
            newEncryptionKey = this.getIdentityService().getEncryptionKey();
        } catch (Exception e) {
            throw new AuthenticationOperationException(e);
        }

        byte[] oldEncryptionKey = this.dataKey;
        if (oldEncryptionKey == null || !Arrays.equals(oldEncryptionKey, newEncryptionKey)) {
            this.dataKey = newEncryptionKey;
            try {
                this.accMgr.setUserData(this.account,
                        "com.renvaro.UserCredentials.encryptedDataKey",
                        ByteArrayStringConverter.toString(this.dataKey));
            } catch (Exception e) {
                // no big deal if this fails, we'll fetch it on the next authentication
                EventLog.logException(TAG, LogSeverity.Warning, e, "Unable to save encryption key");
            }
        }
    }

    public CredentialsState getLastAuthResult() {
        return this.lastAuthState;
    }

    public AuthenticationOperationException getLastFailure() {
        return this.lastFailure;
    }

    /**
     * Passes notifyAuthFailure as true, so AccountManager may post a notification when it needs
     * the user to sign in. Any exception is printed and turned into a null return, so callers get
     * a null token rather than an error.
     */
    public String getPassToken() {
        try {
            EventLog.addLogEntry(TAG, LogSeverity.Trace, "Call to blockingGetAuthToken");
            String toRet= this.accMgr.blockingGetAuthToken(account, account.type, true);
            EventLog.addLogEntry(TAG, LogSeverity.Trace, "Completed call to blockingGetAuthToken");
            return toRet;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public DateTime getPasswordExpiryDate() {
        return this.passwordExpiryTime;
    }

    /**
     * The field is assigned only after the call succeeds, so a failed fetch keeps the previous
     * expiry value.
     */
    public void getPasswordExpiryDateFromServer() throws AuthenticationOperationException {
        EventLog.addLogEntry(TAG, LogSeverity.Trace, "Getting user password expiry date");
        DateTime passwordExpiryTime;
        try {
            passwordExpiryTime = this.getIdentityService().getPasswordExpiryTime(this.getUserName());
        } catch (Exception e) {
            throw new AuthenticationOperationException(e);
        }
        this.passwordExpiryTime = passwordExpiryTime;
    }

    /**
     * A null result keeps the old permissions and fires no event. A non-null list replaces the old
     * one, and the permission listeners receive that same list asynchronously.
     */
    public void getPermissionsFromServer() throws AuthenticationOperationException {
        EventLog.addLogEntry(TAG, LogSeverity.Trace, "Getting user permissions");
        List<Permission> userPermissions;
        try {
            userPermissions = this.getIdentityService().getUserPermissions(this.getUserName());
        } catch (Exception e) {
            throw new AuthenticationOperationException(e);
        }

        if (userPermissions != null) {
            this.userPermissions = userPermissions;
            if (NewUserCredentials.userPermissionsChangedListeners != null)
                NewUserCredentials.userPermissionsChangedListeners.fireEventAsync(new DataEventObject<List<Permission>>(new Object(), userPermissions));
        }
    }

    public QualifiedUserName getQualifiedUserName() {
        return qualifiedUsername;
    }

    public String getUserName() {
        return this.account != null ? this.account.name : null;
    }

    public UserPropertyCollection getUserProperties() {
        return userProperties;
    }

    /**
     * Merges the values: each returned pair is set on the existing collection, and properties the
     * server omits keep their old values. The listeners fire even when the service returns null.
     */
    public void getUserPropertiesFromService() throws AuthenticationOperationException {
        EventLog.addLogEntry(TAG, LogSeverity.Trace, "Getting user properties");
        List<NameValuePair> properties;
        try {
            properties = this.getIdentityService().getUserProperties(this.getUserName());
        } catch (Exception e) {
            throw new AuthenticationOperationException(e);
        }

        if (properties != null) {
            for (NameValuePair nvp : properties) {
                this.userProperties.setPropertyValue(nvp);
            }
        }

        this.fireUserPropertyListeners();
    }

    /**
     * Updates only the in-memory names. They reach the account the next time persistDataToManager
     * runs.
     */
    public void getUsernameFromServer() throws AuthenticationOperationException {
        EventLog.addLogEntry(TAG, LogSeverity.Trace, "Getting user details");
        User updatedUserDetails;
        try {
            updatedUserDetails = this.getIdentityService().getUser(this.getUserName());
        } catch (Exception e) {
            throw new AuthenticationOperationException(e);
        }

        this.displayName = updatedUserDetails.getDisplayName();
        this.qualifiedUsername = new QualifiedUserName(updatedUserDetails.getUserName());
    }

    /**
     * Checks in three steps. First a direct match. Next, for an "Access" action on a resource
     * starting with "Form-", the AccessAllForms permission counts. Last, AdministerSystem grants
     * any other permission. Example: testing Access on Form-Invoice with only AccessAllForms held
     * misses the direct match, then succeeds at the second step. Testing AdministerSystem itself
     * only ever uses the direct match.
     */
    public boolean hasPermission(Permission testPermission) {
        boolean found = this.userPermissions.contains(testPermission);
        if ( // they don't have the specific permission, but have we explicitly asked for something on Form-
                !found &&
                "Access".equals(testPermission.getAction()) &&
                        testPermission.getResource().startsWith("Form-")) {
            found = this.userPermissions.contains(UserPermissions.AccessAllForms);
        }

        // if we haven't found it, then last resort is if they're authorised to administer the system
        // (ie. they're not restricted by this test permission).
        if (!found && !testPermission.equals(UserPermissions.AdministerSystem)) {

            return this.userPermissions.contains(UserPermissions.AdministerSystem);
        } else {
            return found;
        }
    }

    public boolean isEncryptionKeyAvailable() {
        return this.dataKey != null;
    }

    public boolean isLastUser() {
        // user logins are part of android's account system, so this always returns true.
        return true;
    }

    /**
     * Passes false for requireFullRefresh, so the cached account data is used at once and the
     * server refresh runs in the background.
     */
    public static NewUserCredentials createCredentialsFromExistingAccount(Account account,
                                                      String accountPassword,
                                                      CredentialReadinessListener readyListener)
    {
        return new NewUserCredentials(account, false, accountPassword, readyListener);
    }

    /**
     * Looks up the account by the login result's user name. If it exists, it is reused. If not, a
     * new account is created and seeded with the entered name, the qualified and display names and
     * the newer hash algorithm. A full synchronous refresh follows, which makes network calls on
     * the calling thread.
     */
    public static NewUserCredentials createCredentialsFromLogin(String enteredUsername,
                                                      UserLoginResult loginResult,
                                                      CredentialReadinessListener readyListener)
    {
        AccountManager accMgr = AccountManager.get(ApplicationBase.getGlobalContext());
        AndroidAccountManagement amu = NewAuthenticator.getInstance().getAccountManagementUtils();

        Account requiredAccount = amu.getExistingAccount(loginResult.getUserName());

        if (requiredAccount != null)
        {
            return NewUserCredentials.createCredentialsFromExistingAccount(
                requiredAccount, loginResult.getPassword(), readyListener);
        } else {
            requiredAccount = amu.createNewAccount(
                loginResult.getPassToken(),
                loginResult.getUserName(),
                loginResult.getPassword(),
                loginResult.getIdToken());
            accMgr.setUserData(requiredAccount, "originalUsername", enteredUsername);
            accMgr.setUserData(requiredAccount, "qualifiedUserName", loginResult.getUserName().toString());
            accMgr.setUserData(requiredAccount, "displayName", loginResult.getDisplayName());

            accMgr.setUserData(requiredAccount, "com.renvaro.UserCredentials.hashAlgorithm", HASH_ALGORITHM_FOR_NEWLY_CREATED_ACCOUNTS);

            return new NewUserCredentials(requiredAccount,
                true,
                loginResult.getPassword(),
                readyListener);
        }
    }

    /**
     * Returns null when no account exists for the name. The password is not checked here; it is
     * just stored on the account by the constructor.
     */
    public static NewUserCredentials createCredentialsFromStoredUsername(String username,
                                                                         String password,
                                                                         CredentialReadinessListener readyListener)
    {
        AndroidAccountManagement amu = NewAuthenticator.getInstance().getAccountManagementUtils();

        Account requiredAccount = amu.getExistingAccount(username);

        if (requiredAccount != null) {
            return NewUserCredentials.createCredentialsFromExistingAccount(
                requiredAccount, password, readyListener);
        }
        return null;
    }

    /**
     * peekAuthToken returns only a cached token and never prompts, so null here means no
     * authentication has happened yet. A failed refresh is silent and leaves the stored data as it
     * was.
     */
    public void refreshProperties() {

        if (accMgr.peekAuthToken(account, account.type) == null) {
            throw new IllegalStateException("Cannot refresh user properties until authentication has taken place");
        }

        GetPropertiesAction refreshProps = new GetPropertiesAction(this);
        if (this.serviceCaller.performActionWithRetryStrategy(refreshProps)) {
            this.saveCredentials();
        }
    }

    /**
     * The password is written to the account before anything else, so token lookups during the
     * refresh can use it. On the synchronous path only AuthenticationOperationException is caught,
     * so any other exception reaches the factory's caller.
     */
    private NewUserCredentials(Account account,
                               boolean requireFullRefresh,
                               String accountPassword,
                               CredentialReadinessListener readyListener) {
        this.readyListener = readyListener;
        this.account = account;
        this.updatePassword(accountPassword);

        if (requireFullRefresh) {
            try {
                this.qualifiedUsername = new QualifiedUserName(this.accMgr.getUserData(account, "qualifiedUserName"));
                this.displayName = this.accMgr.getUserData(account, "displayName");

                // this will throw an exception on failure;
                this.getDataFromServer();
                this.persistDataToManager();

                this.lastAuthState = CredentialsState.Valid;
                this.lastFailure = null;
                this.fireReadyListener(true);
            } catch (AuthenticationOperationException ape) {
                this.lastAuthState = CredentialsState.Local;
                this.lastFailure = ape;
                this.fireReadyListener(false);
            }
        } else {
            this.getDataFromManager();

            // Fire an asynchronous refresh with the server, using the cached data meanwhile.
            (new Thread() {
                public void run() {
                    try {
                        // this will throw an exception on failure;
                        EventLog.addLogEntry(TAG, LogSeverity.Trace, "Starting new thread to validate/update cached user data");
                        NewUserCredentials.this.getDataFromServer();
                        NewUserCredentials.this.persistDataToManager();

                        NewUserCredentials.this.lastAuthState = CredentialsState.Valid;
                        NewUserCredentials.this.lastFailure = null;
                        NewUserCredentials.this.fireReadyListener(true);
                    } catch (AuthenticationOperationException ape) {
                        NewUserCredentials.this.lastAuthState = CredentialsState.Local;
                        NewUserCredentials.this.lastFailure = ape;
                        NewUserCredentials.this.fireReadyListener(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Throwable cause = e.getCause();
                        if (cause != null && cause instanceof ServiceFaultException) {
                            if (((ServiceFaultException) cause).getFault().getErrorCode() == LoginFunctions.FAULT_INVALID_OR_EXPIRED_TOKEN) {
                                NewUserCredentials.this.lastAuthState = CredentialsState.Invalid;
                                NewUserCredentials.this.fireReadyListener(false);
                                return;
                            }
                        }

                        NewUserCredentials.this.lastAuthState = CredentialsState.Local;
                        NewUserCredentials.this.fireReadyListener(false);
                    }
                }
            }).start();
        }
    }

    /**
     * Tracking runs only when the GPSEnabled property exists, has a value and is true; in every
     * other case the service is stopped. When enabled, the service is started in the foreground,
     * and a broadcast carrying the same poll frequency and batch size is sent as well.
     */
    public void updateLocationTracker() {
        if (this.userProperties.getBooleanUserProperty("GPSEnabled") != null && this.userProperties.getBooleanUserProperty("GPSEnabled").hasValue() && this.userProperties.getBooleanUserProperty("GPSEnabled").getValue()) {
            ApplicationBase.getGlobalContext().startForegroundService(
                    new Intent(ApplicationBase.getGlobalContext(),
                            LocationTrackerService.class).
                            putExtra("GPSPollFrequency", userProperties.getUserProperty("GPSPollFrequency")).
                            putExtra("GPSBatchSize", userProperties.getUserProperty("GPSBatchSize")));
            ApplicationBase.getGlobalContext().sendBroadcast(
                    new Intent("com.renvaro.business.LocationTrackerService.UPDATE_ATTRIBUTES").
                            putExtra("GPSPollFrequency", userProperties.getUserProperty("GPSPollFrequency")).
                            putExtra("GPSBatchSize", userProperties.getUserProperty("GPSBatchSize")));

        }
        else{
            ApplicationBase.getGlobalContext().stopService(
                    new Intent(ApplicationBase.getGlobalContext(),
                            LocationTrackerService.class));
        }
    }

    public void updatePassword(String password) {
        this.accMgr.setPassword(account, password);
    }

    /**
     * A non-null value is stored as the token under the configured token type. Null instead
     * invalidates the token that getPassToken returns, which is a blocking call made with the
     * account's own type.
     */
    public void updateTokenManually(String pat) {
        String authType = NewAuthenticator.getInstance().getAuthenticationConfig().getAuthTokenType();
        if (pat != null)
            this.accMgr.setAuthToken(this.account, authType, pat);
        else
            this.accMgr.invalidateAuthToken(authType,getPassToken());
    }

    /**
     * Each fireReadyListener call results in exactly one of these two callbacks, run on a thread
     * of its own. After a failure, getLastAuthResult tells a Local failure apart from an Invalid
     * one.
     */
    public interface CredentialReadinessListener {
        void onCredentialsReady(NewUserCredentials credentials);
        void onCredentialsLoadFailure(NewUserCredentials credentials);
    }
}
