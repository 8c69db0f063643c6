/*
 * Singleton factory for the bug report dialog. It passes the FXML loader and parent-stage
 * providers unchanged to AbstractDialogFactory and supplies only the window title, "jFed Bug
 * Report".
 */
package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import be.zalbera.ilabt.jfed.experimenter_gui.ui.AbstractDialogFactory;

import javafx.fxml.FXMLLoader;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class BugReportDialogFactory extends AbstractDialogFactory {

	@Inject
	public BugReportDialogFactory(
			Provider<FXMLLoader> loaderProvider,
			@Named("parentStage") Provider<Stage> parentStageProvider) {
		super(loaderProvider, parentStageProvider);
	}

	@Override
	protected String getTitle() {
		return "jFed Bug Report";
	}
}
