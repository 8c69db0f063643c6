/*
 * Checks that a URL can be fetched through the JVM's default URL handling and turns the outcome
 * into a result. For HTTP(S) URLs the status code decides; for other schemes, reading one byte
 * does. Connect and read both time out after HostAndPortTest.CONNECT_TIMEOUT_MS, and any
 * IOException gives FAILED.
 */
package be.zalbera.ilabt.jfed.connectivity_tester;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/** Fetches a URL (through the JVM's proxy settings); any HTTP reply below 500 counts as reachable. */
public class URLConnectionTest extends ConnectivityTest {
    private final URL url;

    public URLConnectionTest(URL url, String name, String description) {
        super(name, description, false);
        this.url = url;
    }

    @Override
    public ConnectivityTestResult call() {
        try {
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(HostAndPortTest.CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(HostAndPortTest.CONNECT_TIMEOUT_MS);
            if (connection instanceof HttpURLConnection) {
                int code;
                try {
                    // Sends the request and waits for the status; disconnect runs even when this
                    // throws.
                    code = ((HttpURLConnection) connection).getResponseCode();
                } finally {
                    ((HttpURLConnection) connection).disconnect();
                }
                // A status of 500 or more still means the host answered, so it only warns; codes
                // such as 404 or 302 count as success.
                if (code >= 500) {
                    return new ConnectivityTestResult(Status.WARNING, url + " replied HTTP " + code);
                }
                return new ConnectivityTestResult(Status.SUCCEEDED, url + " replied HTTP " + code);
            }
            // For non-HTTP schemes such as file or ftp, opening the stream and reading one byte
            // proves the resource opened; an empty resource reads -1 and still succeeds.
            try (InputStream in = connection.getInputStream()) {
                in.read();
            }
            return new ConnectivityTestResult(Status.SUCCEEDED, url + " is reachable");
        } catch (IOException e) {
            return new ConnectivityTestResult(Status.FAILED, "Could not fetch " + url + ": " + e.getMessage(), e);
        }
    }
}
