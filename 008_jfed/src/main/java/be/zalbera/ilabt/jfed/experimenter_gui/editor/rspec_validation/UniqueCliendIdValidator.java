/*
 * Finds nodes that share a client id and can renumber them. One pass over the nodes records every
 * id seen, and marks each node whose id was already seen. The first holder of an id keeps it. When
 * the user picks fix, each marked node gets the next numbered id not yet used. Its interface ids
 * that start with the old node id are renamed to match. The nodes are changed in place in the
 * source's model, and that model is returned wrapped in a new source. Otherwise the reason decides
 * whether to abort: switching editors or running aborts only on the abort button; checking or
 * opening never aborts.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.rspec_validation;

import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Region;
import javafx.stage.Window;

/**
 * Validates whether all node client_id's are unique
 */
public class UniqueCliendIdValidator implements RspecValidator {
    @Override
    public RspecValidationResult validateRSpec(RspecCheckReason reason, RequestRspecSource requestRspecSource, Window dialogOwner) {
        FXModelRspec modelRspec = (FXModelRspec) requestRspecSource.getModelRspec(ModelRspecType.FX);
        assert (modelRspec != null);

        Set<String> clientIds = new HashSet<>();
        Set<FXRspecNode> nodesWithDuplicateIds = new HashSet<>();
        for (FXRspecNode node: modelRspec.getNodes()) {
            // Example: nodes "pc1", "pc1", "pc1" mark the second and third nodes, while clientIds
            // holds just "pc1".
            if (clientIds.contains(node.getClientId()))
                nodesWithDuplicateIds.add(node);
            clientIds.add(node.getClientId());
        }

        if (!nodesWithDuplicateIds.isEmpty()) {
            String abortText = "Abort";
            String fixText = "Fix and continue";
            String ignoreText = "Ignore";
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
                    fixText = "Fix and Run Experiment";
                    showIgnore = true;
                    break;
                case CHECK_RSPEC:
                    abortText = "Ok";
                    fixText = "Fix";
                    showIgnore = false;
                    break;
                case OPENED_FILE:
                    abortText = "Ok";
                    fixText = "Fix";
                    showIgnore = false;
                    break;
            }

            // Turns the marked nodes into the distinct duplicated ids in sorted order; this list
            // drives the singular or plural wording of the message.
            List<String> duplicateIds = nodesWithDuplicateIds.stream().map(FXRspecNode::getClientId).distinct().sorted().collect(Collectors.toList());

            ButtonType fixButtonType = new ButtonType(fixText, ButtonBar.ButtonData.YES);
            // Both ignore and abort carry CANCEL_CLOSE, so only the identity check later tells
            // them apart.
            ButtonType ignoreButtonType = new ButtonType(ignoreText, ButtonBar.ButtonData.CANCEL_CLOSE);
            ButtonType abortButtonType = new ButtonType(abortText, ButtonBar.ButtonData.CANCEL_CLOSE);

            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(dialogOwner);
            alert.setContentText(String.format(
                    "Problem in RSpec: the %s %s %s been used multiple times. This is confusing and will likely lead to problems during deployment.",
                    duplicateIds.size() > 1 ? "id's" : "id",
                    duplicateIds.stream().map(id -> "'" + id + "'").collect(Collectors.joining(", ")),
                    duplicateIds.size() > 1 ? "have" : "has"));
            alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            alert.setTitle("Duplicate id detected!");
            alert.setResizable(true);

            if (showIgnore)
                alert.getButtonTypes().setAll(fixButtonType, ignoreButtonType, abortButtonType);
            else
                alert.getButtonTypes().setAll(fixButtonType, abortButtonType);

            ButtonType chosenAction = alert.showAndWait().orElse(null);
            if (chosenAction == fixButtonType) {
                // The marked nodes sit in a HashSet, so the order in which they receive new
                // numbers is not fixed.
                for (FXRspecNode node : nodesWithDuplicateIds) {
                    String oldClientId = node.getClientId();
                    assert(oldClientId!=null);
                    // Example: taken ids {"pc1","pc2"} and a duplicate "pc1" give "pc2", which is
                    // taken, so the loop moves on to "pc3".
                    String nextId = createNextId(node.getClientId());
                    while (clientIds.contains(nextId))
                        nextId = createNextId(nextId);
                    node.setClientId(nextId);

                    //also change references
                    for (FXRspecInterface fxRspecInterface: node.getInterfaces()){
                        // Interface ids that start with the old node id get the new one, e.g.
                        // "pc1:if0" becomes "pc3:if0".
                        if (fxRspecInterface.getClientId().startsWith(oldClientId))
                            fxRspecInterface.setClientId(nextId + fxRspecInterface.getClientId().substring(oldClientId.length()));
                    }

                    // Recording the new id keeps a later duplicate in this loop from getting the
                    // same one.
                    clientIds.add(nextId);
                }
                // The nodes were renamed inside the source's model, and that same model is wrapped
                // in a new source; abort is false.
                return new RspecValidationResult(modelRspec);
            } else {
                switch (reason) {
                    case SWITCH_TO_VISUAL_EDITOR:
                    case RUN_EXPERIMENT:
                        // Only the abort button stops the action; ignore, or any other answer,
                        // continues with the unchanged source.
                        return new RspecValidationResult(requestRspecSource, chosenAction == abortButtonType);
                    case CHECK_RSPEC:
                    case OPENED_FILE:
                        // For these reasons the dialog is only a warning, so every non-fix answer
                        // continues.
                        return new RspecValidationResult(requestRspecSource, false);
                    default:
                        throw new IllegalStateException("Unexpected reason");
                }
            }
        } else
            return null;
    }

    /**
     * Counts the run of trailing digits and adds one to it; with no trailing digits it appends
     * "1". Examples: "node" gives "node1", "pc9" gives "pc10", "pc09" gives "pc10", and "" gives
     * "1". A digit run too long for an int makes Integer.parseInt throw NumberFormatException.
     */
    static String createNextId(String id) {
        int numberOfTrailingDigits = 0;
        while (id.length()>numberOfTrailingDigits && Character.isDigit(id.charAt(id.length()-numberOfTrailingDigits-1)))
            numberOfTrailingDigits++;

        int trailingNumber = 1;
        if (numberOfTrailingDigits>0) {
            trailingNumber = Integer.parseInt(id.substring(id.length()-numberOfTrailingDigits));
            trailingNumber++;
        }

        return id.substring(0, id.length()-numberOfTrailingDigits) + Integer.toString(trailingNumber);
    }
}
