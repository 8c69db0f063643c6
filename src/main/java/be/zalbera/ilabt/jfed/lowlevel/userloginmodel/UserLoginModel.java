package be.zalbera.ilabt.jfed.lowlevel.userloginmodel;

import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import javax.annotation.Nullable;

/**
 * One way of logging in, as {@link UserLoginModelManager} keeps it: it holds what the user gave (a PEM key and
 * certificate, a PlanetLab login file...) and makes the {@link GeniUser} from it, after the password of the
 * key is given when it is encrypted.
 */
public abstract class UserLoginModel {
    @Nullable
    private GeniUser geniUser;

    /** The user URN the login information names, or null when it does not name one (yet). */
    @Nullable
    public abstract GeniUrn getUserUrn();

    /** True when the login information is there but its key is encrypted and not unlocked yet. */
    public abstract boolean isPasswordRequired();

    /**
     * Makes the user with this password for the key.
     *
     * @return false when the password is wrong or the login information is not complete
     */
    public abstract boolean unlock(@Nullable String password);

    /**
     * The user made from the login information: the one made by {@link #unlock(String)}, else (for a key that
     * is not encrypted) made now.
     *
     * @throws InvalidLoginException when the login information is missing, invalid, or needs a password first
     */
    public abstract GeniUser getGeniUser() throws InvalidLoginException;

    /** Forgets the login information and the user made from it. */
    public abstract void clear();

    @Nullable
    protected GeniUser getUnlockedGeniUser() {
        return geniUser;
    }

    protected void setUnlockedGeniUser(@Nullable GeniUser geniUser) {
        this.geniUser = geniUser;
    }
}
