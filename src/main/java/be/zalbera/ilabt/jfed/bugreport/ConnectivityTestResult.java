/*
 * Holds one test outcome in final fields. It is read from JSON through the annotated constructor
 * and written through the getters, with null fields left out. Equality covers all four fields, so
 * lists of results inside a bug report compare by content.
 */
package be.zalbera.ilabt.jfed.bugreport;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/** Outcome of one connectivity test run by the GUI before sending a bug report. */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
public class ConnectivityTestResult {
    public enum Status { SUCCEEDED, WARNING, FAILED, SKIPPED }

    private final String name;
    private final Status status;
    private final String message;
    /**
     * The exception is kept as plain text rather than a Throwable, so it can be written to and
     * read from JSON as a string.
     */
    private final String exception;

    @JsonCreator
    public ConnectivityTestResult(@JsonProperty("name") String name,
                                  @JsonProperty("status") Status status,
                                  @JsonProperty("message") String message,
                                  @JsonProperty("exception") String exception) {
        this.name = name;
        this.status = status;
        this.message = message;
        this.exception = exception;
    }

    @JsonProperty public String getName() { return name; }
    @JsonProperty public Status getStatus() { return status; }
    @JsonProperty public String getMessage() { return message; }
    @JsonProperty public String getException() { return exception; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConnectivityTestResult)) return false;
        final ConnectivityTestResult c = (ConnectivityTestResult) o;
        // Two null values count as equal through Objects.equals. hashCode hashes the same four
        // fields, so both methods must change together.
        return Objects.equals(name, c.name) && status == c.status && Objects.equals(message, c.message)
                && Objects.equals(exception, c.exception);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, status, message, exception);
    }
}
