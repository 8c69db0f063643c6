/*
 * Base for ribbon tabs that act on one experiment editor, which is kept in an observable property
 * so subclasses can react when the active editor changes.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.ExperimentEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonTab;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EditorRibbonTab extends RibbonTab {

    /////////////////////
    // STATIC VARIABLES
    /////////////////////

    private static final Logger LOG = LoggerFactory.getLogger(EditorRibbonTab.class);

    /////////////////////
    // NORMAL VARIABLES
    /////////////////////

    protected final ObjectProperty<ExperimentEditor> activeExperimentEditor = new SimpleObjectProperty<>();

    //////////////////////////////////
    // NORMAL METHODS: GETTERS AND SETTERS
    //////////////////////////////////

    public ExperimentEditor getActiveExperimentEditor() {
        // Returns null while no editor has been set.
        return activeExperimentEditor.get();
    }

    public void setActiveExperimentEditor(ExperimentEditor activeExperimentEditor) {
        // Setting the value fires any listeners that subclasses registered on the property.
        this.activeExperimentEditor.set(activeExperimentEditor);
    }

}
