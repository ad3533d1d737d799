// Stand-in for AppAuth's AppAuthConfiguration (obfuscated name d8.a_2): only the members the app
// calls. The stand-in authorization service opens its connections with the connection builder;
// it opens no browser, so the browser matcher is not kept, and plain http is always allowed.
package d8;

public final class a_2 {
    public final f8.b_2 connectionBuilder;

    public a_2(e8.a_2 browserMatcher, f8.b_2 connectionBuilder, Boolean skipIssuerHttpsCheck) {
        this.connectionBuilder = connectionBuilder;
    }
}
