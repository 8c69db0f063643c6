/*
 * Keeps each call's compressed bytes in a HashMap keyed by its ref, so the stored details last
 * only as long as this object. Registering compresses once per ref, and a later registration with
 * an equal ref keeps the first bytes. getFullApiDetails decompresses the stored bytes on demand.
 */
package be.zalbera.ilabt.jfed.log_cache;

import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetailsFactory;
import be.zalbera.ilabt.jfed.log.ApiCallDetails;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores ApiCallDetails in Memory.
 */
public class MemoryApiCallDetailsCache extends ApiCallDetailsCache {
    private final static Logger LOG = LoggerFactory.getLogger(MemoryApiCallDetailsCache.class);

    /**
     * Lookups rely on the equals and hashCode of ApiCallDetailsRef, since the ref is the map key.
     */
    private final Map<ApiCallDetailsRef, byte[]> compressedApiCallDetails = new HashMap<>();

    private final SerializableApiCallDetailsFactory serializableApiCallDetailsFactory;

    public MemoryApiCallDetailsCache() {
        // Builds its own factory for use outside injection.
        this(new SerializableApiCallDetailsFactory());
    }

    @Inject
    public MemoryApiCallDetailsCache(
            SerializableApiCallDetailsFactory serializableApiCallDetailsFactory) {
        this.serializableApiCallDetailsFactory = serializableApiCallDetailsFactory;
    }

    @Override
    protected SerializableApiCallDetails getFullApiDetails(ApiCallDetailsRef ref) {
        try {
            // An unregistered ref makes get return null, which is then handed to
            // decompressFullApiDetails.
            return decompressFullApiDetails(compressedApiCallDetails.get(ref));
        } catch (IOException e) {
            // Unlike the disk cache, a read failure is thrown as an unchecked exception instead of
            // returning null.
            throw new RuntimeException("Could not get full API details", e);
        }
    }

    @Override
    public void clear() {
        compressedApiCallDetails.clear();
    }

    @Override
    public ApiCallDetailsRef registerApiCallDetails(ApiCallDetails apiCallDetails) {
        ApiCallDetailsRef ref = new ApiCallDetailsRef(apiCallDetails);
        if(!compressedApiCallDetails.containsKey(ref)) {
            compressedApiCallDetails
                    .put(ref, compressFullApiDetails(serializableApiCallDetailsFactory.createFromApiCallDetails(apiCallDetails), false));
        }
        return ref;
    }

    @Override
    public ApiCallDetailsRef registerApiCallDetails(
            SerializableApiCallDetails apiCallDetails) {
        SerializableApiCallDetails copy = new SerializableApiCallDetails(apiCallDetails);
        ApiCallDetailsRef ref = new ApiCallDetailsRef(copy);
        if(!compressedApiCallDetails.containsKey(ref)) {
            // The same copy is used both for the key and for the stored bytes, so later changes to
            // the caller's object do not affect either.
            compressedApiCallDetails.put(ref, compressFullApiDetails(copy, false));
        }
        return ref;
    }

    @Override
    @Nullable
    public SerializableApiCallDetails getApiCallDetails(ApiCallDetailsRef apiCallDetailsRef) {
        // This check only runs when assertions are enabled; otherwise an unknown ref goes on to
        // the superclass lookup.
        assert (compressedApiCallDetails.containsKey(apiCallDetailsRef));
        return super.getApiCallDetails(apiCallDetailsRef);
    }
}
