/*
 * Preferences sub-pane that lists the extra service logins held by the shared password manager and
 * lets the user add, remove or clear them. The constructor loads the stored logins for the
 * logged-in user. The FXML initialize hook then copies them into loginInfos, which backs the
 * table. Each change goes to the password manager first and is saved with the preferences and
 * user. Only after that is loginInfos re-filled from the manager, so the table mirrors the manager
 * rather than keeping edits of its own. The static showAddAccountDialog and its dialog builder
 * take all their inputs as arguments and use no instance state.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.preferences.subsections;

import be.zalbera.ilabt.jfed.experimenter_gui.preferences.AbstractPreferencesSubPane;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.preferences.JFedGuiPreferences;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.ui.javafx.util.ExpandableHelp;
import be.zalbera.ilabt.jfed.util.JFedPasswordManager;

import java.io.IOException;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Window;
import javafx.util.Callback;

import javax.inject.Inject;

import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginInfoPane extends AbstractPreferencesSubPane {
	private static final Logger LOG = LoggerFactory.getLogger(LoginInfoPane.class);

	private final GeniUserProvider geniUserProvider;
	private final TestbedInfoSource testbedInfoSource;
	private final JFedGuiPreferences jFedPreferences;
	private final JFedPasswordManager passwordManager;
	/**
	 * Table model: a separate list filled from passwordManager.getLogins() in initialize and
	 * replaced with setAll after each add, remove or clear; edits made only to this list would not
	 * reach the manager.
	 */
	ObservableList<JFedPasswordManager.LoginInfo> loginInfos;

	@Override
	public Node getRoot() {
		return root;
	}

	@FXML protected TableView<JFedPasswordManager.LoginInfo> tableView;
	@FXML protected TableColumn<JFedPasswordManager.LoginInfo, String> passColumn;
	@FXML protected TableColumn<JFedPasswordManager.LoginInfo, Boolean> removeButtonColumn;
	@FXML private BorderPane root;

	@Inject
	LoginInfoPane(GeniUserProvider geniUserProvider, TestbedInfoSource testbedInfoSource,
			JFedGuiPreferences jFedPreferences, JFedPasswordManager passwordManager) {
		super("Additional Accounts", false);

		this.geniUserProvider = geniUserProvider;
		this.testbedInfoSource = testbedInfoSource;
		this.jFedPreferences = jFedPreferences;
		// The program's one password manager, so a login added here reaches the connections (GTS). Every
		// change made here is written back through it with the logged-in user's preferences.
		this.passwordManager = passwordManager;
		// A failed load is logged and swallowed, so the pane is still built and shows whatever
		// logins the manager holds afterwards.
		try {
			passwordManager.load(jFedPreferences, geniUserProvider.getLoggedInGeniUser());
		} catch (Exception|AssertionError t) {
			// TODO: Why AssertionError?
			LOG.error("Unexpected Exception recovering passwords", t);
		}
	}

	@FXML
	private void initialize() {
		// Runs after the @FXML fields are injected, so tableView and the columns can be used here
		// but not in the constructor.
		loginInfos= FXCollections.observableArrayList(passwordManager.getLogins());
		tableView.setItems(loginInfos);
		tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

		assert passColumn != null;
		// Shows one x per password character, so a 5-character password appears as xxxxx, and a
		// null or empty password shows blank; only the length is visible.
		passColumn.setCellValueFactory(features -> {
			String  pass = features.getValue().getPassword();
			if(pass == null || pass.isEmpty()) {
				return new ReadOnlyStringWrapper("");
			}
			String hiddenPass = "";
			for(int i = 0; i < pass.length(); i++) {
				hiddenPass += "x";
			}
			return new ReadOnlyStringWrapper(hiddenPass);
		});

		assert removeButtonColumn != null;
		// The cell value is true for every non-null row item; empty rows get a null item from the
		// table, which the cell below uses to hide the button.
		removeButtonColumn.setCellValueFactory(features -> new SimpleObjectProperty(features.getValue() != null));
		removeButtonColumn.setCellFactory(new Callback<TableColumn<JFedPasswordManager.LoginInfo, Boolean>, TableCell<JFedPasswordManager.LoginInfo, Boolean>>() {
			@Override
			public TableCell<JFedPasswordManager.LoginInfo, Boolean> call(TableColumn<JFedPasswordManager.LoginInfo, Boolean> btnCol) {
				return new TableCell<JFedPasswordManager.LoginInfo, Boolean>() {
					// One button per cell; cells are reused across rows, so the action is rebound
					// on each update and reads the row item only when clicked.
					final Button button = new Button();
					{
						button.setGraphic(GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TIMES, Color.RED));
						button.setText("");
						button.setTooltip(new Tooltip("Remove Account Info"));
					}

					@Override
					public void updateItem(final Boolean login, final boolean empty) {
						super.updateItem(login, empty);
						if (login != null) {
							setGraphic(button);
							button.setOnAction(event -> {
								// The login leaves the manager at once, while saving and
								// refreshing loginInfos are queued to run later on the FX thread,
								// after this click handler returns.
								passwordManager.removeLogin(getTableRow().getItem());
								Platform.runLater(() -> {
									try {
										passwordManager.save(jFedPreferences,
												geniUserProvider.getLoggedInGeniUser());
										loginInfos.setAll(passwordManager.getLogins());
									} catch (IOException e) {
										// On IOException loginInfos is not refreshed, and only
										// this message is logged, without the exception.
										LOG.error("Failed to remove password");
									}
								});
							});
						} else {
							setGraphic(null);
						}
					}
				};
			}
		});
	}

	@Override
	public boolean check() {
		//don't test here
		return true;
	}

	@Override
	public boolean save() {
		// passwords are saved by showAddAccountDialog and the remove actions, not here
		return true;
	}

	/**
	 * Handler for the remove-all action: clears every login in the manager, saves, then refreshes
	 * the table; the refresh is skipped when save throws.
	 */
	public void removeAll(ActionEvent actionEvent) {
		passwordManager.clear();
		try {
			passwordManager.save(jFedPreferences, geniUserProvider.getLoggedInGeniUser());
			loginInfos.setAll(passwordManager.getLogins());
		}catch (IOException e){
			LOG.error("Failed to save cleared passwords");
		}
	}

	/**
	 * The service name is a plain string that becomes the LoginInfo service and appears in the
	 * dialog title and message.
	 */
	public void addGts(ActionEvent actionEvent) {
		addAccount("GTS"); //TODO create and use constants for service names
	}

	public void addAccount(String service) {
		// The root must already sit in a shown Scene, or getScene() is null; showAndWait inside
		// blocks, so the refresh on the next line sees a new login, and it runs even when the user
		// declined or saving failed.
		showAddAccountDialog(service,getRoot().getScene().getWindow(),passwordManager,jFedPreferences,geniUserProvider.getLoggedInGeniUser());
		loginInfos.setAll(passwordManager.getLogins());
	}
	//TODO move this method to a class that can be reused by others (for tools)
	public static void showAddAccountDialog(String service, Window window, JFedPasswordManager passwordManager, JFedPreferences jFedPreferences, GeniUser user) {
		// Null means the user did not press Login; nothing is added or saved then.
		JFedPasswordManager.LoginInfo loginInfo = showAddDialog(service, window);

		if(loginInfo == null) {
			return;
		}
		// Added before save, so an IOException from save still leaves the login in the manager.
		passwordManager.addLogin(loginInfo);
		try {
			passwordManager.save(jFedPreferences, user);
		}catch (IOException e){
			LOG.error("Failed to save login for "+loginInfo.getService()+" user "+loginInfo.getUsername());
		}
	}

	//TODO reuse some existing validation code - also for test of login info
	private static JFedPasswordManager.LoginInfo showAddDialog(String service, Window window) {
		// main content VBox
		final HBox hboxUserName = new HBox(10);  //TODO use smaller height
		// Icons are loaded relative to ExpandableHelp's package; getResource returns null for a
		// missing image, and toExternalForm would then throw.
		hboxUserName.getChildren().add(new ImageView(ExpandableHelp.class.getResource("images/user.png").toExternalForm()));// TODO: use glyph instead of image, for slightly better margins around image and better background color
		final TextField txUserName = new TextField();
		txUserName.setPromptText("User Name");
		hboxUserName.getChildren().add(txUserName);
		final HBox hboxPassword = new HBox(10);  //TODO use smaller height
		hboxPassword.getChildren().add(new ImageView(ExpandableHelp.class.getResource("images/lock.png").toExternalForm())); // TODO: use glyph instead of image, for slightly better margins around image and better background color
		final PasswordField txPassword = new PasswordField();
		txPassword.setPromptText("Password");
		hboxPassword.getChildren().add(txPassword);
		VBox content = new VBox(10);
		final Label lbMessage = new Label("Please enter your "+service+" account information:");
		content.getChildren().add(lbMessage);
		content.getChildren().add(hboxUserName);
		content.getChildren().add(hboxPassword);

		final Dialog<ButtonType> dlg = new Dialog<>();
		dlg.initOwner(window);
		dlg.setTitle(service+" Login");
		final DialogPane dlgPane = new DialogPane();
		dlgPane.setContent(content);
		dlgPane.setGraphic(new ImageView(ExpandableHelp.class.getResource("images/login.png").toExternalForm()));
		// Both button types get ButtonData.OTHER; the result is compared by identity with
		// loginButtonType below.
		ButtonType loginButtonType = new ButtonType("Login");
		ButtonType noAccountButtonType = new ButtonType("I don't have an account"); //TODO i18n?
		dlgPane.getButtonTypes().setAll(loginButtonType, noAccountButtonType);

		// show dialog
		dlg.setDialogPane(dlgPane);
		Platform.runLater(txUserName::requestFocus); // otherwise the focus starts on one of the dialog buttons

		// Blocks in a nested event loop until the dialog closes; the focus request queued above
		// runs once the dialog is showing.
		Optional<ButtonType> response = dlg.showAndWait();

		return (response.isPresent() && response.get()==loginButtonType) ? new JFedPasswordManager.LoginInfo(service,txUserName.getText(), txPassword.getText()) : null;

	}
}
