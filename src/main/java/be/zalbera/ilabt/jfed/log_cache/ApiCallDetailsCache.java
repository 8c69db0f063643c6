/*
 * Converts API call details to and from a compact stored form and puts a short-lived in-memory
 * cache in front of subclass storage. compressFullApiDetails copies each non-null field into a
 * protobuf message, can shorten oversized text fields, and deflates the encoded bytes.
 * decompressFullApiDetails reverses this, inflating and parsing the bytes and rebuilding the
 * details object, with SSH proxy data as the only proxy kind restored. Subclasses decide where
 * records live: they register new calls, load full details for a ref through getFullApiDetails,
 * and clear their store. Readers go through getApiCallDetails, which answers from callsCache and
 * falls back to the subclass loader on a miss.
 */
package be.zalbera.ilabt.jfed.log_cache;

import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.log.ApiCallDetails;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsProtos.PBApiCallDetails;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsProtos.PBProxyInfo;
import be.zalbera.ilabt.jfed.log_cache.ApiCallDetailsProtos.PBSshProxyInfo;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection.ProxyInfo;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection.SshProxyInfo;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.protobuf.ExtensionRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for ApiCallDetailsCache.
 * This cache keeps a cache in memory for recently used ApiCallDetails (cache misses have to reload otherwise),
 * but when the time is right, it can (store and) remove details from cache. Implementations can use disk space etc.
 */
public abstract class ApiCallDetailsCache {
    private static final Logger LOG = LoggerFactory.getLogger(ApiCallDetailsCache.class);

    /**
     * In-memory layer in front of getFullApiDetails. An entry expires 2 minutes after its last
     * access. Because values are weak, an entry can also vanish earlier once no caller still holds
     * that details object.
     */
    private final LoadingCache<ApiCallDetailsRef, SerializableApiCallDetails> callsCache = CacheBuilder.newBuilder()
            .expireAfterAccess(2, TimeUnit.MINUTES)
            .weakValues()
            .build(
                    new CacheLoader<ApiCallDetailsRef, SerializableApiCallDetails>() {
                        @Override
                        public SerializableApiCallDetails load(@Nonnull ApiCallDetailsRef apiCallDetailsRef) throws Exception {
                            // Each cache miss is answered by the subclass's own storage, so
                            // callsCache holds only what a subclass has already produced.
                            return getFullApiDetails(apiCallDetailsRef);
                        }
                    }
            );
    /**
     * Applies only when discardLargeData is set. A string longer than 100,000 chars is replaced;
     * one of exactly 100,000 chars is kept.
     */
    private static long LARGE_DATA_LEN = 100_000;
    protected static long LARGE_FILE_SIZE = 250_000;
    /** Without it, parsing drops the SSH proxy's username and host key extensions. */
    private static final ExtensionRegistry EXTENSIONS = ExtensionRegistry.newInstance();
    static {
        // Runs once when the class loads, so the registry is filled before any call to
        // decompressFullApiDetails can parse with it.
        ApiCallDetailsProtos.registerAllExtensions(EXTENSIONS);
    }

    /**
     * Protected, so only subclasses create instances. Each one gets its own callsCache.
     */
    protected ApiCallDetailsCache() {
    }

