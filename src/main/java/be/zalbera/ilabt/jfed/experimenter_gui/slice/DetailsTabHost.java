package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import javafx.scene.control.Tab;

/** A view with a pane of details tabs (progress, errors, output) that others can add tabs to. */
public interface DetailsTabHost {
    void addDetailsTab(Tab tab);

    void removeDetailsTab(Tab tab);

    boolean containsDetailsTab(Tab tab);

    void selectDetailsTab(Tab tab);
}
