package be.zalbera.ilabt.jfed;

import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.user.GeniUserFactory;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidLoginException;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import java.io.File;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Singleton;

/**
 * Logs in the user from PEM text holding the private key (encrypted or not) and the certificate, when the
 * user is first injected. The user's authority is looked up in the testbed directory.
 */
public class KeyCertFileUserModule extends AbstractModule {
    private final String pemKeyAndCert;
    @Nullable
    private final char[] password;
    @Nullable
    private final File privateKeyFile;
    @Nullable
    private final File certificateFile;
    @Nullable
    private final List<AnyCredential> speaksForCredentials;

    public KeyCertFileUserModule(String pemKeyAndCert, @Nullable char[] password, @Nullable File privateKeyFile, @Nullable File certificateFile) {
        this(pemKeyAndCert, password, privateKeyFile, certificateFile, null);
    }

    /**
     * @param speaksForCredentials when it holds a credential, the user speaks for the user that signed it
     */
    public KeyCertFileUserModule(String pemKeyAndCert, @Nullable char[] password, @Nullable File privateKeyFile,
                                 @Nullable File certificateFile, @Nullable List<AnyCredential> speaksForCredentials) {
        this.pemKeyAndCert = pemKeyAndCert;
        this.password = password;
        this.privateKeyFile = privateKeyFile;
        this.certificateFile = certificateFile;
        this.speaksForCredentials = speaksForCredentials;
    }

    @Override
    protected void configure() {
    }

    @Provides
    @Singleton
    GeniUser provideGeniUser(GeniUserFactory geniUserFactory) throws InvalidLoginException {
        return geniUserFactory.createGeniUser(pemKeyAndCert, password, privateKeyFile, certificateFile, speaksForCredentials);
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
