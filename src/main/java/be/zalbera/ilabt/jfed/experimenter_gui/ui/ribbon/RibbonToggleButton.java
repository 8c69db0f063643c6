/*
 * Each mouse click calls run, which flips the selected state before the inherited action runs, so
 * that action sees the new state. Every change of the property sets or clears the "selected" CSS
 * pseudo-class. setSelected changes the state without running the action.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.css.PseudoClass;

/** A RibbonButton that toggles a selected state on each action. */
public class RibbonToggleButton extends RibbonButton {
    private static final PseudoClass SELECTED = PseudoClass.getPseudoClass("selected");
    private final BooleanProperty selected = new SimpleBooleanProperty(this, "selected", false);

    public RibbonToggleButton() {
        selected.addListener((obs, o, n) -> pseudoClassStateChanged(SELECTED, n));
        setOnMouseClicked(event -> run());
    }

    @Override
    public void run() {
        selected.set(!selected.get());
        super.run();
    }

    public boolean isSelected() {
        return selected.get();
    }

    public void setSelected(boolean value) {
        selected.set(value);
    }

    public BooleanProperty selectedProperty() {
        return selected;
    }
}
