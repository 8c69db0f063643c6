package be.zalbera.ilabt.jfed.experimenter_gui.preferences;

import javafx.scene.Node;

/** One section of the preferences dialog. */
public interface PreferencesSubPane {
    /** The name shown in the section list. */
    String getListLabel();

    /** Advanced sections are only listed when the user asks for advanced settings. */
    boolean isAdvanced();

    Node getRoot();

    /** @return false (after telling the user why) if the entered values cannot be saved */
    boolean check();

    /** Stores the entered values in the preferences; false if that failed. */
    boolean save();
}
