/*
 * Contract for the GTS REST calls, with one method per remote operation on users, projects, RCAs,
 * types, resources and reservations. Every method takes the HttpConnection to send on and returns
 * the raw reply body as a String inside a RestReply, leaving parsing to the caller. All methods
 * except login also take the authentication token, so a caller has to obtain one before using the
 * others. Failures are reported as JFedException.
 */
package be.zalbera.jfed.gts_highlevel;

import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api.RestApi;
import be.zalbera.ilabt.jfed.lowlevel.connection.HttpConnection;

import java.util.List;

/**
 * Service Class to handle GTS REST calls
 */
public interface GtsService {

    /**
     * The only method without a token parameter; callers use it before any token-bearing call.
     */
    RestApi.RestReply<String> login (HttpConnection con) throws JFedException;

    /**
     * login is the user's login name, not the token; both are plain Strings, so swapping them
     * still compiles.
     */
    RestApi.RestReply<String> queryUser (HttpConnection con, String gtsAuthenticationToken, String login) throws JFedException;

    RestApi.RestReply<String> queryUsers (HttpConnection con, String gtsAuthenticationToken) throws JFedException;

    RestApi.RestReply<String> queryProject (HttpConnection con, String gtsAuthenticationToken, String id) throws JFedException;

    RestApi.RestReply<String> queryProjects (HttpConnection con, String gtsAuthenticationToken) throws JFedException;

    /**
     * addProject and updateProject take the same parameters in the same order; users is the list
     * sent along with the project.
     */
    RestApi.RestReply<String> addProject (HttpConnection con, String gtsAuthenticationToken, String projectName,
                                  String vpnUserName, String vpnPassword, List<String> users, String icon) throws JFedException;

    RestApi.RestReply<String> updateProject (HttpConnection con, String gtsAuthenticationToken, String projectName,
                                     String vpnUserName, String vpnPassword, List<String> users, String icon) throws JFedException;

    /**
     * The project parameter here is a String, the same type that queryProject takes as id.
     */
    RestApi.RestReply<String> removeProject (HttpConnection con, String gtsAuthenticationToken, String project) throws JFedException;

    RestApi.RestReply<String> queryRCA (HttpConnection con, String gtsAuthenticationToken, String id) throws JFedException;

    RestApi.RestReply<String> queryRCAs (HttpConnection con, String gtsAuthenticationToken) throws JFedException;

    /**
     * Project comes before type here, while reserveType takes type first.
     */
    RestApi.RestReply<String> queryType (HttpConnection con, String gtsAuthenticationToken, String project, String type) throws JFedException;

    RestApi.RestReply<String> queryTypes (HttpConnection con, String gtsAuthenticationToken, String project) throws JFedException;

    RestApi.RestReply<String> addType (HttpConnection con, String gtsAuthenticationToken, String project, String script) throws JFedException;

    RestApi.RestReply<String> removeType (HttpConnection con, String gtsAuthenticationToken, String project, String type) throws JFedException;

    /**
     * The ldap argument comes before project.
     */
    RestApi.RestReply<String> queryLdapResources (HttpConnection con, String gtsAuthenticationToken, String ldap, String project) throws JFedException;

    RestApi.RestReply<String> queryReservations (HttpConnection con, String gtsAuthenticationToken, String project) throws JFedException;

    RestApi.RestReply<String> queryProjectResources (HttpConnection con, String gtsAuthenticationToken, String project) throws JFedException;

    RestApi.RestReply<String> queryAllResources (HttpConnection con, String gtsAuthenticationToken) throws JFedException;

    RestApi.RestReply<String> queryResource (HttpConnection con, String gtsAuthenticationToken, String id) throws JFedException;

    /**
     * Takes the resource id first and the target project second.
     */
    RestApi.RestReply<String> reserveResource (HttpConnection con, String gtsAuthenticationToken, String id, String project) throws JFedException;

    /**
     * Takes type first and project second, the reverse of queryType.
     */
    RestApi.RestReply<String> reserveType (HttpConnection con, String gtsAuthenticationToken, String type, String project) throws JFedException;

    /**
     * The id in activateReservation, deactivateReservation and releaseReservation is a reservation
     * id, not a resource id.
     */
    RestApi.RestReply<String> activateReservation (HttpConnection con, String gtsAuthenticationToken, String id) throws JFedException;

    RestApi.RestReply<String> deactivateReservation (HttpConnection con, String gtsAuthenticationToken, String id) throws JFedException;

    RestApi.RestReply<String> releaseReservation (HttpConnection con, String gtsAuthenticationToken, String id) throws JFedException;
}
