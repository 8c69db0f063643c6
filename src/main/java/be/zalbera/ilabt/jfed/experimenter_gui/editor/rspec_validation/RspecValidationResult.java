/*
 * Holds what a validator decided: the request source to carry on with, and whether to stop. The
 * source is either the one passed in, or a new one built around a fixed model. In the shown
 * validators, returning null instead of a result means no problem was found.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.rspec_validation;

import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;

import javax.annotation.Nonnull;

/**
 * The result of validating an Rspec: either just an "abort" or the fixed up request Rspec
 */
public class RspecValidationResult {
    /**
     * When abort is false, this is the source to continue with; it may be the validator's input
     * unchanged.
     */
    private final RequestRspecSource replacementRequestRspecSource;
    private final boolean abort;

    public RspecValidationResult(@Nonnull RequestRspecSource replacementRequestRspecSource, boolean abort) {
        this.replacementRequestRspecSource = replacementRequestRspecSource;
        this.abort = abort;
    }

    /**
     * Used after a fix: the model is wrapped in a new RequestRspecSource, and the result never
     * aborts.
     */
    public RspecValidationResult(FXModelRspec fxModelRspec) {
        this.replacementRequestRspecSource = new RequestRspecSource(fxModelRspec);
        this.abort = false;
    }

    public boolean isAbort() {
        return abort;
    }

    public @Nonnull
    RequestRspecSource getReplacementRequestRspecSource() {
        return replacementRequestRspecSource;
    }
}
