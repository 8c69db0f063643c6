package be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology.view;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology.model.QueryFilter;

import javafx.scene.control.ToggleButton;

/**
 * An abstract class that lets the user define criteria for an ontology query.
 */
public abstract class FilterCriteriaView extends ToggleButton implements QueryFilter {
}
