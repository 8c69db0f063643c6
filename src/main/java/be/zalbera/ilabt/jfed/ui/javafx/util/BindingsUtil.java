package be.zalbera.ilabt.jfed.ui.javafx.util;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ObservableValue;

/** Extra JavaFX bindings. */
public final class BindingsUtil {
    private BindingsUtil() {
    }

    /** True while the observed value is an instance of the class. */
    public static BooleanBinding instanceOfBinding(ObservableValue<?> value, Class<?> type) {
        return Bindings.createBooleanBinding(() -> type.isInstance(value.getValue()), value);
    }
}
