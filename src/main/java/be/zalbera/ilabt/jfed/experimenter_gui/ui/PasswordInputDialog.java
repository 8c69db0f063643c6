package be.zalbera.ilabt.jfed.experimenter_gui.ui;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

/**
 * Asks one password (e.g. the passphrase of a private key): {@code showAndWait()} gives the typed password, or
 * nothing when the user cancels. The header and content text are set like those of a TextInputDialog.
 */
public class PasswordInputDialog extends Dialog<String> {
    private final PasswordField passwordField = new PasswordField();
    private final Label label = new Label();

    public PasswordInputDialog() {
        setTitle("Password");
        label.textProperty().bind(contentTextProperty());
        passwordField.setId("passwordField");
        passwordField.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(passwordField, Priority.ALWAYS);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setPadding(new Insets(10));
        grid.add(label, 0, 0);
        grid.add(passwordField, 1, 0);
        getDialogPane().setContent(grid);
        getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

        setResultConverter(buttonType -> buttonType != null && buttonType.getButtonData() == ButtonBar.ButtonData.OK_DONE
                ? passwordField.getText() : null);
        Platform.runLater(passwordField::requestFocus);
    }

    public PasswordField getPasswordField() {
        return passwordField;
    }
}
