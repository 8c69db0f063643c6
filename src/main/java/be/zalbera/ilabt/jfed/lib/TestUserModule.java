/*
 * Supplies, through Guice, a fixed test GeniUser and a GeniUserProvider that always hands out that
 * user. The user's keys and certificate come from TestCertHelper, its URN is a constant, and its
 * authority server is looked up in the injected TestbedInfoSource each time it is asked for.
 */
package be.zalbera.ilabt.jfed.lib;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.lib.TestCertHelper;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import java.io.File;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Singleton;

/**
 * Provides a singleton instance of a mock GeniUser object, and a GeniUserProvider returning it.
 * <p>
 * This is useful for unit tests that need a GeniUser to run.
 */
public class TestUserModule extends AbstractModule {

    @Override
    protected void configure() {

    }

    /**
     * Singleton scope means every injection gets the same anonymous user object.
     */
    @SuppressWarnings("unused")
    @Provides
    @Singleton
    public GeniUser provideGeniUser(final TestbedInfoSource testbedInfoSource, final TestCertHelper testCertHelper) {
        GeniUser geniUser = new GeniUser() {
            @Nonnull
            @Override
            public PrivateKey getPrivateKey() {
                // This check runs only when Java assertions are enabled.
                assert testCertHelper != null;
                // Both key getters read testCertHelper.userKeys on every call, private and public
                // key respectively.
                return testCertHelper.userKeys.getSshPrivateKey();
            }

            @Nonnull
            @Override
            public PublicKey getPublicKey() {
                return testCertHelper.userKeys.getSshPublicKey();
            }

            @Nonnull
            public List<X509Certificate> getClientCertificateChain() {
                // A one-element, immutable chain holding only the user certificate.
                return Collections.singletonList(testCertHelper.userCert);
            }

            public Server getUserAuthorityServer() {
                // Looked up anew on each call by the root URN of authority.example.com.
                return testbedInfoSource.getFromAnyUrnExact("urn:publicid:IDN+authority.example.com+authority+root");
            }

            public Integer getUserAuthorityServerId() {
                // Calls getId() directly on the lookup result, so it relies on a server existing
                // for that URN.
                return testbedInfoSource.getFromAnyUrnExact("urn:publicid:IDN+authority.example.com+authority+root").getId();
            }

            @Nonnull
            @Override
            public String getUserUrnString() {
                return "urn:publicid:IDN+authority.example.com+user+tester";
            }

            @Nonnull
            @Override
            public GeniUrn getUserUrn() {
                try {
                    return new GeniUrn(getUserUrnString());
                } catch (GeniUrn.GeniUrnParseException ex) {
                    // Wraps the checked parse exception so the method keeps the interface's
                    // signature; the constant URN is expected to parse.
                    throw new RuntimeException(ex);
                }
            }

            // Keys and certificate exist only in memory, so both file getters return null.
            public File getPrivateKeyFile() {
                return null;
            }

            public File getCertificateFile() {
                return null;
            }
        };

        return geniUser;
    }

    /**
     * Unscoped, but the GeniUser it wraps is a singleton, so every provider returns the same user.
     */
    @Provides
    public GeniUserProvider provideGeniUserProvider(final GeniUser geniUser) {
        return new GeniUserProvider() {
            @Nonnull
            @Override
            public GeniUser getLoggedInGeniUser() {
                return geniUser;
            }

            @Override
            public boolean isUserLoggedIn() {
                // True whenever a user was injected.
                return geniUser != null;
            }
        };
    }
}
