/*
 * Wraps an SLA collector REST service as a RestApi subclass, registered with a server type built
 * from the SLA_COLLECTOR role and 1. Each call builds a relative URL under agreementslist/ or
 * enforcements/<uuid>/. It passes that URL with a map from makeMethodParameters to the inherited
 * internalGet or internalPost and returns the RestReply unchanged. Every request switches
 * preemptive authentication on for the given HttpConnection just before sending and off once the
 * reply is back, so that setting is connection state shared between calls. registerSLA sends its
 * data as a JSON body, while registerStart and registerStop send the testbed in the query string.
 */
package be.zalbera.ilabt.jfed.lowlevel.api;

import be.zalbera.ilabt.jfed.lowlevel.ApiMethod;
import be.zalbera.ilabt.jfed.lowlevel.ApiMethodParameter;
import be.zalbera.ilabt.jfed.lowlevel.ApiMethodParameterType;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.ServerType;
import be.zalbera.ilabt.jfed.lowlevel.connection.HttpConnection;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.RFC3339Util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.http.entity.ContentType;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the SLA Collector RESTful API.
 */
public class SlaCollector extends RestApi {
    private static final Logger LOG = LoggerFactory.getLogger(SlaCollector.class);

    public SlaCollector(@Nonnull be.zalbera.ilabt.jfed.log.Logger logger,
                        @Nonnull JFedPreferences jFedPreferences) {
        super(logger, new ServerType(ServerType.GeniServerRole.SLA_COLLECTOR, 1), jFedPreferences);
    }

    @Override
    public String getName() {
        // Delegates to the static getApiName, so callers without an instance get the same display
        // name.
        return getApiName();
    }

    public static String getApiName() {
        return "SLA Collector";
    }

    /**
     * Sends a GET to agreementslist/ with no extra parameters; the map from makeMethodParameters
     * fills both parameter slots of internalGet.
     */
    @ApiMethod(order = 1, hint = "GET")
    public RestReply<String> generateUUID(HttpConnection con) throws JFedException {
        String javaName = "agreementslist";
        String relUrl = "agreementslist/";
        Map<String, Object> urlParams = makeMethodParameters();
        // Preemptive authentication makes the client send credentials with the first request
        // instead of waiting for a challenge; it is switched off again after the reply so later
        // calls on this connection do not inherit it.
        con.enablePreemptiveAuthentication(true);
        RestReply<String> r = internalGet(con, javaName, relUrl, urlParams, urlParams);
        con.enablePreemptiveAuthentication(false);
        return r;
    }

