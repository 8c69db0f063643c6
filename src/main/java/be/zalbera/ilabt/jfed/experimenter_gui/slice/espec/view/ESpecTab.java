/*
 * A non-closable tab with a flask icon that stacks a row of state buttons above a log list, both
 * fed from the same log model. The state row keeps its own height, and the log list takes all the
 * remaining vertical space.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.espec.view;

import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.espec.model.ESpecLogModel;

import javafx.scene.control.Tab;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.GlyphFont;
import org.controlsfx.glyphfont.GlyphFontRegistry;

/**
 * Tab with ESpec logs of an experiment.
 */
public class ESpecTab extends Tab {
	/**
	 * Looked up once from the registry by name and shared by every tab instance.
	 */
	private final static GlyphFont fontAwesome = GlyphFontRegistry.font("FontAwesome");

	final private ExperimentController experimentController;
	private final ESpecLogModel eSpecLogModel;

	public ESpecTab(ExperimentController experimentController, ESpecLogModel eSpecLogModel) {
		this.experimentController = experimentController;
		this.eSpecLogModel = eSpecLogModel;
		this.setText("ESpec");
		this.setGraphic(fontAwesome.create(FontAwesome.Glyph.FLASK));
		this.setClosable(false);

		ESpecStateList eSpecStateList = new ESpecStateList(eSpecLogModel);
		ESpecLogList eSpecLogList = new ESpecLogList(experimentController, eSpecLogModel);
		final Pane content = new VBox();
		content.getChildren().addAll(eSpecStateList, eSpecLogList);
		this.setContent(content);

		// NEVER keeps the state row at the 60 pixel height it sets itself; ALWAYS gives any extra
		// height to the log list.
		VBox.setVgrow(eSpecStateList, Priority.NEVER);
		VBox.setVgrow(eSpecLogList, Priority.ALWAYS);
	}
}
