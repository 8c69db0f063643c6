/*
 * Talks to one aggregate manager over the GENI AM API, choosing once at construction whether to
 * use v3 or v2 and routing each call to the matching client. Every call follows the same path: it
 * opens an XML-RPC connection for the chosen version through the connection provider, adds the
 * speaks-for credential where needed, makes the call, and passes the reply through check. check
 * records the reply as the last one and turns a failure into a specific exception. Calls that
 * exist only in v3 (separate Allocate and Provision, operational actions, images, console URLs)
 * are refused early on a v2 server. The v2 path builds the same results from CreateSliver,
 * SliverStatus and RenewSliver. Raw status strings from either version are mapped to one shared
 * sliver status enum.
 */
package be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.SimpleGeniUserWithSpeaksFor;
import be.zalbera.ilabt.jfed.lowlevel.api.AbstractGeniAggregateManager.AggregateManagerReply;
import be.zalbera.ilabt.jfed.lowlevel.api.AggregateManager2;
import be.zalbera.ilabt.jfed.lowlevel.api.AggregateManager3;
import be.zalbera.ilabt.jfed.lowlevel.api.GeniAMResponseCode;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.AggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.ErrorDetails;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnectionProvider;
import be.zalbera.ilabt.jfed.lowlevel.connection.SfaConnection;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.google.inject.ImplementedBy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * An {@link AggregateManagerWrapper} that speaks the newest AM API the server lists: v3
 * (Allocate + Provision) when it has a GENI_AM v3 service, v2 (CreateSliver) otherwise.
 */
public class AutomaticAggregateManagerWrapper extends AggregateManagerWrapper {
    /**
     * Default RSpec type and version for ListResources, Provision and Describe, used when the
     * caller names none.
     */
    private static final String RSPEC_TYPE = "GENI";
    private static final String RSPEC_VERSION = "3";

    /**
     * Guice binds this factory interface to the basic implementation below, so injecting it needs
     * no explicit binding.
     */
    @ImplementedBy(BasicAutomaticAggregateManagerWrapperFactory.class)
    public interface AutomaticAggregateManagerWrapperFactory {
        AutomaticAggregateManagerWrapper create(@Nonnull Server amServer);

        AutomaticAggregateManagerWrapper create(@Nonnull SfaAuthority amAuthority);

        AutomaticAggregateManagerWrapper create(@Nullable Logger logger, @Nonnull Server amServer);

        AutomaticAggregateManagerWrapper create(@Nullable Logger logger, @Nonnull SfaAuthority amAuthority);
    }

    /**
     * Builds wrappers for the user who is logged in at the moment create is called, not when the
     * factory was built. The injected logger is used unless a caller passes its own.
     */
    public static class BasicAutomaticAggregateManagerWrapperFactory implements AutomaticAggregateManagerWrapperFactory {
        private final Logger logger;
        private final GeniUserProvider geniUserProvider;
        private final JFedConnectionProvider connectionProvider;
        private final JFedPreferences jFedPreferences;

        @Inject
        public BasicAutomaticAggregateManagerWrapperFactory(Logger logger, GeniUserProvider geniUserProvider,
                                                            JFedConnectionProvider connectionProvider, JFedPreferences jFedPreferences) {
            this.logger = logger;
            this.geniUserProvider = geniUserProvider;
            this.connectionProvider = connectionProvider;
            this.jFedPreferences = jFedPreferences;
        }

        @Override
        public AutomaticAggregateManagerWrapper create(@Nonnull Server amServer) {
            return create(logger, amServer);
        }

        @Override
        public AutomaticAggregateManagerWrapper create(@Nonnull SfaAuthority amAuthority) {
            // An authority is reduced to its server, so both kinds of input lead to the same
            // constructor.
            return create(logger, amAuthority.getServer());
        }

        @Override
        public AutomaticAggregateManagerWrapper create(@Nullable Logger logger, @Nonnull Server amServer) {
            return new AutomaticAggregateManagerWrapper(logger, geniUserProvider.getLoggedInGeniUser(), connectionProvider, amServer, jFedPreferences);
        }

        @Override
        public AutomaticAggregateManagerWrapper create(@Nullable Logger logger, @Nonnull SfaAuthority amAuthority) {
            return create(logger, amAuthority.getServer());
        }
    }

