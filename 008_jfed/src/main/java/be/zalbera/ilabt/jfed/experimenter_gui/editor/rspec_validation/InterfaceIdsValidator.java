/*
 * Finds links whose interface references are not bound to an interface on a node, and blocks the
 * action when there are any. The client ids of all unbound link interfaces are gathered, without
 * duplicates and in sorted order. Unbound node interfaces are listed as well, as likely targets.
 * The reason for the check does not matter here. When there is a problem the result always aborts,
 * and the user can only acknowledge the alert. Null means every link interface is bound.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.rspec_validation;

import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecInterface;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Alert;
import javafx.scene.layout.Region;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates whether all client_id's of interfaces defined in a links 'interfaces_ref' entries actually exist on a node
 */
public class InterfaceIdsValidator implements RspecValidator {
    private final static Logger LOG = LoggerFactory.getLogger(InterfaceIdsValidator.class);

    @Override
    public RspecValidationResult validateRSpec(RspecCheckReason reason, RequestRspecSource requestRspecSource, Window dialogOwner) {

        FXModelRspec modelRspec = (FXModelRspec) requestRspecSource.getModelRspec(ModelRspecType.FX);
        // This assert only runs when assertions are enabled; otherwise a null model fails on the
        // next statement.
        assert(modelRspec!=null);

        // Example: link interfaces "pc2:if0", "pc1:if0", "pc2:if0", all unbound, give ["pc1:if0",
        // "pc2:if0"].
        List<String> invalidIds = modelRspec.getLinks().stream()
                .flatMap(link->link.getInterfaces().stream())
                .filter(rspecIface->!rspecIface.isBound())
                .map(FXRspecInterface::getClientId)
                .distinct()
                .sorted()
                .collect(Collectors.toList());

        if (!invalidIds.isEmpty()) {
            // Only built for the message, so the user can see which node interfaces the bad
            // references might have been meant for.
            List<String> unboundNodeIfaces = modelRspec.getNodes().stream()
                    .flatMap(node->node.getInterfaces().stream())
                    .filter(rspecIface->!rspecIface.isBound())
                    .map(FXRspecInterface::getClientId)
                    .distinct()
                    .sorted()
                    .collect(Collectors.toList());

            //there is something to fix
            Alert errorAlert = new Alert(Alert.AlertType.ERROR);
            errorAlert.setHeaderText("Invalid interface references");
            errorAlert.setTitle("Invalid interface references");
            errorAlert.setContentText("The Rspec contains the following link interface reference ids in links that could not be matched to an interface on a node: " +
                    invalidIds.stream().collect(Collectors.joining(", ")) +
                    ".\n\nThe following node interfaces have nothing bound to it: " +
                    unboundNodeIfaces.stream().collect(Collectors.joining(", ")) +
                    "."
            );

            errorAlert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            errorAlert.setResizable(true);
            // This alert gets no owner window; showAndWait blocks until it is closed, and the
            // choice is ignored.
            errorAlert.showAndWait();

            // There is no fix or ignore path, so finding any invalid reference stops the action.
            return new RspecValidationResult(requestRspecSource, true);
        } else
            return null;
    }
}
