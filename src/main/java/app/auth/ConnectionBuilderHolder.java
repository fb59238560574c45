/*
 * Supplies one shared AppAuth ConnectionBuilder that opens plain HttpURLConnections for http or
 * https URIs. Each connection gets fixed connect and read timeouts and does not follow redirects.
 */
package app.auth;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import net.openid.appauth.connectivity.ConnectionBuilder;

/**
 * Holds the connection builder used when https is not required (setHttpsRequired(false)): unlike
 * AppAuth's DefaultConnectionBuilder it accepts http as well as https URIs.
 */
public class ConnectionBuilderHolder {

    /**
     * 15 seconds becomes 15000 ms; the cast is needed because setConnectTimeout takes an int.
     */
    public static final int CONNECTION_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(15);
    public static final int READ_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(10);

    public static ConnectionBuilder connectionBuilder = new ConnectionBuilder() {
        @NonNull
        @Override
        public HttpURLConnection openConnection(@NonNull Uri uri) throws IOException {
            String scheme = uri.getScheme();
            // Any other scheme is rejected before a connection opens, and so is a null scheme from
            // a relative URI.
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                throw new IllegalArgumentException("only http and https connections are permitted");
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
            conn.setConnectTimeout(CONNECTION_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            // A 3xx response reaches the caller as it is, instead of being followed.
            conn.setInstanceFollowRedirects(false);
            return conn;
        }
    };
}
