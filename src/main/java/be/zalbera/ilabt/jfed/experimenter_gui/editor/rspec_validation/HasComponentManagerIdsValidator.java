/*
 * Checks that every node, channel and address pool in the FX model has a component manager id and
 * that no link lists a null component manager URN. Each kind of element gets its own error dialog,
 * shown only when the reason is neither an opened file nor a switch to the visual editor. A
 * failure aborts only an experiment run; the other known reasons get a non-aborting result, and
 * null is returned when every id is present.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.rspec_validation;

import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXAddressPool;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecChannel;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecLink;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

public class HasComponentManagerIdsValidator implements RspecValidator {

    @Override
    public RspecValidationResult validateRSpec(RspecCheckReason reason,
                                               RequestRspecSource requestRspecSource,
                                               Window dialogOwner) {
        FXModelRspec modelRspec = (FXModelRspec) requestRspecSource.getModelRspec(ModelRspecType.FX);
        assert (modelRspec != null);

        // CHECK_RSPEC and RUN_EXPERIMENT show alerts; opening a file or switching editors stays
        // silent but still marks the result as invalid.
        boolean showAlert = (reason != RspecCheckReason.OPENED_FILE) && (reason != RspecCheckReason.SWITCH_TO_VISUAL_EDITOR);
        boolean invalid = false;
        // All four checks run even after one fails, so up to four modal dialogs can appear one
        // after another.
        if (hasNodeWithNullComponentManagerId(modelRspec)) {
            if (showAlert) {
                Alert a = new Alert(Alert.AlertType.ERROR, "One or more nodes do not have a component_manager_id. This is a mandatory field. thus the Rspec is invalid.", ButtonType.OK);
                a.showAndWait();
            }
            invalid = true;
        }

        if (hasLinkWithNullComponentManagerId(modelRspec)) {
            if (showAlert) {
                Alert a = new Alert(Alert.AlertType.ERROR, "One or more links do not have a component_manager_id. This is a mandatory field. thus the Rspec is invalid.", ButtonType.OK);
                a.showAndWait();
            }
            invalid = true;
        }

        if (hasChannelWithNullComponentManagerId(modelRspec)) {
            if (showAlert) {
                Alert a = new Alert(Alert.AlertType.ERROR, "One or more channels do not have a component_manager_id. This is a mandatory field. thus the Rspec is invalid.", ButtonType.OK);
                a.showAndWait();
            }
            invalid = true;
        }

        if (hasAddressPoolWithNullComponentManagerId(modelRspec)) {
            if (showAlert) {
                Alert a = new Alert(Alert.AlertType.ERROR, "One or more address pools do not have a component_manager_id. This is a mandatory field. thus the Rspec is invalid.", ButtonType.OK);
                a.showAndWait();
            }
            invalid = true;
        }

        if (invalid) {
            switch (reason) {
                case RUN_EXPERIMENT:
                    return new RspecValidationResult(requestRspecSource, true);
                case SWITCH_TO_VISUAL_EDITOR:
                case CHECK_RSPEC:
                case OPENED_FILE:
                    return new RspecValidationResult(requestRspecSource, false);
                // The default branch throws, so a new reason value needs its own case here.
                default:
                    throw new IllegalStateException("Unexpected reason");
            }
        } else
            return null;
    }

    /**
     * Returns true at the first node with a null id; an empty node list gives false.
     */
    private static boolean hasNodeWithNullComponentManagerId(FXModelRspec modelRspec) {

        for (FXRspecNode node : modelRspec.getNodes()) {
            if (node.getComponentManagerId() == null)
                return true;
        }

        return false;
    }


    /**
     * A link fails if its URN list contains null anywhere, even alongside valid URNs, while a link
     * with an empty list passes.
     */
    private static boolean hasLinkWithNullComponentManagerId(FXModelRspec modelRspec) {
        for (FXRspecLink link : modelRspec.getLinks()) {
            if (link.getComponentManagerUrns().contains(null)) // bit complicated, but originally the field can have multiple values, and model allows to degrade to that
                return true;
        }

        return false;
    }

    /**
     * Returns true at the first channel with a null id; no channels gives false.
     */
    private static boolean hasChannelWithNullComponentManagerId(FXModelRspec modelRspec) {
        for (FXRspecChannel channel : modelRspec.getChannels()) {
            if (channel.getComponentManagerId() == null)
                return true;
        }

        return false;
    }

    /**
     * Returns true at the first address pool with a null id; no pools gives false.
     */
    private static boolean hasAddressPoolWithNullComponentManagerId(FXModelRspec modelRspec) {
        for (FXAddressPool pool : modelRspec.getAddressPools()) {
            if (pool.getComponentManagerId() == null)
                return true;
        }

        return false;
    }
}
