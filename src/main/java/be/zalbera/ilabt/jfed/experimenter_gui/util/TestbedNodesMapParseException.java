/*
 * Checked exception offering the standard Exception constructors: none, message, cause, both, and
 * the suppression/writable-stack-trace form. Each constructor passes its arguments unchanged to
 * the superclass.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.util;

public class TestbedNodesMapParseException extends Exception {
    public TestbedNodesMapParseException() {
    }

    public TestbedNodesMapParseException(String message) {
        super(message);
    }

    public TestbedNodesMapParseException(String message, Throwable cause) {
        super(message, cause);
    }

    public TestbedNodesMapParseException(Throwable cause) {
        super(cause);
    }

    public TestbedNodesMapParseException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
