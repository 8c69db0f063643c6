/*
 * Holds the user's slices and slivers, the members and SSH keys of sub-authorities, and the user's
 * own keys. It keeps them current from two sides: tasks call logExistSlice, logExistSliver and
 * logDeletedSlivers directly, and onResult reads every successful reply logged after construction.
 * Lookups that may add lock the synchronized lists they scan, so an entry is only added when no
 * equal URN is present. A reply either carries a slice record, or is tied to a slice by
 * findSliceUrn and then handled by method name: deletes drop slivers, CreateSliver and
 * ListResources give a manifest, others go to learnSlivers.
 */
package be.zalbera.ilabt.jfed.highlevel.model;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.log.ApiCallDetails;
import be.zalbera.ilabt.jfed.log.ResultListener;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.JavaFXLogger;
import be.zalbera.ilabt.jfed.util.RFC3339Util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.LoggerFactory;

/**
 * What jFed knows about the user's slices and slivers. Kept up to date from the replies of all API calls (it
 * listens to the call logger) and by the tasks that learn about slices.
 */
@Singleton
public class SfaModel implements ResultListener {
    private static final org.slf4j.Logger LOG = LoggerFactory.getLogger(SfaModel.class);

    private final AuthorityFinder authorityFinder;
    /**
     * Synchronized list: iterating it, or checking and then adding, must hold its lock, as
     * getSlice and logExistSlice do.
     */
    private final ObservableList<Slice> slices = FXCollections.synchronizedObservableList(FXCollections.observableArrayList());
    private final ObservableList<String> loggedInUserSubAuthorityNames = FXCollections.observableArrayList();
    private final ObservableMap<String, List<GeniUrn>> usersBySubAuthority = FXCollections.observableHashMap();
    /**
     * Concurrent map, so setUserSshKeys and getUserSshKeys need no lock.
     */
    private final Map<GeniUrn, List<String>> sshKeysByUser = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Guarded by this object's monitor; getUserKeys and setUserKeys are its only users and both
     * are synchronized.
     */
    private final List<UserSpec> userKeys = new ArrayList<>();

    @Inject
    public SfaModel(AuthorityFinder authorityFinder, JavaFXLogger logger) {
        this.authorityFinder = authorityFinder;
        // From here on every logged call reply reaches onResult.
        logger.addResultListener(this);
    }

    @Nonnull
    public ObservableList<Slice> getSlices() {
        return slices;
    }

    @Nullable
    public Slice getSlice(@Nullable GeniUrn sliceUrn) {
        synchronized (slices) {
            // Linear scan; the first slice with an equal URN wins, and a URN that no slice has
            // gives null.
            return slices.stream().filter(s -> s.getUrn().equals(sliceUrn)).findFirst().orElse(null);
        }
    }

    /** The slice with this URN, added to the model when it is not known yet. */
    @Nonnull
    public Slice logExistSlice(@Nonnull GeniUrn sliceUrn) {
        // Lookup and add run under one lock on the list, so two threads can't add the same URN
        // twice; getSlice takes the same lock again, which Java's reentrant monitors allow.
        synchronized (slices) {
            Slice slice = getSlice(sliceUrn);
            if (slice == null) {
                slice = new Slice(sliceUrn);
                slices.add(slice);
            }
            return slice;
        }
    }

    /** Forgets all that is known about a slice (it is known again, but empty). */
    @Nonnull
    public Slice resetSlice(@Nonnull GeniUrn sliceUrn) {
        synchronized (slices) {
            // Removal and re-adding run under one lock, so a locked reader never sees the URN
            // missing; anyone still holding the old Slice object keeps it, while the model holds a
            // fresh empty one.
            slices.removeIf(s -> s.getUrn().equals(sliceUrn));
            return logExistSlice(sliceUrn);
        }
    }

    /** The sliver with this URN in the slice, added when it is not known yet (at the AM that the URN names). */
    @Nullable
    public Sliver logExistSliver(@Nonnull GeniUrn sliceUrn, @Nonnull GeniUrn sliverUrn, @Nonnull Sliver.Source source) {
        Slice slice = logExistSlice(sliceUrn);
        // The sliver's server is found from its URN alone; when no authority matches, nothing is
        // added and null is returned, so callers must check.
        Server server = authorityFinder.findByAnyUrn(sliverUrn, AuthorityFinder.Purpose.CREATE_SLIVER);
        if (server == null) {
            LOG.warn("No authority known for sliver {}: not added to the model", sliverUrn);
            return null;
        }
        return logExistSliver(slice, server, sliverUrn, source);
    }

