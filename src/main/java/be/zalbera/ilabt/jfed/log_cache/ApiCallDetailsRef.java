package be.zalbera.ilabt.jfed.log_cache;

import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.log.ApiCallDetails;

/**
 * Immutable, thread safe object to hold a reference to a ApiCallDetails object.
 * We could be storing (most of) this data on disk in compressed format to reduce memory usage.
 */
public final class ApiCallDetailsRef {
    /**
     * A ref's identity is only this id. Refs built from different objects that share an id are
     * equal and act as the same cache key.
     */
    private final int apiCallDetailsId;

    public ApiCallDetailsRef(int apiCallDetailsId) {
        this.apiCallDetailsId = apiCallDetailsId;
    }

    /**
     * @param apiCallDetails SerializableApiCallDetails object that this ref points to
     */
    public ApiCallDetailsRef(SerializableApiCallDetails apiCallDetails) {
        this.apiCallDetailsId = apiCallDetails.getId();
    }

    public ApiCallDetailsRef(ApiCallDetails apiCallDetails) {
        this.apiCallDetailsId = apiCallDetails.getId();
    }

    public int getId() {
        return apiCallDetailsId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ApiCallDetailsRef that = (ApiCallDetailsRef) o;

        if (apiCallDetailsId != that.apiCallDetailsId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The id itself serves as the hash, which keeps it consistent with equals.
        return apiCallDetailsId;
    }

    @Override
    public String toString() {
        return "ApiCallDetailsRef{" +
                "apiCallDetailsId=" + apiCallDetailsId +
                '}';
    }
}
