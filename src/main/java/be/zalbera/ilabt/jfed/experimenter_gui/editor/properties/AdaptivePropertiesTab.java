package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties;

import javafx.scene.control.Tab;

/**
 * A tab of the node properties dialog that is shown only when it applies to the current choices in the
 * dialog ({@link #shouldBeVisible}). It loads its values from the node, and writes them back to the node on save.
 *
 * @param <T> the kind of RSpec object the tab edits
 */
public abstract class AdaptivePropertiesTab<T> extends Tab {

    protected AdaptivePropertiesTab(String title) {
        super(title);
        setClosable(false);
        setOnSelectionChanged(event -> {
            if (isSelected())
                onTabShown();
        });
    }

    /** Fills the tab from the object. */
    public abstract void load(T object);

    /** Writes the values of the tab to the object. */
    public abstract void save(T object);

    /** Called each time the tab becomes the selected tab. */
    public abstract void onTabShown();

    /** @return whether the tab applies to the object with the current choices of the dialog */
    public abstract boolean shouldBeVisible(T object);

    /** @return null when the values of the tab are valid, else a message for the user */
    public abstract String validateConfiguration();
}