    @Nonnull
    public Sliver logExistSliver(@Nonnull Slice slice, @Nonnull Server server, @Nonnull GeniUrn sliverUrn, @Nonnull Sliver.Source source) {
        // Locks the slice's sliver list so find-then-add is atomic; the server is added to the
        // connect set and the slivers marked known even when the sliver already existed, whose
        // server and source stay unchanged.
        synchronized (slice.getSlivers()) {
            Sliver sliver = slice.findSliver(sliverUrn);
            if (sliver == null) {
                sliver = new Sliver(sliverUrn, slice, server, source, false);
                slice.getSlivers().add(sliver);
            }
            slice.getConnectAuthorities().add(server);
            slice.setSliversKnown();
            return sliver;
        }
    }

    /** Removes the slivers of the slice at this AM (after they were deleted). */
    public void logDeletedSlivers(@Nonnull Slice slice, @Nonnull Server server) {
        // Slivers are matched by server equality. The slice status is then rebuilt by merging the
        // statuses of the remaining slivers, or set to UNALLOCATED when none has a status, e.g.
        // when the last sliver was just removed.
        slice.getSlivers().removeIf(s -> Objects.equals(s.getServer(), server));
        slice.setManifestRspec(server, null);
        slice.setSliversKnown();
        slice.setStatus(slice.getSliversStream().map(Sliver::getStatus).filter(Objects::nonNull).reduce(StatusDetails.merge).orElse(new StatusDetails(StatusDetails.SliverStatus.UNALLOCATED)));
    }

    @Nonnull
    public ObservableList<String> getLoggedInUserSubAuthorityNames() {
        return loggedInUserSubAuthorityNames;
    }

    /** The members of each sub-authority (project) the user asked about. */
    @Nonnull
    public List<GeniUrn> getUsersBySubAuthority(@Nonnull String subAuthorityName) {
        // An unknown name gives an empty immutable list, never null.
        List<GeniUrn> res = usersBySubAuthority.get(subAuthorityName);
        return res == null ? List.of() : res;
    }

    public void setUsersBySubAuthority(@Nonnull String subAuthorityName, @Nonnull List<GeniUrn> users) {
        // Stored as an immutable copy, so later changes to the caller's list don't show here;
        // List.copyOf throws on a null element.
        usersBySubAuthority.put(subAuthorityName, List.copyOf(users));
    }

    /** The public SSH keys of a user (e.g. a project member), as fetched from the member authority; null if not fetched. */
    @Nullable
    public List<String> getUserSshKeys(@Nonnull GeniUrn userUrn) {
        return sshKeysByUser.get(userUrn);
    }

    public void setUserSshKeys(@Nonnull GeniUrn userUrn, @Nonnull List<String> keys) {
        sshKeysByUser.put(userUrn, List.copyOf(keys));
    }

    /** The SSH keys put on new slivers for the logged in user. */
    @Nonnull
    public synchronized List<UserSpec> getUserKeys() {
        // A copy, so callers can't change the stored keys except through setUserKeys.
        return new ArrayList<>(userKeys);
    }

    public synchronized void setUserKeys(@Nonnull Collection<UserSpec> keys) {
        // Replaces rather than merges: the old keys are dropped first.
        userKeys.clear();
        userKeys.addAll(keys);
    }

    /* ---------- learning from API call replies ---------- */

