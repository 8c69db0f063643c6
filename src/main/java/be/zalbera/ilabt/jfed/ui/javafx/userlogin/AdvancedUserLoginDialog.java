/*
 * Builds an advanced login dialog in code and blocks until it closes, returning the logged-in user
 * or null. The login is tried inside an event filter on the OK button: a failure writes a message
 * and consumes the event, so the dialog stays open for another try. A success stores the user for
 * the return value and keeps its login info in a field for getUserLoginInfo. Each call builds a
 * fresh dialog; only the field outlives a call.
 */
package be.zalbera.ilabt.jfed.ui.javafx.userlogin;

import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.user.UserLoginInfo;
import be.zalbera.ilabt.jfed.lowlevel.user.UserLoginInfoFactory;
import be.zalbera.ilabt.jfed.lowlevel.userloginmodel.InvalidLoginException;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * Advanced login: the user pastes (or loads from a file) the PEM text holding a private key and certificate, and
 * gives the key's password. A wrong password keeps the dialog open.
 */
public class AdvancedUserLoginDialog {
    private final UserLoginInfoFactory userLoginInfoFactory;
    /**
     * Set only after a successful login. It stays null before any, and a later cancelled call
     * keeps the earlier value.
     */
    private UserLoginInfo userLoginInfo;

    @Inject
    public AdvancedUserLoginDialog(UserLoginInfoFactory userLoginInfoFactory) {
        this.userLoginInfoFactory = userLoginInfoFactory;
    }

    /** Blocks until the user logged in (returns the user) or cancelled (returns null). */
    @Nullable
    public GeniUser showUserLogin(@Nullable Window owner) {
        Dialog<ButtonType> dialog = new Dialog<>();
        if (owner != null && owner.getScene() != null) { // a stage that shows nothing yet cannot own a dialog
            dialog.initOwner(owner);
        }
        dialog.setTitle("jFed advanced login");
        dialog.setHeaderText("Private key and certificate (PEM)");
        TextArea pemArea = new TextArea();
        pemArea.setPrefRowCount(12);
        PasswordField passwordField = new PasswordField();
        Label messageLabel = new Label();
        Button loadButton = new Button("Load file...");
        loadButton.setOnAction(e -> {
            // The file chooser is owned by the dialog's own window, so it opens over the dialog.
            File file = new FileChooser().showOpenDialog(dialog.getDialogPane().getScene().getWindow());
            if (file != null) {
                try {
                    // Replaces the whole text with the file's contents, read as UTF-8. If the read
                    // fails, the text stays unchanged and the error is shown in the label.
                    pemArea.setText(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                } catch (IOException ex) {
                    messageLabel.setText("Could not read " + file + ": " + ex.getMessage());
                }
            }
        });
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(10));
        grid.add(pemArea, 0, 0, 2, 1);
        grid.add(loadButton, 0, 1);
        grid.add(new Label("Password:"), 0, 2);
        grid.add(passwordField, 1, 2);
        grid.add(messageLabel, 0, 3, 2, 1);
        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        // A one-element array, because the filter lambda cannot assign a local variable. It stays
        // null if the user cancels or closes the dialog.
        final GeniUser[] user = new GeniUser[1];
        Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        // An event filter runs before the dialog's own OK handling, so consuming the event here
        // stops the dialog from closing.
        okButton.addEventFilter(javafx.event.ActionEvent.ACTION, event -> {
            // A new login info is built from the current text on each press, so an edited PEM text
            // is used on the next try.
            UserLoginInfo info = userLoginInfoFactory.createManualUserLoginInfo(pemArea.getText());
            try {
                user[0] = info.login(passwordField.getText().toCharArray());
                // Recorded only after login() returns, so a failed try never replaces the info of
                // an earlier success.
                userLoginInfo = info;
            } catch (InvalidLoginException ex) {
                messageLabel.setText("Login failed: " + ex.getMessage());
                event.consume();
            }
        });
        dialog.showAndWait();
        return user[0];
    }

    /** The login info of the last successful login. */
    public UserLoginInfo getUserLoginInfo() {
        return userLoginInfo;
    }
}
