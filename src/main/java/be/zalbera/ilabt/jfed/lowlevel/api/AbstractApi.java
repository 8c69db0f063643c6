/*
 * Base of the server API clients. Subclasses build argument lists with args and the credential
 * helpers, then call executeXmlRpc with a ReplyMaker that turns the raw result into their reply
 * type. executeXmlRpc runs the call on the connection's XML-RPC client, repeats it while the
 * subclass's isBusyReply reports busy, and maps failures to JFedException or
 * JFedConnectivityException. In every outcome it passes the call, the captured HTTP traffic and
 * any failure to logCall, which forwards them to the Logger when one is set.
 */
package be.zalbera.ilabt.jfed.lowlevel.api;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.log.ApiCallDetails;
import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.ApiCallReply;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.JFedConnectivityException;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.XMLRPCCallDetails;
import be.zalbera.ilabt.jfed.lowlevel.connection.HttpInfoXmlRpcTransportFactory;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.connection.SfaConnection;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcHttpTransportException;
import org.slf4j.LoggerFactory;

/**
 * Base of the clients of one server API (aggregate manager, slice authority, REST API...): every
 * call goes through here, so that it is retried while the server reports busy and reported, with
 * what went over the wire, to the call {@link Logger}.
 */
public abstract class AbstractApi {
    private static final org.slf4j.Logger LOG = LoggerFactory.getLogger(AbstractApi.class);
    /**
     * Busy replies are retried at most this many times, so a call runs at most four times in
     * total; after the last attempt the busy reply itself goes to the reply maker.
     */
    protected static final int BUSY_MAX_RETRIES = 3;
    /**
     * This pause is fixed, so three busy replies in a row add about six seconds to a call.
     */
    protected static final long BUSY_MS_BEFORE_RETRY = 2000;

    /**
     * When this is null, calls are not reported and logCall returns at once.
     */
    @Nullable
    protected final Logger logger;
    @Nonnull
    protected final ApiInfo.Api api;
    @Nullable
    protected final JFedPreferences jFedPreferences;

    protected AbstractApi(@Nullable Logger logger, @Nonnull ApiInfo.Api api, @Nullable JFedPreferences jFedPreferences) {
        this.logger = logger;
        this.api = api;
        this.jFedPreferences = jFedPreferences;
    }

    /** Human readable name of the API, as shown in the call log. */
    public abstract String getName();

    @Nonnull
    public ApiInfo.Api getApi() {
        return api;
    }

    @Nullable
    public Logger getLogger() {
        return logger;
    }

    /** True when the server replied that it is busy: the call is then retried after a while. */
    protected abstract boolean isBusyReply(XMLRPCCallDetails res);

