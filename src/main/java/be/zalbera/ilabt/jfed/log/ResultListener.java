package be.zalbera.ilabt.jfed.log;

/**
 * Receives the details of every API call reported to a {@link Logger} it is added to.
 */
public interface ResultListener {
    void onResult(ApiCallDetails result);
}
