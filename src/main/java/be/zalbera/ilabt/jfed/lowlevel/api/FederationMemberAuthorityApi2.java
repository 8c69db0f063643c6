/*
 * Wraps member-authority calls of the Common Federation API v2 as XML-RPC requests sent through
 * the inherited executeXmlRpc. Each method passes a log name, the remote method name, positional
 * arguments, name/value pairs of its own parameters, and a lambda that turns the reply value into
 * a typed result. lookupKeys instead delegates to the inherited lookup helper with a KEY_MEMBER
 * match. The class keeps no state of its own beyond what the constructor hands to the superclass.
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

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * Client of the member authority of the Common Federation API v2: user credentials, members and
 * their SSH keys.
 */
public class FederationMemberAuthorityApi2 extends AbstractFederationApi {

    /**
     * Logger and preferences may both be null. The API is identified as GENI_CH_MA version 2.
     */
    @Inject
    public FederationMemberAuthorityApi2(@Nullable Logger logger, @Nullable JFedPreferences jFedPreferences) {
        super(logger, new ApiInfo.Api(ApiInfo.ApiName.GENI_CH_MA, 2), jFedPreferences);
    }

    @Override
    public String getName() {
        return "Federation Member Authority API v2";
    }

    /** The user credential(s) of a member; credentials may be empty (the client certificate identifies the caller). */
    @ApiMethod(order = 1, hint = "get_credentials for a member")
    public FederationApiReply<List<AnyCredential>> getCredentials(@Nonnull SfaConnection con, @Nonnull GeniUrn memberUrn, @Nonnull List<AnyCredential> credentials) throws JFedException {
        // Argument order is member URN string, credential structs, then an empty options struct.
        // The reply value is converted to credentials, with a label naming the member for messages
        // about that conversion.
        return executeXmlRpc(con, "getCredentials", "get_credentials", args(memberUrn.toString(), credentialsToStructs(credentials), new Hashtable<String, Object>()),
                makeMethodParameters("memberUrn", memberUrn, "credentialList", credentials),
                d -> makeReply(d, v -> toCredentials(v, "user credential for " + memberUrn)));
    }

    @ApiMethod(order = 2, hint = "lookup MEMBER")
    public FederationApiReply<MemberInfoList> lookupMember(@Nonnull SfaConnection con, @Nonnull List<AnyCredential> credentials,
                                                           @Nullable Map<String, ?> match, @Nullable List<String> filter,
                                                           @Nullable Map<String, ?> extraOptions) throws JFedException {
        // The object type "MEMBER" goes first, with no target URN. Options are built from match,
        // filter and extraOptions, each of which may be null.
        return executeXmlRpc(con, "lookupMember", "lookup", args("MEMBER", credentialsToStructs(credentials), lookupOptions(match, filter, extraOptions)),
                makeMethodParameters("credentialList", credentials, "match", match, "filter", filter, "extraOptions", extraOptions),
                d -> makeReply(d, v -> {
                    MemberInfoList res = new MemberInfoList();
                    // The reply is read as a map from member URN strings to field structs.
                    for (Map.Entry<String, Map<String, Object>> e : toObjectMap(v).entrySet()) {
                        GeniUrn urn = GeniUrn.parse(e.getKey());
                        // A key that GeniUrn.parse cannot turn into a URN is skipped silently, so
                        // the result can hold fewer members than the server returned. With keys
                        // for alice and "garbage", only alice is kept.
                        if (urn != null)
                            res.put(urn, new MemberInfo(e.getValue()));
                    }
                    return res;
                }));
    }

    /** The public SSH keys (KEY_PUBLIC) of a member. */
    @ApiMethod(order = 3, hint = "lookup KEY")
    public FederationApiReply<Map<String, Map<String, Object>>> lookupKeys(@Nonnull SfaConnection con, @Nonnull List<AnyCredential> credentials,
                                                                           @Nonnull GeniUrn memberUrn) throws JFedException {
        // Matches keys whose KEY_MEMBER equals the member URN string, with no filter and no extra
        // options.
        return lookup(con, "KEY", credentials, Collections.singletonMap("KEY_MEMBER", memberUrn.toString()), null, null);
    }
}
