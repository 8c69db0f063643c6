package be.zalbera.ilabt.jfed.ui.javafx.util;

import javafx.beans.property.StringProperty;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * A help text that is hidden behind a "Help" link: clicking the link shows or hides the text. Usable from FXML
 * (set <code>text</code>). The small images of the login screens are kept beside this class (images/).
 */
public class ExpandableHelp extends VBox {
    private final Hyperlink toggle = new Hyperlink("Show help");
    private final Label helpLabel = new Label();

    public ExpandableHelp() {
        this("");
    }

    public ExpandableHelp(String text) {
        helpLabel.setText(text);
        helpLabel.setWrapText(true);
        helpLabel.managedProperty().bind(helpLabel.visibleProperty());
        helpLabel.setVisible(false);
        toggle.setOnAction(e -> setExpanded(!isExpanded()));
        getChildren().addAll(toggle, helpLabel);
    }

    public boolean isExpanded() {
        return helpLabel.isVisible();
    }

    public void setExpanded(boolean expanded) {
        helpLabel.setVisible(expanded);
        toggle.setText(expanded ? "Hide help" : "Show help");
    }

    public StringProperty textProperty() {
        return helpLabel.textProperty();
    }

    public String getText() {
        return helpLabel.getText();
    }

    public void setText(String text) {
        helpLabel.setText(text);
    }
}
