package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.GtsChildTypeEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonTab;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link RibbonTab} that is meant to modify GTS child types. There should always be an active {@link GtsChildTypeEditor} associated
 * with a {@link GtsChildTypeEditorRibbonTab}.
 */
public abstract class GtsChildTypeEditorRibbonTab extends RibbonTab {

	private static final Logger LOG = LoggerFactory.getLogger(GtsChildTypeEditorRibbonTab.class);

	/**
	 * Starts as null until setActiveGtsEditor is called. Subclasses listen to it to rebind their
	 * buttons to the new editor.
	 */
	protected final ObjectProperty<GtsChildTypeEditor> activeGtsEditor = new SimpleObjectProperty<>();

	public GtsChildTypeEditor getActiveGtsEditor() {
		return activeGtsEditor.get();
	}

	public void setActiveGtsEditor(GtsChildTypeEditor activeGtsTopTypeEditor) {
		this.activeGtsEditor.set(activeGtsTopTypeEditor);
	}

}
