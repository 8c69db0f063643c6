package be.zalbera.ilabt.jfed.lowlevel;

/**
 * How often, and after how long a wait, a call is retried after a timeout, a "busy" reply, or an error that
 * may be temporary.
 */
public class RetrySettings {
    private final int timeoutMaxRetries;
    private final long timeoutMsBeforeRetry;
    private final int busyMaxRetries;
    private final long busyMsBeforeRetry;
    private final int possibleTemporaryErrorMaxRetries;
    private final long possibleTemporaryErrorMsBeforeRetry;

    /** 3 timeout retries, 100 busy retries, 3 temporary-error retries, each after 5000 ms. */
    public RetrySettings() {
        this(3, 5000L, 100, 5000L, 3, 5000L);
    }

    public RetrySettings(int timeoutMaxRetries, long timeoutMsBeforeRetry,
                         int busyMaxRetries, long busyMsBeforeRetry,
                         int possibleTemporaryErrorMaxRetries, long possibleTemporaryErrorMsBeforeRetry) {
        this.timeoutMaxRetries = timeoutMaxRetries;
        this.timeoutMsBeforeRetry = timeoutMsBeforeRetry;
        this.busyMaxRetries = busyMaxRetries;
        this.busyMsBeforeRetry = busyMsBeforeRetry;
        this.possibleTemporaryErrorMaxRetries = possibleTemporaryErrorMaxRetries;
        this.possibleTemporaryErrorMsBeforeRetry = possibleTemporaryErrorMsBeforeRetry;
    }

    public int getTimeoutMaxRetries() {
        return timeoutMaxRetries;
    }

    public long getTimeoutMsBeforeRetry() {
        return timeoutMsBeforeRetry;
    }

    public int getBusyMaxRetries() {
        return busyMaxRetries;
    }

    public long getBusyMsBeforeRetry() {
        return busyMsBeforeRetry;
    }

    public int getPossibleTemporaryErrorMaxRetries() {
        return possibleTemporaryErrorMaxRetries;
    }

    public long getPossibleTemporaryErrorMsBeforeRetry() {
        return possibleTemporaryErrorMsBeforeRetry;
    }
}
