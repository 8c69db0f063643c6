/*
 * GtsService implementation that forwards every call to a single GtsRest, passing the arguments in
 * the same order and returning its RestReply unchanged. It adds no state, checks or caching of its
 * own. Any JFedException from GtsRest propagates to the caller, and the connection and token are
 * supplied fresh on each call. GtsServiceFactory builds one of these around a new GtsRest per
 * logger.
 */
package be.zalbera.jfed.gts_highlevel;

import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api.GtsRest;
import be.zalbera.ilabt.jfed.lowlevel.api.RestApi;
import be.zalbera.ilabt.jfed.lowlevel.connection.HttpConnection;

import java.util.List;

/**
 * Implementation of GtsService
 */
public class GtsServiceImpl implements GtsService {

    /**
     * Receives every call; it is set once and is the only state.
     */
    private final GtsRest gtsRest;

    /**
     * The argument is stored as given, with no null check, so a null here only fails on the first
     * call.
     */
    public GtsServiceImpl(GtsRest gtsRest) {
        this.gtsRest = gtsRest;
    }

    /**
     * Needs only the connection; the token used by the other methods is not passed here.
     */
    @Override
    public RestApi.RestReply<String> login(HttpConnection con) throws JFedException {
        return gtsRest.login(con);
    }

    @Override
    public RestApi.RestReply<String> queryUser(HttpConnection con, String gtsAuthenticationToken, String login) throws JFedException {
        // The token and the login are both Strings; keeping this order matters, since swapping
        // them would still compile.
        return gtsRest.queryUser(con, gtsAuthenticationToken, login);
    }

    @Override
    public RestApi.RestReply<String> queryUsers(HttpConnection con, String gtsAuthenticationToken) throws JFedException {
        return gtsRest.queryUsers(con, gtsAuthenticationToken);
    }

    @Override
    public RestApi.RestReply<String> queryProject(HttpConnection con, String gtsAuthenticationToken, String id) throws JFedException {
        return gtsRest.queryProject(con, gtsAuthenticationToken, id);
    }

    @Override
    public RestApi.RestReply<String> queryProjects(HttpConnection con, String gtsAuthenticationToken) throws JFedException {
        return gtsRest.queryProjects(con, gtsAuthenticationToken);
    }

    @Override
    public RestApi.RestReply<String> addProject(HttpConnection con, String gtsAuthenticationToken, String projectName, String vpnUserName, String vpnPassword, List<String> users, String icon) throws JFedException {
        // The seven arguments go through in the interface order; vpnUserName and vpnPassword are
        // adjacent Strings, so their order has to be kept.
        return gtsRest.addProject(con, gtsAuthenticationToken, projectName, vpnUserName, vpnPassword, users, icon);
    }

    @Override
    public RestApi.RestReply<String> updateProject(HttpConnection con, String gtsAuthenticationToken, String projectName, String vpnUserName, String vpnPassword, List<String> users, String icon) throws JFedException {
        // Same argument list and order as addProject, sent to the update call instead.
        return gtsRest.updateProject(con, gtsAuthenticationToken, projectName, vpnUserName, vpnPassword, users, icon);
    }

    @Override
    public RestApi.RestReply<String> removeProject(HttpConnection con, String gtsAuthenticationToken, String project) throws JFedException {
        return gtsRest.removeProject(con, gtsAuthenticationToken, project);
    }

    @Override
    public RestApi.RestReply<String> queryRCA(HttpConnection con, String gtsAuthenticationToken, String id) throws JFedException {
        return gtsRest.queryRCA(con, gtsAuthenticationToken, id);
    }

    @Override
    public RestApi.RestReply<String> queryRCAs(HttpConnection con, String gtsAuthenticationToken) throws JFedException {
        return gtsRest.queryRCAs(con, gtsAuthenticationToken);
    }

    @Override
    public RestApi.RestReply<String> queryType(HttpConnection con, String gtsAuthenticationToken, String project, String type) throws JFedException {
        // project before type, matching GtsRest.queryType.
        return gtsRest.queryType(con, gtsAuthenticationToken, project, type);
    }

    @Override
    public RestApi.RestReply<String> queryTypes(HttpConnection con, String gtsAuthenticationToken, String project) throws JFedException {
        return gtsRest.queryTypes(con, gtsAuthenticationToken, project);
    }

    @Override
    public RestApi.RestReply<String> addType(HttpConnection con, String gtsAuthenticationToken, String project, String script) throws JFedException {
        return gtsRest.addType(con, gtsAuthenticationToken, project, script);
    }

    @Override
    public RestApi.RestReply<String> removeType(HttpConnection con, String gtsAuthenticationToken, String project, String type) throws JFedException {
        // Same argument order as queryType.
        return gtsRest.removeType(con, gtsAuthenticationToken, project, type);
    }

    @Override
    public RestApi.RestReply<String> queryLdapResources(HttpConnection con, String gtsAuthenticationToken, String ldap, String project) throws JFedException {
        // ldap is passed before project.
        return gtsRest.queryLdapResources(con, gtsAuthenticationToken, ldap, project);
    }

    @Override
    public RestApi.RestReply<String> queryReservations(HttpConnection con, String gtsAuthenticationToken, String project) throws JFedException {
        return gtsRest.queryReservations(con, gtsAuthenticationToken, project);
    }

    @Override
    public RestApi.RestReply<String> queryProjectResources(HttpConnection con, String gtsAuthenticationToken, String project) throws JFedException {
        return gtsRest.queryProjectResources(con, gtsAuthenticationToken, project);
    }

    @Override
    public RestApi.RestReply<String> queryAllResources(HttpConnection con, String gtsAuthenticationToken) throws JFedException {
        return gtsRest.queryAllResources(con, gtsAuthenticationToken);
    }

    @Override
    public RestApi.RestReply<String> queryResource(HttpConnection con, String gtsAuthenticationToken, String id) throws JFedException {
        return gtsRest.queryResource(con, gtsAuthenticationToken, id);
    }

    @Override
    public RestApi.RestReply<String> reserveResource(HttpConnection con, String gtsAuthenticationToken, String id, String project) throws JFedException {
        // Resource id first, then the project to reserve it for.
        return gtsRest.reserveResource(con, gtsAuthenticationToken, id, project);
    }

    @Override
    public RestApi.RestReply<String> reserveType(HttpConnection con, String gtsAuthenticationToken, String type, String project) throws JFedException {
        // Type first, then project: the reverse of queryType, and both are Strings, so the
        // compiler will not catch a swap.
        return gtsRest.reserveType(con, gtsAuthenticationToken, type, project);
    }

    @Override
    public RestApi.RestReply<String> activateReservation(HttpConnection con, String gtsAuthenticationToken, String id) throws JFedException {
        // The id is a reservation id; activate, deactivate and release all take one the same way.
        return gtsRest.activateReservation(con, gtsAuthenticationToken, id);
    }

    @Override
    public RestApi.RestReply<String> deactivateReservation(HttpConnection con, String gtsAuthenticationToken, String id) throws JFedException {
        // Forwards the reservation id and token exactly as for activateReservation.
        return gtsRest.deactivateReservation(con, gtsAuthenticationToken, id);
    }

    @Override
    public RestApi.RestReply<String> releaseReservation(HttpConnection con, String gtsAuthenticationToken, String id) throws JFedException {
        // Last reservation operation; it forwards in the same way as the others.
        return gtsRest.releaseReservation(con, gtsAuthenticationToken, id);
    }
}
