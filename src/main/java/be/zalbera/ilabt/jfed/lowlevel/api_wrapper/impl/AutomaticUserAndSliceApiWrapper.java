/*
 * Works with the logged-in user's own authority through the Common Federation API v2, sending
 * slice and project calls to the slice authority (SA) and credential and key calls to the member
 * authority (MA). The constructor refuses an authority that lacks either service at version 2, so
 * every later call can assume both exist. Each call builds a fresh API client, using the passed
 * logger or else the default one. It then gets a version-2 connection for the named service from
 * the provider and unwraps the reply through check, which throws on any non-success code. The
 * user's own credentials, with any speaks-for credential appended, are cached in the inherited
 * field, and most SA calls reuse them through getLocalUserCredentials.
 */
package be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.ApiCallReply;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.JFedConnectivityException;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.SimpleGeniUserWithSpeaksFor;
import be.zalbera.ilabt.jfed.lowlevel.api.FederationMemberAuthorityApi2;
import be.zalbera.ilabt.jfed.lowlevel.api.FederationSliceAuthorityApi2;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnectionProvider;
import be.zalbera.ilabt.jfed.lowlevel.connection.SfaConnection;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.google.inject.ImplementedBy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * A {@link UserAndSliceApiWrapper} for a user authority that offers the Common Federation API v2
 * (slice authority GENI_CH_SA v2 and member authority GENI_CH_MA v2).
 */
public class AutomaticUserAndSliceApiWrapper extends UserAndSliceApiWrapper {
    /**
     * At most three attempts in total, with a 2000 ms pause between them, so a caller waits at
     * most about 4 s in sleeps.
     */
    private static final int CREDENTIAL_RETRIES = 3;
    private static final long RETRY_WAIT_MS = 2000;

    @ImplementedBy(BasicAutomaticUserAndSliceApiWrapperFactory.class)
    public interface AutomaticUserAndSliceApiWrapperFactory {
        AutomaticUserAndSliceApiWrapper create();

        AutomaticUserAndSliceApiWrapper create(@Nullable Logger logger);
    }

    public static class BasicAutomaticUserAndSliceApiWrapperFactory implements AutomaticUserAndSliceApiWrapperFactory {
        private final Logger logger;
        private final GeniUserProvider geniUserProvider;
        private final JFedConnectionProvider connectionProvider;
        private final JFedPreferences jFedPreferences;

        @Inject
        public BasicAutomaticUserAndSliceApiWrapperFactory(Logger logger, GeniUserProvider geniUserProvider,
                                                           JFedConnectionProvider connectionProvider, JFedPreferences jFedPreferences) {
            this.logger = logger;
            this.geniUserProvider = geniUserProvider;
            this.connectionProvider = connectionProvider;
            this.jFedPreferences = jFedPreferences;
        }

        @Override
        public AutomaticUserAndSliceApiWrapper create() {
            return create(logger);
        }

        @Override
        public AutomaticUserAndSliceApiWrapper create(@Nullable Logger logger) {
            // The user is read when create is called, so each wrapper is tied to whoever is logged
            // in at that moment.
            return new AutomaticUserAndSliceApiWrapper(logger, geniUserProvider.getLoggedInGeniUser(), connectionProvider, jFedPreferences);
        }
    }

    @Nullable
    private final Logger defaultLogger;
    @Nonnull
    private final GeniUser geniUser;
    @Nonnull
    private final Server userAuthority;
    @Nonnull
    private final JFedConnectionProvider connectionProvider;
    @Nullable
    private final JFedPreferences jFedPreferences;

