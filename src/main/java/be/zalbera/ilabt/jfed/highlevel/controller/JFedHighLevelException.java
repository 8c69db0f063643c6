package be.zalbera.ilabt.jfed.highlevel.controller;

import be.zalbera.ilabt.jfed.lowlevel.JFedException;

/**
 * A failure found by the high-level layer itself (not reported by a server).
 */
public class JFedHighLevelException extends JFedException {
    public JFedHighLevelException(String message) {
        super(message);
    }

    public JFedHighLevelException(String message, Throwable cause) {
        super(message, cause);
    }
}
