package be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology.controller.NodePropertyOverview;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;

import javafx.scene.layout.BorderPane;

import javax.annotation.Nonnull;

/**
 * Node properties dialog that picks the node by searching the federation's ontology (SPARQL): it holds a
 * {@link NodePropertyOverview} for one node of a request RSpec, whose Save writes the chosen node's name,
 * component id and component manager into that node and closes the window.
 */
public class OntologyAdaptivePropertiesDialog extends BorderPane {

    public OntologyAdaptivePropertiesDialog(@Nonnull ModelRspec modelRspec, @Nonnull RspecNode node) {
        NodePropertyOverview overview = new NodePropertyOverview();
        overview.setNode(node);
        overview.setModel(modelRspec);
        overview.setMainApp(this);
        overview.setNameTextFieldText(node.getClientId());
        setCenter(overview);
    }
}
