/*
 * Builds XML-RPC calls to a slice authority of the Common Federation API v2. Create and update
 * calls put their values in a "fields" struct nested under the "fields" key of the options
 * argument. Membership and lookup-for calls take the object type (SLICE or PROJECT) as their first
 * argument, and modify_membership also prefixes its struct keys with that type. Each call hands
 * executeXmlRpc a lambda that converts the reply value. The class holds no state of its own.
 */
package be.zalbera.ilabt.jfed.lowlevel.api;

import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.ApiMethod;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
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
 * Client of the slice authority of the Common Federation API v2: slices, their credentials and
 * members, projects and sliver info (which aggregates a slice has slivers at).
 */
public class FederationSliceAuthorityApi2 extends AbstractFederationApi {

    /**
     * The API is identified as GENI_CH_SA version 2. Logger and preferences may be null.
     */
    @Inject
    public FederationSliceAuthorityApi2(@Nullable Logger logger, @Nullable JFedPreferences jFedPreferences) {
        super(logger, new ApiInfo.Api(ApiInfo.ApiName.GENI_CH_SA, 2), jFedPreferences);
    }

    @Override
    public String getName() {
        return "Federation Slice Authority API v2";
    }

    /** Creates a slice in a project; the value holds the new slice's fields (SLICE_URN, SLICE_EXPIRATION...). */
    @ApiMethod(order = 1, hint = "create SLICE")
    public FederationApiReply<Map<String, Object>> createSlice(@Nonnull SfaConnection con, @Nonnull List<AnyCredential> credentials, @Nonnull String sliceName,
                                                               @Nullable GeniUrn projectUrn, @Nullable Date expiration, @Nullable String description) throws JFedException {
        // SLICE_NAME is always sent. The optional values are added only when non-null, because
        // Hashtable.put throws NullPointerException on a null value.
        Hashtable<String, Object> fields = new Hashtable<>();
        fields.put("SLICE_NAME", sliceName);
        if (projectUrn != null) fields.put("SLICE_PROJECT_URN", projectUrn.toString());
        // Dates are formatted with AbstractGeniAggregateManager.dateToString, the same formatter
        // used by createSliverInfo and updateSlice.
        if (expiration != null) fields.put("SLICE_EXPIRATION", AbstractGeniAggregateManager.dateToString(expiration));
        if (description != null) fields.put("SLICE_DESCRIPTION", description);
        Hashtable<String, Object> options = new Hashtable<>();
        options.put("fields", fields);
        // A create call has no target URN: type, credential structs, options.
        return executeXmlRpc(con, "createSlice", "create", args("SLICE", credentialsToStructs(credentials), options),
                makeMethodParameters("credentialList", credentials, "sliceName", sliceName, "projectUrn", projectUrn, "expiration", expiration, "description", description),
                d -> makeReply(d, v -> {
                    // The value is cast to a map without a check. A non-struct reply value throws
                    // ClassCastException inside the converter.
                    @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) v;
                    return m;
                }));
    }

    /** Registers slivers of a slice at an aggregate (create SLIVER_INFO, one call per sliver). */
    @ApiMethod(order = 8, hint = "create SLIVER_INFO")
    public FederationApiReply<Object> createSliverInfo(@Nonnull SfaConnection con, @Nonnull List<AnyCredential> credentials, @Nonnull GeniUrn sliceUrn,
                                                       @Nonnull GeniUrn sliverUrn, @Nonnull GeniUrn aggregateUrn, @Nonnull GeniUrn creatorUrn,
                                                       @Nonnull Date expiration) throws JFedException {
        // All five fields are required. A null argument would make Hashtable.put throw
        // NullPointerException before any call is made.
        Hashtable<String, Object> fields = new Hashtable<>();
        fields.put("SLIVER_INFO_SLICE_URN", sliceUrn.toString());
        fields.put("SLIVER_INFO_URN", sliverUrn.toString());
        fields.put("SLIVER_INFO_AGGREGATE_URN", aggregateUrn.toString());
        fields.put("SLIVER_INFO_CREATOR_URN", creatorUrn.toString());
        fields.put("SLIVER_INFO_EXPIRATION", AbstractGeniAggregateManager.dateToString(expiration));
        Hashtable<String, Object> options = new Hashtable<>();
        options.put("fields", fields);
        // Sends type SLIVER_INFO, credentials and options. The reply value is returned unchanged.
        return executeXmlRpc(con, "createSliverInfo", "create", args("SLIVER_INFO", credentialsToStructs(credentials), options),
                makeMethodParameters("credentialList", credentials, "sliceUrn", sliceUrn, "sliverUrn", sliverUrn, "aggregateUrn", aggregateUrn, "expiration", expiration),
                d -> makeReply(d, v -> v));
    }

    /** Removes the registration of a sliver (delete SLIVER_INFO). */
    @ApiMethod(order = 9, hint = "delete SLIVER_INFO")
    public FederationApiReply<Object> deleteSliverInfo(@Nonnull SfaConnection con, @Nonnull List<AnyCredential> credentials, @Nonnull GeniUrn sliverUrn) throws JFedException {
        // For delete, the sliver URN is the target and sits between the type and the credentials,
        // followed by an empty options struct.
        return executeXmlRpc(con, "deleteSliverInfo", "delete", args("SLIVER_INFO", sliverUrn.toString(), credentialsToStructs(credentials), new Hashtable<String, Object>()),
                makeMethodParameters("credentialList", credentials, "sliverUrn", sliverUrn),
                d -> makeReply(d, v -> v));
    }

    /** Sets a new SLICE_EXPIRATION (renew) of a slice. */
    @ApiMethod(order = 7, hint = "update SLICE (renew)")
    public FederationApiReply<Object> updateSlice(@Nonnull SfaConnection con, @Nonnull List<AnyCredential> credentials, @Nonnull GeniUrn sliceUrn,
                                                  @Nonnull Date expiration) throws JFedException {
        // Only SLICE_EXPIRATION is sent, so no other slice field is changed by this call.
        Hashtable<String, Object> fields = new Hashtable<>();
        fields.put("SLICE_EXPIRATION", AbstractGeniAggregateManager.dateToString(expiration));
        Hashtable<String, Object> options = new Hashtable<>();
        options.put("fields", fields);
        // For update, the slice URN is the target: type, slice URN, credential structs, options.
        return executeXmlRpc(con, "updateSlice", "update", args("SLICE", sliceUrn.toString(), credentialsToStructs(credentials), options),
                makeMethodParameters("credentialList", credentials, "sliceUrn", sliceUrn, "expiration", expiration),
                d -> makeReply(d, v -> v));
    }

    @ApiMethod(order = 2, hint = "get_credentials for a slice")
    public FederationApiReply<List<AnyCredential>> getCredentials(@Nonnull SfaConnection con, @Nonnull List<AnyCredential> credentials, @Nonnull GeniUrn sliceUrn) throws JFedException {
        // The slice URN comes first, then the credentials and an empty options struct. The reply
        // is converted to credentials labelled with the slice URN.
        return executeXmlRpc(con, "getCredentials", "get_credentials", args(sliceUrn.toString(), credentialsToStructs(credentials), new Hashtable<String, Object>()),
                makeMethodParameters("credentialList", credentials, "sliceUrn", sliceUrn),
                d -> makeReply(d, v -> toCredentials(v, "slice credential for " + sliceUrn)));
    }

    /** Slices or projects (type SLICE or PROJECT) a member belongs to: {SLICE_URN, SLICE_ROLE, EXPIRED} structs. */
    @ApiMethod(order = 3, hint = "lookup_for_member")
    public FederationApiReply<List<Map<String, Object>>> lookupForMember(@Nonnull SfaConnection con, @Nonnull String type, @Nonnull List<AnyCredential> credentials,
                                                                         @Nonnull GeniUrn memberUrn) throws JFedException {
        // Argument order is type, member URN, credential structs, empty options. The reply is
        // converted to a list of structs by toStructList.
        return executeXmlRpc(con, "lookupForMember", "lookup_for_member", args(type, memberUrn.toString(), credentialsToStructs(credentials), new Hashtable<String, Object>()),
                makeMethodParameters("type", type, "credentialList", credentials, "memberUrn", memberUrn),
                d -> makeReply(d, AbstractFederationApi::toStructList));
    }

    /** Members of a slice or project (type SLICE or PROJECT): {SLICE_MEMBER, SLICE_ROLE} structs. */
    @ApiMethod(order = 4, hint = "lookup_members")
    public FederationApiReply<List<Map<String, Object>>> lookupMembers(@Nonnull SfaConnection con, @Nonnull String type, @Nonnull List<AnyCredential> credentials,
                                                                       @Nonnull GeniUrn urn) throws JFedException {
        // Same shape as lookupForMember, but the URN is that of the slice or project whose members
        // are listed.
        return executeXmlRpc(con, "lookupMembers", "lookup_members", args(type, urn.toString(), credentialsToStructs(credentials), new Hashtable<String, Object>()),
                makeMethodParameters("type", type, "credentialList", credentials, "urn", urn),
                d -> makeReply(d, AbstractFederationApi::toStructList));
    }

    /** Adds members (URN to role, e.g. MEMBER) to a slice or project. */
    @ApiMethod(order = 5, hint = "modify_membership")
    public FederationApiReply<Object> addMembers(@Nonnull SfaConnection con, @Nonnull String type, @Nonnull List<AnyCredential> credentials,
                                                 @Nonnull GeniUrn urn, @Nonnull Map<GeniUrn, String> membersToAdd) throws JFedException {
        // Each map entry becomes one struct whose keys carry the type as prefix. For example, type
        // "SLICE" with entry (alice → "MEMBER") gives {SLICE_MEMBER: alice's URN, SLICE_ROLE:
        // "MEMBER"}. A null role would make Hashtable.put throw. Because the input is a map, each
        // member URN appears at most once.
        Vector<Object> add = new Vector<>();
        for (Map.Entry<GeniUrn, String> m : membersToAdd.entrySet()) {
            Hashtable<String, Object> h = new Hashtable<>();
            h.put(type + "_MEMBER", m.getKey().toString());
            h.put(type + "_ROLE", m.getValue());
            add.add(h);
        }
        Hashtable<String, Object> options = new Hashtable<>();
        // An empty membersToAdd still sends members_to_add, as an empty vector.
        options.put("members_to_add", add);
        return executeXmlRpc(con, "addMembers", "modify_membership", args(type, urn.toString(), credentialsToStructs(credentials), options),
                makeMethodParameters("type", type, "credentialList", credentials, "urn", urn, "membersToAdd", membersToAdd),
                d -> makeReply(d, v -> v));
    }

    /** Removes members from a slice or project. */
    @ApiMethod(order = 10, hint = "modify_membership (remove)")
    public FederationApiReply<Object> removeMembers(@Nonnull SfaConnection con, @Nonnull String type, @Nonnull List<AnyCredential> credentials,
                                                    @Nonnull GeniUrn urn, @Nonnull List<GeniUrn> membersToRemove) throws JFedException {
        // Removal sends bare URN strings, with no role and no type-prefixed struct.
        Vector<Object> remove = new Vector<>();
        for (GeniUrn m : membersToRemove)
            remove.add(m.toString());
        Hashtable<String, Object> options = new Hashtable<>();
        options.put("members_to_remove", remove);
        return executeXmlRpc(con, "removeMembers", "modify_membership", args(type, urn.toString(), credentialsToStructs(credentials), options),
                makeMethodParameters("type", type, "credentialList", credentials, "urn", urn, "membersToRemove", membersToRemove),
                d -> makeReply(d, v -> v));
    }

    @ApiMethod(order = 6, hint = "lookup PROJECT")
    public FederationApiReply<ProjectInfoList> lookupProject(@Nonnull SfaConnection con, @Nonnull List<AnyCredential> credentials,
                                                             @Nullable Map<String, ?> match, @Nullable List<String> filter,
                                                             @Nullable Map<String, ?> extraOptions) throws JFedException {
        // Same argument layout as lookupMember, with type PROJECT.
        return executeXmlRpc(con, "lookupProject", "lookup", args("PROJECT", credentialsToStructs(credentials), lookupOptions(match, filter, extraOptions)),
                makeMethodParameters("credentialList", credentials, "match", match, "filter", filter, "extraOptions", extraOptions),
                d -> makeReply(d, v -> {
                    ProjectInfoList res = new ProjectInfoList();
                    // The reply map's keys are ignored. Only the field structs become ProjectInfo
                    // entries, in the map's iteration order.
                    for (Map<String, Object> fields : toObjectMap(v).values())
                        res.add(new ProjectInfo(fields));
                    return res;
                }));
    }
}
