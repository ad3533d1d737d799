// Stand-in for AppAuth's AnyBrowserMatcher (obfuscated name e8.a_2): only the member the app calls.
// The stand-in browser step (d8.i_2) accepts any browser, so there is nothing to match.
package e8;

public final class a_2 {
    public static final a_2 a = new a_2();

    private a_2() {}
}
