/*
 * Builds UserLoginDirector instances for dependency injection. A singleton holds the login-info
 * factory, the login-info manager and the three dialog providers. Each createUserLoginDirector
 * call passes these on, together with that call's auto-login URL and login info.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.login;

import be.zalbera.ilabt.jfed.lowlevel.user.UserLoginInfo;
import be.zalbera.ilabt.jfed.lowlevel.user.UserLoginInfoFactory;
import be.zalbera.ilabt.jfed.lowlevel.user.UserLoginInfoManager;
import be.zalbera.ilabt.jfed.ui.javafx.userlogin.AdvancedUserLoginDialog;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class UserLoginDirectorFactory {

    private final UserLoginInfoFactory userLoginInfoFactory;
    private final UserLoginInfoManager userLoginInfoManager;

    /**
     * Providers are kept instead of dialogs, so the director calls get() each time it shows a
     * dialog.
     */
    private final Provider<URLLoginDialog> urlLoginDialogProvider;
    private final Provider<SimpleUserLoginDialog> simpleUserLoginDialogProvider;
    private final Provider<AdvancedUserLoginDialog> advancedUserLoginDialogProvider;

    @Inject
    public UserLoginDirectorFactory(UserLoginInfoFactory userLoginInfoFactory,
                                     UserLoginInfoManager userLoginInfoManager,
                                     Provider<URLLoginDialog> urlLoginDialogProvider,
                                     Provider<SimpleUserLoginDialog> simpleUserLoginDialogProvider,
                                     Provider<AdvancedUserLoginDialog> advancedUserLoginDialogProvider) {
        this.userLoginInfoFactory = userLoginInfoFactory;
        this.userLoginInfoManager = userLoginInfoManager;
        this.urlLoginDialogProvider = urlLoginDialogProvider;
        this.simpleUserLoginDialogProvider = simpleUserLoginDialogProvider;
        this.advancedUserLoginDialogProvider = advancedUserLoginDialogProvider;
    }

    /**
     * Each call returns a new director. A director changes its own initial login info while
     * logging in. Either argument may be null: a null URL skips the URL login step, and null login
     * info makes the director load the last saved one.
     */
    public UserLoginDirector createUserLoginDirector(@Nullable String autoLoginUrl, @Nullable UserLoginInfo autoUserLoginInfo) {
        return new UserLoginDirector(autoLoginUrl, autoUserLoginInfo,
                userLoginInfoFactory, userLoginInfoManager,
                urlLoginDialogProvider, simpleUserLoginDialogProvider, advancedUserLoginDialogProvider);
    }
}
