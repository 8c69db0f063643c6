/*
 * Gathers the fields of one client API call record and turns them into a ClientApiCallDD through
 * create(). The fields come either from an existing ClientApiCallDD or from the logger's
 * ApiCallDetails. The details constructor turns dates into SQL timestamps and renders any
 * exception as stack trace text. It builds connection info only when some connection data is
 * present. createAll runs create() over a list of builders.
 */
package be.zalbera.ilabt.jfed.restapi.debugdata;

import be.zalbera.ilabt.jfed.log.ApiCallDetails;
import be.zalbera.ilabt.jfed.lowlevel.connection.ConnectionConfig;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Builds a {@link ClientApiCallDD} from the details the client logger reports for one API call.
 */
public class ClientApiCallDDBuilder {
    private String api;
    private String apiVersion;
    private Timestamp start;
    private Timestamp stop;
    private ClientApiCallDD.SentData sent;
    private ClientApiCallDD.ReceivedData received;
    private String stacktrace;
    private ClientApiCallDD.ConnectionDD connection;

    /**
     * Takes each field from orig, so create() passes the same values back to the ClientApiCallDD
     * constructor.
     */
    public ClientApiCallDDBuilder(ClientApiCallDD orig) {
        this.api = orig.getApi();
        this.apiVersion = orig.getApiVersion();
        this.start = orig.getStart();
        this.stop = orig.getStop();
        this.sent = orig.getSent();
        this.received = orig.getReceived();
        this.stacktrace = orig.getStacktrace();
        this.connection = orig.getConnection();
    }

    public ClientApiCallDDBuilder(ApiCallDetails details) {
        this.api = details.getApiName();
        // A call without service details gets a null API version.
        this.apiVersion = details.getService() == null ? null : details.getService().getApiVersion();
        this.start = timestamp(details.getStartTime());
        this.stop = timestamp(details.getStopTime());
        this.sent = new ClientApiCallDD.SentData(details.getHttpRequestStatusLine(), details.getHttpRequestHeaders(),
                details.getHttpRequest(), details.getGeniMethodName(), details.getXmlRpcRequest());
        this.received = new ClientApiCallDD.ReceivedData(details.getHttpResponseStatusLine(), details.getHttpResponseHeaders(),
                details.getHttpResponse(), details.getXmlRpcResponse());
        // stacktrace stays null when the call raised no exception.
        if (details.getException() != null) {
            StringWriter sw = new StringWriter();
            details.getException().printStackTrace(new PrintWriter(sw));
            this.stacktrace = sw.toString();
        }
        ConnectionConfig cc = details.getConnectionConfig();
        URI url = null;
        // A server URL that URI.create rejects, such as one containing a space, becomes a null url
        // instead of failing the whole record.
        try {
            url = details.getServerUrl() == null ? null : URI.create(details.getServerUrl());
        } catch (IllegalArgumentException e) {
            url = null;
        }
        GeniUrn sslUser = null;
        // The SSL user is the first GENI URN in the subject alternative names of the first
        // certificate in the client chain. It stays null when there is no config, the chain is
        // empty or no URN is found.
        if (cc != null && cc.getClientCertificateChain() != null && !cc.getClientCertificateChain().isEmpty()) {
            List<GeniUrn> urns = KeyUtil.findUrnsInCertAltNames(cc.getClientCertificateChain().get(0),
                    KeyUtil.AltNamesSource.SUBJECT_ALT_NAMES, true);
            sslUser = urns.isEmpty() ? null : urns.get(0);
        }
        // connection stays null only when the config, the parsed url and the server are all
        // missing. The type is SFA when an XML-RPC request was logged, else HTTP.
        if (cc != null || url != null || details.getServer() != null)
            this.connection = new ClientApiCallDD.ConnectionDD(cc == null ? null : cc.getAuthentication(),
                    cc == null ? null : cc.getProtocol(),
                    details.getXmlRpcRequest() != null ? ConnectionConfig.Type.SFA : ConnectionConfig.Type.HTTP,
                    url, details.getServer(), sslUser);
    }

    private static Timestamp timestamp(Date d) {
        return d == null ? null : new Timestamp(d.getTime());
    }

    public ClientApiCallDD create() {
        return new ClientApiCallDD(api, apiVersion, start, stop, sent, received, stacktrace, connection);
    }

    /** Null in gives null out. */
    public static List<ClientApiCallDD> createAll(List<ClientApiCallDDBuilder> builders) {
        if (builders == null) return null;
        // Holds each builder's create() result, in list order.
        List<ClientApiCallDD> res = new ArrayList<>();
        for (ClientApiCallDDBuilder b : builders) res.add(b.create());
        return res;
    }
}
