/*
 * Builds the version 2 call arguments (slice URN strings, credential strings, option structs and
 * user structs) and passes each call to executeXmlRpc. With it go named parameters from
 * makeMethodParameters and a lambda that turns the call details into a typed reply through
 * makeReply. Each converter decides what the reply value becomes: a Hashtable for GetVersion,
 * RSpec text for ListResources and CreateSliver, a SliverStatusInfo for SliverStatus, and a
 * Boolean for RenewSliver and DeleteSliver.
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

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * Client of the GENI Aggregate Manager API version 2: GetVersion, ListResources, CreateSliver,
 * SliverStatus, RenewSliver and DeleteSliver. Credentials are sent as XML strings.
 */
public class AggregateManager2 extends AbstractGeniAggregateManager {

    @Inject
    public AggregateManager2(@Nullable Logger logger, @Nullable JFedPreferences jFedPreferences) {
        super(logger, 2, jFedPreferences);
    }

    @Override
    public String getName() {
        return "GENI AM API v2";
    }

    /** The SliverStatus value: the slice status and one status (and error) per resource. */
    public static class SliverStatusInfo {
        private final String status;
        /**
         * Filled by the sliverStatus converter in the order the AM lists its resources; a repeated
         * geni_urn overwrites the earlier entry. The getters return these live maps, not copies.
         */
        private final Map<String, String> resourceStatus = new java.util.LinkedHashMap<>();
        /**
         * Holds an entry only for resources whose geni_error is present and non-empty.
         */
        private final Map<String, String> resourceError = new java.util.LinkedHashMap<>();

        public SliverStatusInfo(String status) {
            this.status = status;
        }

        public String getStatus() { return status; }
        /** geni_status per geni_urn of each resource. */
        public Map<String, String> getResourceStatus() { return resourceStatus; }
        public Map<String, String> getResourceError() { return resourceError; }
    }

    /**
     * The RSpec version is fixed to type GENI, version 3. geni_slice_urn and geni_available are
     * added only when given, so a null slice URN requests the advertisement and a null available
     * flag leaves that option out entirely.
     */
    private static Hashtable<String, Object> options(@Nullable GeniUrn sliceUrn, @Nullable Boolean available) {
        Hashtable<String, Object> options = new Hashtable<>();
        Hashtable<String, Object> v = new Hashtable<>();
        v.put("type", "GENI");
        v.put("version", "3");
        options.put("geni_rspec_version", v);
        if (sliceUrn != null) options.put("geni_slice_urn", sliceUrn.toString());
        if (available != null) options.put("geni_available", available);
        return options;
    }

    @ApiMethod(order = 1, hint = "GetVersion")
    public AggregateManagerReply<Hashtable<String, Object>> getVersion(@Nonnull SfaConnection con) throws JFedException {
        // The reply struct is copied into a new Hashtable, so a null key or value in it makes the
        // copy throw NullPointerException.
        return executeXmlRpc(con, "getVersion", "GetVersion", args(), makeMethodParameters(), d -> makeReply(d, v -> {
            @SuppressWarnings("unchecked") Hashtable<String, Object> h = new Hashtable<>((Map<String, Object>) v);
            return h;
        }));
    }

    /** Advertisement (sliceUrn null) or manifest (sliceUrn given) RSpec. */
    @ApiMethod(order = 2, hint = "ListResources")
    public AggregateManagerReply<String> listResources(@Nonnull SfaConnection con, @Nonnull List<AnyCredential> credentials,
                                                       @Nullable GeniUrn sliceUrn, @Nullable Boolean available) throws JFedException {
        // The RSpec in the value may arrive plain or compressed; decompressRspec handles both
        // forms.
        return executeXmlRpc(con, "listResources", "ListResources", args(credentialsToStrings(credentials), options(sliceUrn, available)),
                makeMethodParameters("credentialList", credentials, "sliceUrn", sliceUrn, "available", available),
                d -> makeReply(d, AbstractGeniAggregateManager::decompressRspec));
    }

