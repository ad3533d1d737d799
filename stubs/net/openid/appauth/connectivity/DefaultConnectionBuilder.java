// Stand-in for AppAuth's DefaultConnectionBuilder: opens the HTTP connections of the sign-in
// stand-ins.
package net.openid.appauth.connectivity;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultConnectionBuilder {
    public static final DefaultConnectionBuilder INSTANCE = new DefaultConnectionBuilder();

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 10000;

    private DefaultConnectionBuilder() {}

    /** Opens a connection to uri that does not follow redirects. */
    public HttpURLConnection openConnection(Uri uri) throws IOException {
        // Any scheme is opened here, where AppAuth's DefaultConnectionBuilder throws
        // IllegalArgumentException for a URI that is not https.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(false);
        return connection;
    }
}
