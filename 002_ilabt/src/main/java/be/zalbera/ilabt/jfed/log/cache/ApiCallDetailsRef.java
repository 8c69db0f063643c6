/*
 * Identifies one stored call's details by its int id alone, serving as the key of the details
 * cache and as the file name in the disk store.
 */
package be.zalbera.ilabt.jfed.log.cache;

import be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails;
import be.zalbera.ilabt.jfed.log.ApiCallDetails;

/**
 * The possibly minimal subset of {@link be.zalbera.ilabt.jfed.call_log_output.SerializableApiCallDetails}
 */
public final class ApiCallDetailsRef {
    private final int apiCallDetailsId;

    public ApiCallDetailsRef(int apiCallDetailsId) {
        this.apiCallDetailsId = apiCallDetailsId;
    }

    public ApiCallDetailsRef(final SerializableApiCallDetails apiCallDetails) {
        this.apiCallDetailsId = apiCallDetails.getId();
    }

    public ApiCallDetailsRef(final ApiCallDetails apiCallDetails) {
        this.apiCallDetailsId = apiCallDetails.getId();
    }

    public int getId() {
        return apiCallDetailsId;
    }

    /**
     * Equality depends only on the id. Refs built from an int, a SerializableApiCallDetails or an
     * ApiCallDetails with the same id are therefore equal and select the same cache entry.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ApiCallDetailsRef that = (ApiCallDetailsRef) o;

        if (apiCallDetailsId != that.apiCallDetailsId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The id itself is the hash, so id 42 hashes to 42, which keeps hashing consistent with
        // equals.
        return apiCallDetailsId;
    }

    @Override
    public String toString() {
        return "ApiCallDetailsRef{" +
                "apiCallDetailsId=" + apiCallDetailsId +
                '}';
    }
}
