/*
 * Keeps the full details of logged API calls out of memory by handing out small id-based refs and
 * rebuilding the details on demand. Subclasses store entries through registerApiCallDetails and
 * read them back in getFullApiDetails. They can use the static helpers here, which turn details
 * into deflate-compressed protobuf bytes and back. getApiCallDetails goes through a shared Guava
 * loading cache keyed by ref, so getFullApiDetails runs only on a miss and recently used details
 * are served from memory.
 */
package be.zalbera.ilabt.jfed.log.cache;

import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.log.ApiCallDetails;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ApiCallDetailsCache {

    private static final Logger LOG = LoggerFactory.getLogger(ApiCallDetailsCache.class);

    /**
     * Entries leave the cache two minutes after their last access, or earlier once no caller holds
     * the value strongly, because values are weak references. Either way the next lookup reloads
     * through getFullApiDetails. If the loader returns null, Guava's getUnchecked throws
     * InvalidCacheLoadException. An exception thrown by the loader reaches the caller wrapped in
     * an unchecked Guava exception.
     */
    private final LoadingCache<ApiCallDetailsRef, SerializableApiCallDetails> callsCache = CacheBuilder.newBuilder()
            .expireAfterAccess(2, TimeUnit.MINUTES)
            .weakValues()
            .build(
                    new CacheLoader<ApiCallDetailsRef, SerializableApiCallDetails>() {
                        @Override
                        public SerializableApiCallDetails load(@Nonnull ApiCallDetailsRef apiCallDetailsRef) throws Exception {
                            return getFullApiDetails(apiCallDetailsRef);
                        }
                    });


    protected ApiCallDetailsCache() {
    }



    /**
     * Reverses compressFullApiDetails: inflates the bytes, parses one protobuf message from the
     * stream and maps each field back into the SerializableApiCallDetails constructor. Every
     * failure ends in an unchecked exception, so a partly built result is never returned.
     */
    @Nonnull
    protected static SerializableApiCallDetails decompressFullApiDetails(@Nonnull byte[] compressedDetails) {
        // Checked only when assertions are enabled; otherwise a null array fails with a
        // NullPointerException in the ByteArrayInputStream constructor, which the second catch
        // logs and rethrows.
        assert compressedDetails != null;
        try (final ByteArrayInputStream bais = new ByteArrayInputStream(compressedDetails);
             final InflaterInputStream dflIn = new InflaterInputStream(bais);
        ) {
            final ApiCallDetailsProtos.PBApiCallDetails pbDetails = ApiCallDetailsProtos.PBApiCallDetails.parseFrom(dflIn);
            final JFedConnection.ProxyInfo proxyInfo;
            // Only the SSH proxy type is rebuilt. The Base type, written for any other proxy
            // class, falls to the default branch, so such a proxy reads back as null with a
            // warning.
            if(pbDetails.hasProxyInfo()) {
                final ApiCallDetailsProtos.PBProxyInfo pbProxyInfo = pbDetails.getProxyInfo();
                switch (pbProxyInfo.getType()) {
                    case SSH:
                        // Username and host key come from the protobuf extensions that
                        // compressFullApiDetails sets for SSH proxies.
                        proxyInfo = new JFedConnection.SshProxyInfo(pbProxyInfo.getHostname(),
                                pbProxyInfo.getPort(),
                                pbProxyInfo.getExtension(ApiCallDetailsProtos.PBSshProxyInfo.username),
                                null,
                                pbProxyInfo.getExtension(ApiCallDetailsProtos.PBSshProxyInfo.hostkey),
                                false);
                        break;
                    default:
                        LOG.warn("Unsupported proxy type: " + pbProxyInfo.getType());
                        proxyInfo = null;
                        break;
                }
            } else {
                proxyInfo = null;
            }

            // Protobuf getters return the field default for fields that were never set, so values
            // that were null when compressed mostly come back as defaults rather than null. Only
            // the proxy, the geni response code, the success flag and the exception string are
            // restored to null through presence checks. A missing start or stop time likewise
            // becomes a Date built from the default value.
            return new SerializableApiCallDetails(pbDetails.getId(), // apiCallDetailsId,
                    pbDetails.getAuthorityName(), //authorityName,
                    pbDetails.getAuthorityUrn(), //authorityUrn,
                    pbDetails.getBaseServerUrl(), //baseServerUrl,
                    pbDetails.getCallServerUrl(), //callServerUrl,
                    proxyInfo,  // proxyInfo,
                    pbDetails.getConnectionSslAuthUserUrn(),  // connectionSslAuthUserUrn,
                    pbDetails.getConnectionBasicHttpAuthUsername(),  // connectionBasicHttpAuthUsername,
                    pbDetails.getConnectionId(),  // connectionId,
                    pbDetails.getConnectionSslAuthUserCertificates(),  // connectionSslAuthUserCertificates,
                    pbDetails.getConnectionAuthenticationMethod(),  // connectionAuthenticationMethod,
                    pbDetails.getConnectionProtocol(),  // connectionProtocol,
                    pbDetails.getConnectionType(),  // connectionType,
                    pbDetails.getHttpRequestLine(),  // httpRequestStatusLine,
                    pbDetails.getHttpRequestHeaders(),  // httpRequestHeaders,
                    pbDetails.getHttpRequest(),  // httpRequest,
                    pbDetails.getHttpStatusLine(),  // httpResponseStatusLine,
                    pbDetails.getHttpResponseHeaders(),  // httpResponseHeaders,
                    pbDetails.getHttpReply(),  // httpResponse,
                    pbDetails.getApiName(),  // apiName,
                    pbDetails.getJavaMethodName(),  // javaMethodName,
                    pbDetails.getGeniMethodName(),  // geniMethodName,
                    pbDetails.getMethodParameters(),  // methodParameters,
                    pbDetails.getXmlRpcRequestJsonString(),  // xmlRpcRequestJsonString,
                    pbDetails.getXmlRpcReplyJsonString(),  // xmlRpcResponseJsonString,
                    pbDetails.getXmlRpcGeniValue(),  // xmlRpcGeniResponseValue,
                    pbDetails.getXmlRpcGeniOutput(),  // xmlRpcGeniResponseOutput,
                    pbDetails.getXmlRpcGeniCode(),  // xmlRpcGeniResponseCode,
                    pbDetails.hasGeniResponseCode() ? pbDetails.getGeniResponseCode() : null, // geniResponseIntCode,
                    pbDetails.getGeniResponseCodeDescription(),  // geniResponseCodeDescription,
                    pbDetails.hasGeniCodeIsSuccess()? pbDetails.getGeniCodeIsSuccess() : null,  // geniResponseIsSuccess,
                    pbDetails.getGeniResponseOutput(),  // geniResponseOutput,
                    pbDetails.getRawValue(),  // rawValue,
                    new Date(pbDetails.getStartTime()),  // startTime,
                    new Date(pbDetails.getStopTime()),  // stopTime,
                    pbDetails.getProtogeniSpewLogUrl(),  // protogeniSpewLogUrl,
                    pbDetails.hasExceptionString() ? pbDetails.getExceptionString() : null // exceptionString
                );
        } catch (IOException e) {
            // Protobuf parse errors are IOExceptions as well, so corrupt or truncated data also
            // ends here, wrapped in a RuntimeException.
            LOG.error("Received error while reading compressed ApiCallDetails");
            throw new RuntimeException("Received error while reading compressed ApiCallDetails", e);
        } catch (Exception | AssertionError t) {
            LOG.warn("Received throwable while reading compressed ApiCallDetails", t);
            // Rethrown unchanged after logging, so callers see the original unchecked exception or
            // assertion error.
            throw t;
        }
    }

    /**
     * Builds one protobuf message from the details and returns it deflate-compressed, in the form
     * decompressFullApiDetails expects.
     */
    @Nonnull
    protected static byte[] compressFullApiDetails(@Nonnull SerializableApiCallDetails apiCallDetails) {
        final ApiCallDetailsProtos.PBApiCallDetails.Builder builder = ApiCallDetailsProtos.PBApiCallDetails.newBuilder();

        // The id is always written. Every other field is set only when non-null, because protobuf
        // builder setters throw NullPointerException on null.
        builder.setId(apiCallDetails.getId());
        if(apiCallDetails.getAuthorityName()!=null) builder.setAuthorityName(apiCallDetails.getAuthorityName());
        if(apiCallDetails.getAuthorityUrn()!=null) builder.setAuthorityUrn(apiCallDetails.getAuthorityUrn());
        if(apiCallDetails.getBaseServerUrl()!=null) builder.setBaseServerUrl(apiCallDetails.getBaseServerUrl());
        if(apiCallDetails.getCallServerUrl()!=null) builder.setCallServerUrl(apiCallDetails.getCallServerUrl());
        if(apiCallDetails.getConnectionAuthenticationMethod()!=null) builder.setConnectionAuthenticationMethod(apiCallDetails.getConnectionAuthenticationMethod());
        if(apiCallDetails.getConnectionProtocol()!=null) builder.setConnectionProtocol(apiCallDetails.getConnectionProtocol());
        if(apiCallDetails.getConnectionType()!=null) builder.setConnectionType(apiCallDetails.getConnectionType());

        if(apiCallDetails.getProxyInfo() != null) {
            final ApiCallDetailsProtos.PBProxyInfo.Builder piBuilder = ApiCallDetailsProtos.PBProxyInfo.newBuilder();
            // A proxy that is not an SshProxyInfo is tagged Base and keeps only its hostname and
            // port.
            piBuilder.setType(apiCallDetails.getProxyInfo() instanceof JFedConnection.SshProxyInfo ? ApiCallDetailsProtos.PBProxyInfo.Type.SSH : ApiCallDetailsProtos.PBProxyInfo.Type.Base);
            piBuilder.setHostname(apiCallDetails.getProxyInfo().getHostname()).setPort(apiCallDetails.getProxyInfo().getPort());
            if(apiCallDetails.getProxyInfo() instanceof JFedConnection.SshProxyInfo) {
                final JFedConnection.SshProxyInfo sshProxyInfo = (JFedConnection.SshProxyInfo) apiCallDetails.getProxyInfo();
                piBuilder.setExtension(ApiCallDetailsProtos.PBSshProxyInfo.username, sshProxyInfo.getUsername());
                piBuilder.setExtension(ApiCallDetailsProtos.PBSshProxyInfo.hostkey, sshProxyInfo.getHostKey());
            }
            builder.setProxyInfo(piBuilder);
        }

        if(apiCallDetails.getConnectionSslAuthUserUrn()!=null) builder.setConnectionSslAuthUserUrn(apiCallDetails.getConnectionSslAuthUserUrn());
        if(apiCallDetails.getConnectionBasicHttpAuthUsername()!=null) builder.setConnectionBasicHttpAuthUsername(apiCallDetails.getConnectionBasicHttpAuthUsername());
        if(apiCallDetails.getConnectionId()!=null) builder.setConnectionId(apiCallDetails.getConnectionId());
        if(apiCallDetails.getConnectionSslAuthUserCertificates()!=null) builder.setConnectionSslAuthUserCertificates(apiCallDetails.getConnectionSslAuthUserCertificates());

        if(apiCallDetails.getHttpRequestStatusLine()!=null) builder.setHttpRequestLine(apiCallDetails.getHttpRequestStatusLine());
        if(apiCallDetails.getHttpRequestHeaders()!=null) builder.setHttpRequestHeaders(apiCallDetails.getHttpRequestHeaders());
        if(apiCallDetails.getHttpRequest()!=null) builder.setHttpRequest(apiCallDetails.getHttpRequest());
        if(apiCallDetails.getHttpResponseStatusLine()!=null) builder.setHttpStatusLine(apiCallDetails.getHttpResponseStatusLine());
        if(apiCallDetails.getHttpResponseHeaders()!=null) builder.setHttpResponseHeaders(apiCallDetails.getHttpResponseHeaders());
        if(apiCallDetails.getHttpResponse()!=null) builder.setHttpReply(apiCallDetails.getHttpResponse());

        if(apiCallDetails.getXmlRpcRequestJsonString()!=null) builder.setXmlRpcRequestJsonString(apiCallDetails.getXmlRpcRequestJsonString());
        if(apiCallDetails.getXmlRpcResponseJsonString()!=null) builder.setXmlRpcReplyJsonString(apiCallDetails.getXmlRpcResponseJsonString());

        if(apiCallDetails.getApiName()!=null) builder.setApiName(apiCallDetails.getApiName());
        if(apiCallDetails.getJavaMethodName()!=null) builder.setJavaMethodName(apiCallDetails.getJavaMethodName());
        if(apiCallDetails.getGeniMethodName()!=null) builder.setGeniMethodName(apiCallDetails.getGeniMethodName());
        if(apiCallDetails.getMethodParameters()!=null) builder.setMethodParameters(apiCallDetails.getMethodParameters());
        if(apiCallDetails.getXmlRpcGeniResponseValue()!=null) builder.setXmlRpcGeniValue(apiCallDetails.getXmlRpcGeniResponseValue());
        if(apiCallDetails.getXmlRpcGeniResponseOutput()!=null) builder.setXmlRpcGeniOutput(apiCallDetails.getXmlRpcGeniResponseOutput());
        if(apiCallDetails.getXmlRpcGeniResponseCode()!=null) builder.setXmlRpcGeniCode(apiCallDetails.getXmlRpcGeniResponseCode());

        if(apiCallDetails.getGeniResponseCodeIsSuccess() != null) builder.setGeniCodeIsSuccess(apiCallDetails.getGeniResponseCodeIsSuccess());
        if(apiCallDetails.getGeniResponseCode() != null) builder.setGeniResponseCode(apiCallDetails.getGeniResponseCode());
        if(apiCallDetails.getGeniResponseOutput() != null) builder.setGeniResponseOutput(apiCallDetails.getGeniResponseOutput());
        if(apiCallDetails.getGeniResponseCodeDescription() != null) builder.setGeniResponseCodeDescription(apiCallDetails.getGeniResponseCodeDescription());



        if(apiCallDetails.getRawValue()!=null) builder.setRawValue(apiCallDetails.getRawValue());

        // Times are stored as epoch milliseconds: a Date holding 1000 ms is written as 1000 and
        // read back as new Date(1000).
        if(apiCallDetails.getStartTime()!=null) builder.setStartTime(apiCallDetails.getStartTime().getTime());
        if(apiCallDetails.getStopTime()!=null) builder.setStopTime(apiCallDetails.getStopTime().getTime());
        if(apiCallDetails.getProtogeniSpewLogUrl()!=null) builder.setProtogeniSpewLogUrl(apiCallDetails.getProtogeniSpewLogUrl());

        if(apiCallDetails.getExceptionString() != null) builder.setExceptionString(apiCallDetails.getExceptionString());

        try (final ByteArrayOutputStream baos = new ByteArrayOutputStream();
             final DeflaterOutputStream dflOut = new DeflaterOutputStream(baos);
        ) {
            builder.build().writeTo(dflOut);
            dflOut.flush();
            // Closing the deflater finishes the compressed stream and flushes its remaining bytes
            // into baos. Reading baos before this would give truncated data that fails to inflate.
            dflOut.close();
            return baos.toByteArray();
        } catch (IOException e) {
            LOG.error("Received error while serializing ApiCallDetails", e);
            throw new RuntimeException("Error while serializing ApiCallDetails", e);
        }
    }

    /**
     * Implementations store the details and return a ref whose id later selects them in
     * getFullApiDetails.
     */
    public abstract ApiCallDetailsRef registerApiCallDetails(final ApiCallDetails src);
    public abstract ApiCallDetailsRef registerApiCallDetails(final SerializableApiCallDetails src);

    /**
     * Returns the cached instance when one is present, otherwise loads it through
     * getFullApiDetails. Two refs with the same id hit the same entry.
     */
    public SerializableApiCallDetails getApiCallDetails(final ApiCallDetailsRef ref) {
        return callsCache.getUnchecked(ref);
    }

    /**
     * Called only by the cache loader on a miss; it must rebuild the details for the ref's id.
     */
    protected abstract SerializableApiCallDetails getFullApiDetails(final ApiCallDetailsRef ref);


    public abstract void clear();
}