    public AutomaticUserAndSliceApiWrapper(@Nullable Logger logger, @Nonnull GeniUser geniUser, @Nonnull JFedConnectionProvider connectionProvider,
                                           @Nullable JFedPreferences jFedPreferences) {
        this.defaultLogger = logger;
        this.geniUser = geniUser;
        this.connectionProvider = connectionProvider;
        this.jFedPreferences = jFedPreferences;
        // Validation happens up front, so a wrapper is never built without a user authority
        // offering both SA v2 and MA v2.
        Server auth = geniUser.getUserAuthorityServer();
        if (auth == null)
            throw new IllegalArgumentException("User " + geniUser.getUserUrnString() + " has no known authority");
        if (!ApiInfo.hasService(auth, ApiInfo.ApiName.GENI_CH_SA, 2) || !ApiInfo.hasService(auth, ApiInfo.ApiName.GENI_CH_MA, 2))
            throw new IllegalArgumentException("Authority " + auth.getDefaultComponentManagerUrn() + " offers no Common Federation API v2 (SA and MA)");
        this.userAuthority = auth;
    }

    private FederationSliceAuthorityApi2 sa(@Nullable Logger logger) {
        // A new client is built on every call. This is how a per-call logger can override the
        // default without shared state.
        return new FederationSliceAuthorityApi2(logger != null ? logger : defaultLogger, jFedPreferences);
    }

    private FederationMemberAuthorityApi2 ma(@Nullable Logger logger) {
        return new FederationMemberAuthorityApi2(logger != null ? logger : defaultLogger, jFedPreferences);
    }

    private SfaConnection con(ApiInfo.ApiName apiName) throws JFedException {
        // The API version asked for is always 2, matching what the constructor checked.
        JFedConnection con = connectionProvider.getConnectionByAuthority(geniUser, userAuthority, new ApiInfo.Api(apiName, 2));
        if (!(con instanceof SfaConnection))
            throw new JFedException("No XML-RPC connection to " + apiName + " of " + userAuthority.getDefaultComponentManagerUrn());
        return (SfaConnection) con;
    }

    private static <T> T check(ApiCallReply<T> reply, String call) throws JFedException {
        if (!reply.getGeniResponseCode().isSuccess())
            throw new JFedException(call + " failed: " + reply.getGeniResponseCode() + (reply.getOutput() == null ? "" : " " + reply.getOutput()), reply);
        return reply.getValue();
    }

    /** True for a user that speaks for another user (a SimpleGeniUserWithSpeaksFor), or with a speaks-for credential. */
    @Override
    public boolean isSpeaksFor() {
        return geniUser instanceof SimpleGeniUserWithSpeaksFor || super.isSpeaksFor();
    }

    @Override
    public List<AnyCredential> getUserCredentials(@Nullable Logger logger, @Nonnull GeniUrn userUrn) throws JFedException {
        // The speaks-for credential, when there is one, is the only credential sent to
        // get_credentials. Other users send an empty list.
        AnyCredential speaksFor = geniUser instanceof SimpleGeniUserWithSpeaksFor ? ((SimpleGeniUserWithSpeaksFor) geniUser).getSpeaksForCredential() : null;
        List<AnyCredential> creds = check(ma(logger).getCredentials(con(ApiInfo.ApiName.GENI_CH_MA), userUrn,
                speaksFor == null ? Collections.emptyList() : Collections.singletonList(speaksFor)), "get_credentials");
        // A null value from the MA becomes an empty list, so callers never receive null.
        if (creds == null)
            creds = Collections.emptyList();
        // The speaks-for credential is appended to a copy when the MA did not return it. Later AM
        // and SA calls then carry it along with the user credential.
        if (speaksFor != null && !creds.contains(speaksFor)) {
            creds = new ArrayList<>(creds);
            creds.add(speaksFor);
        }
        // Only credentials for the logged-in user are cached. Asking for another user's URN leaves
        // the cache untouched.
        if (userUrn.equals(geniUser.getUserUrn()))
            cachedUserCredentials = creds;
        return creds;
    }