    /**
     * Either 3 or 2, fixed at construction. All later branching depends on it, including the API
     * version asked of the connection provider.
     */
    private final int amVersion;
    /**
     * Both clients are built, but am2 is reached only when amVersion is 2. The v3-only calls use
     * am3 and are guarded by requireV3.
     */
    private final AggregateManager3 am3;
    private final AggregateManager2 am2;

    public AutomaticAggregateManagerWrapper(@Nullable Logger logger, @Nonnull GeniUser geniUser, @Nonnull JFedConnectionProvider connectionProvider,
                                            @Nonnull Server amServer, @Nullable JFedPreferences jFedPreferences) {
        super(logger, geniUser, connectionProvider, amServer);
        // Chooses v2 only when the server lists v2 and does not list v3. A server listing both
        // gives 3, only v2 gives 2, and neither gives 3.
        this.amVersion = ApiInfo.hasService(amServer, ApiInfo.ApiName.GENI_AM, 3) || !ApiInfo.hasService(amServer, ApiInfo.ApiName.GENI_AM, 2) ? 3 : 2;
        this.am3 = new AggregateManager3(logger, jFedPreferences);
        this.am2 = new AggregateManager2(logger, jFedPreferences);
    }

    /** 3 or 2: the AM API version this wrapper speaks to the server. */
    public int getAmVersion() {
        return amVersion;
    }

    private SfaConnection con() throws JFedException {
        // The connection is requested for GENI_AM at amVersion, so the provider sees the same
        // version the calls will use. Any connection that is not an SfaConnection is rejected,
        // because both AM clients need one.
        JFedConnection con = connectionProvider.getConnectionByAuthority(geniUser, amServer, new ApiInfo.Api(ApiInfo.ApiName.GENI_AM, amVersion));
        if (!(con instanceof SfaConnection))
            throw new JFedException("No XML-RPC connection to " + amServer.getDefaultComponentManagerUrn());
        return (SfaConnection) con;
    }

    /** The credentials, plus the speaks-for credential when the user speaks for another user (as the slice authority side adds it). */
    private List<AnyCredential> withSpeaksFor(List<AnyCredential> credentials) {
        // Returns the list unchanged for a user without speaks-for, or when the credential is
        // already there, which avoids sending it twice. Otherwise it appends to a copy, so the
        // caller's list is never modified.
        if (!(geniUser instanceof SimpleGeniUserWithSpeaksFor) || credentials.contains(((SimpleGeniUserWithSpeaksFor) geniUser).getSpeaksForCredential()))
            return credentials;
        List<AnyCredential> res = new ArrayList<>(credentials);
        res.add(((SimpleGeniUserWithSpeaksFor) geniUser).getSpeaksForCredential());
        return res;
    }

    /** Remembers the reply; throws when it is not a success (a specific exception where the reply tells why). */
    private <T> T check(AggregateManagerReply<T> reply, String call) throws JFedException {
        // Stored before the success test, so lastReply holds failed replies too and callers can
        // inspect the last answer after catching an exception.
        lastReply = reply;
        if (reply.getGeniResponseCode().isSuccess())
            return reply.getValue();
        // A null output becomes empty, so the message and the text matching below never see null.
        String output = reply.getOutput() == null ? "" : reply.getOutput();
        String msg = call + " at " + amServer.getDefaultComponentManagerUrn() + " failed: " + reply.getGeniResponseCode() + " " + output;
        // The error is matched on lower-cased text using Locale.ROOT, so the checks ignore case
        // and do not depend on the default locale.
        String lower = output.toLowerCase(Locale.ROOT);
        if (lower.contains("terms and conditions"))
            throw new TermsAndConditionsException(msg, reply);
        // Within a VLAN-unavailable reply, "any" must appear as a whole word alongside "support".
        // For example, "Any VLAN not supported" gives AnyVlanUnsupportedException, while "company
        // supports none" does not, because "any" there is not a whole word. (?s) lets the match
        // span multi-line output.
        if (reply.getGeniResponseCode() == GeniAMResponseCode.GENIRESPONSE_VLAN_UNAVAILABLE)
            throw lower.matches("(?s).*\\bany\\b.*") && lower.contains("support") ? new AnyVlanUnsupportedException(msg, reply) : new VlanUnavailableException(msg, reply);
        // The tests run in a fixed order, and the first match decides. Text mentioning both terms
        // and conditions and a reservation is therefore reported as a terms problem.
        if (lower.contains("reservation"))
            throw new ReservationProblemException(msg, reply);
        // A resource shortage is recognised either from the wording or from the
        // insufficient-bandwidth response code. The code alone is enough even when the output is
        // empty.
        if (lower.contains("not enough") || lower.contains("insufficient") || lower.contains("no free")
                || reply.getGeniResponseCode() == GeniAMResponseCode.GENIRESPONSE_INSUFFICIENT_BANDWIDTH)
            throw new NotEnoughFreeResourcesException(msg, reply);
        throw new JFedException(msg, reply);
    }

