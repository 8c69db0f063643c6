package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.GTSEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonTab;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for all tabs of the Ribbon that are associated with a active {@link GTSEditor}
 */
public abstract class GTSEditorRibbonTab extends RibbonTab {

    private static final Logger LOG = LoggerFactory.getLogger(GTSEditorRibbonTab.class);

    /**
     * Protected so that subclasses can listen for editor changes. It holds null until an editor is
     * set, and the getter then returns null.
     */
    protected final ObjectProperty<GTSEditor> activeGtsEditor = new SimpleObjectProperty<>();

    public GTSEditor getActiveGtsEditor() {
        return activeGtsEditor.get();
    }

    public void setActiveGtsEditor(GTSEditor activeGtsEditor) {
        this.activeGtsEditor.set(activeGtsEditor);
    }
}
