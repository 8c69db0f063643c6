package be.zalbera.ilabt.jfed.lowlevel.api_wrapper;

import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The user's own authority, whatever API it speaks: user credentials, slices (create, list, share,
 * slice credentials) and sub-authorities (projects) with their members. The user credentials
 * fetched are kept, so calls to aggregate managers can use them.
 */
public abstract class UserAndSliceApiWrapper {
    /** How long a credential must still be valid to count as usable. */
    protected static final long MIN_VALID_MS = 5 * 60 * 1000L;

    public enum SubAuthoritySupport { NO_SUB_AUTHORITY, SUB_AUTHORITY_OPTIONAL, SUB_AUTHORITY_MANDATORY }

    /** A slice and the credential(s) for it. */
    public static class SliceInfo {
        @Nonnull
        public final GeniUrn urn;
        @Nonnull
        public final List<AnyCredential> credentials;

        public SliceInfo(@Nonnull GeniUrn urn, @Nonnull List<AnyCredential> credentials) {
            this.urn = urn;
            this.credentials = credentials;
        }

        @Nonnull
        public GeniUrn getUrn() {
            return urn;
        }

        @Nonnull
        public List<AnyCredential> getCredentials() {
            return credentials;
        }
    }

    @Nullable
    protected volatile List<AnyCredential> cachedUserCredentials;

    /** True when creds holds at least one credential that is still valid for a while. */
    public static boolean hasUsableCredentials(@Nullable List<AnyCredential> creds) {
        if (creds == null)
            return false;
        long minExpires = System.currentTimeMillis() + MIN_VALID_MS;
        for (AnyCredential c : creds)
            if (c != null && (c.getExpiresDate() == null || c.getExpiresDate().getTime() > minExpires))
                return true;
        return false;
    }

    public boolean hasUserCredentials() {
        return hasUsableCredentials(cachedUserCredentials);
    }

    /** The user credentials fetched last (for calls to aggregate managers), or an empty list. */
    @Nonnull
    public List<AnyCredential> getCachedUserCredentialsForAM() {
        List<AnyCredential> c = cachedUserCredentials;
        return c == null ? Collections.emptyList() : c;
    }

    /** True when the user speaks for another user (speaks-for credential). */
    public boolean isSpeaksFor() {
        for (AnyCredential c : getCachedUserCredentialsForAM())
            if (c.isSpeaksFor())
                return true;
        return false;
    }

    /** Fetches the credentials of a user at this authority. */
    public abstract List<AnyCredential> getUserCredentials(@Nullable Logger logger, @Nonnull GeniUrn userUrn) throws JFedException;

    /** The logged in user's credentials: the cached ones while usable, fetched otherwise. */
    public abstract List<AnyCredential> getLocalUserCredentials(@Nullable Logger logger) throws JFedException;

    public abstract SliceInfo createSlice(@Nullable Logger logger, @Nonnull String sliceName, @Nullable Date expirationDate, @Nullable String subAuthority) throws JFedException;

    public abstract List<AnyCredential> getSliceCredentials(@Nullable Logger logger, @Nonnull GeniUrn sliceUrn) throws JFedException;

    /** The (not expired) slices the user is a member of. */
    public abstract List<GeniUrn> getSlicesForUser(@Nullable Logger logger, @Nonnull GeniUrn userUrn) throws JFedException;

    /** The aggregates the slice has slivers at, as registered at the authority. */
    public abstract List<GeniUrn> getAggregatesForSlice(@Nullable Logger logger, @Nonnull List<AnyCredential> sliceCredentials, @Nonnull GeniUrn sliceUrn) throws JFedException;

    public abstract void shareSlice(@Nullable Logger logger, @Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> sliceCredentials,
                                    @Nonnull List<GeniUrn> users, @Nonnull String role) throws JFedException;

    /** Names of the sub-authorities (projects) the user may create slices in. */
    public abstract List<String> getSubAuthorityNames(@Nullable Logger logger, @Nonnull GeniUrn userUrn) throws JFedException;

    public abstract List<GeniUrn> getUsersForSubAuthority(@Nullable Logger logger, @Nonnull String subAuthorityName) throws JFedException;

    public abstract SubAuthoritySupport getSubAuthoritySupport(@Nullable Logger logger) throws JFedException;

    public abstract boolean isRegisterAggregatesForSliceSupported();

    /** The members of a slice and their role (LEAD, MEMBER...). */
    public abstract Map<GeniUrn, String> getSliceMembers(@Nullable Logger logger, @Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> sliceCredentials) throws JFedException;

    /** The public SSH keys the member authority holds for a user. */
    public abstract List<String> getUserSshKeys(@Nullable Logger logger, @Nonnull GeniUrn userUrn) throws JFedException;

    /** Removes users from the slice. */
    public abstract void unshareSlice(@Nullable Logger logger, @Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> sliceCredentials,
                                      @Nonnull List<GeniUrn> users) throws JFedException;

    /** Registers slivers (at one aggregate) of a slice at the slice authority. */
    public abstract void registerSlivers(@Nullable Logger logger, @Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> sliceCredentials,
                                         @Nonnull GeniUrn aggregateUrn, @Nonnull Collection<GeniUrn> sliverUrns, @Nonnull Date expirationDate) throws JFedException;

    /** Removes the registration of slivers at the slice authority. */
    public abstract void unregisterSlivers(@Nullable Logger logger, @Nonnull List<AnyCredential> sliceCredentials, @Nonnull Collection<GeniUrn> sliverUrns) throws JFedException;

    /** Sets a new expiration date of the slice at the slice authority. */
    public abstract void renewSlice(@Nullable Logger logger, @Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> sliceCredentials, @Nonnull Date expirationDate) throws JFedException;
}
