package be.zalbera.ilabt.jfed.lowlevel;

/**
 * The result code of an API call, as reported by the server (GENI code, HTTP status, ...).
 */
public interface GeniResponseCode {
    boolean isSuccess();

    boolean isBusy();

    int getCode();

    String getDescription();
}
