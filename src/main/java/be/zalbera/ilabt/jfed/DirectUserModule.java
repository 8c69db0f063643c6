/*
 * Hands the injector one user object fixed at construction, both directly and through a provider,
 * so no login runs when either is injected.
 */
package be.zalbera.ilabt.jfed;

import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;

import com.google.inject.AbstractModule;

/**
 * Binds a user that is already logged in.
 */
public class DirectUserModule extends AbstractModule {
    private final GeniUser geniUser;

    public DirectUserModule(GeniUser geniUser) {
        this.geniUser = geniUser;
    }

    @Override
    protected void configure() {
        bind(GeniUser.class).toInstance(geniUser);
        // The provider reports a login without checking anything and returns the same object bound
        // on the line above.
        bind(GeniUserProvider.class).toInstance(new GeniUserProvider() {
            @Override
            public GeniUser getLoggedInGeniUser() {
                return geniUser;
            }

            @Override
            public boolean isUserLoggedIn() {
                return true;
            }
        });
    }
}