    @ApiMethod(order = 1, hint = "POST")
    public RestReply<String> registerSLA(HttpConnection con,
                                         @ApiMethodParameter(name = "SLA UUID", parameterType = ApiMethodParameterType.STRING, hint = "SLA UUID") String slaUuid,
                                         @ApiMethodParameter(name = "Testbed", parameterType = ApiMethodParameterType.URN, hint = "Aggregate URN") GeniUrn aggregateUrn,
                                         @ApiMethodParameter(name = "Expiration time", parameterType = ApiMethodParameterType.DATE, hint = "Expiration time of slice") Date expirationDate,
                                         @ApiMethodParameter(name = "Slice URN", parameterType = ApiMethodParameterType.SLICE_URN, hint = "Slice URN") GeniUrn sliceUrn,
                                         @ApiMethodParameter(name = "Creator URN", parameterType = ApiMethodParameterType.USER_URN, hint = "User requesting the SLA") GeniUrn creatorUrn,
                                         @ApiMethodParameter(name = "List of Sliver IDs", parameterType = ApiMethodParameterType.LIST_OF_SLIVER_URN) Collection<GeniUrn> sliverUrns
                                         ) throws JFedException {
        String javaName = "agreementslist";
        String relUrl = "agreementslist/";
        Map<String, Object> urlParams = makeMethodParameters();
        // The request body is a flat JSON object whose SLIVER_INFO_* keys hold the testbed,
        // expiration, slice, creator, sliver list and SLA id.
        JSONObject request = new JSONObject();
        request.put("SLIVER_INFO_AGGREGATE_URN", aggregateUrn.toString());
        // The expiration date is written as an RFC 3339 text timestamp rather than a numeric
        // value.
        request.put("SLIVER_INFO_EXPIRATION", RFC3339Util.dateToRFC3339String(expirationDate));
        request.put("SLIVER_INFO_SLICE_URN", sliceUrn.toString());
        request.put("SLIVER_INFO_CREATOR_URN", creatorUrn.toString());

        JSONArray sliversList = new JSONArray();
        // Each sliver URN in the collection becomes one element of the array, so an empty
        // collection yields an empty array, and a null collection throws NullPointerException
        // here.
        for(GeniUrn sliverUrn: sliverUrns)
            sliversList.put(sliverUrn);
        request.put("SLIVER_INFO_URN",sliversList);
        request.put("SLIVER_INFO_SLA_ID", slaUuid);

        con.enablePreemptiveAuthentication(true);
        // The JSON object is serialised with toString and posted to agreementslist/ as
        // application/json.
        RestReply<String> r = internalPost(con, javaName, relUrl, urlParams, urlParams, ContentType.APPLICATION_JSON, request.toString());
        con.enablePreemptiveAuthentication(false);
        return r;
    }

    @ApiMethod(order = 3, hint = "GET")
    public RestReply<String> registerStart(HttpConnection con,
                                         @ApiMethodParameter(name = "SLA UUID", parameterType = ApiMethodParameterType.STRING, hint = "SLA UUID") String slaUuid,
                                         @ApiMethodParameter(name = "Testbed", parameterType = ApiMethodParameterType.URN, hint = "Aggregate URN") GeniUrn aggregateUrn
                                         ) throws JFedException {
        String javaName = "enforcements";
        // The UUID becomes a path segment, so an id of abc yields enforcements/abc/start/.
        String relUrl = "enforcements/" + slaUuid + "/start/";
        Map<String, Object> urlParams = makeMethodParameters();

        // The testbed value is stored in the parameter map and also appended to the URL as a UTF-8
        // URL-encoded testbed query parameter.
        urlParams.put("testbed", aggregateUrn.getEncodedTopLevelAuthority());
        con.enablePreemptiveAuthentication(true);
        RestReply<String> r = internalGet(con, javaName, relUrl + "?testbed=" + URLEncoder.encode(aggregateUrn.getEncodedTopLevelAuthority(), StandardCharsets.UTF_8), urlParams, urlParams);
        con.enablePreemptiveAuthentication(false);
        return r;
    }

    @ApiMethod(order = 3, hint = "GET")
    public RestApi.RestReply<String> registerStop(HttpConnection con,
                                           @ApiMethodParameter(name = "SLA UUID", parameterType = ApiMethodParameterType.STRING, hint = "SLA UUID") String slaUuid,
                                           @ApiMethodParameter(name = "Testbed", parameterType = ApiMethodParameterType.URN, hint = "Aggregate URN") GeniUrn aggregateUrn
                                           ) throws JFedException {
        String javaName = "enforcements";
        // Mirrors registerStart, differing only in the stop/ path suffix, so changes to one should
        // be made to both.
        String relUrl = "enforcements/" + slaUuid + "/stop/";
        Map<String, Object> urlParams = makeMethodParameters();
        urlParams.put("testbed", aggregateUrn.getEncodedTopLevelAuthority());
        con.enablePreemptiveAuthentication(true);
        RestApi.RestReply<String> r = internalGet(con, javaName, relUrl + "?testbed=" + URLEncoder.encode(aggregateUrn.getEncodedTopLevelAuthority(), StandardCharsets.UTF_8), urlParams, urlParams);
        con.enablePreemptiveAuthentication(false);
        return r;
    }
}