    @Override
    public Hashtable getVersion() throws JFedException {
        return amVersion == 3 ? check(am3.getVersion(con()), "GetVersion") : check(am2.getVersion(con()), "GetVersion");
    }

    @Override
    public String listResources(@Nonnull List<AnyCredential> credentials, boolean available) throws JFedException {
        return listResources(credentials, available, RSPEC_TYPE, RSPEC_VERSION);
    }

    @Override
    public String listResources(@Nonnull List<AnyCredential> credentials, boolean available, @Nonnull String rspecType, @Nonnull String rspecVersion) throws JFedException {
        // The v3 call passes the requested type and version. The v2 call passes only the available
        // flag and no slice, so it returns an advertisement.
        if (amVersion == 3)
            return check(am3.listResources(con(), credentials, rspecType, rspecVersion, available, true), "ListResources");
        return check(am2.listResources(con(), credentials, null, available), "ListResources");
    }

    /**
     * Each of these capability flags is true exactly when the server is spoken to as v3.
     */
    @Override
    public boolean hasSeperateAllocateAndProvision() {
        return amVersion == 3;
    }

    @Override
    public boolean isExirationdateSetByCreateSliver() {
        return amVersion == 3;
    }

    @Override
    public boolean areUserDiskImageFunctionsSupported() {
        return amVersion == 3;
    }

    @Override
    public boolean isEditSshKeysSupported() {
        return amVersion == 3;
    }

    @Override
    public AllocateReply allocate(@Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> credentials, @Nonnull String rspec, @Nullable Date expirationDate) throws JFedException {
        return allocate(sliceUrn, credentials, rspec, null, expirationDate);
    }

    @Override
    public AllocateReply allocate(@Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> credentials, @Nonnull String rspec, @Nullable Date startTime, @Nullable Date endTime) throws JFedException {
        // Checked before any credential or connection work, so a v2 server fails fast with a clear
        // message.
        requireV3("Allocate");
        credentials = withSpeaksFor(credentials);
        AggregateManager3.ManifestInfo info = check(am3.allocate(con(), credentials, sliceUrn, rspec, startTime, endTime), "Allocate");
        // Sliver URNs that do not parse are dropped from the reply, but the manifest is kept
        // whole.
        return new AllocateReply(info.getManifestRspec(), sliverUrns(info.getSlivers()));
    }

    @Override
    public String provisionAndStart(@Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> credentials, @Nonnull List<UserSpec> users, @Nullable Date expirationDate) throws JFedException {
        requireV3("Provision");
        credentials = withSpeaksFor(credentials);
        // Provision and the start action both target the whole slice URN, so every allocated
        // sliver is provisioned and started.
        List<GeniUrn> urns = Collections.singletonList(sliceUrn);
        AggregateManager3.ManifestInfo info = check(am3.provision(con(), urns, credentials, RSPEC_TYPE, RSPEC_VERSION, null, expirationDate, users), "Provision");
        // geni_start is sent only after Provision succeeds, because check throws first on a
        // failure. The manifest returned is the one from Provision, not a later one.
        check(am3.performOperationalAction(con(), urns, credentials, "geni_start", null), "PerformOperationalAction");
        return info.getManifestRspec();
    }

    @Override
    public String createSliver(@Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> credentials, @Nonnull String rspec, @Nonnull List<UserSpec> users, @Nullable Date expirationDate) throws JFedException {
        // On v3 the allocate manifest is discarded. The manifest returned comes from
        // provisionAndStart.
        if (amVersion == 3) {
            allocate(sliceUrn, credentials, rspec, expirationDate);
            return provisionAndStart(sliceUrn, credentials, users, expirationDate);
        }
        credentials = withSpeaksFor(credentials);
        String manifest = check(am2.createSliver(con(), credentials, sliceUrn, rspec, users), "CreateSliver");
        // v2 CreateSliver takes no expiration, so the requested date is applied by a following
        // RenewSliver. If that renew fails, the sliver already exists and the exception still
        // propagates.
        if (expirationDate != null)
            check(am2.renewSliver(con(), credentials, sliceUrn, expirationDate), "RenewSliver");
        return manifest;
    }

