/*
 * Implements the version 3 calls on top of the shared reply handling. Each public method puts its
 * optional arguments into an options Hashtable only when they are given, passes URN strings and
 * credential structs to executeXmlRpc, and supplies a converter that makeReply applies to a
 * successful value. Most converters share helpers: asMap insists on a struct, parseSlivers turns
 * geni_slivers arrays into SliverInfo lists, and toManifestInfo pairs a decompressed RSpec with
 * those slivers for Describe, Allocate and Provision. ConsoleURL, ListImages, DeleteImage and
 * CreateImage follow the same pattern, each with its own argument order and reply shape.
 */
package be.zalbera.ilabt.jfed.lowlevel.api;

import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.ApiMethod;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.lowlevel.connection.SfaConnection;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * Client of the GENI Aggregate Manager API version 3: GetVersion, ListResources, Describe,
 * Allocate, Provision, PerformOperationalAction, Status, Renew, Delete and CreateImage.
 * Credentials are sent as {geni_type, geni_version, geni_value} structs.
 */
public class AggregateManager3 extends AbstractGeniAggregateManager {

    @Inject
    public AggregateManager3(@Nullable Logger logger, @Nullable JFedPreferences jFedPreferences) {
        super(logger, 3, jFedPreferences);
    }

    @Override
    public String getName() {
        return "GENI AM API v3";
    }

    /** One sliver in a v3 reply (geni_slivers). */
    public static class SliverInfo {
        /**
         * Set for every instance that parseSlivers builds, because it skips slivers without
         * geni_sliver_urn.
         */
        private final String sliverUrn;
        @Nullable private final String allocationStatus;
        @Nullable private final String operationalStatus;
        /**
         * Null when geni_expires is absent or in neither accepted date format.
         */
        @Nullable private final Date expires;
        @Nullable private final String error;

        public SliverInfo(String sliverUrn, @Nullable String allocationStatus, @Nullable String operationalStatus, @Nullable Date expires, @Nullable String error) {
            this.sliverUrn = sliverUrn;
            this.allocationStatus = allocationStatus;
            this.operationalStatus = operationalStatus;
            this.expires = expires;
            this.error = error;
        }

        public String getSliverUrn() { return sliverUrn; }
        @Nullable public String getAllocationStatus() { return allocationStatus; }
        @Nullable public String getOperationalStatus() { return operationalStatus; }
        @Nullable public Date getExpires() { return expires; }
        @Nullable public String getError() { return error; }

        @Override
        public String toString() {
            // Leaves out expiry and error; a missing status prints as "null".
            return "SliverInfo{" + sliverUrn + " " + allocationStatus + "/" + operationalStatus + "}";
        }
    }

    /** Reply value of Allocate, Provision and Describe: the manifest RSpec and the slivers. */
    public static class ManifestInfo {
        @Nullable private final String manifestRspec;
        /**
         * An unmodifiable empty list when the reply has no geni_slivers array or list.
         */
        @Nonnull private final List<SliverInfo> slivers;

        public ManifestInfo(@Nullable String manifestRspec, @Nonnull List<SliverInfo> slivers) {
            this.manifestRspec = manifestRspec;
            this.slivers = slivers;
        }

        @Nullable public String getManifestRspec() { return manifestRspec; }
        @Nonnull public List<SliverInfo> getSlivers() { return slivers; }
    }

    /** Reply value of Status: the slice URN and its slivers. */
    public static class StatusInfo {
        /**
         * Taken from the geni_urn of the Status value; null when absent.
         */
        @Nullable private final String sliceUrn;
        @Nonnull private final List<SliverInfo> slivers;

        public StatusInfo(@Nullable String sliceUrn, @Nonnull List<SliverInfo> slivers) {
            this.sliceUrn = sliceUrn;
            this.slivers = slivers;
        }

        @Nullable public String getSliceUrn() { return sliceUrn; }
        @Nonnull public List<SliverInfo> getSlivers() { return slivers; }
    }

    /** Reply value of CreateImage: the URN and URL of the new image. */
    public static class ImageInfo {
        private final String imageUrn;
        @Nullable private final String imageUrl;

        public ImageInfo(String imageUrn, @Nullable String imageUrl) {
            this.imageUrn = imageUrn;
            this.imageUrl = imageUrl;
        }

        public String getImageUrn() { return imageUrn; }
        @Nullable public String getImageUrl() { return imageUrl; }
    }

