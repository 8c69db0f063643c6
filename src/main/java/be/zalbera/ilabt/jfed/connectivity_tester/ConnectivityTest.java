/*
 * Base type for one connectivity check run as a Callable. Each subclass fixes a name, a
 * description and whether a login is needed, and implements call() to return a
 * ConnectivityTestResult. That result's Status records success, a warning, a failure or a skipped
 * run.
 */
package be.zalbera.ilabt.jfed.connectivity_tester;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.Callable;

/** One network check (host reachable, TLS handshake, URL fetch...). {@link #call()} never throws for network failures. */
public abstract class ConnectivityTest implements Callable<ConnectivityTest.ConnectivityTestResult> {
    public enum Status { SUCCEEDED, WARNING, FAILED, SKIPPED }

    public static class ConnectivityTestResult {
        private final Status status;
        private final String message;
        /**
         * Optional; null when the result has no cause attached.
         */
        private final Throwable exception;

        public ConnectivityTestResult(Status status, String message, Throwable exception) {
            this.status = status;
            this.message = message;
            this.exception = exception;
        }

        public ConnectivityTestResult(Status status, String message) {
            this(status, message, null);
        }

        public Status getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public Throwable getException() {
            return exception;
        }

        /**
         * Renders the full stack trace of the attached exception into a string, or returns null
         * when there is none.
         */
        public String getExceptionString() {
            if (exception == null) {
                return null;
            }
            StringWriter sw = new StringWriter();
            exception.printStackTrace(new PrintWriter(sw));
            return sw.toString();
        }

        @Override
        public String toString() {
            // The exception part is left out entirely when there is no exception, e.g.
            // ConnectivityTestResult{SUCCEEDED, 'ok'}.
            return "ConnectivityTestResult{" + status + ", '" + message + "'" + (exception == null ? "" : ", " + exception) + "}";
        }
    }

    private final String name;
    private final String description;
    private final boolean loginRequired;

    protected ConnectivityTest(String name, String description, boolean loginRequired) {
        this.name = name;
        this.description = description;
        this.loginRequired = loginRequired;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** True if the test can only run for a logged-in user. */
    public boolean isLoginRequired() {
        return loginRequired;
    }

    @Override
    public abstract ConnectivityTestResult call();

    @Override
    public String toString() {
        // Uses the concrete subclass's simple name, so each kind of test prints its own class name
        // next to the test name.
        return getClass().getSimpleName() + "{" + name + "}";
    }
}
