/*
 * Converts logged API call records into SerializableApiCallDetails value objects. Each record's
 * connection settings, HTTP exchange, XML-RPC request and response, GENI reply code, timing and
 * exception become strings or boxed values. The collection overload snapshots its input and hands
 * each element to the single-record overload. That overload reads nested values only when their
 * parent object is non-null. Two static helpers look inside raw XML-RPC maps: one for the "value"
 * entry, and one for "protogeni_error_url", checked at the top level and then under "code".
 */
package be.zalbera.ilabt.jfed.call_log_output;

import be.zalbera.ilabt.jfed.log.ApiCallDetails;
import be.zalbera.ilabt.jfed.lowlevel.ApiCallReply;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.util.TextUtil;
import be.zalbera.ilabt.jfed.util.XmlRpcPrintUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SerializableApiCallDetailsFactory {
    private static final Logger LOG = LoggerFactory.getLogger(SerializableApiCallDetailsFactory.class);


    /**
     * Returns results in the iteration order of the snapshot, one per input element, so an empty
     * collection gives an empty list.
     */
    public List<SerializableApiCallDetails> createFromApiCallDetails(Collection<ApiCallDetails> all) {
        // The list built below reflects the contents at the moment of this copy, not any later
        // changes to the caller's collection.
        Collection<ApiCallDetails> orig = new ArrayList<>(all); // iterate over a copy of the collection

        List<SerializableApiCallDetails> res = new ArrayList<>();
        for (ApiCallDetails details : orig) {
            res.add(createFromApiCallDetails(details));
        }

        return res;
    }

    /**
     * The connection config is dereferenced without a null check, so each record must carry one;
     * the reply, debug info, login, XML-RPC response and exception may all be null.
     */
    public SerializableApiCallDetails createFromApiCallDetails(ApiCallDetails acd) {
        int id = acd.getId();
        String authorityName = acd.getServerName();
        String authorityUrn = acd.getServerUrnString();
        String baseServerUrl = acd.getConnectionConfig().getServerUrlString();
        String callServerUrl = acd.getServerUrl();
        JFedConnection.ProxyInfo proxyInfo = acd.getConnectionConfig().getProxyInfo();

        String connectionSslAuthUserUrn; // not username (put the URN of API calls here for SFA too)
        String connectionSslAuthUserCertificates;
        // URN and certificate chain are set together: if the debug info or its URN is null, both
        // stay null, even when a certificate chain is present.
        if (acd.getConnectionConfig().getDebugInfo() != null &&
                acd.getConnectionConfig().getDebugInfo().getGeniUserUrnString() != null) {
            connectionSslAuthUserUrn = acd.getConnectionConfig().getDebugInfo().getGeniUserUrnString();
            connectionSslAuthUserCertificates = acd.getConnectionConfig().getDebugInfo().getGeniUserCertificateChainPem();
        } else {
            connectionSslAuthUserUrn = null;
            connectionSslAuthUserCertificates = null;
        }

        String connectionBasicHttpAuthUsername;
        if (acd.getConnectionConfig().getLogin() == null)
            connectionBasicHttpAuthUsername = null;
        else
            connectionBasicHttpAuthUsername = acd.getConnectionConfig().getLogin().getUsername();

        // String concatenation turns a null value into the text "null" rather than a null
        // reference, so these three fields are never null.
        String connectionAuthenticationMethod = ""+acd.getConnectionConfig().getAuthentication(); //convert to string
        String connectionProtocol = ""+acd.getConnectionConfig().getProtocol(); //convert to string
        String connectionType = ""+acd.getConnectionConfig().getType(); //convert to string

        String connectionId = acd.getConnectionId();
        String apiName = acd.getApiName();
        String javaMethodName = acd.getJavaMethodName();
        String geniMethodName = acd.getGeniMethodName();

        String httpRequestStatusLine = acd.getHttpRequestStatusLine();
        String httpRequestHeaders = acd.getHttpRequestHeaders();
        String httpRequest = acd.getHttpRequest();
        String httpResponseStatusLine = acd.getHttpResponseStatusLine();
        String httpResponseHeaders = acd.getHttpResponseHeaders();
        String httpResponse = acd.getHttpResponse();

        // Both sides are converted unconditionally, even when the request or response is absent.
        String xmlRpcRequestJsonString = XmlRpcPrintUtil.xmlRpcObjectToString(acd.getXmlRpcRequest());
        String xmlRpcResponseJsonString = XmlRpcPrintUtil.xmlRpcObjectToString(acd.getXmlRpcResponse());

        String xmlRpcGeniResponseValue;
        String xmlRpcGeniResponseOutput;
        String xmlRpcGeniResponseCode;

        // Only a map-shaped response is split into its GENI "value", "output" and "code" entries;
        // any other response type leaves all three null.
        if (acd.getXmlRpcResponse() != null && acd.getXmlRpcResponse() instanceof Map) {
            Map responseMap = (Map)acd.getXmlRpcResponse();
            Object valueVal = responseMap.get("value");
            Object outputVal = responseMap.get("output");
            Object codeVal = responseMap.get("code");

            xmlRpcGeniResponseValue = valueVal != null ? XmlRpcPrintUtil.xmlRpcObjectToString(valueVal) : null;
            xmlRpcGeniResponseOutput = outputVal != null ? XmlRpcPrintUtil.xmlRpcObjectToString(outputVal) : null;
            xmlRpcGeniResponseCode = codeVal != null ? XmlRpcPrintUtil.xmlRpcObjectToString(codeVal) : null;

            // The first pass stores every entry in printed form; these overrides replace only
            // "value". A String is kept as is, and a Number or Boolean becomes its plain text,
            // e.g. Integer 0 gives "0" and true gives "true". "output" and "code" keep the printed
            // form.
            if (valueVal instanceof String) {
                xmlRpcGeniResponseValue = (String)valueVal;
            }
            if (valueVal instanceof Number || valueVal instanceof Boolean) {
                xmlRpcGeniResponseValue = ""+valueVal;
            }
        } else {
            xmlRpcGeniResponseValue = null;
            xmlRpcGeniResponseOutput = null;
            xmlRpcGeniResponseCode = null;
        }

        Integer geniResponseCode;
        String geniResponseCodeDescription;
        Boolean geniResponseCodeIsSuccess;
        String geniResponseOutput;

        // The reply's output is read only when a GENI response code exists, so a reply without a
        // code yields four nulls, including the output.
        if (acd.getReply() != null && acd.getReply().getGeniResponseCode() != null) {
            geniResponseCode = acd.getReply().getGeniResponseCode().getCode();
            geniResponseCodeDescription = acd.getReply().getGeniResponseCode().getDescription();
            geniResponseCodeIsSuccess = acd.getReply().getGeniResponseCode().isSuccess();
            geniResponseOutput = acd.getReply().getOutput();
        } else {
            geniResponseCode = null;
            geniResponseCodeDescription = null;
            geniResponseCodeIsSuccess = null;
            geniResponseOutput = null;
        }

        Date startTime = acd.getStartTime();
        Date stopTime = acd.getStopTime();

        // The helper accepts a null reply and then returns null.
        String protogeniSpewLogUrl = getProtogeniSpewLogUrl(acd.getReply());

        String exceptionString;
        // The exception is flattened to text so the record holds no Throwable.
        if (acd.getException() != null) {
            exceptionString = TextUtil.exceptionToString(acd.getException());
        } else {
            exceptionString = null;
        }

        // Arguments are positional and must follow the constructor's order, which differs from the
        // declaration order above: connectionId comes after the basic-auth username, not next to
        // the API names.
        return new SerializableApiCallDetails(
                id,
                authorityName,
                authorityUrn,
                baseServerUrl,
                callServerUrl,
                proxyInfo,

                connectionSslAuthUserUrn,
                connectionBasicHttpAuthUsername,
                connectionId,
                connectionSslAuthUserCertificates,
                connectionAuthenticationMethod,
                connectionProtocol,
                connectionType,

                httpRequestStatusLine,
                httpRequestHeaders,
                httpRequest,
                httpResponseStatusLine,
                httpResponseHeaders,
                httpResponse,

                apiName,
                javaMethodName,
                geniMethodName,

                xmlRpcRequestJsonString,
                xmlRpcResponseJsonString,
                xmlRpcGeniResponseValue,
                xmlRpcGeniResponseOutput,
                xmlRpcGeniResponseCode,
                geniResponseCode,
                geniResponseCodeDescription,
                geniResponseCodeIsSuccess,
                geniResponseOutput,

                startTime,
                stopTime,

                protogeniSpewLogUrl,
                exceptionString
        );
    }

    //straightforward String converter, with checks for getting and converting the correct value (if present)
    @Nullable
    public static String extractXmlRpcGeniResponseValue(@Nonnull ApiCallDetails acd) {
        // Repeats the first extraction step of the record factory but without its String, Number
        // and Boolean overrides, so the value always goes through XmlRpcPrintUtil and can differ
        // from the record's xmlRpcGeniResponseValue.
        if (acd.getXmlRpcResponse() != null && acd.getXmlRpcResponse() instanceof Map) {
            Map responseMap = (Map)acd.getXmlRpcResponse();
            Object valueVal = responseMap.get("value");
            return valueVal != null ? XmlRpcPrintUtil.xmlRpcObjectToString(valueVal) : null;
        }

        return null;
    }

    /**
     * Looks in the raw reply map first and then in its "code" map, and takes the first entry that
     * is a String. For example, {code={protogeni_error_url="u"}} gives "u", but a String stored at
     * the top level wins over one under "code". A non-String entry is skipped.
     */
    private static String getProtogeniSpewLogUrl(ApiCallReply reply) {
        if (reply != null) {
            Object rawResult = reply.getRawResult();
            if (rawResult != null && rawResult instanceof Map) {
                @SuppressWarnings("rawtypes")
                Map rawMap = (Map)rawResult;
                Object urlObject = rawMap.get("protogeni_error_url");
                if (urlObject != null && urlObject instanceof String) {
                    return (String) urlObject;
                }
                Object rawCode = rawMap.get("code");
                if (rawCode != null && rawCode instanceof Map) {
                    @SuppressWarnings("rawtypes")
                    Map codeMap = (Map)rawCode;
                    urlObject = codeMap.get("protogeni_error_url");
                    if (urlObject != null && urlObject instanceof String) {
                        return (String) urlObject;
                    }
                }
            }
        }
        // Reached when the reply or raw result is null, the raw result is not a map, or neither
        // location holds a String.
        return null; //no URL found
    }

}
