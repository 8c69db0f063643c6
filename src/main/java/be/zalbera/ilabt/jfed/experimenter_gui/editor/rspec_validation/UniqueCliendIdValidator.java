/*
 * Finds nodes whose client id repeats an earlier node's id and offers to rename them. After a scan
 * of the FX model's nodes, a dialog worded by the check reason lists the distinct duplicate ids
 * and offers fix, an optional ignore, and abort. Fixing gives each flagged node a fresh id from
 * createNextId, rewrites the interface ids that begin with the old node id, and returns the edited
 * model. For any other answer the outcome depends on the reason. No duplicates yields null.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.rspec_validation;

import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;

public class UniqueCliendIdValidator implements RspecValidator {
    @Override
    public RspecValidationResult  validateRSpec(RspecCheckReason reason, RequestRspecSource requestRspecSource, Window dialogOwner) {
        FXModelRspec modelRspec = (FXModelRspec) requestRspecSource.getModelRspec(ModelRspecType.FX);
        assert modelRspec != null;

        Set<String> clientIds = new HashSet<>();
        // The first node with a given id is never flagged, only the later ones. For nodes named a,
        // b, a, only the second a is renamed.
        Set<FXRspecNode> nodesWithDuplicateIds = new HashSet<>();
        for (FXRspecNode node : modelRspec.getNodes()) {
            if (clientIds.contains(node.getClientId())){
                nodesWithDuplicateIds.add(node);
            }
            clientIds.add(node.getClientId());
        }

        if (!nodesWithDuplicateIds.isEmpty()) {
            String abortText = "Abort";
            String fixText = "Fix and continue";
            String ignoreText = "Ignore";
            // Ignore is offered when switching to the visual editor or running the experiment.
            // Checking and opening a file show only fix and an "Ok" abort button.
            boolean showIgnore = false;

            switch (reason){
                case SWITCH_TO_VISUAL_EDITOR: {
                    abortText = "Abort and return to editor";
                    ignoreText = "Ignore";
                    showIgnore = true;
                    break;
                }
                case RUN_EXPERIMENT: {
                    abortText = "Abort and continue editing";
                    ignoreText = "Ignore and Run Experiment Anyway";
                    fixText = "Fix and Run Experiment";
                    showIgnore = true;
                    break;
                }
                case CHECK_RSPEC: {
                    abortText = "Ok";
                    fixText = "Fix";
                    showIgnore = false;
                    break;
                }
                case OPENED_FILE: {
                    abortText = "Ok";
                    fixText = "Fix";
                    showIgnore = false;
                    break;
                }
            }

            List<String> duplicateIds = nodesWithDuplicateIds.stream()
                    .map(FXRspecNode::getClientId)
                    .distinct()
                    .sorted()
                    .collect(Collectors.toList());


            ButtonType fixButtonType = new ButtonType(fixText, ButtonBar.ButtonData.YES);
            ButtonType ignoreButtonType = new ButtonType(ignoreText, ButtonBar.ButtonData.NO);
            ButtonType abortButtonType = new ButtonType(abortText, ButtonBar.ButtonData.CANCEL_CLOSE);

            final Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(dialogOwner);
            // The message switches between singular and plural by the number of distinct ids. For
            // example, a single id gives "the id 'pc' has been used".
            alert.setContentText(String.format("Problem in RSpec: the %s %s %s been used multiple times. This is confusing and will likely lead to problems during deployment.",
                    (duplicateIds.size() > 1)? "id's": "id",
                    duplicateIds.stream().map(id -> "'"+id+"'").collect(Collectors.joining(", ")),
                    (duplicateIds.size() > 1)? "have": "has"
            ));
            alert.setTitle("Duplicate id detected!");

            if (showIgnore) {
                alert.getButtonTypes().setAll(fixButtonType, ignoreButtonType, abortButtonType);
            } else {
                alert.getButtonTypes().setAll(fixButtonType, abortButtonType);
            }

            ButtonType chosenAction = alert.showAndWait().orElse(null);
            if (chosenAction == fixButtonType) {
                //fix it
                for (FXRspecNode node: nodesWithDuplicateIds){
                    // Flagged nodes are walked in HashSet order, so which duplicate gets which
                    // number is not tied to node order. With three nodes named pc, the two flagged
                    // nodes become pc1 and pc2 in some order.
                    String oldClientId = node.getClientId();
                    assert oldClientId != null;
                    String nextId = createNextId(node.getClientId());
                    // The loop keeps incrementing until the id is free, for example pc, then pc1
                    // (taken), then pc2. Each new id is added to clientIds below, so two renamed
                    // nodes never collide.
                    while(clientIds.contains(nextId)){
                        nextId = createNextId(nextId);
                    }
                    node.setClientId(nextId);
                    for (FXRspecInterface fxRspecInterface: node.getInterfaces()) {
                        // Interface ids are rewritten by replacing the old node id at their start,
                        // so "pc:if0" becomes "pc2:if0". Only that leading occurrence of the old id
                        // inside an interface id is replaced.
                        String interfaceId = fxRspecInterface.getClientId();
                        if (interfaceId.startsWith(oldClientId)) {
                            fxRspecInterface.setClientId(nextId + interfaceId.substring(oldClientId.length()));
                        }
                    }
                    clientIds.add(nextId);
                }
                // The nodes were renamed in the model obtained from the source, and that same
                // model object is returned in the result.
                return new RspecValidationResult(modelRspec);
            }

            switch (reason) {
                case SWITCH_TO_VISUAL_EDITOR:
                case RUN_EXPERIMENT:{
                    // Only the abort button aborts. Ignore, or a null result, continues with the
                    // unchanged source.
                    return new RspecValidationResult(requestRspecSource, chosenAction == abortButtonType);
                }
                // When checking or opening a file the problem is only reported, so any answer
                // other than fix continues without aborting.
                case CHECK_RSPEC:
                case OPENED_FILE: {
                    //never abort
                    return new RspecValidationResult(requestRspecSource, false);
                }
                default:{
                    throw new IllegalStateException("Unexpected reason");
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the id with its trailing decimal number incremented, or with 1 appended when it ends
     * in no digit. "pc" gives "pc1" and "pc9" gives "pc10". "n007" gives "n8" because parsing
     * drops the leading zeros.
     */
    static String createNextId(String id) {
        int numberOfTrailingDigits = 0;

        while (id.length() > numberOfTrailingDigits && Character.isDigit(id.charAt(id.length() - numberOfTrailingDigits -1))){
            numberOfTrailingDigits++;
        }

        int trailingNumber = 1;
        if (numberOfTrailingDigits > 0) {
            // A digit run too long for an int makes parseInt throw NumberFormatException.
            trailingNumber = Integer.parseInt(id.substring(id.length() - numberOfTrailingDigits));
            trailingNumber++;
        }

        return id.substring(0, id.length() - numberOfTrailingDigits) + Integer.toString(trailingNumber);
    }
}
