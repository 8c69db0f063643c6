/*
 * Builds UserLoginDirector instances, each with its own login URL and starting login info, while
 * the injected factory, manager and dialog providers are held once and handed unchanged to every
 * director.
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

/**
 * creates UserLoginDirector
 */
@Singleton
public class UserLoginDirectorFactory {

    private final UserLoginInfoFactory userLoginInfoFactory;
    private final UserLoginInfoManager userLoginInfoManager;

    /**
     * Providers are passed on unresolved, so a dialog is only obtained when a director's flow
     * reaches that step.
     */
    private final Provider<URLLoginDialog> urlLoginDialogProvider;
    private final Provider<SimpleUserLoginDialog> simpleUserLoginDialogProvider;
    private final Provider<AdvancedUserLoginDialog> advancedUserLoginDialogProvider;

    /**
     * Injection supplies all five collaborators, and this constructor only stores them.
     */
    @Inject
    public UserLoginDirectorFactory(UserLoginInfoFactory userLoginInfoFactory, UserLoginInfoManager userLoginInfoManager, Provider<URLLoginDialog> urlLoginDialogProvider, Provider<SimpleUserLoginDialog> simpleUserLoginDialogProvider, Provider<AdvancedUserLoginDialog> advancedUserLoginDialogProvider) {
        this.userLoginInfoFactory = userLoginInfoFactory;
        this.userLoginInfoManager = userLoginInfoManager;
        this.urlLoginDialogProvider = urlLoginDialogProvider;
        this.simpleUserLoginDialogProvider = simpleUserLoginDialogProvider;
        this.advancedUserLoginDialogProvider = advancedUserLoginDialogProvider;
    }

    /**
     * Both arguments may be null: a null URL skips the URL login step, and null login info makes
     * the director load the last used one from the manager.
     */
    public UserLoginDirector createUserLoginDirector(@Nullable String loginUrl, @Nullable UserLoginInfo userLoginInfo) {
        return new UserLoginDirector(loginUrl, userLoginInfo, userLoginInfoFactory, userLoginInfoManager, urlLoginDialogProvider, simpleUserLoginDialogProvider, advancedUserLoginDialogProvider);
    }

}