    @Nonnull
    static List<SliverInfo> parseSlivers(@Nullable Object o) {
        if (!(o instanceof Object[]) && !(o instanceof List))
            return Collections.emptyList();
        List<SliverInfo> res = new ArrayList<>();
        // Arrays are wrapped with Arrays.asList so both input shapes go through the same loop.
        Iterable<?> items = o instanceof Object[] ? java.util.Arrays.asList((Object[]) o) : (List<?>) o;
        for (Object item : items) {
            if (!(item instanceof Map)) continue;
            Map<?, ?> m = (Map<?, ?>) item;
            Object urn = m.get("geni_sliver_urn");
            if (urn == null) continue;
            // geni_expires goes through stringToDate, so an unparsable time becomes null instead
            // of failing the reply.
            res.add(new SliverInfo(urn.toString(), str(m.get("geni_allocation_status")), str(m.get("geni_operational_status")),
                    stringToDate(m.get("geni_expires")), str(m.get("geni_error"))));
        }
        return res;
    }

    @Nullable
    private static String str(@Nullable Object o) {
        return o == null ? null : o.toString();
    }

    /**
     * Converters call this wherever a struct is required. Any other value, null included, fails
     * the conversion with a JFedException that names the value.
     */
    private static Map<?, ?> asMap(Object value) throws JFedException {
        if (!(value instanceof Map))
            throw new JFedException("Expected a struct as reply value, got " + value);
        return (Map<?, ?>) value;
    }

    private static ManifestInfo toManifestInfo(Object value) throws JFedException {
        Map<?, ?> m = asMap(value);
        // A missing geni_rspec gives a null manifest, plain XML is kept as is, and compressed text
        // is inflated. Content that is neither XML nor decodable throws.
        return new ManifestInfo(decompressRspec(m.get("geni_rspec")), parseSlivers(m.get("geni_slivers")));
    }

    /**
     * Turns the URN list into an array of strings for the urns argument; an empty list sends an
     * empty array.
     */
    private static Vector<Object> urnStrings(List<GeniUrn> urns) {
        Vector<Object> res = new Vector<>();
        for (GeniUrn u : urns)
            res.add(u.toString());
        return res;
    }

    /**
     * Builds the geni_rspec_version struct; for example, type "GENI" and version "3" give {type:
     * GENI, version: 3}.
     */
    private static Hashtable<String, Object> rspecVersion(String type, String version) {
        Hashtable<String, Object> h = new Hashtable<>();
        h.put("type", type);
        h.put("version", version);
        return h;
    }

    @ApiMethod(order = 1, hint = "GetVersion: information about the AM and the API versions and RSpec types it supports.")
    public AggregateManagerReply<Hashtable<String, Object>> getVersion(@Nonnull SfaConnection con) throws JFedException {
        return executeXmlRpc(con, "getVersion", "GetVersion", args(), makeMethodParameters(), d -> makeReply(d, v -> {
            // A Hashtable value is returned as is, without a copy. Any other struct is copied, and
            // a non-struct makes asMap throw.
            @SuppressWarnings("unchecked") Hashtable<String, Object> h = v instanceof Hashtable ? (Hashtable<String, Object>) v : new Hashtable<>((Map<String, Object>) asMap(v));
            return h;
        }));
    }

    @ApiMethod(order = 2, hint = "ListResources: the advertisement RSpec of the AM.")
    public AggregateManagerReply<String> listResources(@Nonnull SfaConnection con, @Nonnull List<AnyCredential> credentials,
                                                       @Nonnull String rspecType, @Nonnull String rspecVersion,
                                                       @Nullable Boolean available, @Nullable Boolean compressed) throws JFedException {
        Hashtable<String, Object> options = new Hashtable<>();
        // geni_rspec_version is always sent. geni_available and geni_compressed are sent only when
        // non-null, so passing null leaves them out of the request.
        options.put("geni_rspec_version", rspecVersion(rspecType, rspecVersion));
        if (available != null) options.put("geni_available", available);
        if (compressed != null) options.put("geni_compressed", compressed);
        // The reply RSpec goes through decompressRspec, which accepts either form whatever the
        // compressed flag asked for.
        return executeXmlRpc(con, "listResources", "ListResources", args(credentialsToStructs(credentials), options),
                makeMethodParameters("credentialList", credentials, "rspecType", rspecType, "rspecVersion", rspecVersion,
                        "available", available, "compressed", compressed),
                d -> makeReply(d, AbstractGeniAggregateManager::decompressRspec));
    }

