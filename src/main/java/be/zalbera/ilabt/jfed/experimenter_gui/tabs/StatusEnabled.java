package be.zalbera.ilabt.jfed.experimenter_gui.tabs;

import javafx.beans.value.ObservableStringValue;

/** A tab whose status text is shown in the main window's status bar while it is selected. */
public interface StatusEnabled {
    ObservableStringValue statusProperty();
}