    @Nonnull
    protected static SerializableApiCallDetails decompressFullApiDetails(@Nonnull byte[] compressedDetails) throws IOException {
        assert compressedDetails != null;
        assert AutoCloseable.class.isAssignableFrom(ByteArrayInputStream.class);
        assert AutoCloseable.class.isAssignableFrom(InflaterInputStream.class);
        try {
            try (
                    ByteArrayInputStream bais = new ByteArrayInputStream(compressedDetails);
                    InflaterInputStream dflIn = new InflaterInputStream(bais)
            ) {
                // The parser reads the whole inflated stream. Corrupt or truncated input throws
                // here and ends up in the catch below.
                final PBApiCallDetails pbDetails = PBApiCallDetails.parseFrom(dflIn, EXTENSIONS);

                final ProxyInfo proxyInfo;
                if (pbDetails.hasProxyInfo()) {
                    final PBProxyInfo pbProxyInfo = pbDetails.getProxyInfo();
                    // Only the type tag decides how the proxy is rebuilt. Hostname and port are
                    // read for SSH only.
                    switch (pbProxyInfo.getType()) {
                        case SSH:
                            // The fourth constructor argument is always null here, because
                            // compressFullApiDetails stores only the username and host key for SSH
                            // proxies.
                            proxyInfo = new SshProxyInfo(
                                    pbProxyInfo.getHostname(),
                                    pbProxyInfo.getPort(),

                                    pbProxyInfo.getExtension(PBSshProxyInfo.username),
                                    null,
                                    pbProxyInfo.getExtension(PBSshProxyInfo.hostkey)
                            );
                            break;
                        // A Base or unknown type is logged and dropped. A non-SSH proxy written by
                        // compressFullApiDetails as Base therefore comes back as null proxy info.
                        case Base:
                        default:
                            // Base is default; FALL THROUGH !
                            // only SSH is supported right now
                            LOG.warn("Unsupported proxy type: " + pbProxyInfo.getType());
                            proxyInfo = null;
                    }
                } else {
                    proxyInfo = null;
                }

                // Arguments are positional and must follow the SerializableApiCallDetails
                // constructor order. Fields tested with has...() come back as null when unset. The
                // others return the protobuf default for their type, so a null that was skipped on
                // write does not come back as null.
                return new SerializableApiCallDetails(
                        pbDetails.getId(),

                        pbDetails.getAuthorityName(),
                        pbDetails.getAuthorityUrn(),
                        pbDetails.getBaseServerUrl(),
                        pbDetails.getCallServerUrl(),
                        proxyInfo,
                        pbDetails.getConnectionSslAuthUserUrn(),
                        pbDetails.getConnectionBasicHttpAuthUsername(),
                        pbDetails.getConnectionId(),
                        pbDetails.getConnectionSslAuthUserCertificates(),
                        pbDetails.getConnectionAuthenticationMethod(),
                        pbDetails.getConnectionProtocol(),
                        pbDetails.getConnectionType(),

                        pbDetails.getHttpRequestLine(),
                        pbDetails.getHttpRequestHeaders(),
                        pbDetails.getHttpRequest(),

                        pbDetails.getHttpStatusLine(),
                        pbDetails.getHttpResponseHeaders(),
                        pbDetails.getHttpReply(),

                        pbDetails.getApiName(),
                        pbDetails.getJavaMethodName(),
                        pbDetails.getGeniMethodName(),
                        pbDetails.hasMethodParameters() ? pbDetails.getMethodParameters() : null,
                        pbDetails.getXmlRpcRequestJsonString(),
                        pbDetails.getXmlRpcReplyJsonString(),
                        pbDetails.getXmlRpcGeniValue(),
                        pbDetails.getXmlRpcGeniOutput(),
                        pbDetails.getXmlRpcGeniCode(),

                        pbDetails.hasGeniResponseCode() ? pbDetails.getGeniResponseCode() : null,
                        pbDetails.getGeniResponseCodeDescription(),
                        pbDetails.hasGeniCodeIsSuccess() ? pbDetails.getGeniCodeIsSuccess() : null,
                        pbDetails.getGeniResponseOutput(),
                        pbDetails.hasRawValue() ? pbDetails.getRawValue() : null,

                        new Date(pbDetails.getStartTime()),
                        new Date(pbDetails.getStopTime()),

                        pbDetails.getProtogeniSpewLogUrl(),

                        pbDetails.hasExceptionString() ? pbDetails.getExceptionString() : null
                );
            }
        } catch (Exception | AssertionError t) {
            // The error is logged and rethrown, never swallowed. AssertionError is caught as well,
            // so an assert failing above with assertions enabled is also logged.
            LOG.warn("Received throwable while reading compressed ApiCallDetails", t);
            // Through Java's precise rethrow, the method needs to declare only IOException,
            // although the catch names Exception.
            throw t;
        }
    }

