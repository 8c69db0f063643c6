package be.zalbera.ilabt.jfed.experimenter_gui.preferences;

import javafx.scene.control.Label;

/** Base of the preference sections: a fixed label and advanced flag; the values are valid unless a section checks. */
public abstract class AbstractPreferencesSubPane implements PreferencesSubPane {
    private final Label listLabel;
    private final boolean advanced;

    protected AbstractPreferencesSubPane(String listLabel, boolean advanced) {
        this.listLabel = new Label(listLabel);
        this.advanced = advanced;
    }

    @Override
    public Label getListLabel() {
        return listLabel;
    }

    @Override
    public boolean isAdvanced() {
        return advanced;
    }

    @Override
    public boolean check() {
        return true;
    }
}
