/*
 * Base for the GTS editor ribbon tabs. It holds the editor that the tab currently acts on in an
 * observable property, so subclasses can react whenever the active editor changes.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.GTSEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonTab;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GTSEditorRibbonTab extends RibbonTab {
    @SuppressWarnings("unused")
    private static final Logger LOG = LoggerFactory.getLogger(GTSEditorRibbonTab.class);

    /**
     * Observable so that subclasses can attach change listeners to it. It stays null until
     * setActiveGtsEditor is called.
     */
    protected final ObjectProperty<GTSEditor> activeGtsEditor = new SimpleObjectProperty<>();

    public GTSEditor getActiveGtsEditor() {
        return activeGtsEditor.get();
    }

    public void setActiveGtsEditor(GTSEditor activeGtsEditor) {
        this.activeGtsEditor.set(activeGtsEditor);
    }
}
