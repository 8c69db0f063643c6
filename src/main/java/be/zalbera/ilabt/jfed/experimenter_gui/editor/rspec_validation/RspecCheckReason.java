package be.zalbera.ilabt.jfed.experimenter_gui.editor.rspec_validation;

/**
 * Why a request RSpec is being validated: the validators word their questions (and decide whether
 * to ask at all) depending on it.
 */
public enum RspecCheckReason {
    /** The user asked explicitly to check the RSpec. */
    CHECK_RSPEC,
    /** An RSpec file (or URL/stream) was just opened in the editor. */
    OPENED_FILE,
    /** The raw XML editor is left for the visual (canvas) editor. */
    SWITCH_TO_VISUAL_EDITOR,
    /** The RSpec is about to be used to run an experiment. */
    RUN_EXPERIMENT
}
