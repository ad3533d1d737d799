// Stand-in for AppAuth's DefaultConnectionBuilder (obfuscated name f8.b_2): opens the HTTP
// connections of the sign-in stand-ins.
package f8;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class b_2 {
    public static final b_2 a = new b_2();

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 10000;

    private b_2() {}

    /** Opens a connection to uri that does not follow redirects. */
    public HttpURLConnection a(Uri uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(false);
        return connection;
    }
}
