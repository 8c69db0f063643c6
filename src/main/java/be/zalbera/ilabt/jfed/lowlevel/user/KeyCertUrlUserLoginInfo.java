/*
 * Login info whose PEM text is downloaded from a URL once, at construction, and passed to the
 * UserLoginInfo base. The URL is kept so the login can be remembered, but it is not read again.
 */
package be.zalbera.ilabt.jfed.lowlevel.user;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Login from PEM text (private key and certificate) downloaded from a URL.
 */
public class KeyCertUrlUserLoginInfo extends UserLoginInfo {
    private final URL url;

    public KeyCertUrlUserLoginInfo(@Nonnull GeniUserFactory geniUserFactory, @Nonnull URL url) throws IOException {
        super(geniUserFactory, download(url));
        this.url = url;
    }

    private static String download(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            // The bytes are decoded as UTF-8 whatever encoding the server declares.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Nonnull
    public URL getUrl() {
        return url;
    }
}