    @ApiMethod(order = 3, hint = "Describe: the manifest RSpec of the given slice or slivers.")
    public AggregateManagerReply<ManifestInfo> describe(@Nonnull SfaConnection con, @Nonnull List<GeniUrn> urns, @Nonnull List<AnyCredential> credentials,
                                                        @Nonnull String rspecType, @Nonnull String rspecVersion) throws JFedException {
        Hashtable<String, Object> options = new Hashtable<>();
        // Describe sends only geni_rspec_version as an option. Its value must be a struct, or
        // toManifestInfo throws.
        options.put("geni_rspec_version", rspecVersion(rspecType, rspecVersion));
        return executeXmlRpc(con, "describe", "Describe", args(urnStrings(urns), credentialsToStructs(credentials), options),
                makeMethodParameters("urns", urns, "credentialList", credentials, "rspecType", rspecType, "rspecVersion", rspecVersion),
                d -> makeReply(d, AggregateManager3::toManifestInfo));
    }

    /**
     * @param startTime optional requested start (reservations), sent as geni_start_time
     * @param endTime   optional requested expiration, sent as geni_end_time
     */
    @ApiMethod(order = 4, hint = "Allocate: reserve the resources of a request RSpec for a slice.")
    public AggregateManagerReply<ManifestInfo> allocate(@Nonnull SfaConnection con, @Nonnull List<AnyCredential> credentials, @Nonnull GeniUrn sliceUrn,
                                                        @Nonnull String requestRspec, @Nullable Date startTime, @Nullable Date endTime) throws JFedException {
        Hashtable<String, Object> options = new Hashtable<>();
        // Both times are sent as RFC 3339 strings, and only when set.
        if (startTime != null) options.put("geni_start_time", dateToString(startTime));
        if (endTime != null) options.put("geni_end_time", dateToString(endTime));
        // The four arguments are the slice URN, the credential structs, the request RSpec text and
        // the options, in that order.
        return executeXmlRpc(con, "allocate", "Allocate", args(sliceUrn.toString(), credentialsToStructs(credentials), requestRspec, options),
                makeMethodParameters("sliceUrn", sliceUrn, "credentialList", credentials, "rspec", requestRspec, "startTime", startTime, "endTime", endTime),
                d -> makeReply(d, AggregateManager3::toManifestInfo));
    }

    @ApiMethod(order = 5, hint = "Provision: instantiate allocated slivers and create the given users on them.")
    public AggregateManagerReply<ManifestInfo> provision(@Nonnull SfaConnection con, @Nonnull List<GeniUrn> urns, @Nonnull List<AnyCredential> credentials,
                                                         @Nonnull String rspecType, @Nonnull String rspecVersion, @Nullable Boolean bestEffort,
                                                         @Nullable Date endTime, @Nullable List<UserSpec> users) throws JFedException {
        Hashtable<String, Object> options = new Hashtable<>();
        options.put("geni_rspec_version", rspecVersion(rspecType, rspecVersion));
        if (bestEffort != null) options.put("geni_best_effort", bestEffort);
        if (endTime != null) options.put("geni_end_time", dateToString(endTime));
        // geni_users is added only when users is non-null. An empty list still sends an empty
        // geni_users array, which is not the same request as leaving the option out.
        if (users != null) {
            Vector<Object> geniUsers = new Vector<>();
            for (UserSpec u : users) {
                // Uses the same {urn, keys} user struct that the version 2 CreateSliver call
                // sends.
                Hashtable<String, Object> h = new Hashtable<>();
                h.put("urn", u.getUrn());
                h.put("keys", new Vector<Object>(u.getSshKeys()));
                geniUsers.add(h);
            }
            options.put("geni_users", geniUsers);
        }
        return executeXmlRpc(con, "provision", "Provision", args(urnStrings(urns), credentialsToStructs(credentials), options),
                makeMethodParameters("urns", urns, "credentialList", credentials, "rspecType", rspecType, "rspecVersion", rspecVersion,
                        "bestEffort", bestEffort, "endTime", endTime, "users", users),
                d -> makeReply(d, AggregateManager3::toManifestInfo));
    }

