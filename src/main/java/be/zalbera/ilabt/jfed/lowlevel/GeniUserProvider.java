package be.zalbera.ilabt.jfed.lowlevel;

/**
 * Gives access to the user that is logged in, if any.
 */
public interface GeniUserProvider {
    GeniUser getLoggedInGeniUser();

    boolean isUserLoggedIn();
}
