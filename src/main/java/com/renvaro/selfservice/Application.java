/*
 * onCreate builds the configuration, authenticator, form manager and reference-update singletons
 * on the main thread, then hands the slow work to an "ApplicationPreparation" thread. That thread
 * deploys bundled assets, initialises the form and task managers, restores stored credentials and
 * finally signals readiness through the ApplicationReadyEventSupport of its own start. Screens
 * call checkIfInactivityPasswordPromptRequired on resume, and resetInactivityTimeout restarts or
 * stops the timer. The two methods share _lastActivity and _inactivityTimerRunning to decide when
 * the password is asked for again.
 */
package com.renvaro.selfservice;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

import com.renvaro.android.extensions.ApplicationBase;
import com.renvaro.business.FormManager;
import com.renvaro.business.RequestedServiceNotAvailableException;
import com.renvaro.business.ServiceLocator;
import com.renvaro.business.auth.AuthenticationConfiguration;
import com.renvaro.business.auth.AuthenticationNotificationFactory;
import com.renvaro.business.auth.NewAuthenticator;
import com.renvaro.business.auth.NewUserCredentials;
import com.renvaro.business.config.ConfigSettings;
import com.renvaro.business.referenceupdate.ReferenceUpdateService;
import com.renvaro.business.tasks.TaskResourceManager;
import com.renvaro.exceptions.ServiceUnavailableException;
import com.renvaro.selfservice.refdata.BundledResourceDeployment;
import com.renvaro.services.identity.IdentityServiceClient;
import com.renvaro.services.logging.LogSeverity;
import com.renvaro.utilities.EventLog;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The app's start: creates the singletons, prepares the app on a worker thread while the splash
 * screen shows the progress, and runs the inactivity timer that asks for the password again.
 */
public class Application extends ApplicationBase {
    private static final String _tag = "Application";

    /** Minutes without use after which the password is asked for again. */
    public static final String InactivityTimeoutSetting = "InactivityTimeoutMinutes";
    /**
     * Fallback in minutes passed to getValueInt with the timeout setting; 15 minutes is 900,000
     * ms.
     */
    private static final int _defaultInactivityTimeout = 15;

    /** The readiness of the latest start: a new start (a new process, or a new host run) begins unready. */
    private static volatile ApplicationReadyEventSupport readySupport;
    private static ReferenceUpdateService referenceUpdateService;

    /**
     * Time of the last counted activity, taken from elapsedRealtime, which keeps running through
     * deep sleep and ignores wall-clock changes.
     */
    private long _lastActivity;
    /**
     * True while resumes restart the count. It turns false once a prompt is due or the timer is
     * stopped, and then every later check prompts a signed-in user.
     */
    private boolean _inactivityTimerRunning = true;

    @Override
    public void onCreate() {
        super.onCreate();
        _lastActivity = SystemClock.elapsedRealtime();

        // The form manager is created before the reference-update service is handed to it, and all
        // singletons exist before the worker thread starts using them.
        ConfigSettings.createInstance();
        NewAuthenticator.createInstance(new AuthenticationConfiguration(BuildConfig.APPLICATION_ID, BuildConfig.APPLICATION_ID,
                new AuthenticationNotificationFactory(this), false, LoginActivity.class));
        FormManager.createInstance(new HtmlFormManagementConfig());
        referenceUpdateService = new ReferenceUpdateService();
        FormManager.getInstance().onReferenceUpdateServiceReady(referenceUpdateService);

        // Each start gets a fresh support, kept in a local as well as the static field, so the
        // worker reports to the support of its own start even if a later onCreate replaces the
        // field.
        final ApplicationReadyEventSupport support = readySupport = new ApplicationReadyEventSupport();
        new Thread(new Runnable() {
            @Override
            public void run() {
                prepare(support);
            }
        }, "ApplicationPreparation").start();
    }

