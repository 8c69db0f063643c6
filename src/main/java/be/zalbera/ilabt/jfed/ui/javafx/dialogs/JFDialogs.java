/*
 * Collects the owner, title, header, message, buttons and copy flag through chained setters. A
 * show method then builds a modal JavaFX dialog from them and blocks in showAndWait, so it must be
 * called on the FX thread. Each show call creates a new dialog from the current settings, so one
 * builder can show several dialogs. Results come back as the Optional that the dialog returns.
 */
package be.zalbera.ilabt.jfed.ui.javafx.dialogs;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Window;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;

/** Fluent builder for the standard dialogs (information, warning, error, confirm, exception, text input, choice). */
public class JFDialogs {
    /**
     * Null means the dialog gets no owner window.
     */
    private Window owner;
    private String title;
    private String masthead;
    private String message;
    private boolean copyMessage;
    /**
     * Null keeps the default buttons of the alert type.
     */
    private ButtonType[] buttonTypes;

    public static JFDialogs create() {
        return new JFDialogs();
    }

    /** @param owner a Window, a Node or Scene (its window), or anything else (no owner) */
    public JFDialogs owner(Object owner) {
        // A Node that is not in a scene, or a Scene that is not shown in a window, yields no
        // owner, just like any other object.
        if (owner instanceof Window) {
            this.owner = (Window) owner;
        } else if (owner instanceof Node && ((Node) owner).getScene() != null) {
            this.owner = ((Node) owner).getScene().getWindow();
        } else if (owner instanceof Scene) {
            this.owner = ((Scene) owner).getWindow();
        } else {
            this.owner = null;
        }
        return this;
    }

    public JFDialogs title(String title) {
        this.title = title;
        return this;
    }

    public JFDialogs masthead(String masthead) {
        this.masthead = masthead;
        return this;
    }

    public JFDialogs message(String message) {
        this.message = message;
        return this;
    }

    public JFDialogs allowCopyMessage() {
        this.copyMessage = true;
        return this;
    }

    public JFDialogs buttonTypes(ButtonType... buttonTypes) {
        this.buttonTypes = buttonTypes;
        return this;
    }

    private <T> void prepare(Dialog<T> d) {
        if (owner != null) {
            d.initOwner(owner);
        }
        if (title != null) {
            d.setTitle(title);
        }
        // Unlike the title, the header is always set, so a null masthead replaces any header the
        // dialog would otherwise show.
        d.setHeaderText(masthead);
        d.setResizable(true);
    }

    private Optional<ButtonType> showAlert(Alert.AlertType type) {
        Alert alert = new Alert(type);
        prepare(alert);
        // With the copy flag set, the message is placed in a read-only wrapping TextArea so the
        // user can select and copy it.
        if (copyMessage) {
            TextArea area = new TextArea(message);
            area.setEditable(false);
            area.setWrapText(true);
            alert.getDialogPane().setContent(area);
        } else {
            alert.setContentText(message);
        }
        if (buttonTypes != null) {
            // setAll replaces the default buttons instead of adding to them.
            alert.getButtonTypes().setAll(buttonTypes);
        }
        return alert.showAndWait();
    }

    public void showInformation() {
        // The result is discarded, since an information dialog offers no choice worth returning.
        showAlert(Alert.AlertType.INFORMATION);
    }

    public Optional<ButtonType> showWarning() {
        return showAlert(Alert.AlertType.WARNING);
    }

    public Optional<ButtonType> showError() {
        return showAlert(Alert.AlertType.ERROR);
    }

    public Optional<ButtonType> showConfirm() {
        return showAlert(Alert.AlertType.CONFIRMATION);
    }

    public void showException(Throwable exception) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        prepare(alert);
        // Without a message, the exception's toString is shown, and String.valueOf turns a null
        // exception into "null".
        alert.setContentText(message != null ? message : String.valueOf(exception));
        StringWriter sw = new StringWriter();
        // A null exception leaves the stack-trace area empty.
        if (exception != null) {
            exception.printStackTrace(new PrintWriter(sw));
        }
        TextArea area = new TextArea(sw.toString());
        area.setEditable(false);
        area.setMaxWidth(Double.MAX_VALUE);
        area.setMaxHeight(Double.MAX_VALUE);
        // The grow priorities let the text area fill the expandable section when the dialog is
        // resized.
        GridPane.setVgrow(area, Priority.ALWAYS);
        GridPane.setHgrow(area, Priority.ALWAYS);
        GridPane content = new GridPane();
        content.add(new Label("The exception stacktrace was:"), 0, 0);
        content.add(area, 0, 1);
        // Expandable content stays hidden until the user expands the dialog, so the stack trace
        // does not crowd the message.
        alert.getDialogPane().setExpandableContent(content);
        alert.showAndWait();
    }

    public Optional<String> showTextInput(String defaultValue) {
        TextInputDialog d = new TextInputDialog(defaultValue);
        prepare(d);
        d.setContentText(message);
        return d.showAndWait();
    }

    public Optional<String> showTextInput() {
        // Starts with an empty text field.
        return showTextInput("");
    }

    public <T> Optional<T> showChoices(T defaultChoice, Collection<T> choices) {
        ChoiceDialog<T> d = new ChoiceDialog<>(defaultChoice, choices);
        prepare(d);
        d.setContentText(message);
        return d.showAndWait();
    }

    public <T> Optional<T> showChoices(Collection<T> choices) {
        // The first element in the collection's iteration order is preselected. An empty
        // collection gives null, so nothing is preselected.
        return showChoices(choices.isEmpty() ? null : choices.iterator().next(), choices);
    }

    @SafeVarargs
    public final <T> Optional<T> showChoices(T... choices) {
        // Arrays.asList wraps the array, so calling this with no arguments shows an empty list
        // with nothing preselected.
        return showChoices(Arrays.asList(choices));
    }
}
