/*
 * Runs a standalone JavaFX test window with Guice injection: init adds two modules, and these
 * provide the injected FXML loader, login factory and task thread. start first checks for a user
 * data directory and exits with an error dialog if none exists. It then opens the login prompt,
 * loads the FXML scene and shows the stage. The login callback later calls showMain on success and
 * exit otherwise. exit stops the task thread and the SSH agent, then ends JavaFX and the JVM.
 */
package be.zalbera.ilabt.jfed.ssh_terminal_tool.standalone_test_app;

import be.zalbera.ilabt.jfed.highlevel.controller.TaskThread;
import be.zalbera.ilabt.jfed.ssh_terminal_tool.unix.SshAgentHelper;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.ui.javafx.userlogin.UserLoginFactory;
import be.zalbera.ilabt.jfed.ui.javafx.util.ExtraInfoCallBackGUIs;
import be.zalbera.ilabt.jfed.util.JFedUtils;

import com.cathive.fx.guice.GuiceApplication;
import com.cathive.fx.guice.GuiceFXMLLoader;
import com.google.inject.Module;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SshTerminalTestApp main class
 */
public class SshTerminalTestApp extends GuiceApplication {
	
	static{
		// AWT must not run in headless mode
		System.setProperty("java.awt.headless", "false");
	}
	
	private static final Logger LOG = LoggerFactory.getLogger(SshTerminalTestApp.class);
	
	//--- FXML files
	private final static String SSH_TERMINAL_TEST_APP_FXML = "SshTerminalTestApp.fxml";
	
	/**
	 * These are filled by Guice before start runs, using the injector built from the modules added
	 * in init.
	 */
	@Inject
	private GuiceFXMLLoader loader;
	
	@Inject
	private UserLoginFactory userLoginFactory;
	
	@Inject
	private TaskThread taskThread;
	
	
	public static void main(String[] args) {
		launch(args);
	}
	
	@Override
	public void start(Stage stage) throws Exception {
		try {
			// Without a user data directory nothing can be stored, so the app reports the error
			// and exits before any login.
			if (JFedUtils.getUserDataDirectory() == null) {
				JFDialogs.create().owner(stage).message(
						"Please verify your security settings and try again.\n\n" +
								"If you are trying to run jFed through Safari on OS X, you need to change your Safari security settings.\n" +
								"(cfr. http://doc.fed4fire.eu/firstexperiment.html#start-up-jfed)")
						.masthead("jFed was unable to access the filesystem.").title("Fatal Error")
						.showError();
				exit();
				return;
			}
	
			ExtraInfoCallBackGUIs.prepareExtraInfoCallback(stage.getOwner());
			
			// let user login
			userLoginFactory.showUserLogin(true, null, successfulLogin -> {
				if (successfulLogin) {
					// we are logged in. Now we can show our main window
					showMain();
				} else {
					// we are not logged in. Without login, we have nothing to do. close.
					exit();
				}
			});
			
			stage.setTitle("jFed Ssh Terminal Test App");
			// Closing the window goes through exit, so the task thread and agent are stopped
			// instead of only the window closing.
			stage.setOnCloseRequest(event -> exit());
			
			// Scene
			
			// Load FXML main scene
			GuiceFXMLLoader.Result result = loader.load(SshTerminalTestApp.class.getResource(SSH_TERMINAL_TEST_APP_FXML));
			
			// set scene to stage
			stage.setScene(new Scene((Parent) result.getRoot()));
			
			// The primary stage cannot use showAndWait; closing it goes through exit().
			stage.show();
			
		} catch (Throwable ex) {
			LOG.error("Fatal error in jFed Ssh Terminal Test App Main Thread: " + ex.getMessage(), ex);
			JFDialogs.create().owner(stage)
					.message("jFed Ssh Terminal Test App will terminate.")
					.masthead("A fatal error occurred!")
					.title("Fatal Error").showException(ex);
			// The error is rethrown after logging and the dialog, so the launcher still sees start
			// fail.
			throw ex;
		}
	}
	
	private void showMain() {
		
	}
	
	public void exit(){
		LOG.info("Close was requested. Trying to terminate");
		
		// Background tasks are stopped first, before the agent they may rely on.
		taskThread.requestStop();
		try {
			SshAgentHelper.stopSshAgent();
		} catch (SshAgentHelper.SshAgentHelperException e) {
			LOG.error("Failed to stop SSH agent. Will ignore this and continue shutdown.", e);
		}
		
		// System.exit follows so the JVM terminates even if other non-daemon threads are still
		// running.
		Platform.exit();
		// force the JVM to terminate
		System.exit(0);
	}

	@Override
	public void init(List<Module> modules) throws Exception {
		modules.add(new be.zalbera.ilabt.jfed.highlevel.LowLevelModule());
		modules.add(new be.zalbera.ilabt.jfed.CorePreferencesModule());
	}
	
}
