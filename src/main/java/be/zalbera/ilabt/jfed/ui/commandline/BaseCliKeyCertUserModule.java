package be.zalbera.ilabt.jfed.ui.commandline;

import be.zalbera.ilabt.jfed.KeyCertFileUserModule;

import java.io.File;

import javax.annotation.Nullable;

/**
 * The user of a CLI given by a PEM key and certificate file (-p).
 */
public class BaseCliKeyCertUserModule extends KeyCertFileUserModule {
    public BaseCliKeyCertUserModule(String pemKeyAndCert, @Nullable char[] password, @Nullable File privateKeyFile, @Nullable File certificateFile) {
        super(pemKeyAndCert, password, privateKeyFile, certificateFile);
    }
}