    @ApiMethod(order = 6, hint = "Status: allocation and operational status of the given slice or slivers.")
    public AggregateManagerReply<StatusInfo> status(@Nonnull SfaConnection con, @Nonnull List<GeniUrn> urns, @Nonnull List<AnyCredential> credentials,
                                                    @Nullable Boolean bestEffort) throws JFedException {
        Hashtable<String, Object> options = new Hashtable<>();
        // Status sends only geni_best_effort, and only when given.
        if (bestEffort != null) options.put("geni_best_effort", bestEffort);
        return executeXmlRpc(con, "status", "Status", args(urnStrings(urns), credentialsToStructs(credentials), options),
                makeMethodParameters("urns", urns, "credentialList", credentials, "bestEffort", bestEffort),
                d -> makeReply(d, v -> {
                    Map<?, ?> m = asMap(v);
                    // A missing geni_urn gives a null slice URN, and missing geni_slivers gives an
                    // empty list; neither is an error.
                    return new StatusInfo(str(m.get("geni_urn")), parseSlivers(m.get("geni_slivers")));
                }));
    }

    @ApiMethod(order = 7, hint = "PerformOperationalAction: geni_start, geni_restart, geni_stop or an AM specific action.")
    public AggregateManagerReply<List<SliverInfo>> performOperationalAction(@Nonnull SfaConnection con, @Nonnull List<GeniUrn> urns,
                                                                            @Nonnull List<AnyCredential> credentials, @Nonnull String action,
                                                                            @Nullable Boolean bestEffort) throws JFedException {
        // Delegates with no extra options.
        return performOperationalAction(con, urns, credentials, action, bestEffort, null);
    }

    /** PerformOperationalAction with AM specific options (e.g. geni_sharelan_token and geni_sharelan_lanname). */
    public AggregateManagerReply<List<SliverInfo>> performOperationalAction(@Nonnull SfaConnection con, @Nonnull List<GeniUrn> urns,
                                                                            @Nonnull List<AnyCredential> credentials, @Nonnull String action,
                                                                            @Nullable Boolean bestEffort, @Nullable Map<String, ?> extraOptions) throws JFedException {
        Hashtable<String, Object> options = new Hashtable<>();
        if (bestEffort != null) options.put("geni_best_effort", bestEffort);
        // Extra options are added after geni_best_effort, so a geni_best_effort key in
        // extraOptions replaces the bestEffort argument. A null key or value in extraOptions makes
        // Hashtable.putAll throw NullPointerException.
        if (extraOptions != null) options.putAll(extraOptions);
        // The reply value is read directly as a sliver array by parseSlivers.
        return executeXmlRpc(con, "performOperationalAction", "PerformOperationalAction",
                args(urnStrings(urns), credentialsToStructs(credentials), action, options),
                makeMethodParameters("urns", urns, "credentialList", credentials, "action", action, "bestEffort", bestEffort),
                d -> makeReply(d, AggregateManager3::parseSlivers));
    }

    @ApiMethod(order = 8, hint = "Renew: set a new expiration time for the given slice or slivers.")
    public AggregateManagerReply<List<SliverInfo>> renew(@Nonnull SfaConnection con, @Nonnull List<GeniUrn> urns, @Nonnull List<AnyCredential> credentials,
                                                         @Nonnull Date expirationTime, @Nullable Boolean bestEffort) throws JFedException {
        Hashtable<String, Object> options = new Hashtable<>();
        if (bestEffort != null) options.put("geni_best_effort", bestEffort);
        // Renew takes the expiration as its third argument, before the options, as RFC 3339 text.
        // Its value is the sliver list.
        return executeXmlRpc(con, "renew", "Renew", args(urnStrings(urns), credentialsToStructs(credentials), dateToString(expirationTime), options),
                makeMethodParameters("urns", urns, "credentialList", credentials, "expirationTime", expirationTime, "bestEffort", bestEffort),
                d -> makeReply(d, AggregateManager3::parseSlivers));
    }

    @ApiMethod(order = 9, hint = "Delete: release the given slice or slivers.")
    public AggregateManagerReply<List<SliverInfo>> delete(@Nonnull SfaConnection con, @Nonnull List<GeniUrn> urns, @Nonnull List<AnyCredential> credentials,
                                                          @Nullable Boolean bestEffort) throws JFedException {
        Hashtable<String, Object> options = new Hashtable<>();
        if (bestEffort != null) options.put("geni_best_effort", bestEffort);
        // The value is read by parseSlivers alone, so a value that is not an array or list gives
        // an empty list.
        return executeXmlRpc(con, "delete", "Delete", args(urnStrings(urns), credentialsToStructs(credentials), options),
                makeMethodParameters("urns", urns, "credentialList", credentials, "bestEffort", bestEffort),
                d -> makeReply(d, AggregateManager3::parseSlivers));
    }

