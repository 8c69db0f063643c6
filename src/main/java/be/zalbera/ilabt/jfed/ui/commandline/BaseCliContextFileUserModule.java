/*
 * A Guice module that builds the single logged-in GeniUser from the properties of a CLI context
 * file. It exposes that user through a GeniUserProvider that always reports a logged-in user. The
 * user is created from the PEM file's content and an optional password file. It is then checked
 * against the optional username and user-authority URN properties, and a mismatch fails the
 * provision with a ContextFileException. Both providers are singletons, so the files are read and
 * checked once per injector.
 */
package be.zalbera.ilabt.jfed.ui.commandline;

import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.user.GeniUserFactory;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidLoginException;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import java.io.File;
import java.util.Properties;

import javax.inject.Singleton;

/**
 * The user of a CLI given by a context file (-c): its PEM file, optional password file, and the user name and
 * authority URN the certificate must have.
 */
public class BaseCliContextFileUserModule extends AbstractModule {
    private final Properties contextFileProperties;

    public BaseCliContextFileUserModule(Properties contextFileProperties) {
        this.contextFileProperties = contextFileProperties;
    }

    @Override
    protected void configure() {
    }

    @Provides
    @Singleton
    GeniUser provideGeniUser(GeniUserFactory geniUserFactory) throws ContextFile.ContextFileException, InvalidLoginException {
        // Fails with ContextFileException when pemKeyAndCertFilename is absent or blank, or when
        // the file cannot be read. The same path is then passed to the factory as both the key
        // file and the certificate file.
        String pem = ContextFile.readFile(contextFileProperties, ContextFile.PEM_KEY_AND_CERT_FILENAME);
        File pemFile = new File(ContextFile.getRequired(contextFileProperties, ContextFile.PEM_KEY_AND_CERT_FILENAME));
        // The password file is read only when its key is set, and otherwise the password is null.
        // Its content is trimmed, so a trailing newline does not become part of the password.
        char[] password = ContextFile.get(contextFileProperties, ContextFile.PASSWORD_FILENAME) == null ? null
                : ContextFile.readFile(contextFileProperties, ContextFile.PASSWORD_FILENAME).trim().toCharArray();
        GeniUser user = geniUserFactory.createGeniUser(pem, password, pemFile, pemFile);

        String username = ContextFile.get(contextFileProperties, ContextFile.USERNAME);
        // The comparison is exact and case-sensitive against the resource name of the
        // certificate's user URN.
        if (username != null && !username.equals(user.getUserUrn().getResourceName())) {
            throw new ContextFile.ContextFileException("username \"" + username + "\" does not match the certificate's user " + user.getUserUrnString());
        }
        String authUrn = ContextFile.get(contextFileProperties, ContextFile.USER_AUTHORITY_URN);
        // This check is skipped when the user has no known authority server, so an unknown
        // authority never causes a mismatch.
        if (authUrn != null && user.getUserAuthorityServer() != null
                && !authUrn.equals(user.getUserAuthorityServer().getDefaultComponentManagerUrn())) {
            throw new ContextFile.ContextFileException("userAuthorityUrn \"" + authUrn + "\" does not match the user's authority "
                    + user.getUserAuthorityServer().getDefaultComponentManagerUrn());
        }
        return user;
    }

    @Provides
    @Singleton
    GeniUserProvider provideGeniUserProvider(final GeniUser geniUser) {
        return new GeniUserProvider() {
            @Override
            public GeniUser getLoggedInGeniUser() {
                return geniUser;
            }

            @Override
            public boolean isUserLoggedIn() {
                return true;
            }
        };
    }
}
