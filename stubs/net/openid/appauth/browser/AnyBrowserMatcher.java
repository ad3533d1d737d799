// Stand-in for AppAuth's AnyBrowserMatcher: only the member the app calls.
// The stand-in browser step (AuthorizationService) accepts any browser, so there is nothing to match.
package net.openid.appauth.browser;

/**
 * Unlike AppAuth's, this implements no BrowserMatcher and has no matches method.
 */
public final class AnyBrowserMatcher {
    public static final AnyBrowserMatcher INSTANCE = new AnyBrowserMatcher();

    private AnyBrowserMatcher() {}
}