    /** Like getUserCredentials, but tries again (a few times) when the authority is busy or unreachable. */
    public List<AnyCredential> getUserCredentialsWithRetry(@Nullable Logger logger, @Nonnull GeniUrn userUrn) throws JFedException {
        for (int attempt = 1; ; attempt++) {
            try {
                return getUserCredentials(logger, userUrn);
            } catch (JFedException e) {
                // Only connectivity failures and busy response codes are retried. For example, two
                // busy replies followed by a success return on the third attempt, while a third
                // busy reply is rethrown. Any other error is thrown at once.
                boolean temporary = e instanceof JFedConnectivityException || (e.getGeniResponseCode() != null && e.getGeniResponseCode().isBusy());
                if (!temporary || attempt >= CREDENTIAL_RETRIES)
                    throw e;
                try {
                    Thread.sleep(RETRY_WAIT_MS);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and gives up with the last call error, not the
                    // InterruptedException.
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    @Override
    public List<AnyCredential> getLocalUserCredentials(@Nullable Logger logger) throws JFedException {
        // Once credentials are cached, no MA call is made. The first call fetches and caches them
        // through getUserCredentials, for the logged-in user's URN.
        if (hasUserCredentials())
            return getCachedUserCredentialsForAM();
        return getUserCredentials(logger, geniUser.getUserUrn());
    }

    private GeniUrn projectUrn(String subAuthority) {
        GeniUrn authUrn = GeniUrn.parse(userAuthority.getDefaultComponentManagerUrn());
        // The top-level authority comes from the authority's URN when it parses, and from the
        // server's configured TLD otherwise. The result is a URN of type "project" named after the
        // sub-authority.
        String tld = authUrn == null ? userAuthority.getUrnTld() : authUrn.getTopLevelAuthority();
        return GeniUrn.createGeniUrnFromDecodedParts(tld, "project", subAuthority);
    }

    @Override
    public SliceInfo createSlice(@Nullable Logger logger, @Nonnull String sliceName, @Nullable Date expirationDate, @Nullable String subAuthority) throws JFedException {
        List<AnyCredential> userCreds = getLocalUserCredentials(logger);
        // The user's own credentials authorise the creation. A null sub-authority sends no
        // project, and the expiration date may be null.
        Map<String, Object> slice = check(sa(logger).createSlice(con(ApiInfo.ApiName.GENI_CH_SA), userCreds, sliceName,
                subAuthority == null ? null : projectUrn(subAuthority), expirationDate, null), "create SLICE");
        GeniUrn sliceUrn = slice == null ? null : GeniUrn.parse(String.valueOf(slice.get("SLICE_URN")));
        // A missing map, or a SLICE_URN value that GeniUrn.parse rejects, both end here. Otherwise
        // a second SA call fetches the new slice's credentials.
        if (sliceUrn == null)
            throw new JFedException("Slice authority did not return the URN of the new slice " + sliceName);
        return new SliceInfo(sliceUrn, getSliceCredentials(logger, sliceUrn));
    }

    @Override
    public List<AnyCredential> getSliceCredentials(@Nullable Logger logger, @Nonnull GeniUrn sliceUrn) throws JFedException {
        return check(sa(logger).getCredentials(con(ApiInfo.ApiName.GENI_CH_SA), getLocalUserCredentials(logger), sliceUrn), "get_credentials");
    }

    @Override
    public List<GeniUrn> getSlicesForUser(@Nullable Logger logger, @Nonnull GeniUrn userUrn) throws JFedException {
        List<GeniUrn> res = new ArrayList<>();
        // Slices are skipped when EXPIRED is exactly Boolean.TRUE or when their URN does not
        // parse. A missing EXPIRED field counts as not expired.
        for (Map<String, Object> s : check(sa(logger).lookupForMember(con(ApiInfo.ApiName.GENI_CH_SA), "SLICE", getLocalUserCredentials(logger), userUrn), "lookup_for_member"))
            if (!Boolean.TRUE.equals(s.get("EXPIRED")) && GeniUrn.parse(String.valueOf(s.get("SLICE_URN"))) != null)
                res.add(GeniUrn.parse(String.valueOf(s.get("SLICE_URN"))));
        return res;
    }

    @Override
    public List<GeniUrn> getAggregatesForSlice(@Nullable Logger logger, @Nonnull List<AnyCredential> sliceCredentials, @Nonnull GeniUrn sliceUrn) throws JFedException {
        // A LinkedHashSet collapses several slivers at the same aggregate into one entry while
        // keeping the order in which they were first seen.
        Set<GeniUrn> res = new LinkedHashSet<>();
        Map<String, Map<String, Object>> infos = check(sa(logger).lookup(con(ApiInfo.ApiName.GENI_CH_SA), "SLIVER_INFO", sliceCredentials,
                Collections.singletonMap("SLIVER_INFO_SLICE_URN", sliceUrn.toString()), null, null), "lookup SLIVER_INFO");
        for (Map<String, Object> info : infos.values()) {
            GeniUrn am = GeniUrn.parse(String.valueOf(info.get("SLIVER_INFO_AGGREGATE_URN")));
            if (am != null)
                res.add(am);
        }
        return new ArrayList<>(res);
    }

    @Override
    public void shareSlice(@Nullable Logger logger, @Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> sliceCredentials, @Nonnull List<GeniUrn> users, @Nonnull String role) throws JFedException {
        // Every user gets the same role. A user listed twice appears only once in the map.
        Map<GeniUrn, String> add = new HashMap<>();
        for (GeniUrn u : users)
            add.put(u, role);
        check(sa(logger).addMembers(con(ApiInfo.ApiName.GENI_CH_SA), "SLICE", sliceCredentials, sliceUrn, add), "modify_membership");
    }

    @Override
    public List<String> getSubAuthorityNames(@Nullable Logger logger, @Nonnull GeniUrn userUrn) throws JFedException {
        List<String> res = new ArrayList<>();
        for (Map<String, Object> p : check(sa(logger).lookupForMember(con(ApiInfo.ApiName.GENI_CH_SA), "PROJECT", getLocalUserCredentials(logger), userUrn), "lookup_for_member")) {
            GeniUrn urn = GeniUrn.parse(String.valueOf(p.get("PROJECT_URN")));
            // Only the project's name is returned, not its full URN. Expired projects and
            // unparseable URNs are left out.
            if (urn != null && !Boolean.TRUE.equals(p.get("EXPIRED")))
                res.add(urn.getResourceName());
        }
        return res;
    }

    @Override
    public List<GeniUrn> getUsersForSubAuthority(@Nullable Logger logger, @Nonnull String subAuthorityName) throws JFedException {
        List<GeniUrn> res = new ArrayList<>();
        // The project URN is rebuilt from the name with projectUrn, so it matches what
        // getSubAuthorityNames returns.
        for (Map<String, Object> m : check(sa(logger).lookupMembers(con(ApiInfo.ApiName.GENI_CH_SA), "PROJECT", getLocalUserCredentials(logger), projectUrn(subAuthorityName)), "lookup_members")) {
            GeniUrn urn = GeniUrn.parse(String.valueOf(m.get("PROJECT_MEMBER")));
            if (urn != null)
                res.add(urn);
        }
        return res;
    }

    /** Mandatory when the slice authority offers projects (SERVICES in get_version lists PROJECT). */
    @Override
    public SubAuthoritySupport getSubAuthoritySupport(@Nullable Logger logger) throws JFedException {
        Map<String, Object> version = check(sa(logger).getVersion(con(ApiInfo.ApiName.GENI_CH_SA)), "get_version");
        Object services = version == null ? null : version.get("SERVICES");
        // SERVICES may arrive as an Object array or as a List, and both are handled. A missing or
        // other value counts as empty, which gives NO_SUB_AUTHORITY.
        List<?> list = services instanceof Object[] ? java.util.Arrays.asList((Object[]) services) : services instanceof List ? (List<?>) services : Collections.emptyList();
        return list.contains("PROJECT") ? SubAuthoritySupport.SUB_AUTHORITY_MANDATORY : SubAuthoritySupport.NO_SUB_AUTHORITY;
    }

    @Override
    public boolean isRegisterAggregatesForSliceSupported() {
        return false;
    }

    @Override
    public Map<GeniUrn, String> getSliceMembers(@Nullable Logger logger, @Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> sliceCredentials) throws JFedException {
        Map<GeniUrn, String> res = new LinkedHashMap<>();
        for (Map<String, Object> m : check(sa(logger).lookupMembers(con(ApiInfo.ApiName.GENI_CH_SA), "SLICE", sliceCredentials, sliceUrn), "lookup_members")) {
            GeniUrn urn = GeniUrn.parse(String.valueOf(m.get("SLICE_MEMBER")));
            if (urn != null)
                res.put(urn, m.get("SLICE_ROLE") == null ? null : m.get("SLICE_ROLE").toString());
        }
        return res;
    }

    @Override
    public List<String> getUserSshKeys(@Nullable Logger logger, @Nonnull GeniUrn userUrn) throws JFedException {
        List<String> keys = new ArrayList<>();
        Map<String, Map<String, Object>> found = check(ma(logger).lookupKeys(con(ApiInfo.ApiName.GENI_CH_MA), getLocalUserCredentials(logger), userUrn), "lookup KEY");
        // A null result, null entries and entries without KEY_PUBLIC are all skipped, so the list
        // can be empty but never holds null.
        if (found != null)
            for (Map<String, Object> k : found.values())
                if (k != null && k.get("KEY_PUBLIC") != null)
                    keys.add(k.get("KEY_PUBLIC").toString());
        return keys;
    }

    @Override
    public void unshareSlice(@Nullable Logger logger, @Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> sliceCredentials, @Nonnull List<GeniUrn> users) throws JFedException {
        check(sa(logger).removeMembers(con(ApiInfo.ApiName.GENI_CH_SA), "SLICE", sliceCredentials, sliceUrn, users), "modify_membership");
    }

    @Override
    public void registerSlivers(@Nullable Logger logger, @Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> sliceCredentials,
                                @Nonnull GeniUrn aggregateUrn, @Nonnull Collection<GeniUrn> sliverUrns, @Nonnull Date expirationDate) throws JFedException {
        // One SA call is made per sliver. If one fails, the loop stops, and slivers registered
        // before it stay registered.
        for (GeniUrn sliver : sliverUrns)
            check(sa(logger).createSliverInfo(con(ApiInfo.ApiName.GENI_CH_SA), sliceCredentials, sliceUrn, sliver, aggregateUrn, geniUser.getUserUrn(), expirationDate), "create SLIVER_INFO");
    }

    @Override
    public void unregisterSlivers(@Nullable Logger logger, @Nonnull List<AnyCredential> sliceCredentials, @Nonnull Collection<GeniUrn> sliverUrns) throws JFedException {
        for (GeniUrn sliver : sliverUrns)
            check(sa(logger).deleteSliverInfo(con(ApiInfo.ApiName.GENI_CH_SA), sliceCredentials, sliver), "delete SLIVER_INFO");
    }

    @Override
    public void renewSlice(@Nullable Logger logger, @Nonnull GeniUrn sliceUrn, @Nonnull List<AnyCredential> sliceCredentials, @Nonnull Date expirationDate) throws JFedException {
        // A copy is made so the caller's list stays unchanged. The speaks-for credential is
        // appended only when it is missing.
        List<AnyCredential> creds = new ArrayList<>(sliceCredentials);
        if (geniUser instanceof SimpleGeniUserWithSpeaksFor && !creds.contains(((SimpleGeniUserWithSpeaksFor) geniUser).getSpeaksForCredential()))
            creds.add(((SimpleGeniUserWithSpeaksFor) geniUser).getSpeaksForCredential());
        check(sa(logger).updateSlice(con(ApiInfo.ApiName.GENI_CH_SA), creds, sliceUrn, expirationDate), "update SLICE");
    }
}
