package be.zalbera.ilabt.jfed.experimenter_gui.editor.actions;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.EditableRspec;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.rspec_validation.RspecCheckReason;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.rspec_validation.RspecValidationEngine;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.rspec_validation.RspecValidationResult;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.LinkedHashSet;
import java.util.Set;

import javafx.stage.Window;

/**
 * An editor action that first makes the RSpec fit for running: the validators run (they may fix
 * it or abort), then unbound nodes are bound to a testbed.
 */
public abstract class RspecValidatingEditorAction<T> extends EditorAction<T> {
    protected final EditorActionsFactory editorActionsFactory;
    protected final TestbedInfoSource testbedInfoSource;
    private final AuthorityFinder authorityFinder;

    protected RspecValidatingEditorAction(EditableRspec editableRspec, Window parentWindow, EditorActionsFactory editorActionsFactory,
                                          TestbedInfoSource testbedInfoSource, AuthorityFinder authorityFinder) {
        super(editableRspec, parentWindow);
        this.editorActionsFactory = editorActionsFactory;
        this.testbedInfoSource = testbedInfoSource;
        this.authorityFinder = authorityFinder;
    }

    /**
     * @return false when a validator aborted or the user cancelled binding the unbound nodes
     */
    protected boolean prepareAndValidateRequestRspec() {
        RspecValidationResult result = new RspecValidationEngine()
                .validateRSpec(RspecCheckReason.RUN_EXPERIMENT, editableRspec.getRequestRspecSource(), parentWindow);
        if (result != null) {
            if (result.isAbort()) {
                return false;
            }
            editableRspec.setRequestRspecSource(result.getReplacementRequestRspecSource());
        }
        Boolean bound = editorActionsFactory.createProcessUnboundNodesAction(editableRspec, parentWindow).call();
        return bound != null && bound;
    }

    /** The component managers of the RSpec that no known testbed serves. */
    protected Set<GeniUrn> getUnkownComponentManagerUrns(RequestRspecSource requestRspecSource) {
        Set<GeniUrn> res = new LinkedHashSet<>();
        for (GeniUrn urn : requestRspecSource.getAllComponentManagerUrns()) {
            if (authorityFinder.findByUrn(urn, AuthorityFinder.Purpose.REQUEST_RSPEC) == null) {
                res.add(urn);
            }
        }
        return res;
    }
}