    @Override
    public void onResult(ApiCallDetails details) {
        // Any RuntimeException while reading the reply is logged and swallowed, so a malformed
        // reply only yields a warning.
        try {
            // Only replies with a success code are used; a missing reply or code changes nothing.
            if (details.getReply() == null || details.getReply().getGeniResponseCode() == null
                    || !details.getReply().getGeniResponseCode().isSuccess())
                return;
            Object raw = details.getReply().getRawValue();
            // Parameters that aren't a map count as empty, and a missing method name as the empty
            // string, which matches no case below and falls to default.
            Map<?, ?> params = details.getMethodParameters() instanceof Map ? (Map<?, ?>) details.getMethodParameters() : Map.of();
            String method = details.getGeniMethodName() == null ? "" : details.getGeniMethodName();
            // A reply map with SLICE_URN is taken as a slice record: only the slice and its
            // expiration are learned, and no server is needed.
            if (raw instanceof Map && ((Map<?, ?>) raw).get("SLICE_URN") != null) {
                learnSlice((Map<?, ?>) raw);
                return;
            }
            Server server = details.getServer();
            GeniUrn sliceUrn = findSliceUrn(params, raw);
            // Without a server or a slice URN the reply can't be tied to slivers; past this check
            // the slice is created in the model if it is new.
            if (server == null || sliceUrn == null)
                return;
            Slice slice = logExistSlice(sliceUrn);
            switch (method) {
                case "Delete":
                case "DeleteSliver":
                    // A delete counts as done when the reply is true, or a list whose every entry
                    // is unallocated (&& binds tighter than ||). An empty list passes allMatch, so
                    // it counts as done too.
                    if (raw instanceof Boolean && (Boolean) raw || asList(raw) != null && isAllUnallocated(asList(raw)))
                        logDeletedSlivers(slice, server);
                    return;
                case "CreateSliver":
                case "ListResources":
                    // A string reply is taken as this server's manifest for the slice; replies of
                    // other types are ignored for these methods.
                    if (raw instanceof String)
                        slice.setManifestRspec(server, new ManifestRspecSource((String) raw, ModelRspecType.BASIC));
                    return;
                default:
                    // Any other method is parsed for slivers only when its reply is a map.
                    if (raw instanceof Map)
                        learnSlivers(slice, server, (Map<?, ?>) raw);
            }
        } catch (RuntimeException e) {
            LOG.warn("Could not update the model from call {}", details.getGeniMethodName(), e);
        }
    }

    private void learnSlice(Map<?, ?> raw) {
        // A URN that doesn't parse leaves the model unchanged; an unreadable expiration keeps the
        // old one.
        GeniUrn urn = GeniUrn.parse(String.valueOf(raw.get("SLICE_URN")));
        if (urn == null)
            return;
        Slice slice = logExistSlice(urn);
        java.time.Instant exp = parseTime(raw.get("SLICE_EXPIRATION"));
        if (exp != null)
            slice.setExpirationDate(exp);
    }

    @Nullable
    private GeniUrn findSliceUrn(Map<?, ?> params, Object raw) {
        // Lookup order: a sliceUrn call parameter; then a geni_urn in the reply, only if it names
        // a slice; then the first urns entry that is a slice or a sliver already known in some
        // slice.
        Object p = params.get("sliceUrn");
        if (p != null)
            return GeniUrn.parse(p.toString());
        if (raw instanceof Map && ((Map<?, ?>) raw).get("geni_urn") != null) {
            GeniUrn u = GeniUrn.parse(((Map<?, ?>) raw).get("geni_urn").toString());
            if (u != null && "slice".equals(u.getResourceType()))
                return u;
        }
        if (params.get("urns") instanceof Collection) {
            for (Object o : (Collection<?>) params.get("urns")) {
                GeniUrn u = GeniUrn.parse(String.valueOf(o));
                if (u == null)
                    continue;
                if ("slice".equals(u.getResourceType()))
                    return u;
                // Holds the slices lock while scanning. A urns list with only a sliver URN gives
                // the slice already holding that sliver; an unknown sliver gives no slice.
                synchronized (slices) {
                    for (Slice s : slices)
                        if (s.findSliver(u) != null)
                            return s.getUrn();
                }
            }
        }
        return null;
    }

    /** An XML-RPC array (Apache XML-RPC gives Object[]; a List when built in Java) as a list; null when o is none. */
    @Nullable
    private static List<?> asList(@Nullable Object o) {
        return o instanceof Object[] ? java.util.Arrays.asList((Object[]) o) : o instanceof List ? (List<?>) o : null;
    }

