package be.zalbera.ilabt.jfed.experimenter_gui.preferences;

/** Base of the preference sections: a fixed label and advanced flag; the values are valid unless a section checks. */
public abstract class AbstractPreferencesSubPane implements PreferencesSubPane {
    private final String listLabel;
    private final boolean advanced;

    protected AbstractPreferencesSubPane(String listLabel, boolean advanced) {
        this.listLabel = listLabel;
        this.advanced = advanced;
    }

    @Override
    public String getListLabel() {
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
