/*
 * Aborts the flow when any link interface is not bound, and lists those interface ids together
 * with the node interfaces that have nothing bound to them. Both lists come from the FX model and
 * are deduplicated and sorted before being joined with commas into one error message. The dialog
 * only informs, so a found problem always ends in an abort result, and finding none yields null.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.rspec_validation;

import be.zalbera.ilabt.jfed.rspec.model.ModelRspecType;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecInterface;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Alert;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterfaceIdsValidator implements RspecValidator{
    private static final Logger LOG = LoggerFactory.getLogger(InterfaceIdsValidator.class);

    @Override
    public RspecValidationResult validateRSpec(RspecCheckReason reason, RequestRspecSource requestRspecSource, Window dialogOwner) {
        FXModelRspec modelRspec = (FXModelRspec) requestRspecSource.getModelRspec(ModelRspecType.FX);
        // The model is expected to be present because the engine runs the parsing validator
        // earlier and stops when parsing failed.
        assert modelRspec != null;

        List<String> invalidIds = modelRspec.getLinks().stream()
                .flatMap(link -> link.getInterfaces().stream())
                .filter(rspecIface -> !rspecIface.isBound())
                .map(FXRspecInterface::getClientId)
                .distinct().sorted().collect(Collectors.toList());

        if (!invalidIds.isEmpty()){
            // Node interfaces are gathered only when there is something to report. They are shown
            // as context and do not affect the outcome.
            List<String> unboundNodeIfaces = modelRspec.getNodes().stream()
                    .flatMap(node -> node.getInterfaces().stream())
                    .filter(rspecIface -> !rspecIface.isBound())
                    .map(FXRspecInterface::getClientId)
                    .distinct().sorted().collect(Collectors.toList());

            Alert errorAlert = new Alert(Alert.AlertType.ERROR);
            errorAlert.setHeaderText("Invalid interface references");
            errorAlert.setTitle("Invalid interface references");
            errorAlert.setContentText("The Rspec contains the following link interface reference ids in links " +
                    "that could not be matched to an interface on a node: "+
                    invalidIds.stream().collect(Collectors.joining(", ")) + ".\n\n"+
                    "The following node interfaces have nothing bound to it: "+
                    unboundNodeIfaces.stream().collect(Collectors.joining(", ")) + "."
            );

            errorAlert.showAndWait();

            return new RspecValidationResult(requestRspecSource, true);
        } else {
            return null; //OK!
        }

    }
}
