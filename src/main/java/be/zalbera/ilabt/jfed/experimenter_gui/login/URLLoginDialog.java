/*
 * Wraps URLLoginController in its own window. The constructor loads the FXML once, hands the stage
 * to the controller and binds Ctrl+F10 to the log viewer. showDialog loads the given URL and
 * blocks until the window closes.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.login;

import be.zalbera.ilabt.jfed.experimenter_gui.debug.LogViewer;
import be.zalbera.ilabt.jfed.ui.javafx.GuiceFXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.util.StageUtils;

import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Object of this class will show a dialog with webview to let user fetch a certificate.
 */
public class URLLoginDialog {
	private final Stage stage;
	private final URLLoginController urlLoginController;
	private final GuiceFXMLUtil guiceFXMLUtil;
	private final Provider<LogViewer> logviewerProvider;

	@Inject
    public URLLoginDialog(GuiceFXMLUtil guiceFXMLUtil,
			Provider<LogViewer> logviewerProvider) {
		this.guiceFXMLUtil = guiceFXMLUtil;
		this.logviewerProvider = logviewerProvider;

		final GuiceFXMLUtil.Result<?, URLLoginController> result = guiceFXMLUtil.createFromFXML(URLLoginController.class);

		urlLoginController = result.getController();

		stage = new Stage();
		stage.setTitle("jFed login: fetch certificate");
		StageUtils.setJFedStageIcons(stage);

		urlLoginController.setStage(stage);

		Scene scene = new Scene(result.getRoot());
		// The log viewer is taken from its provider only when the shortcut is pressed.
		scene.getAccelerators().put(new KeyCodeCombination(KeyCode.F10, KeyCombination.CONTROL_DOWN), () -> this.logviewerProvider.get().show());
		stage.setScene(scene);
	}

	/**
	 * Returns the captured certificate text, or null when the user closed the window before one
	 * was found.
	 */
	public String showDialog(String initialUrl) {
		urlLoginController.loadUrl(initialUrl);
		stage.showAndWait();

		return urlLoginController.getResult();
	}
}
