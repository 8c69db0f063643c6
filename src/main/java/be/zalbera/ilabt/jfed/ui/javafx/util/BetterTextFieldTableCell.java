package be.zalbera.ilabt.jfed.ui.javafx.util;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.Callback;
import javafx.util.converter.DefaultStringConverter;

/**
 * A text field table cell that also commits the typed text when the field loses focus (the plain
 * {@link TextFieldTableCell} drops the edit unless Enter is pressed).
 */
public class BetterTextFieldTableCell<S> extends TextFieldTableCell<S, String> {
    public static <S> Callback<TableColumn<S, String>, TableCell<S, String>> forTableColumn() {
        return column -> new BetterTextFieldTableCell<>();
    }

    private TextField listenedTextField;

    public BetterTextFieldTableCell() {
        super(new DefaultStringConverter());
    }

    @Override
    public void startEdit() {
        super.startEdit();
        // the cell keeps its text field between edits: listen to it once
        if (getGraphic() instanceof TextField && getGraphic() != listenedTextField) {
            TextField textField = (TextField) getGraphic();
            listenedTextField = textField;
            textField.focusedProperty().addListener((observable, wasFocused, focused) -> {
                if (!focused && isEditing()) {
                    commitEdit(getConverter().fromString(textField.getText()));
                }
            });
        }
    }
}
