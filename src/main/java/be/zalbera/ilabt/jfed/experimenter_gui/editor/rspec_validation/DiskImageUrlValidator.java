/*
 * Scans every disk image of every sliver type of every node in the FX model and sorts the faulty
 * ones into two cases. Images with neither name nor URL cannot be repaired; images with a URL but
 * no name can be repaired by moving the URL into the name. The unrepairable case is checked first,
 * and for each of the four handled reasons its dialog ends the method, so the repair dialog
 * appears only when no such images exist. A repair rebuilds the affected sliver types and returns
 * the changed model; otherwise the result wraps the original source with an abort flag, or is null
 * when nothing was found.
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

    public DiskImageUrlValidator() {
    }

    @Override
    public RspecValidationResult validateRSpec(RspecCheckReason reason, RequestRspecSource requestRspecSource, Window dialogOwner) {


        FXModelRspec modelRspec = (FXModelRspec) requestRspecSource.getModelRspec(ModelRspecType.FX);
        // With assertions disabled this line does nothing, and a null model would then fail at
        // getNodes.
        assert (modelRspec != null);

        // Nodes are kept in sets so a node with several bad images is named once in the dialog;
        // the image lists are only ever tested for emptiness.
        Set<RspecNode> permanentProblemNodes = new HashSet<>();
        List<DiskImage> permanentProblemDiskImages = new ArrayList<>();
        Set<FXRspecNode> fixableProblemNodes = new HashSet<>();
        List<DiskImage> fixableProblemDiskImages = new ArrayList<>();
        for (FXRspecNode node : modelRspec.getNodes()) {
            for (be.zalbera.ilabt.jfed.rspec.model.SliverType sliverType : node.getSliverTypes()) {
                for (DiskImage diskImage : sliverType.getDiskImages()) {
                    // The two conditions exclude each other, and an image that has a name is never
                    // collected, whatever its URL.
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


        // Builds a comma-separated client id list with no spaces, e.g. nodes a and b give "a,b";
        // the order follows HashSet iteration, not document order.
        String permanentProblemNodesString = "";
        for (RspecNode node : permanentProblemNodes) {
            if (permanentProblemNodesString.isEmpty())
                permanentProblemNodesString += "" + node.getClientId();
            else
                permanentProblemNodesString += "," + node.getClientId();
        }
        String fixableProblemNodesString = "";
        for (RspecNode node : fixableProblemNodes) {
            if (fixableProblemNodesString.isEmpty())
                fixableProblemNodesString += "" + node.getClientId();
            else
                fixableProblemNodesString += "," + node.getClientId();
        }

        if (!permanentProblemDiskImages.isEmpty()) {
            // we have at least one disk_image without name AND without URL.
            // --> problem.

            String abortText = "Abort";
            String ignoreText = "Ignore";
            boolean showIgnore = false;
            // Only RUN_EXPERIMENT and SWITCH_TO_VISUAL_EDITOR offer an Ignore button; for checks
            // and opened files the single button reads Ok.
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
                    abortText = "Ok";
                    showIgnore = false;
                    break;
                case OPENED_FILE:
                    abortText = "Ok";
                    showIgnore = false;
            }
            // Both buttons share CANCEL_CLOSE data, so the outcome below is decided by comparing
            // the instance, not the button data.
            ButtonType abort = new ButtonType(abortText, ButtonBar.ButtonData.CANCEL_CLOSE);
            ButtonType ignore = new ButtonType(ignoreText, ButtonBar.ButtonData.CANCEL_CLOSE);

            Alert alert = new Alert(Alert.AlertType.ERROR);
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
                    // Aborts only when the abort button itself was chosen; Ignore or an empty
                    // result continues. For checks and opened files the result never aborts,
                    // whatever was pressed.
                    return new RspecValidationResult(requestRspecSource, chosenAction.isPresent() && chosenAction.get() == abort);
                case CHECK_RSPEC:
                case OPENED_FILE:
                    return new RspecValidationResult(requestRspecSource, false);

            }
        }
        if (!fixableProblemDiskImages.isEmpty()) {
            // we have a disk_image with an URL but no name.
            // --> problem, but can be fixed.

            String abortText = "Abort";
            String fixText = "Fix and continue";
            String ignoreText = "Keep as is and continue";
            boolean showIgnore = false;
            // As above, the labels depend on the reason and Ignore is offered only for the editor
            // switch and the experiment run.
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
                    abortText = "Keep as is";
                    fixText = "Fix";
                    showIgnore = false;
                    break;
                case OPENED_FILE:
                    abortText = "Keep as is";
                    fixText = "Fix";
                    showIgnore = false;
                    break;
            }
            ButtonType fixButtonType = new ButtonType(fixText, ButtonBar.ButtonData.YES);
            ButtonType ignoreButtonType = new ButtonType(ignoreText, ButtonBar.ButtonData.NO);
            ButtonType abortButtonType = new ButtonType(abortText, ButtonBar.ButtonData.CANCEL_CLOSE);

            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(dialogOwner);
            alert.setTitle("disk_image without name");
            alert.setContentText("Problem in RSpec:\nThe following nodes have a disk_image without the required name attribute (instead they have an url attribute):\n" +
                    "  " + fixableProblemNodesString + "\n\n" +
                    "This disk_image tag without name is not strictly valid, and may fail on some AMs.\n\n" +
                    "Do you want to fix this by converting the url to name?");
            if (showIgnore)
                alert.getButtonTypes().setAll(fixButtonType, ignoreButtonType, abortButtonType);
            else
                alert.getButtonTypes().setAll(fixButtonType, abortButtonType);
            // Closing the dialog yields the abort button, the only CANCEL_CLOSE one.
            ButtonType chosenAction = alert.showAndWait().orElse(null);

            // The fix edits the live model: for each affected node every sliver type goes into a
            // new list, and only those whose images changed are rebuilt.
            if (chosenAction == fixButtonType) {
                LOG.info("Fixing RSpec disk_image");
                // replace image tags by making them compliant (name instead of url in image tag)
                for (FXRspecNode node : fixableProblemNodes) {
                    boolean fixSliverTypes = false;
                    List<SliverType> newSliverTypes = new ArrayList<>();
                    for (be.zalbera.ilabt.jfed.rspec.model.SliverType sliverType : node.getSliverTypes()) {
                        List<DiskImage> newDiskImages = new ArrayList<>();
                        boolean fixDiskImage = false;
                        for (DiskImage diskImage : sliverType.getDiskImages()) {
                            if (diskImage.getName() == null && diskImage.getUrl() != null) {
                                // Keeps os, version and description, passing the old URL as the
                                // first argument and null in the second and last, which the dialog
                                // text calls converting the url to name.
                                newDiskImages.add(new DiskImage(diskImage.getUrl(), null, diskImage.getOs(), diskImage.getVersion(), diskImage.getDescription(), null));
                                fixDiskImage = true;
                                LOG.info("   Fixed disk_image for name " + node.getClientId());
                            } else
                                newDiskImages.add(diskImage);
                        }
                        if (fixDiskImage) {
                            // Sliver types are rebuilt through the builder with the new image list
                            // instead of being modified in place; unchanged ones are reused as
                            // they are.
                            SliverType newSliverType = new SliverTypeBuilder(sliverType).setDiskImages(newDiskImages).build();
                            newSliverTypes.add(newSliverType);
                            fixSliverTypes = true;
                        } else
                            newSliverTypes.add(sliverType);
                    }
                    // The node's whole sliver type list is replaced in one call, after all of its
                    // sliver types have been processed.
                    if (fixSliverTypes)
                        node.getSliverTypes().setAll(newSliverTypes);
                }
                return new RspecValidationResult(modelRspec);
            } else {
                // A null choice or Ignore continues without aborting; only the abort button sets
                // the flag.
                boolean doAbort = chosenAction == abortButtonType;
                return new RspecValidationResult(requestRspecSource, doAbort);
            }
        } else
            return null;
    }
}