    /**
     * Overwrites the builder field only when the source string is longer than LARGE_DATA_LEN. Null
     * or short values leave it untouched. For example, a 150,000-char reply becomes "<REMOVED
     * because too large (150000 chars)>".
     */
    private static void discardHelper(Supplier<String> getter, Consumer<String> setter) {
        final String s = getter.get();
        // Boundary example: a 100,000-char string is kept, a 100,001-char string is replaced.
        if (s == null || s.length() <= LARGE_DATA_LEN) return;
        setter.accept("<REMOVED because too large (" + s.length() + " chars)>");
    }

    @Nonnull
    protected static byte[] compressFullApiDetails(@Nonnull SerializableApiCallDetails apiCallDetails, boolean discardLargeData) {
        // Each setter below sits behind a null check, because generated protobuf setters throw
        // NullPointerException on null. Unset fields are simply absent from the message.
        final PBApiCallDetails.Builder builder = PBApiCallDetails.newBuilder();
        // The id is written with no null check, so every stored record carries one.
        builder.setId(apiCallDetails.getId());

        if (apiCallDetails.getAuthorityName() != null) {
            builder.setAuthorityName(apiCallDetails.getAuthorityName());
        }
        if (apiCallDetails.getAuthorityUrn() != null) {
            builder.setAuthorityUrn(apiCallDetails.getAuthorityUrn());
        }
        if (apiCallDetails.getBaseServerUrl() != null) {
            builder.setBaseServerUrl(apiCallDetails.getBaseServerUrl());
        }
        if (apiCallDetails.getCallServerUrl() != null) {
            builder.setCallServerUrl(apiCallDetails.getCallServerUrl());
        }

        if (apiCallDetails.getConnectionAuthenticationMethod() != null) {
            builder.setConnectionAuthenticationMethod(apiCallDetails.getConnectionAuthenticationMethod());
        }
        if (apiCallDetails.getConnectionProtocol() != null) {
            builder.setConnectionProtocol(apiCallDetails.getConnectionProtocol());
        }
        if (apiCallDetails.getConnectionType() != null) {
            builder.setConnectionType(apiCallDetails.getConnectionType());
        }

        if (apiCallDetails.getProxyInfo() != null) {
            PBProxyInfo.Builder piBuilder = PBProxyInfo.newBuilder();
            // Any ProxyInfo that is not an SshProxyInfo is tagged Base, and
            // decompressFullApiDetails turns that into null proxy info.
            piBuilder.setType(apiCallDetails.getProxyInfo() instanceof SshProxyInfo ? PBProxyInfo.Type.SSH : PBProxyInfo.Type.Base);
            piBuilder
                    .setHostname(apiCallDetails.getProxyInfo().getHostname())
                    .setPort(apiCallDetails.getProxyInfo().getPort());

            if (apiCallDetails.getProxyInfo() instanceof SshProxyInfo) {
                SshProxyInfo sshProxyInfo = (SshProxyInfo) apiCallDetails.getProxyInfo();
                // Only the username and host key go into the extensions. SshProxyInfo's fourth
                // constructor value is not written, so it can never be restored.
                piBuilder.setExtension(PBSshProxyInfo.username, sshProxyInfo.getUsername());
                piBuilder.setExtension(PBSshProxyInfo.hostkey, sshProxyInfo.getHostKey());
            }

            builder.setProxyInfo(piBuilder);
        }

        if (apiCallDetails.getConnectionSslAuthUserUrn() != null) {
            builder.setConnectionSslAuthUserUrn(apiCallDetails.getConnectionSslAuthUserUrn());
        }
        if (apiCallDetails.getConnectionBasicHttpAuthUsername() != null) {
            builder.setConnectionBasicHttpAuthUsername(apiCallDetails.getConnectionBasicHttpAuthUsername());
        }
        if (apiCallDetails.getConnectionId() != null) {
            builder.setConnectionId(apiCallDetails.getConnectionId());
        }
        if (apiCallDetails.getConnectionSslAuthUserCertificates() != null) {
            builder.setConnectionSslAuthUserCertificates(apiCallDetails.getConnectionSslAuthUserCertificates());
        }

        // The getter and builder names differ here. The request status line goes into
        // httpRequestLine, and further down the response status line goes into httpStatusLine and
        // the response body into httpReply. Keep both directions in step when renaming.
        if (apiCallDetails.getHttpRequestStatusLine() != null) {
            builder.setHttpRequestLine(apiCallDetails.getHttpRequestStatusLine());
        }
        if (apiCallDetails.getHttpRequestHeaders() != null) {
            builder.setHttpRequestHeaders(apiCallDetails.getHttpRequestHeaders());
        }
        if (apiCallDetails.getHttpRequest() != null) {
            builder.setHttpRequest(apiCallDetails.getHttpRequest());
        }

        if (apiCallDetails.getHttpResponseStatusLine() != null) {
            builder.setHttpStatusLine(apiCallDetails.getHttpResponseStatusLine());
        }
        if (apiCallDetails.getHttpResponseHeaders() != null) {
            builder.setHttpResponseHeaders(apiCallDetails.getHttpResponseHeaders());
        }
        if (apiCallDetails.getHttpResponse() != null) {
            builder.setHttpReply(apiCallDetails.getHttpResponse());
        }

        // The response JSON is stored under the reply name, which decompressFullApiDetails reads
        // back with getXmlRpcReplyJsonString.
        if (apiCallDetails.getXmlRpcRequestJsonString() != null) {
            builder.setXmlRpcRequestJsonString(apiCallDetails.getXmlRpcRequestJsonString());
        }
        if (apiCallDetails.getXmlRpcResponseJsonString() != null) {
            builder.setXmlRpcReplyJsonString(apiCallDetails.getXmlRpcResponseJsonString());
        }

        if (apiCallDetails.getApiName() != null) {
            builder.setApiName(apiCallDetails.getApiName());
        }
        if (apiCallDetails.getJavaMethodName() != null) {
            builder.setJavaMethodName(apiCallDetails.getJavaMethodName());
        }
        if (apiCallDetails.getGeniMethodName() != null) {
            builder.setGeniMethodName(apiCallDetails.getGeniMethodName());
        }
        if (apiCallDetails.getMethodParameters() != null) {
            builder.setMethodParameters(apiCallDetails.getMethodParameters());
        }
        if (apiCallDetails.getRawValue() != null) {
            builder.setRawValue(apiCallDetails.getRawValue());
        }
        // The GENI response value, output and code are stored under the xmlRpcGeni... field names.
        if (apiCallDetails.getXmlRpcGeniResponseValue() != null) {
            builder.setXmlRpcGeniValue(apiCallDetails.getXmlRpcGeniResponseValue());
        }
        if (apiCallDetails.getXmlRpcGeniResponseOutput() != null) {
            builder.setXmlRpcGeniOutput(apiCallDetails.getXmlRpcGeniResponseOutput());
        }
        if (apiCallDetails.getXmlRpcGeniResponseCode() != null) {
            builder.setXmlRpcGeniCode(apiCallDetails.getXmlRpcGeniResponseCode());
        }
        if (apiCallDetails.getGeniResponseCodeIsSuccess() != null) {
            builder.setGeniCodeIsSuccess(apiCallDetails.getGeniResponseCodeIsSuccess());
        }
        if (apiCallDetails.getGeniResponseCode() != null) {
            builder.setGeniResponseCode(apiCallDetails.getGeniResponseCode());
        }
        if (apiCallDetails.getGeniResponseOutput() != null) {
            builder.setGeniResponseOutput(apiCallDetails.getGeniResponseOutput());
        }
        if (apiCallDetails.getGeniResponseCodeDescription() != null) {
            builder.setGeniResponseCodeDescription(apiCallDetails.getGeniResponseCodeDescription());
        }

        // Times are stored as epoch milliseconds from Date.getTime, and decompressFullApiDetails
        // rebuilds them with new Date(long).
        if (apiCallDetails.getStartTime() != null) {
            builder.setStartTime(apiCallDetails.getStartTime().getTime());
        }
        if (apiCallDetails.getStopTime() != null) {
            builder.setStopTime(apiCallDetails.getStopTime().getTime());
        }

        if (apiCallDetails.getProtogeniSpewLogUrl() != null) {
            builder.setProtogeniSpewLogUrl(apiCallDetails.getProtogeniSpewLogUrl());
        }
        if (apiCallDetails.getExceptionString() != null) {
            builder.setExceptionString(apiCallDetails.getExceptionString());
        }

        assert AutoCloseable.class.isAssignableFrom(ByteArrayOutputStream.class);
        assert AutoCloseable.class.isAssignableFrom(DeflaterOutputStream.class);

        // This block must stay after the field copies above, because it overwrites what they set.
        // It checks lengths on the original getters, not on the builder.
        if (discardLargeData) {
            // Seven fields are checked, each paired with the builder setter for its stored field.
            // Another large field needs its own line here to be shortened.
            discardHelper(apiCallDetails::getGeniResponseOutput, builder::setGeniResponseOutput);
            discardHelper(apiCallDetails::getXmlRpcGeniResponseOutput, builder::setXmlRpcGeniOutput);
            discardHelper(apiCallDetails::getXmlRpcGeniResponseValue, builder::setXmlRpcGeniValue);
            discardHelper(apiCallDetails::getXmlRpcRequestJsonString, builder::setXmlRpcRequestJsonString);
            discardHelper(apiCallDetails::getXmlRpcResponseJsonString, builder::setXmlRpcReplyJsonString);
            discardHelper(apiCallDetails::getHttpResponse, builder::setHttpReply);
            discardHelper(apiCallDetails::getHttpRequest, builder::setHttpRequest);
        }

        // Resources close in reverse order, so dflOut closes before baos.
        try (
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DeflaterOutputStream dflOut = new DeflaterOutputStream(baos)
        ) {
            // dflOut must be closed before toByteArray: the deflater writes its final block only
            // on finish or close, so reading baos earlier would give a truncated stream. The
            // second close done by try-with-resources does nothing on an already closed
            // DeflaterOutputStream.
            builder.build().writeTo(dflOut);
            dflOut.flush();
            dflOut.close();

            // Reading baos after the stream is closed still works, because closing a
            // ByteArrayOutputStream has no effect on its buffer.
            return baos.toByteArray();
        } catch (IOException e) {
            // Wrapped unchecked so that callers need no IOException handling.
            LOG.error("Received error while serializing ApiCallDetails", e);
            throw new RuntimeException("Error while serializing ApiCallDetails", e);
        }
    }

