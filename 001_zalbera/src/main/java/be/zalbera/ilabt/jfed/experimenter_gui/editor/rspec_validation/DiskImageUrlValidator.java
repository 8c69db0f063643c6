/*
 * Finds disk images in the FX model that lack a name and reports them per node, in two classes.
 * Images with neither name nor url cannot be repaired; images with only a url can be repaired by
 * moving the url into the name. The unrepairable class is reported first and, for the four handled
 * reasons, ends the check there. For the repairable class the user may fix, ignore or abort.
 * Fixing rewrites the sliver types of the affected nodes in place and returns a result built from
 * the model. Null is returned when no nameless image exists.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.rspec_validation;

import be.zalbera.ilabt.jfed.rspec.model.DiskImage;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.model.SliverType;
import be.zalbera.ilabt.jfed.rspec.model.SliverTypeBuilder;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskImageUrlValidator implements RspecValidator {
    private static final Logger LOG = LoggerFactory.getLogger(DiskImageUrlValidator.class);

    @Override
    public RspecValidationResult validateRSpec(RspecCheckReason reason,
                                               RequestRspecSource requestRspecSource,
                                               Window dialogOwner)  {

        // The cast assumes the FX model type is backed by FXModelRspec. The assert only runs when
        // assertions are enabled.
        FXModelRspec modelRspec = (FXModelRspec)requestRspecSource.getModelRspec(ModelRspecType.FX);
        assert(modelRspec != null);

        // The node sets hold each node once, for the message. The image lists keep every offending
        // image but are only used as non-empty tests.
        Set<RspecNode> permanentProblemNodes = new HashSet<>();
        List<DiskImage> permanentProblemDiskImages = new ArrayList<>();
        Set<FXRspecNode> fixableProblemNodes = new HashSet<>();
        List<DiskImage> fixableProblemDiskImages = new ArrayList<>();

        for (FXRspecNode node : modelRspec.getNodes()) {
            for (SliverType sliverType : node.getSliverTypes()) {
                for (DiskImage diskImage : sliverType.getDiskImages()) {
                    // An image that has a name passes whatever its url is, and the two tests below
                    // cannot both match.
                    if (diskImage.getName() == null && diskImage.getUrl() == null) {
                        permanentProblemNodes.add(node);
                        permanentProblemDiskImages.add(diskImage);
                    }
                    if (diskImage.getName() == null && diskImage.getUrl() != null) {
                        fixableProblemNodes.add(node);
                        fixableProblemDiskImages.add(diskImage);
                    }
                }
            }
        }


        // Builds a comma-separated list of client ids, e.g. nodes a and b give "a,b". The order
        // follows HashSet iteration, so it is not fixed.
        String permanentProblemNodesString = "";
        for (RspecNode node : permanentProblemNodes) {
            if (permanentProblemNodesString.isEmpty())
                permanentProblemNodesString += "";
            else
                permanentProblemNodesString += ",";
            permanentProblemNodesString += node.getClientId();
        }

        String fixableProblemNodesString = "";
        for (RspecNode node : fixableProblemNodes) {
            if (fixableProblemNodesString.isEmpty())
                fixableProblemNodesString += "";
            else
                fixableProblemNodesString += ",";
            fixableProblemNodesString += node.getClientId();
        }

        // Checked before the repairable case. For the four reasons handled in the switch below,
        // the method returns inside this block, so repairable images in the same RSpec are not
        // offered in this pass.
        if (!permanentProblemDiskImages.isEmpty()) {
            String abortText = "Abort";
            String ignoreText = "Ignore";
            // Ignore is only offered where continuing makes sense. For the check and opened-file
            // reasons, the single button just closes the dialog.
            boolean showIgnore = false;
            switch (reason) {
                case SWITCH_TO_VISUAL_EDITOR:
                    abortText = "Abort and return to editor";
                    ignoreText = "Ignore";
                    showIgnore = true;
                    break;
                case RUN_EXPERIMENT:
                    abortText = "Abort and continue editing";
                    ignoreText = "Ignore and Run Experiment Anyway";
                    showIgnore = true;
                    break;
                case CHECK_RSPEC:
                case OPENED_FILE:
                    abortText = "Ok";
                    showIgnore = false;
                    break;
            }
            // Both buttons carry CANCEL_CLOSE data, so the result switch tells them apart by
            // identity.
            ButtonType abort = new ButtonType(abortText, ButtonBar.ButtonData.CANCEL_CLOSE);
            ButtonType ignore = new ButtonType(ignoreText, ButtonBar.ButtonData.CANCEL_CLOSE);

            final Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(dialogOwner);
            alert.setTitle("disk_image without name");
            alert.setContentText("Problem in RSpec: The following nodes have a disk_image without a name: " + permanentProblemNodesString);

            alert.getButtonTypes().setAll(abort);
            if (showIgnore)
                alert.getButtonTypes().add(ignore);

            Optional<ButtonType> chosenAction = alert.showAndWait();

            switch (reason) {
                case SWITCH_TO_VISUAL_EDITOR:
                case RUN_EXPERIMENT:
                    // Aborts only when the abort button itself was chosen. Choosing ignore, or no
                    // button at all, lets the action go on.
                    return new RspecValidationResult(requestRspecSource, chosenAction.isPresent() && chosenAction.get() == abort);
                case CHECK_RSPEC:
                case OPENED_FILE:
                    // These reasons have nothing to abort, so the dialog only informs.
                    return new RspecValidationResult(requestRspecSource, false);
            }
        }

        // Reached only when no unrepairable image was found, or for a reason outside the four
        // handled above.
        if (!fixableProblemDiskImages.isEmpty()) {
            String abortText = "Abort";
            String fixText = "Fix and continue";
            String ignoreText = "Keep as is and continue";
            boolean showIgnore = false;
            switch (reason) {
                case SWITCH_TO_VISUAL_EDITOR:
                    abortText = "Keep as is but return to editor";
                    ignoreText = "Ignore";
                    showIgnore = true;
                    break;
                case RUN_EXPERIMENT:
                    abortText = "Abort and continue editing";
                    ignoreText = "Ignore and Run Experiment Anyway";
                    fixText = "Fix and Run Experiment";
                    showIgnore = true;
                    break;
                case CHECK_RSPEC:
                case OPENED_FILE:
                    abortText = "Keep as is";
                    fixText = "Fix";
                    showIgnore = false;
                    break;
            }

            // Fix gets YES data, while ignore and abort both get CANCEL_CLOSE and are compared by
            // identity afterwards.
            ButtonType fixButtonType = new ButtonType(fixText, ButtonBar.ButtonData.YES);
            ButtonType ignoreButtonType = new ButtonType(ignoreText, ButtonBar.ButtonData.CANCEL_CLOSE);
            ButtonType abortButtonType = new ButtonType(abortText, ButtonBar.ButtonData.CANCEL_CLOSE);


            final Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(dialogOwner);
            alert.setTitle("disk_image without name");

            alert.setContentText("Problem in RSpec:\nThe following nodes have a disk_image without the required name attribute (instead they have an url attribute):\n  " +
                    fixableProblemNodesString + "\n\n" +
                    "This disk_image tag without name is not strictly valid, and may fail on some AMs.\n\n" +
                    "Do you want to fix this by converting the url to name?");

            if (showIgnore) {
                alert.getButtonTypes().setAll(fixButtonType, ignoreButtonType, abortButtonType);
            }
            else {
                alert.getButtonTypes().setAll(fixButtonType, abortButtonType);
            }

            // orElse(null) turns a dismissed dialog into null. Null matches no button, so it falls
            // into the non-fix branch without aborting.
            ButtonType chosenAction = alert.showAndWait().orElse(null);

            if (chosenAction == fixButtonType) {
                LOG.info("Fixing RSpec disk_image");
                // Rebuilds only the nodes recorded as fixable. Each node's sliver types are
                // scanned again because the set does not record which ones were affected.
                for (FXRspecNode node : fixableProblemNodes) {
                    boolean fixSliverTypes = false;
                    List<SliverType> newSliverTypes = new ArrayList<>();
                    for (SliverType sliverType : node.getSliverTypes()) {
                        List<DiskImage> newDiskImages = new ArrayList<>();

                        boolean fixDiskImage = false;

                        for (DiskImage diskImage : sliverType.getDiskImages()) {
                            if (diskImage.getName() == null && diskImage.getUrl() != null) {
                                // The url becomes the first constructor argument and the second is
                                // left null. Os, version and description are carried over
                                // unchanged.
                                DiskImage newDiskImage = new DiskImage(diskImage.getUrl(), null, diskImage.getOs(), diskImage.getVersion(), diskImage.getDescription());
                                newDiskImages.add(newDiskImage);
                                fixDiskImage = true;
                                LOG.info("   Fixed disk_image for name " + node.getClientId());
                            }
                            else {
                                newDiskImages.add(diskImage);
                            }
                        }

                        // Unchanged sliver types are kept as the same objects. Only those with a
                        // converted image are rebuilt through the builder with the new image list.
                        if (fixDiskImage) {
                            SliverType newSliverType = new SliverTypeBuilder(sliverType)
                                    .setDiskImages(newDiskImages)
                                    .build();

                            newSliverTypes.add(newSliverType);
                            fixSliverTypes = true;
                        }
                        else {
                            newSliverTypes.add(sliverType);
                        }
                    }

                    if (fixSliverTypes) {
                        // Writes into the node's own sliver type list, so the node object taken
                        // from the model above is changed in place.
                        node.getSliverTypes().setAll(newSliverTypes);
                    }
                }
                // The fix result is built from the edited model rather than from the source.
                return new RspecValidationResult(modelRspec);
            }
            else {
                // Aborts only for the explicit abort button; ignore or a dismissed dialog lets the
                // action continue.
                boolean doAbort = (chosenAction == abortButtonType);

                return new RspecValidationResult(requestRspecSource, doAbort);
            }
        }

        // Null when neither class of problem occurred.
        return null;
    }

}
