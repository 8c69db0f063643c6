/*
 * The content is one horizontal box, and FXML children go into it through getGroups because of the
 * default property. These tabs cannot be closed.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon;

import javafx.beans.DefaultProperty;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.layout.HBox;

/** A tab of the RibbonBar: a row of RibbonComponentGroups. */
@DefaultProperty("groups")
public class RibbonTab extends Tab {
    private final HBox groupsBox = new HBox();

    public RibbonTab() {
        this(null);
    }

    public RibbonTab(String text) {
        super(text);
        setClosable(false);
        groupsBox.getStyleClass().add("ribbon-tab-content");
        setContent(groupsBox);
    }

    /**
     * The box's live child list: adding a node here shows it in the tab.
     */
    public ObservableList<Node> getGroups() {
        return groupsBox.getChildren();
    }
}
