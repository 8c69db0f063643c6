package be.zalbera.jfed.gts_highlevel.controller;

import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api.RestApi;
import be.zalbera.jfed.gts_highlevel.GtsService;
import be.zalbera.jfed.gts_highlevel.model.GtsCredentials;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs into GTS using the connection of the login connection provider.
 * If that provider has no valid login-service configuration, dummy credentials are returned.
 */
public class LoginController {
    private static final Logger LOG = LoggerFactory.getLogger(LoginController.class);

    private final GtsService gtsService;
    private final GtsConnectionProvider gtsConnectionProvider;

    LoginController(GtsService gtsService, @GtsLoginConnectionProvider GtsConnectionProvider gtsConnectionProvider) {
        this.gtsService = gtsService;
        this.gtsConnectionProvider = gtsConnectionProvider;
    }

    /**
     * Login onto GTS.
     * @return the gts credentials for a logged in project
     * @throws GtsException when the login could not be done
     */
    public GtsCredentials login() throws GtsException {
        // Only GtsConnectionProviderImpl can report a missing login-service config. Any other
        // provider always goes on to a real login attempt.
        if (gtsConnectionProvider instanceof GtsConnectionProviderImpl && !((GtsConnectionProviderImpl) gtsConnectionProvider).hasValidConfig()) {
            // We don't have a config for the login-service, so lets give up here!
            LOG.warn("Skipping login because we don't have a login-service available");
            // Callers receive usable credentials with the value "DUMMY" instead of an exception,
            // so a missing login service does not stop them.
            return new GtsCredentials("DUMMY");
        }
        // if we have a login service, try to login!

        RestApi.RestReply<String> reply = null;
        try {
            reply = gtsService.login(gtsConnectionProvider.getConnection());
            // A null reply, any status other than 200, or a null value all count as a failed
            // login.
            if (reply == null || reply.getHttpCallDetails().getResultHttpStatusCode() != 200 || reply.getValue() == null) {
                throw new GtsException("Could not login onto GTS. Please check your credentials.");
            }
            // An empty value is rejected only when assertions are enabled. Otherwise it becomes
            // the credentials as-is.
            assert (!"".equals(reply.getValue()));
            return new GtsCredentials(reply.getValue());
        } catch (JFedException e) {
            // reply is still null here when the login call itself threw before returning.
            throw new GtsException("Exception while logging in.", e, reply);
        }
    }
}
