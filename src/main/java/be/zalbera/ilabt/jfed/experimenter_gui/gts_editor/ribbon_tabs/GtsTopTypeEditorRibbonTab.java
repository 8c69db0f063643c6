package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.ribbon_tabs;

import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.GtsTopTypeEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonTab;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link RibbonTab} that is meant to modify GTS top types. There should always be an active {@link GtsTopTypeEditor} associated
 * with a {@link GtsTopTypeEditorRibbonTab}.
 */
public abstract class GtsTopTypeEditorRibbonTab extends RibbonTab {

	private static final Logger LOG = LoggerFactory.getLogger(GtsTopTypeEditorRibbonTab.class);

	/**
	 * Starts as null until setActiveGtsEditor is called. Subclasses and the generic component
	 * group controller read the current editor through it.
	 */
	protected final ObjectProperty<GtsTopTypeEditor> activeGtsEditor = new SimpleObjectProperty<>();

	public GtsTopTypeEditor getActiveGtsEditor() {
		return activeGtsEditor.get();
	}

	public void setActiveGtsEditor(GtsTopTypeEditor activeGtsTopTypeEditor) {
		this.activeGtsEditor.set(activeGtsTopTypeEditor);
	}

}
