/*
 * Lists the URN of every member returned by a Common Federation API v2 member-authority lookup
 * made with the logged-in user's credentials. The constructor checks that a user is logged in and
 * that the user's authority server advertises both slice- and member-authority v2 services, then
 * builds the API clients and a credential-fetching wrapper. getAllUsers gets credentials through
 * the wrapper, opens a member-authority connection, calls lookupMember and returns the member URNs
 * as strings; getAllUsersAsJson pretty-prints that list. The logged-in user is read from the
 * provider on each call, so it must still be logged in when the methods run.
 */
package be.zalbera.ilabt.jfed.lowlevel.api_scripts;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.ApiMethod;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api.AbstractFederationApi;
import be.zalbera.ilabt.jfed.lowlevel.api.FederationMemberAuthorityApi2;
import be.zalbera.ilabt.jfed.lowlevel.api.FederationSliceAuthorityApi2;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.UserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.impl.AutomaticUserAndSliceApiWrapper;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnectionProvider;
import be.zalbera.ilabt.jfed.lowlevel.connection.SfaConnection;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.dropwizard.jackson.Jackson;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class GetAllUsers {
    /**
     * SLF4J logger for progress messages, separate from the injected jFed logger given to the API
     * clients and the wrapper.
     */
    private static final Logger LOG = LoggerFactory.getLogger(GetAllUsers.class);

    @Nonnull
    private final be.zalbera.ilabt.jfed.log.Logger logger;
    /**
     * Created by the injected factory only after every constructor check passes; it supplies the
     * credentials for the member lookup.
     */
    @Nonnull
    private final UserAndSliceApiWrapper samaWrapper;
    @Nonnull
    private final JFedConnectionProvider connectionProvider;
    @Nonnull
    private final FederationMemberAuthorityApi2 ma;
    @Nonnull
    private final FederationSliceAuthorityApi2 sa;
    @Nonnull
    private final GeniUserProvider geniUserProvider;

    /**
     * Each check protects the next dereference: server null before getServices, services null
     * before hasService. A failing check throws IllegalArgumentException, so no instance exists
     * without a v2 authority.
     */
    @Inject
    @SuppressWarnings("UnstableApiUsage")
    public GetAllUsers(@Nonnull be.zalbera.ilabt.jfed.log.Logger logger,
                                   @Nonnull AutomaticUserAndSliceApiWrapper.AutomaticUserAndSliceApiWrapperFactory automaticUserAndSliceApiWrapperFactory,
                                   @Nonnull GeniUserProvider geniUserProvider,
                                   @Nonnull JFedPreferences jFedPreferences,
                                   @Nonnull JFedConnectionProvider connectionProvider) {
        this.logger = logger;
        this.geniUserProvider = geniUserProvider;
        this.connectionProvider = connectionProvider;
        if (!geniUserProvider.isUserLoggedIn()) {
            throw new IllegalArgumentException("GetProjectsForUsers requires a logged in user");
        }

        Server userServer = geniUserProvider.getLoggedInGeniUser().getUserAuthorityServer();
        if (userServer == null)
            throw new IllegalArgumentException("GetProjectsForUsers requires a user with an auth server");

        if (userServer.getServices() == null)
            throw new IllegalArgumentException("Cannot initialize AutomaticUserAndSliceApiWrapper: userAuth.getServices() = null (userAuth.urn=" + userServer.getDefaultComponentManagerUrn() + ")");

        // Both v2 services must be advertised; if either is absent, construction fails.
        if (!ApiInfo.hasService(userServer, ApiInfo.ApiName.GENI_CH_SA, 2) || !ApiInfo.hasService(userServer, ApiInfo.ApiName.GENI_CH_MA, 2))
            throw new IllegalArgumentException("user authority should have a \"Common Federation API\" v2 service");

        sa = new FederationSliceAuthorityApi2(logger, jFedPreferences);
        ma = new FederationMemberAuthorityApi2(logger, jFedPreferences);

        samaWrapper = automaticUserAndSliceApiWrapperFactory.create();
    }


    private SfaConnection getSAConnection() throws JFedException {
        Server userServer = geniUserProvider.getLoggedInGeniUser().getUserAuthorityServer();
        if (userServer == null)
            throw new IllegalArgumentException("GetProjectsForUsers requires a user with an auth server");

        return (SfaConnection) connectionProvider.getConnectionByAuthority(
                geniUserProvider.getLoggedInGeniUser(),
                userServer,
                new ApiInfo.Api(ApiInfo.ApiName.GENI_CH_SA, 2));
    }

    /**
     * Reads the authority server again when called, following the current logged-in user. The cast
     * expects the provider to return an SfaConnection for the GENI_CH_MA v2 API; another type
     * would raise ClassCastException.
     */
    private SfaConnection getMAConnection() throws JFedException {
        Server userServer = geniUserProvider.getLoggedInGeniUser().getUserAuthorityServer();
        if (userServer == null)
            throw new IllegalArgumentException("GetProjectsForUsers requires a user with an auth server");

        return (SfaConnection) connectionProvider.getConnectionByAuthority(
                geniUserProvider.getLoggedInGeniUser(),
                userServer,
                new ApiInfo.Api(ApiInfo.ApiName.GENI_CH_MA, 2));
    }



    /**
     * Passes null for the last three lookupMember arguments and returns one string per key of the
     * member info list.
     */
    @SuppressWarnings("SpellCheckingInspection")
    @ApiMethod(order = 1, hint = "List all user urns as string")
    public List<String> getAllUsers() throws JFedException {

        // UserAndSliceApiWrapper objects will get the needed user credentials from the
        // backend as needed. This function will force the wrapper to get the needed
        // credentials.
        samaWrapper.getLocalUserCredentials(logger);
        LOG.info("Got credential for user");

        // Retrieving the user credentials that were inserted into the UserAndSliceApiWrapper:
        java.util.List<AnyCredential> userCredentials = samaWrapper.getLocalUserCredentials(logger);


        // get MA
        FederationMemberAuthorityApi2.FederationApiReply<AbstractFederationApi.MemberInfoList>
                reply = ma.lookupMember(getMAConnection(), userCredentials, null, null, null);
        // A non-success GENI response code aborts with a JFedException holding both the code and
        // the raw result.
        if (!reply.getGeniResponseCode().isSuccess()) {
            throw new JFedException("Error when querying user projects: " + reply.getGeniResponseCode() + " -> " + reply.getRawResult());
        }
        AbstractFederationApi.MemberInfoList memberInfoList = reply.getValue();
        // A successful code with no parsed value also aborts, without the raw reply in the
        // message.
        if (memberInfoList == null) {throw new JFedException("No value in reply from SA");}

        // member info list contains the member URNs as map keys !
        List<String> memberUrnStrings = new ArrayList<>();
        // Keys come from a key set, so each member URN appears once; the order is whatever that
        // set's iteration gives, not necessarily the reply order.
        for (GeniUrn memberUrn : memberInfoList.keySet()) {
            memberUrnStrings.add(memberUrn.toString());
        }
        LOG.info("Got all users: {}", memberUrnStrings);

        return memberUrnStrings;
    }


    /**
     * Runs the full lookup and serializes the list; for example three member URNs become a
     * pretty-printed JSON array of three strings. A serialization failure is rethrown as
     * JFedException with the cause attached.
     */
    public String getAllUsersAsJson() throws JFedException
    {
        List<String> r = getAllUsers();
        try {
            return Jackson.newObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(r);
        } catch (JsonProcessingException e) {
            throw new JFedException("Error converting result to JSON", e);
        }
    }
}
