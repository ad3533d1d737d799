// Stand-in for appcompat's SerialExecutor held statically by AppCompatDelegate (obfuscated name
// t_2): only a type; the app reads the static field v_2.n to make the delegate class initialise.
package f;

public final class t_2 {
}
