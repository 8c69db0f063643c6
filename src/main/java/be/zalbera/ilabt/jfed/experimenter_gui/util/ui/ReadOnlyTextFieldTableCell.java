/*
 * Supplies a table cell factory whose cells still open a text editor but discard every edit,
 * because commitEdit is overridden to do nothing, so the shown value never changes.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.util.ui;

import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.Callback;
import javafx.util.converter.DefaultStringConverter;

public class ReadOnlyTextFieldTableCell {
  public static <S> Callback<TableColumn<S, String>, TableCell<S, String>> forTableColumn() {
    return col -> new TextFieldTableCell<S, String>(new DefaultStringConverter()) {
      @Override
      public void commitEdit(String newValue) {
        // Do nothing - don't commit
      }
    };
  }
}
