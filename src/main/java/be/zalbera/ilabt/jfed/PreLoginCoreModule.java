package be.zalbera.ilabt.jfed;

import be.zalbera.ilabt.jfed.util.JFedTrustStore;

import com.google.inject.AbstractModule;

import javax.inject.Singleton;

/**
 * Core bindings needed before a user is logged in: one trust store for all connections. The login
 * classes ({@link be.zalbera.ilabt.jfed.lowlevel.user.GeniUserFactory},
 * {@link be.zalbera.ilabt.jfed.lowlevel.user.UserLoginInfoFactory}, the AuthorityFinder...) are injected just in
 * time.
 */
public class PreLoginCoreModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(JFedTrustStore.class).in(Singleton.class);
    }
}