    /**
     * Deploys the bundled resources, brings back the last user and starts the managers, then
     * tells the listeners the app is ready.
     */
    private void prepare(ApplicationReadyEventSupport readySupport) {
        try {
            new BundledResourceDeployment(this, readySupport).deployBundledAssetsIfRequired();
            FormManager.getInstance().initialise();
            TaskResourceManager.Instance.initialise();
            NewAuthenticator.getInstance().reviveCredentialsFromStorage();
        } catch (Exception e) {
            // Failures are only logged and the steps after the failing one are skipped, but
            // listeners are still told the app is ready.
            EventLog.logException(_tag, LogSeverity.Error, e, "Application preparation failed");
        }
        readySupport.applicationReady();
    }

    /**
     * The service that downloads reference data; the FormManager rescans after each update.
     */
    public static ReferenceUpdateService getReferenceUpdateService() {
        return referenceUpdateService;
    }

    public static void registerApplicationReadyListener(ApplicationReadyListener listener) {
        readySupport.register(listener);
    }

    public static void unregisterApplicationReadyListener(ApplicationReadyListener listener) {
        readySupport.unregister(listener);
    }

    /**
     * The signed-in user's name, or null when nobody is signed in.
     */
    public String getUsername() {
        NewUserCredentials credentials = NewAuthenticator.getInstance().getCurrentCredentials();
        return credentials == null ? null : credentials.getUserName();
    }

    /**
     * The signed-in user's stored password, or null when nobody is signed in.
     */
    public String getPassword() {
        String userName = getUsername();
        // The password is looked up by the current user name, so it follows whichever user is
        // signed in when the call is made.
        return userName == null ? null : NewAuthenticator.getInstance().getSavedPassword(userName);
    }

    /**
     * A client of the Identity service for the given user and pass token.
     */
    public IdentityServiceClient getIdentityServiceClient(String userName, String passToken)
            throws RequestedServiceNotAvailableException, ServiceUnavailableException, MalformedURLException {
        // The Identity address comes from the service locator; text that is not a valid URL throws
        // MalformedURLException.
        URL address = new URL(ServiceLocator.Instance.getServiceAddress("Identity"));
        return new IdentityServiceClient(address, ConfigSettings.KnownSettings.getKeepAliveHttps(), userName, passToken);
    }

    /**
     * Restarts the inactivity timer from now, or stops it.
     */
    public void resetInactivityTimeout(boolean running) {
        _inactivityTimerRunning = running;
        _lastActivity = SystemClock.elapsedRealtime();
    }

    /**
     * Called as a screen resumes: past the timeout a signed-in user is asked for the password
     * again, and asked at every resume until a prompt succeeds; otherwise the timer starts over.
     */
    public void checkIfInactivityPasswordPromptRequired(Activity activity) {
        // The prompt screen itself is exempt, so resuming it neither starts another prompt nor
        // restarts the count.
        if (activity instanceof ReauthenticateActivity) {
            return;
        }
        // Multiplying by 60000L makes the product a long; with the default this gives 15 * 60000 =
        // 900,000 ms.
        long timeout = ConfigSettings.getInstance().getValueInt(InactivityTimeoutSetting, _defaultInactivityTimeout) * 60000L;
        long now = SystemClock.elapsedRealtime();
        // Example: with the last activity at 1,000,000 ms and the default timeout, a resume after
        // 1,900,000 ms prompts. With nobody signed in there is no prompt, however long the gap.
        if (NewAuthenticator.getInstance().getCurrentCredentials() != null
                && (!_inactivityTimerRunning || now - _lastActivity > timeout)) {
            EventLog.addLogEntry(_tag, LogSeverity.Information, "Inactivity timeout reached, asking for the password");
            // Only resetInactivityTimeout(true) sets the timer running again and clears this
            // state.
            _inactivityTimerRunning = false;
            activity.startActivity(new Intent(activity, ReauthenticateActivity.class));
        } else if (_inactivityTimerRunning) {
            // A resume within the timeout counts as activity and restarts the count; with the
            // timer stopped and nobody signed in, nothing changes.
            _lastActivity = now;
        }
    }
}