    @ApiMethod(order = 3, hint = "CreateSliver")
    public AggregateManagerReply<String> createSliver(@Nonnull SfaConnection con, @Nonnull List<AnyCredential> credentials, @Nonnull GeniUrn sliceUrn,
                                                      @Nonnull String rspec, @Nonnull List<UserSpec> users) throws JFedException {
        // Each user becomes a struct {urn, keys}, with its SSH keys as an XML-RPC array. An empty
        // users list sends an empty array.
        Vector<Object> userStructs = new Vector<>();
        for (UserSpec u : users) {
            Hashtable<String, Object> h = new Hashtable<>();
            h.put("urn", u.getUrn());
            h.put("keys", new Vector<Object>(u.getSshKeys()));
            userStructs.add(h);
        }
        // The trailing empty Hashtable fills the options argument, which comes last.
        return executeXmlRpc(con, "createSliver", "CreateSliver",
                args(sliceUrn.toString(), credentialsToStrings(credentials), rspec, userStructs, new Hashtable<String, Object>()),
                makeMethodParameters("sliceUrn", sliceUrn, "credentialList", credentials, "rspec", rspec, "users", users),
                d -> makeReply(d, AbstractGeniAggregateManager::decompressRspec));
    }

    @ApiMethod(order = 4, hint = "SliverStatus")
    public AggregateManagerReply<SliverStatusInfo> sliverStatus(@Nonnull SfaConnection con, @Nonnull List<AnyCredential> credentials, @Nonnull GeniUrn sliceUrn) throws JFedException {
        return executeXmlRpc(con, "sliverStatus", "SliverStatus", args(sliceUrn.toString(), credentialsToStrings(credentials), new Hashtable<String, Object>()),
                makeMethodParameters("sliceUrn", sliceUrn, "credentialList", credentials),
                d -> makeReply(d, v -> {
                    Map<?, ?> m = (Map<?, ?>) v;
                    // String.valueOf turns a missing geni_status into the text "null" rather than
                    // a null reference.
                    SliverStatusInfo res = new SliverStatusInfo(String.valueOf(m.get("geni_status")));
                    Object resources = m.get("geni_resources");
                    // Only an Object[] array is read, so geni_resources in any other form leaves
                    // both maps empty. Entries that are not structs, or that lack geni_urn, are
                    // skipped.
                    if (resources instanceof Object[])
                        for (Object r : (Object[]) resources)
                            if (r instanceof Map && ((Map<?, ?>) r).get("geni_urn") != null) {
                                Map<?, ?> rm = (Map<?, ?>) r;
                                res.resourceStatus.put(rm.get("geni_urn").toString(), String.valueOf(rm.get("geni_status")));
                                // For example, {geni_urn: u, geni_status: failed, geni_error: ""}
                                // records status failed for u but no error.
                                if (rm.get("geni_error") != null && !rm.get("geni_error").toString().isEmpty())
                                    res.resourceError.put(rm.get("geni_urn").toString(), rm.get("geni_error").toString());
                            }
                    return res;
                }));
    }

    @ApiMethod(order = 5, hint = "RenewSliver")
    public AggregateManagerReply<Boolean> renewSliver(@Nonnull SfaConnection con, @Nonnull List<AnyCredential> credentials, @Nonnull GeniUrn sliceUrn,
                                                      @Nonnull Date expirationTime) throws JFedException {
        // The expiration is sent as RFC 3339 text. The converted value is true only when the reply
        // value is the Boolean true: a value of 1 or the string "true" gives false, and a failure
        // code leaves the value null.
        return executeXmlRpc(con, "renewSliver", "RenewSliver",
                args(sliceUrn.toString(), credentialsToStrings(credentials), dateToString(expirationTime), new Hashtable<String, Object>()),
                makeMethodParameters("sliceUrn", sliceUrn, "credentialList", credentials, "expirationTime", expirationTime),
                d -> makeReply(d, v -> Boolean.TRUE.equals(v)));
    }

    @ApiMethod(order = 6, hint = "DeleteSliver")
    public AggregateManagerReply<Boolean> deleteSliver(@Nonnull SfaConnection con, @Nonnull List<AnyCredential> credentials, @Nonnull GeniUrn sliceUrn) throws JFedException {
        // Same Boolean rule as renewSliver: only a Boolean true value counts as true.
        return executeXmlRpc(con, "deleteSliver", "DeleteSliver", args(sliceUrn.toString(), credentialsToStrings(credentials), new Hashtable<String, Object>()),
                makeMethodParameters("sliceUrn", sliceUrn, "credentialList", credentials),
                d -> makeReply(d, v -> Boolean.TRUE.equals(v)));
    }
}
