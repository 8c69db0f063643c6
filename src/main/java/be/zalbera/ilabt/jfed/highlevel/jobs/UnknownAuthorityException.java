package be.zalbera.ilabt.jfed.highlevel.jobs;

import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.util.GeniUrn;

/** The request names a component manager that is not in the testbed directory. */
public class UnknownAuthorityException extends JFedException {
    public UnknownAuthorityException(GeniUrn componentManagerUrn) {
        super("Unknown authority in request: " + componentManagerUrn);
    }
}
