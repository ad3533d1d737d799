// Stand-in for AppAuth's AppAuthConfiguration: only the members the app calls. The stand-in
// authorization service opens its connections with the connection builder; it opens no browser,
// so the browser matcher is not kept, and plain http is always allowed.
package net.openid.appauth;

import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

public final class AppAuthConfiguration {
    public final DefaultConnectionBuilder connectionBuilder;

    public AppAuthConfiguration(AnyBrowserMatcher browserMatcher, DefaultConnectionBuilder connectionBuilder,
            boolean skipIssuerHttpsCheck) {
        this.connectionBuilder = connectionBuilder;
    }
}
