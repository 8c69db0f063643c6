/*
 * Checked exception raised by the DSL event classes when output fails; their write methods wrap
 * each IOException from the underlying Writer as the cause, and the constructors mirror those of
 * Exception.
 */
package be.zalbera.ilabt.jfed.groovy_dsl;

public class DSLStreamException extends Exception{
    public DSLStreamException() {
    }

    public DSLStreamException(Throwable cause) {
        super(cause);
    }

    public DSLStreamException(String message) {
        super(message);
    }

    public DSLStreamException(String message, Throwable cause) {
        super(message, cause);
    }

    public DSLStreamException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
