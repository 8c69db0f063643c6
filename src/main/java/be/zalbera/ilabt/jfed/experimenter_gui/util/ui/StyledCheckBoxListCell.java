package be.zalbera.ilabt.jfed.experimenter_gui.util.ui;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.util.Callback;
import javafx.util.StringConverter;

import javax.annotation.Nonnull;

/**
 * A check box list cell whose style classes depend on its item (e.g. bold for recently used, struck through for
 * hidden entries); the classes given for the previous item are removed when the cell is reused.
 */
public class StyledCheckBoxListCell<T> extends CheckBoxListCell<T> {
    /** The extra style classes for an item. */
    public interface StyleProvider<T> {
        @Nonnull
        List<String> getStyleClasses(T item);
    }

    private final StyleProvider<T> styleProvider;
    private final List<String> appliedStyleClasses = new ArrayList<>();

    public StyledCheckBoxListCell(Callback<T, ObservableValue<Boolean>> getSelectedProperty,
                                  StringConverter<T> converter, StyleProvider<T> styleProvider) {
        super(getSelectedProperty, converter);
        this.styleProvider = styleProvider;
    }

    public static <T> Callback<ListView<T>, ListCell<T>> forListView(Callback<T, ObservableValue<Boolean>> getSelectedProperty,
                                                                     StringConverter<T> converter, StyleProvider<T> styleProvider) {
        return listView -> new StyledCheckBoxListCell<>(getSelectedProperty, converter, styleProvider);
    }

    @Override
    public void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        getStyleClass().removeAll(appliedStyleClasses);
        appliedStyleClasses.clear();
        if (!empty && item != null) {
            appliedStyleClasses.addAll(styleProvider.getStyleClasses(item));
            getStyleClass().addAll(appliedStyleClasses);
        }
    }
}
