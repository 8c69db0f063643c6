package be.zalbera.ilabt.jfed;

import com.google.inject.AbstractModule;

/**
 * Core bindings that need the logged in user (GeniUser / GeniUserProvider come from a user module such as
 * {@link KeyCertFileUserModule} or {@link DirectUserModule}).
 */
public class PostLoginCoreModule extends AbstractModule {
    @Override
    protected void configure() {
    }
}
