package be.zalbera.ilabt.jfed.highlevel;

import be.zalbera.ilabt.jfed.preferences.JFedCorePreferences;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;

import com.google.inject.AbstractModule;
import com.google.inject.name.Names;

/**
 * Bindings for the programs that let the user log in themselves (the program binds its own GeniUserProvider):
 * the preferences (the user's preferences file, shared as one instance) and whether the login choices made
 * are stored for the next run (bound as {@code @Named("saveUserLogin")}).
 */
public class UserLoginModelModule extends AbstractModule {
    private final boolean saveUserLogin;

    public UserLoginModelModule(boolean saveUserLogin) {
        this.saveUserLogin = saveUserLogin;
    }

    @Override
    protected void configure() {
        bind(JFedPreferences.class).to(JFedGuiPreferences.class);
        bind(JFedCorePreferences.class).to(JFedGuiPreferences.class);
        bindConstant().annotatedWith(Names.named("saveUserLogin")).to(saveUserLogin);
    }
}
