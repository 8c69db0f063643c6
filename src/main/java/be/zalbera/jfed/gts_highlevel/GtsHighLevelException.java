/*
 * Exception type for the GTS high-level layer; its constructors pass a message and an optional
 * cause up unchanged.
 */
package be.zalbera.jfed.gts_highlevel;

import be.zalbera.ilabt.jfed.highlevel.controller.JFedHighLevelException;

public class GtsHighLevelException extends JFedHighLevelException {
    public GtsHighLevelException(String s, Throwable ex) {
        super(s, ex);
    }

    public GtsHighLevelException(String s) {
        super(s);
    }
}