    /** Name/value pairs (in order) to the map of call parameters the call log shows. */
    protected static Map<String, Object> makeMethodParameters(Object... namesAndValues) {
        // An odd count would leave a name without a value, so ("type", "SLICE", "filter") fails
        // here. Each even position must be a String or the cast throws ClassCastException, and
        // LinkedHashMap keeps the pairs in the order given.
        if (namesAndValues.length % 2 != 0)
            throw new IllegalArgumentException("makeMethodParameters needs name/value pairs");
        Map<String, Object> res = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2)
            res.put((String) namesAndValues[i], namesAndValues[i + 1]);
        return res;
    }

    /** Turns a reply, or the details of a call, into the reply object the caller gets. */
    protected interface ReplyMaker<R extends ApiCallReply<?>> {
        R make(XMLRPCCallDetails details) throws JFedException;
    }

    /**
     * Calls an XML-RPC method on con: retries while the reply is busy, turns the reply into R with
     * replyMaker and reports the call to the logger (also when it fails).
     */
    protected <R extends ApiCallReply<?>> R executeXmlRpc(@Nonnull SfaConnection con,
                                                          @Nonnull String javaMethodName,
                                                          @Nonnull String geniMethodName,
                                                          @Nonnull List<Object> args,
                                                          @Nullable Map<String, Object> methodParameters,
                                                          @Nonnull ReplyMaker<R> replyMaker) throws JFedException {
        // Taken before the first attempt, so the logged duration includes every retry and the
        // sleeps between them.
        final Date start = new Date();
        final HttpInfoXmlRpcTransportFactory transport = con.getXmlRpcTransportFactory();
        XMLRPCCallDetails details = null;
        R reply = null;
        Throwable failure = null;
        try {
            for (int attempt = 0; ; attempt++) {
                // Cleared before each attempt, so the sent and received histories read after
                // execute are not mixed with data left from an earlier call.
                if (transport != null)
                    transport.clearLastCallData();
                final Object result = con.getXmlRpcClient().execute(geniMethodName, new Vector<>(args));
                details = new XMLRPCCallDetails(con.getConnectionConfig().getServerUrlString(),
                        transport == null ? null : transport.getHttpSentHistory(),
                        transport == null ? null : transport.getHttpReceivedHistory(), result);
                // The loop stops on the first non-busy reply or once attempt reaches
                // BUSY_MAX_RETRIES. If attempts 0 to 3 are all busy, the fourth busy reply is kept
                // and passed to replyMaker instead of being raised.
                if (attempt >= BUSY_MAX_RETRIES || !isBusyReply(details))
                    break;
                LOG.info("{} at {} is busy, retrying in {} ms", geniMethodName, con.getServerUrl(), BUSY_MS_BEFORE_RETRY);
                Thread.sleep(BUSY_MS_BEFORE_RETRY);
            }
            // Runs inside the try, so a JFedException or RuntimeException thrown while building
            // the reply is caught below and still logged with failure set.
            reply = replyMaker.make(details);
            return reply;
        } catch (XmlRpcException e) {
            failure = e;
            // The failure counts as a connectivity failure when the wrapped exception or cause is
            // an IOException, or when the transport raised an HTTP error. Callers can then tell an
            // unreachable server apart from an error the server returned.
            final boolean connectivity = e.linkedException instanceof IOException || e instanceof XmlRpcHttpTransportException
                    || e.getCause() instanceof IOException;
            final String msg = "XML-RPC call " + geniMethodName + " to " + con.getServerUrl() + " failed: " + e.getMessage();
            throw connectivity ? new JFedConnectivityException(msg, e) : new JFedException(msg, e);
        } catch (InterruptedException e) {
            failure = e;
            // Restores the interrupt flag that catching InterruptedException cleared, so code
            // higher up can still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new JFedException("Interrupted while retrying " + geniMethodName, e);
        } catch (JFedException | RuntimeException e) {
            failure = e;
            // JFedExceptions, including those from replyMaker, pass through unchanged, while
            // RuntimeExceptions are wrapped with the method name and server URL.
            if (e instanceof JFedException)
                throw (JFedException) e;
            throw new JFedException("Unexpected reply to " + geniMethodName + " from " + con.getServerUrl() + ": " + e, e);
        } finally {
            // The finally block reports every outcome. reply is null on failure, and details holds
            // the last attempt's result if execute returned at least once.
            logCall(con, javaMethodName, geniMethodName, reply, transport, args, details == null ? null : details.getResultValueObject(),
                    methodParameters, start, new Date(), failure);
        }
    }

    private void logCall(JFedConnection con, String javaMethodName, String geniMethodName, @Nullable ApiCallReply<?> reply,
                         @Nullable HttpInfoXmlRpcTransportFactory t, List<Object> request, @Nullable Object response,
                         @Nullable Map<String, Object> methodParameters, Date start, Date stop, @Nullable Throwable failure) {
        if (logger == null)
            return;
        // The service and its server come from the connection's debug info when present; otherwise
        // both are logged as null.
        final Service service = con.getDebugInfo() == null ? null : con.getDebugInfo().getService();
        logger.fireResult(new ApiCallDetails(service, service == null ? null : service.getServer(), con.getConnectionConfig(),
                con.getConnectionConfig().getServerUrlString(), con.getConnectionId(), getName(), javaMethodName, geniMethodName, reply,
                t == null ? null : t.getHttpRequestLine(), t == null ? null : t.getHttpRequestHeaders(), t == null ? null : t.getHttpSentHistory(),
                t == null || t.getHttpStatusLine() == null ? null : t.getHttpStatusLine().toString(),
                t == null ? null : t.getHttpResponseHeaders(), t == null ? null : t.getHttpReceivedHistory(),
                request, response, methodParameters, start, stop, failure));
    }

    /** The credentials as the structs GENI API v3 and the Federation API take. */
    protected static Vector<Object> credentialsToStructs(@Nullable List<AnyCredential> credentials) {
        // A null credential list gives an empty Vector, so the call still sends an empty
        // credential array.
        Vector<Object> res = new Vector<>();
        if (credentials != null)
            for (AnyCredential c : credentials) {
                Hashtable<String, Object> h = new Hashtable<>();
                // For an SfaCredential, this struct carries geni_sfa and version 3.
                h.put("geni_type", c.getType());
                h.put("geni_version", c.getVersion());
                h.put("geni_value", c.getCredentialXml());
                res.add(h);
            }
        return res;
    }

    /** The credentials as plain XML strings (GENI AM API v2). */
    protected static Vector<Object> credentialsToStrings(@Nullable List<AnyCredential> credentials) {
        Vector<Object> res = new Vector<>();
        if (credentials != null)
            for (AnyCredential c : credentials)
                res.add(c.getCredentialXml());
        return res;
    }

    protected static List<Object> args(Object... args) {
        List<Object> res = new ArrayList<>();
        for (Object a : args)
            res.add(a);
        return res;
    }
}
