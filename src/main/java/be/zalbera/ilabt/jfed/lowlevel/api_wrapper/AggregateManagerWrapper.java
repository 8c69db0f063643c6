package be.zalbera.ilabt.jfed.lowlevel.api_wrapper;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.ApiCallReply;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api.AbstractGeniAggregateManager;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnectionProvider;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One aggregate manager, whatever API version it speaks: the calls the rest of the program makes
 * (allocate, provision, status, describe, delete...), each turned into the AM's own calls. Failed
 * calls throw {@link JFedException} (or one of the nested, more specific ones) carrying the reply.
 */
public abstract class AggregateManagerWrapper {
    @Nullable
    protected final Logger logger;
    @Nonnull
    protected final GeniUser geniUser;
    @Nonnull
    protected final JFedConnectionProvider connectionProvider;
    @Nonnull
    protected final Server amServer;
    @Nullable
    protected AbstractGeniAggregateManager.AggregateManagerReply<?> lastReply;

    protected AggregateManagerWrapper(@Nullable Logger logger, @Nonnull GeniUser geniUser, @Nonnull JFedConnectionProvider connectionProvider, @Nonnull Server amServer) {
        this.logger = logger;
        this.geniUser = geniUser;
        this.connectionProvider = connectionProvider;
        this.amServer = amServer;
    }

    @Nonnull
    public Server getAmServer() {
        return amServer;
    }

    /** The reply of the last AM call made through this wrapper. */
    @Nullable
    public AbstractGeniAggregateManager.AggregateManagerReply getLastReply() {
        return lastReply;
    }

    /** Result of allocate: the manifest and the slivers that were allocated (may be empty). */
    public static class AllocateReply {
        @Nullable
        private final String manifest;
        @Nonnull
        private final List<GeniUrn> sliverUrns;

        public AllocateReply(@Nullable String manifest, @Nonnull List<GeniUrn> sliverUrns) {
            this.manifest = manifest;
            this.sliverUrns = sliverUrns;
        }

        @Nullable
        public String getManifest() {
            return manifest;
        }

        @Nonnull
        public List<GeniUrn> getSliverUrns() {
            return sliverUrns;
        }
    }

    /** A disk image made by createImage. */
    public static class ImageInfo {
        private final String urn;
        @Nullable
        private final String url;

        public ImageInfo(String urn, @Nullable String url) {
            this.urn = urn;
            this.url = url;
        }

        public String getUrn() {
            return urn;
        }

        @Nullable
        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return urn;
        }
    }

    /** The AM has not enough free resources for the request. */
    public static class NotEnoughFreeResourcesException extends JFedException {
        public NotEnoughFreeResourcesException(String message, ApiCallReply<?> reply) {
            super(message, reply);
        }
    }

    /** The user must first accept the terms and conditions of the testbed. */
    public static class TermsAndConditionsException extends JFedException {
        public TermsAndConditionsException(String message, ApiCallReply<?> reply) {
            super(message, reply);
        }
    }

    /** The requested reservation (start/end time) cannot be made. */
    public static class ReservationProblemException extends JFedException {
        public ReservationProblemException(String message, ApiCallReply<?> reply) {
            super(message, reply);
        }
    }

    /** A requested VLAN tag is not available. */
    public static class VlanUnavailableException extends JFedException {
        public VlanUnavailableException(String message, ApiCallReply<?> reply) {
            super(message, reply);
        }
    }

    /** The AM does not support "any" as VLAN tag. */
    public static class AnyVlanUnsupportedException extends JFedException {
        public AnyVlanUnsupportedException(String message, ApiCallReply<?> reply) {
            super(message, reply);
        }
    }

    /** The GetVersion value. */
    public abstract Hashtable getVersion() throws JFedException;

    /** The advertisement RSpec (GENI v3 format). */
    public abstract String listResources(@Nonnull List<AnyCredential> credentials, boolean available) throws JFedException;

    public abstract String listResources(@Nonnull List<AnyCredential> credentials, boolean available, @Nonnull String rspecType, @Nonnull String rspecVersion) throws JFedException;

    public abstract boolean hasSeperateAllocateAndProvision();

    /** True when the AM sets the expiration asked at creation (no separate renew needed). */
    public abstract boolean isExirationdateSetByCreateSliver();

    public abstract boolean areUserDiskImageFunctionsSupported();

    public abstract boolean isEditSshKeysSupported();

    public abstract AllocateReply allocate(@Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> credentials, @Nonnull String rspec, @Nullable Date expirationDate) throws JFedException;

    public abstract AllocateReply allocate(@Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> credentials, @Nonnull String rspec, @Nullable Date startTime, @Nullable Date endTime) throws JFedException;

    /** Provisions what was allocated, creates the users and starts the slivers; returns the manifest. */
    public abstract String provisionAndStart(@Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> credentials, @Nonnull List<UserSpec> users, @Nullable Date expirationDate) throws JFedException;

    /** Allocate and provision in one (v2 CreateSliver); returns the manifest. */
    public abstract String createSliver(@Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> credentials, @Nonnull String rspec, @Nonnull List<UserSpec> users, @Nullable Date expirationDate) throws JFedException;

    public abstract StatusDetails status(@Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> credentials) throws JFedException;

    /** The manifest RSpec of the slice at this AM. */
    public abstract String describe(@Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> credentials) throws JFedException;

    public abstract boolean renewSliver(@Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> credentials, @Nonnull Date expirationDate) throws JFedException;

    /** Deletes all slivers of the slice at this AM. */
    public abstract boolean deleteSliver(@Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> credentials) throws JFedException;

    public abstract void performOperationalAction(@Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> credentials, @Nonnull List<GeniUrn> sliverUrns, @Nonnull String action) throws JFedException;

    /** The disk images the user created at this AM. */
    public abstract List<ImageInfo> listImages(@Nonnull List<AnyCredential> credentials, @Nonnull GeniUrn creatorUrn) throws JFedException;

    public abstract void deleteImage(@Nonnull List<AnyCredential> credentials, @Nonnull GeniUrn imageUrn) throws JFedException;

    /** The URL of the web console of a sliver. */
    public abstract String getConsoleUrl(@Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> credentials, @Nonnull GeniUrn sliverUrn) throws JFedException;

    /** PerformOperationalAction with AM specific options. */
    public abstract void performOperationalAction(@Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> credentials, @Nonnull List<GeniUrn> sliverUrns, @Nonnull String action, @Nullable Map<String, ?> options) throws JFedException;

    public abstract ImageInfo createImage(@Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> credentials, @Nonnull GeniUrn sliverUrn, @Nonnull String imageName, boolean global, boolean updatePrepare) throws JFedException;
}
