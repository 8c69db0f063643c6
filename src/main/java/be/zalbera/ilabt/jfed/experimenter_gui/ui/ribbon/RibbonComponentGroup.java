/*
 * The group stacks a row of buttons above a title label. The default property makes FXML children
 * land in that row through getButtonChildren. The text accessors delegate to the label, so binding
 * textProperty binds the shown title.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon;

import javafx.beans.DefaultProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/** A titled group of ribbon buttons inside a RibbonTab. */
@DefaultProperty("buttonChildren")
public class RibbonComponentGroup extends VBox {
    private final HBox buttons = new HBox();
    private final Label titleLabel = new Label();

    public RibbonComponentGroup() {
        getStyleClass().add("ribbon-component-group");
        buttons.getStyleClass().add("ribbon-component-group-buttons");
        titleLabel.getStyleClass().add("ribbon-component-group-title");
        // Unbounded width lets the label span the group, so centre alignment centres the title
        // across it.
        titleLabel.setMaxWidth(Double.MAX_VALUE);
        titleLabel.setAlignment(Pos.CENTER);
        // The button row takes any extra height, keeping the title at the bottom.
        VBox.setVgrow(buttons, Priority.ALWAYS);
        getChildren().addAll(buttons, titleLabel);
    }

    public ObservableList<Node> getButtonChildren() {
        return buttons.getChildren();
    }

    public String getText() {
        return titleLabel.getText();
    }

    public void setText(String text) {
        titleLabel.setText(text);
    }

    public StringProperty textProperty() {
        return titleLabel.textProperty();
    }
}