    private static boolean isAllUnallocated(List<?> slivers) {
        // True for an empty list; any entry that isn't a map makes it false.
        return slivers.stream().allMatch(o -> o instanceof Map && "geni_unallocated".equals(((Map<?, ?>) o).get("geni_allocation_status")));
    }

    private void learnSlivers(Slice slice, Server server, Map<?, ?> raw) {
        // The manifest is recorded even when the reply has no geni_slivers list.
        if (raw.get("geni_rspec") instanceof String)
            slice.setManifestRspec(server, new ManifestRspecSource((String) raw.get("geni_rspec"), ModelRspecType.BASIC));
        List<?> sliverStructs = asList(raw.get("geni_slivers"));
        if (sliverStructs == null)
            return;
        // The server listed the slice's slivers, so sliver presence counts as known from now on.
        slice.setSliversKnown();
        StatusDetails sliceStatus = null;
        for (Object o : sliverStructs) {
            if (!(o instanceof Map))
                continue;
            Map<?, ?> m = (Map<?, ?>) o;
            GeniUrn sliverUrn = GeniUrn.parse(String.valueOf(m.get("geni_sliver_urn")));
            if (sliverUrn == null)
                continue;
            // A missing status becomes the string "null", which matches no known status.
            String alloc = String.valueOf(m.get("geni_allocation_status"));
            // Unallocated slivers are removed from the slice instead of being added.
            if ("geni_unallocated".equals(alloc)) {
                Sliver gone = slice.findSliver(sliverUrn);
                if (gone != null)
                    slice.getSlivers().remove(gone);
                continue;
            }
            // Creates the sliver if new and adds the server to the slice's connect set.
            Sliver sliver = logExistSliver(slice, server, sliverUrn, Sliver.Source.AGGREGATE_MANAGER_STATUS);
            java.time.Instant exp = parseTime(m.get("geni_expires"));
            if (exp != null)
                sliver.setExpirationDate(exp);
            Object op = m.get("geni_operational_status");
            if (op != null) {
                // Status is only set when the entry has an operational status; the expiration
                // above is updated either way.
                StatusDetails.SliverStatus st = toSliverStatus(alloc, op.toString());
                StatusDetails sd = new StatusDetails(st);
                sd.setSliverStatus(sliverUrn, st);
                // A null expiry is passed on as null when the time couldn't be read.
                sd.addExpires(exp == null ? null : java.util.Date.from(exp));
                sliver.setStatus(sd);
                sliver.setStatusString(alloc + "/" + op);
                // Merged only to serve as the fallback below and as a flag that at least one
                // status was read.
                sliceStatus = sliceStatus == null ? sd : StatusDetails.merge.apply(sliceStatus, sd);
            }
        }
        if (sliceStatus != null)
            slice.setStatus(slice.getSliversStream().map(Sliver::getStatus).filter(Objects::nonNull).reduce(StatusDetails.merge).orElse(sliceStatus));
    }

    /**
     * Only geni_notready depends on the allocation state: with geni_provisioned it gives CHANGING,
     * with geni_allocated UNINITIALISED; an unlisted value such as geni_stopping gives UNKNOWN.
     */
    static StatusDetails.SliverStatus toSliverStatus(String allocationStatus, String operationalStatus) {
        switch (operationalStatus) {
            case "geni_ready":
                return StatusDetails.SliverStatus.READY;
            case "geni_failed":
                return StatusDetails.SliverStatus.FAIL;
            case "geni_notready":
                return "geni_provisioned".equals(allocationStatus) ? StatusDetails.SliverStatus.CHANGING : StatusDetails.SliverStatus.UNINITIALISED;
            case "geni_configuring":
            case "geni_pending_allocation":
                return StatusDetails.SliverStatus.CHANGING;
            default:
                return StatusDetails.SliverStatus.UNKNOWN;
        }
    }

    @Nullable
    private static java.time.Instant parseTime(@Nullable Object o) {
        // Accepts a Date or any value whose text is an RFC 3339 time; null or a ParseException
        // gives null, and the callers then keep the old expiration.
        if (o == null)
            return null;
        if (o instanceof java.util.Date)
            return ((java.util.Date) o).toInstant();
        try {
            return RFC3339Util.rfc3339StringToDate(o.toString()).toInstant();
        } catch (ParseException e) {
            return null;
        }
    }
}
