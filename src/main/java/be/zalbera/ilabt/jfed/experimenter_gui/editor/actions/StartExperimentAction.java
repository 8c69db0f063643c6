/*
 * Runs the pre-flight checks before an experiment is created from the editor's RSpec, and opens
 * the create-slice dialog if they pass. call() first runs the inherited preparation and
 * validation. It then aborts with an error dialog when the RSpec names no component managers and
 * has no GTS testbeds, or when a GTS testbed has an empty DSL. Component managers the client has
 * no information about abort the run, unless the RSpec uses stitching, in which case only a
 * warning is shown. Every path returns null; the outcome is the dialogs shown, not the return
 * value.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.actions;

import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.DialogsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.EditableRspec;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.rspec.model.GeantTestbedType;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.StringRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartExperimentAction extends RspecValidatingEditorAction<Void> {
    private static final Logger LOG = LoggerFactory.getLogger(StartExperimentAction.class);

    private final AuthorityFinder authorityFinder;
    private final DialogsFactory dialogsFactory;

    StartExperimentAction(EditableRspec editableRspec, Window parentWindow, EditorActionsFactory editorActionsFactory, TestbedInfoSource testbedInfoSource, AuthorityFinder authorityFinder, DialogsFactory dialogsFactory) {
        super(editableRspec, parentWindow, editorActionsFactory, testbedInfoSource, authorityFinder);
        this.authorityFinder=authorityFinder;
        this.dialogsFactory=dialogsFactory;
    }

    @Override
    public Void call() {

        // Validation is done by the inherited method; on failure this action ends here without
        // showing any dialog of its own.
        if (!prepareAndValidateRequestRspec()) {
            LOG.debug("Starting experiment aborted because validation failed");
            return null;
        }

        RequestRspecSource requestRspecSource = editableRspec.getRequestRspecSource();

        assert (requestRspecSource.getStringRspec() != null);

        // An RSpec made only of GTS testbeds may name no component managers yet still be allowed
        // to continue.
        if (requestRspecSource.getAllComponentManagerUrns().isEmpty() && !hasGtsResources(requestRspecSource)) {
            JFDialogs.create()
                    .owner(parentWindow)
                    .message("jFed could not find component managers in the RSpec XML. " + "Either there is an error in the RSpec, or jFed does not support this RSpec. Either way, it is impossible to continue, \"Run Experiment\" aborted.")
                    .masthead("Fatal Error")
                    .showError();
            return null;
        }

        // This finds the first GTS testbed whose DSL is null or empty; only that one is named in
        // the error even when several are empty.
        GeantTestbedType invalidGeantTestbedType = findInvalidGtsResource(requestRspecSource);
        if (invalidGeantTestbedType != null) {
            JFDialogs.create()
                    .owner(parentWindow)
                    .message(String.format("The Geant Testbed '%s' does not contain anything. Either remove it, or add resources to the testbed", invalidGeantTestbedType.getName()))
                    .masthead("Fatal GTS Error")
                    .showError();
            return null;
        }

        Set<GeniUrn> unknownComponentManagerUrns = getUnkownComponentManagerUrns(requestRspecSource);
        if (!unknownComponentManagerUrns.isEmpty()) {
            String urns = unknownComponentManagerUrns.stream()
                    .map(GeniUrn::toString)
                    .collect(Collectors.joining(", "));
            StringRspec stringRspec = requestRspecSource.getStringRspec();
            // isStitching returns a Boolean that may be null; comparing it with TRUE treats null,
            // like a missing string RSpec, as not stitching.
            boolean isStitching = stringRspec == null ? false : Objects.equals(stringRspec.isStitching(testbedInfoSource, authorityFinder), Boolean.TRUE);
            if (!isStitching) {
                JFDialogs.create()
                        .owner(parentWindow)
                        .message("jFed does not have information about some component managers in the RSpec XML: " + urns + " \n" + "It is impossible to correctly continue, \"Run Experiment\" aborted.")
                        .masthead("Fatal Error")
                        .showError();
                return null;
            } else {
                // For stitching RSpecs the unknown URNs only produce a warning, and control falls
                // through to the create-slice dialog.
                JFDialogs.create()
                        .owner(parentWindow)
                        .message("jFed does not have information about some component managers in the RSpec XML: " + urns + " \n" + "Since the RSpec uses stitching, it is possible to continue. There might be an error later on, or the problem might fix itself.")
                        .masthead("Dragons Ahead!")
                        .showWarning();
            }
        }

        dialogsFactory.showCreateSliceDialog(parentWindow, requestRspecSource);

        return null;
    }

    /**
     * A null FX model counts as having no GTS resources, so the component-manager check above then
     * decides alone.
     */
    private static boolean hasGtsResources(RequestRspecSource requestRspecSource) {
        FXModelRspec modelRspec = (FXModelRspec) requestRspecSource.getModelRspec(ModelRspecType.FX);
        return modelRspec != null && !modelRspec.getGeantTestbedTypes()
                .isEmpty();
    }

    /**
     * A null model returns null, so the caller treats it as having no invalid GTS testbed and
     * carries on.
     */
    private static GeantTestbedType findInvalidGtsResource(RequestRspecSource requestRspecSource) {
        FXModelRspec modelRspec = (FXModelRspec) requestRspecSource.getModelRspec(ModelRspecType.FX);
        if (modelRspec == null) {
            return null;
        }

        return modelRspec.getGeantTestbedTypes()
                .stream()
                .filter(gtt -> gtt.getDsl() == null || gtt.getDsl().isEmpty())
                .findFirst()
                .orElse(null);
    }
}
