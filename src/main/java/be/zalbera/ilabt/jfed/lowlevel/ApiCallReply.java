package be.zalbera.ilabt.jfed.lowlevel;

/**
 * The reply of one API call: the response code, the value it carries and the raw result.
 */
public interface ApiCallReply<T> {
    GeniResponseCode getGeniResponseCode();

    T getValue();

    String getOutput();

    Object getRawResult();

    Object getRawValue();
}