    /**
     * Registers a freshly finished call and returns the ref that later lookups use.
     * AllApiCallsList calls this overload for every result it receives.
     */
    public abstract ApiCallDetailsRef registerApiCallDetails(ApiCallDetails apiCallDetails);

    /**
     * Same as above, but for details that are already in serializable form.
     */
    public abstract ApiCallDetailsRef registerApiCallDetails(SerializableApiCallDetails apiCallDetails);

    @Nullable
    public SerializableApiCallDetails getApiCallDetails(ApiCallDetailsRef apiCallDetailsRef) {
        try {
            // getUnchecked loads through getFullApiDetails on a miss. Only the null-result case is
            // caught. Other exceptions thrown by the loader reach the caller wrapped in Guava's
            // unchecked exception.
            return callsCache.getUnchecked(apiCallDetailsRef);
        } catch (CacheLoader.InvalidCacheLoadException e) {
            LOG.error("Failed to load ApiCallDetailsRef with id " + apiCallDetailsRef.getId() + " from cache. Falling back to returning null.", e);
            return null;
        }
    }

    /**
     * Loader behind callsCache. Returning null makes getApiCallDetails return null.
     */
    protected abstract SerializableApiCallDetails getFullApiDetails(ApiCallDetailsRef apiCallDetailsRef);

    /**
     * Each subclass decides what clearing removes from its own storage.
     */
    public abstract void clear();
}