    @ApiMethod(order = 11, hint = "ConsoleURL: the URL of the web console of a sliver (ProtoGENI/Emulab AMs).")
    public AggregateManagerReply<String> consoleUrl(@Nonnull SfaConnection con, @Nonnull GeniUrn sliverUrn, @Nonnull List<AnyCredential> credentials) throws JFedException {
        // ConsoleURL takes a single sliver URN and credentials with no options struct. The
        // converter returns the value's text.
        return executeXmlRpc(con, "consoleUrl", "ConsoleURL", args(sliverUrn.toString(), credentialsToStructs(credentials)),
                makeMethodParameters("sliverUrn", sliverUrn, "credentialList", credentials),
                d -> makeReply(d, v -> v == null ? null : v.toString()));
    }

    @ApiMethod(order = 12, hint = "ListImages: the disk images a user created (ProtoGENI/Emulab AMs).")
    public AggregateManagerReply<List<ImageInfo>> listImages(@Nonnull SfaConnection con, @Nonnull GeniUrn creatorUrn, @Nonnull List<AnyCredential> credentials) throws JFedException {
        return executeXmlRpc(con, "listImages", "ListImages", args(creatorUrn.toString(), credentialsToStructs(credentials), new Hashtable<String, Object>()),
                makeMethodParameters("creatorUrn", creatorUrn, "credentialList", credentials),
                d -> makeReply(d, v -> {
                    List<ImageInfo> res = new ArrayList<>();
                    // An Object[] or List value is read; anything else gives an empty list.
                    List<?> list = v instanceof Object[] ? java.util.Arrays.asList((Object[]) v) : v instanceof List ? (List<?>) v : new ArrayList<>();
                    for (Object o : list) {
                        // Every element must be a struct, or the whole conversion fails. Structs
                        // without urn are skipped.
                        Map<?, ?> m = asMap(o);
                        if (m.get("urn") != null)
                            res.add(new ImageInfo(str(m.get("urn")), str(m.get("url"))));
                    }
                    return res;
                }));
    }

    @ApiMethod(order = 13, hint = "DeleteImage: delete a disk image the user created.")
    public AggregateManagerReply<Object> deleteImage(@Nonnull SfaConnection con, @Nonnull GeniUrn imageUrn, @Nonnull List<AnyCredential> credentials) throws JFedException {
        // The value is passed through unconverted.
        return executeXmlRpc(con, "deleteImage", "DeleteImage", args(imageUrn.toString(), credentialsToStructs(credentials), new Hashtable<String, Object>()),
                makeMethodParameters("imageUrn", imageUrn, "credentialList", credentials),
                d -> makeReply(d, v -> v));
    }

    @ApiMethod(order = 10, hint = "CreateImage: save the disk of a sliver as a new image.")
    public AggregateManagerReply<ImageInfo> createImage(@Nonnull SfaConnection con, @Nonnull GeniUrn sliceUrn, @Nonnull String imageName,
                                                        @Nonnull GeniUrn sliverUrn, @Nonnull List<AnyCredential> credentials,
                                                        boolean global, boolean updatePrepare) throws JFedException {
        Hashtable<String, Object> options = new Hashtable<>();
        // global is always sent, as true or false. update_prepare is sent only when requested, and
        // never as false.
        options.put("global", global);
        if (updatePrepare) options.put("update_prepare", true);
        return executeXmlRpc(con, "createImage", "CreateImage",
                args(sliceUrn.toString(), imageName, sliverUrn.toString(), credentialsToStructs(credentials), options),
                makeMethodParameters("sliceUrn", sliceUrn, "imageName", imageName, "sliverUrn", sliverUrn, "credentialList", credentials,
                        "global", global, "updatePrepare", updatePrepare),
                d -> makeReply(d, v -> {
                    // Two reply shapes are read. An array [urn, url] gives both values, and a
                    // one-element array gives a null URL. Otherwise the value must be a struct
                    // with image_urn and image_url, so an empty array falls through to asMap and
                    // fails.
                    if (v instanceof Object[] && ((Object[]) v).length > 0)
                        return new ImageInfo(((Object[]) v)[0].toString(), ((Object[]) v).length > 1 ? str(((Object[]) v)[1]) : null);
                    Map<?, ?> m = asMap(v);
                    // In the struct form, a missing image_urn gives a null URN.
                    return new ImageInfo(str(m.get("image_urn")), str(m.get("image_url")));
                }));
    }
}
