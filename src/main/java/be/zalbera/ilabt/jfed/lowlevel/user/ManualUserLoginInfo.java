package be.zalbera.ilabt.jfed.lowlevel.user;

import javax.annotation.Nonnull;

/**
 * Login from PEM text (private key and certificate) given directly, for example fetched by a login web page.
 */
public class ManualUserLoginInfo extends UserLoginInfo {
    public ManualUserLoginInfo(@Nonnull GeniUserFactory geniUserFactory, @Nonnull String keyCertContent) {
        super(geniUserFactory, keyCertContent);
    }
}