    @Override
    public StatusDetails status(@Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> credentials) throws JFedException {
        credentials = withSpeaksFor(credentials);
        // Starts from READY and gains one entry per sliver or resource. Errors are stamped with
        // the current time in whole seconds.
        StatusDetails res = new StatusDetails(StatusDetails.SliverStatus.READY);
        long now = System.currentTimeMillis() / 1000;
        if (amVersion == 2) {
            AggregateManager2.SliverStatusInfo info = check(am2.sliverStatus(con(), credentials, sliceUrn), "SliverStatus");
            // Resource URNs that do not parse are skipped here. Their errors, however, are still
            // recorded below, with a null URN.
            info.getResourceStatus().forEach((urn, st) -> {
                if (GeniUrn.parse(urn) != null)
                    res.setSliverStatus(GeniUrn.parse(urn), v2Status(st));
            });
            info.getResourceError().forEach((urn, err) -> res.addError(new ErrorDetails(err, GeniUrn.parse(urn), null, now)));
            // When the AM reports no per-resource entries, the overall slice status is used as a
            // single unnamed entry.
            if (info.getResourceStatus().isEmpty())
                res.add(new StatusDetails(v2Status(info.getStatus())));
            return res;
        }
        AggregateManager3.StatusInfo info = check(am3.status(con(), Collections.singletonList(sliceUrn), credentials, null), "Status");
        for (AggregateManager3.SliverInfo s : info.getSlivers()) {
            GeniUrn sliverUrn = GeniUrn.parse(s.getSliverUrn());
            // A sliver whose URN does not parse still counts, added as an unnamed status. Its
            // error is recorded with a null URN.
            if (sliverUrn != null)
                res.setSliverStatus(sliverUrn, v3Status(s.getAllocationStatus(), s.getOperationalStatus()));
            else
                res.add(new StatusDetails(v3Status(s.getAllocationStatus(), s.getOperationalStatus())));
            res.addExpires(s.getExpires());
            // Empty error strings are ignored, so only slivers with real error text produce
            // ErrorDetails.
            if (s.getError() != null && !s.getError().isEmpty())
                res.addError(new ErrorDetails(s.getError(), sliverUrn, null, now));
        }
        // A v3 answer with no slivers means nothing is allocated in the slice, so the result holds
        // one UNALLOCATED entry.
        if (info.getSlivers().isEmpty())
            res.add(new StatusDetails(StatusDetails.SliverStatus.UNALLOCATED));
        return res;
    }

    /**
     * The allocation state is checked first, and only provisioned slivers fall through to the
     * operational state. For example, ("geni_provisioned", "geni_configuring") gives CHANGING,
     * while ("geni_allocated", "geni_ready") gives UNINITIALISED.
     */
    static StatusDetails.SliverStatus v3Status(@Nullable String allocation, @Nullable String operational) {
        if ("geni_unallocated".equals(allocation))
            return StatusDetails.SliverStatus.UNALLOCATED;
        if ("geni_allocated".equals(allocation))
            return StatusDetails.SliverStatus.UNINITIALISED;
        if (operational == null)
            return StatusDetails.SliverStatus.UNKNOWN;
        switch (operational) {
            case "geni_ready":
                return StatusDetails.SliverStatus.READY;
            case "geni_failed":
                return StatusDetails.SliverStatus.FAIL;
            case "geni_notready":
            case "geni_configuring":
            case "geni_pending_allocation":
            case "geni_stopping":
                return StatusDetails.SliverStatus.CHANGING;
            default:
                return StatusDetails.SliverStatus.UNKNOWN;
        }
    }

    /**
     * Maps the v2 status strings. Any unknown value, and null, gives UNKNOWN instead of an
     * exception.
     */
    static StatusDetails.SliverStatus v2Status(@Nullable String status) {
        if (status == null)
            return StatusDetails.SliverStatus.UNKNOWN;
        switch (status) {
            case "ready":
                return StatusDetails.SliverStatus.READY;
            case "failed":
                return StatusDetails.SliverStatus.FAIL;
            case "configuring":
                return StatusDetails.SliverStatus.CHANGING;
            default:
                return StatusDetails.SliverStatus.UNKNOWN;
        }
    }

