package be.zalbera.ilabt.jfed.experimenter_gui.preferences;

import javafx.scene.Node;
import javafx.scene.control.Label;

/** One section of the preferences dialog. */
public interface PreferencesSubPane {
    /** The label shown in the section list (the same instance each call: the dialog keys its sections by it). */
    Label getListLabel();

    /** Advanced sections are only listed when the user asks for advanced settings. */
    boolean isAdvanced();

    Node getRoot();

    /** @return false (after telling the user why) if the entered values cannot be saved */
    boolean check();

    /** Stores the entered values in the preferences; false if that failed. */
    boolean save();
}
