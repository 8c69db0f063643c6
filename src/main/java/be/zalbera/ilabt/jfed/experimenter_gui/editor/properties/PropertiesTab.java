package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties;

import javafx.scene.control.Tab;

/**
 * A tab of the node properties dialog that is always shown (for example one per interface). It edits its own
 * object and writes it back only on {@link #save()}, after every tab validated.
 */
public abstract class PropertiesTab extends Tab {

    protected PropertiesTab() {
        setClosable(false);
    }

    /** Writes the values of the tab to the object it edits. */
    public abstract void save();

    /** @return null when the values of the tab are valid, else a message for the user */
    public abstract String validateConfiguration();
}
