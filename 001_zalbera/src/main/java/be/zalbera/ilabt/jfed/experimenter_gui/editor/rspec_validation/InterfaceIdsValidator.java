/*
 * Checks that every interface referenced by a link is bound, and stops the pending action when one
 * is not. An error dialog reports the unbound link interface ids together with the unbound node
 * interfaces, both as distinct sorted lists. For any reason, a finding yields an aborting result;
 * null means every link interface is bound.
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

public class InterfaceIdsValidator implements RspecValidator {
    private static final Logger LOG = LoggerFactory.getLogger(InterfaceIdsValidator.class);

    @Override
    public RspecValidationResult validateRSpec(RspecCheckReason reason,
                                               RequestRspecSource requestRspecSource,
                                               Window dialogOwner)  {

        FXModelRspec modelRspec = (FXModelRspec)requestRspecSource.getModelRspec(ModelRspecType.FX);
        assert (modelRspec != null);

        // Collects the client ids of link interfaces that are not bound, with duplicates removed
        // and the ids sorted; e.g. ids b, a, b become [a, b].
        List<String> invalidIds = modelRspec.getLinks().stream()
                .flatMap(link -> link.getInterfaces().stream())
                .filter(rspecIface -> !rspecIface.isBound())
                .map(FXRspecInterface::getClientId)
                .distinct()
                .sorted()
                .collect(Collectors.toList());

        if (!invalidIds.isEmpty()) {

            // Gathered only to help the user pair references with node interfaces; it does not
            // affect the result.
            List<String> unboundNodeIfaces = modelRspec.getNodes().stream()
                    .flatMap(node -> node.getInterfaces().stream())
                    .filter(rspecIface -> !rspecIface.isBound())
                    .map(FXRspecInterface::getClientId)
                    .distinct()
                    .sorted()
                    .collect(Collectors.toList());

            // standard OK, non-cancelable dialog:
            Alert errorAlert = new Alert(Alert.AlertType.ERROR);
            errorAlert.setHeaderText("Invalid interface references");
            errorAlert.setTitle("Invalid interface references");
            errorAlert.setContentText(
                    "The Rspec contains the following link interface reference ids in links " +
                            "that could not be matched to an interface on a node: " +
                            invalidIds.stream().collect(Collectors.joining(", ")) + ".\n\n" +
                            "The following node interfaces have nothing bound to it: " +
                            unboundNodeIfaces.stream().collect(Collectors.joining(", ")) + "."
            );
            // Blocks until the user closes the dialog; the response is not used.
            errorAlert.showAndWait();

            // Aborts for every reason and offers no way to ignore or fix.
            return new RspecValidationResult(requestRspecSource, true);
        }

        return null;
    }

}
