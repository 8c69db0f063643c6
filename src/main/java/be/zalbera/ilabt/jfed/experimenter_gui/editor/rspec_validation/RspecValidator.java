package be.zalbera.ilabt.jfed.experimenter_gui.editor.rspec_validation;

import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import javafx.stage.Window;

/**
 * One check on a request RSpec, run by {@link RspecValidationEngine}.
 */
public interface RspecValidator {
    /**
     * @param reason             why the RSpec is checked
     * @param requestRspecSource the RSpec to check
     * @param dialogOwner        owner of any dialog the check shows
     * @return null when there is nothing to report, otherwise an abort or a (possibly fixed) replacement
     */
    RspecValidationResult validateRSpec(RspecCheckReason reason, RequestRspecSource requestRspecSource, Window dialogOwner);
}