    @Override
    public String describe(@Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> credentials) throws JFedException {
        credentials = withSpeaksFor(credentials);
        // v2 has no Describe call, so ListResources is called with the slice URN, which returns
        // the slice's manifest.
        if (amVersion == 2)
            return check(am2.listResources(con(), credentials, sliceUrn, null), "ListResources");
        return check(am3.describe(con(), Collections.singletonList(sliceUrn), credentials, RSPEC_TYPE, RSPEC_VERSION), "Describe").getManifestRspec();
    }

    @Override
    public boolean renewSliver(@Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> credentials, @Nonnull Date expirationDate) throws JFedException {
        credentials = withSpeaksFor(credentials);
        if (amVersion == 2)
            return check(am2.renewSliver(con(), credentials, sliceUrn, expirationDate), "RenewSliver");
        // v3 Renew covers the whole slice. The result only tells that the call did not fail, so
        // true is returned.
        check(am3.renew(con(), Collections.singletonList(sliceUrn), credentials, expirationDate, null), "Renew");
        return true;
    }

    @Override
    public boolean deleteSliver(@Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> credentials) throws JFedException {
        credentials = withSpeaksFor(credentials);
        if (amVersion == 2)
            return check(am2.deleteSliver(con(), credentials, sliceUrn), "DeleteSliver");
        check(am3.delete(con(), Collections.singletonList(sliceUrn), credentials, null), "Delete");
        return true;
    }

    @Override
    public void performOperationalAction(@Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> credentials, @Nonnull List<GeniUrn> sliverUrns, @Nonnull String action) throws JFedException {
        performOperationalAction(sliceUrn, credentials, sliverUrns, action, null);
    }

    @Override
    public void performOperationalAction(@Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> credentials, @Nonnull List<GeniUrn> sliverUrns, @Nonnull String action, @Nullable Map<String, ?> options) throws JFedException {
        requireV3("PerformOperationalAction");
        credentials = withSpeaksFor(credentials);
        // An empty sliver list means the action targets the whole slice URN. A non-empty list
        // targets just those slivers.
        check(am3.performOperationalAction(con(), sliverUrns.isEmpty() ? Collections.singletonList(sliceUrn) : sliverUrns, credentials, action, null, options),
                "PerformOperationalAction");
    }

    @Override
    public ImageInfo createImage(@Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> credentials, @Nonnull GeniUrn sliverUrn, @Nonnull String imageName, boolean global, boolean updatePrepare) throws JFedException {
        requireV3("CreateImage");
        AggregateManager3.ImageInfo info = check(am3.createImage(con(), sliceUrn, imageName, sliverUrn, credentials, global, updatePrepare), "CreateImage");
        return new ImageInfo(info.getImageUrn(), info.getImageUrl());
    }

    @Override
    public List<ImageInfo> listImages(@Nonnull List<AnyCredential> credentials, @Nonnull GeniUrn creatorUrn) throws JFedException {
        requireV3("ListImages");
        List<ImageInfo> res = new ArrayList<>();
        for (AggregateManager3.ImageInfo i : check(am3.listImages(con(), creatorUrn, credentials), "ListImages"))
            res.add(new ImageInfo(i.getImageUrn(), i.getImageUrl()));
        return res;
    }

    @Override
    public void deleteImage(@Nonnull List<AnyCredential> credentials, @Nonnull GeniUrn imageUrn) throws JFedException {
        requireV3("DeleteImage");
        check(am3.deleteImage(con(), imageUrn, credentials), "DeleteImage");
    }

    @Override
    public String getConsoleUrl(@Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> credentials, @Nonnull GeniUrn sliverUrn) throws JFedException {
        requireV3("ConsoleURL");
        return check(am3.consoleUrl(con(), sliverUrn, credentials), "ConsoleURL");
    }

    private void requireV3(String call) throws JFedException {
        if (amVersion != 3)
            throw new JFedException(call + " needs AM API v3, but " + amServer.getDefaultComponentManagerUrn() + " only offers v2");
    }

    /**
     * Keeps the AM's order and leaves out sliver URNs that GeniUrn.parse cannot read.
     */
    private static List<GeniUrn> sliverUrns(List<AggregateManager3.SliverInfo> slivers) {
        List<GeniUrn> res = new ArrayList<>();
        for (AggregateManager3.SliverInfo s : slivers) {
            GeniUrn u = GeniUrn.parse(s.getSliverUrn());
            if (u != null)
                res.add(u);
        }
        return res;
    }
}
