/*
 * Edits the install downloads and boot commands of an rspec node through two editable tables in a
 * properties dialog tab. The constructor loads the FXML layout, ties the column widths to the
 * table widths, and sets up text cells backed by item properties, plus a remove button on each
 * row. load copies the node's services into the tables, and the user can then edit or add rows.
 * validateConfiguration checks every row, and save writes the table lists back to the node. The
 * tab is shown only when the dialog's selected server is of one of three server types.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.rspec.model.ExecuteService;
import be.zalbera.ilabt.jfed.rspec.model.InstallService;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXExecuteService;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXInstallService;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.ui.javafx.ImageButton;
import be.zalbera.ilabt.jfed.ui.javafx.util.BetterTextFieldTableCell;

import java.net.MalformedURLException;
import java.net.URL;

import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this is the BootScripts Properties tab
 * that sets the downloads to install and the commands to execute on a node
 */
public class BootScriptsTab extends AdaptivePropertiesTab<FXRspecNode> {
    private static final Logger LOG = LoggerFactory.getLogger(BootScriptsTab.class);

    private final AdaptivePropertiesDialog adaptivePropertiesDialog;

    @FXML private TableView<FXInstallService> downloadTableView;
    @FXML private TableColumn<FXInstallService, String> urlTableColumn;
    @FXML private TableColumn<FXInstallService, String> pathTableColumn;
    @FXML private TableColumn<FXInstallService, Boolean> downloadActionsTableColumn;

    @FXML private TableView<FXExecuteService> commandsTableView;
    @FXML private TableColumn<FXExecuteService, String> commandTableColumn;
    @FXML private TableColumn<FXExecuteService, Boolean> commandActionsTableColumn;


    public BootScriptsTab(AdaptivePropertiesDialog adaptivePropertiesDialog) {
        super ("Boot scripts");

        this.adaptivePropertiesDialog = adaptivePropertiesDialog;

        // The @FXML table and column fields are read right after this call, so the layout has to
        // be loaded before any of the bindings below.
        setContent(FXMLUtil.createFromFXML(this));

        // The text columns share the table width minus the actions column and 2 pixels. For
        // example, a 500 px table with a 40 px actions column leaves 458 px, which is split
        // 0.66/0.34 into about 302 px for the URL and 156 px for the path.
        DoubleBinding widthLeftBinding = downloadTableView.widthProperty().subtract(downloadActionsTableColumn.widthProperty()).subtract(2);
        urlTableColumn.prefWidthProperty().bind(widthLeftBinding.multiply(0.66));
        pathTableColumn.prefWidthProperty().bind(widthLeftBinding.multiply(0.34));

        // The single command column takes all the width the actions column leaves, using the same
        // 2 pixel margin.
        commandTableColumn.prefWidthProperty().bind(commandsTableView.widthProperty().subtract(commandActionsTableColumn.widthProperty()).subtract(2));

        // TODO: AVOID HARDCODED PROPERTY NAME

        urlTableColumn.setCellValueFactory(new PropertyValueFactory<>("url"));
        urlTableColumn.setCellFactory(BetterTextFieldTableCell.forTableColumn());
        pathTableColumn.setCellValueFactory(new PropertyValueFactory<>("installPath"));
        pathTableColumn.setCellFactory(BetterTextFieldTableCell.forTableColumn());
        // The cell ignores this value. Only the cell's empty flag decides whether the remove
        // button shows.
        downloadActionsTableColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue() != null)); // just creating a row enables remove button
        downloadActionsTableColumn.setCellFactory(ActionsTableCell.forTableColumn());


        commandTableColumn.setCellValueFactory(new PropertyValueFactory<>("command"));
        commandTableColumn.setCellFactory(BetterTextFieldTableCell.forTableColumn());
        commandActionsTableColumn.setCellValueFactory(cellData -> new SimpleObjectProperty<>(cellData.getValue() != null));
        commandActionsTableColumn.setCellFactory(ActionsTableCell.forTableColumn());
    }

    /**
     * Shows the tooltip in the node's window at the screen position of the click, not where the
     * pointer hovers.
     */
    private static void installShowTooltipOnClick(Node node, Tooltip tooltip) {
        node.setOnMouseClicked((MouseEvent event) -> {
            tooltip.show(node.getScene().getWindow(), event.getScreenX(), event.getScreenY());
        });
    }

    @Override
    public void load(FXRspecNode rspecNode) {
        // addAll appends to whatever the tables already hold.
        downloadTableView.getItems().addAll(rspecNode.getInstallServices());
        commandsTableView.getItems().addAll(rspecNode.getExecuteServices());
    }
    @Override
    public void save(FXRspecNode rspecNode) {
        // Passes the tables' current item lists to the node, so rows added or removed in the
        // tables are reflected in what is saved.
        rspecNode.setInstallServices(downloadTableView.getItems());
        rspecNode.setExecuteServices(commandsTableView.getItems());
    }

    @Override
    public void onTabShown() {
    }

    @Override
    public boolean shouldBeVisible(FXRspecNode rspecNode) {
        if (adaptivePropertiesDialog.getSelectedServer() == null) {
            // if there is no selected clearinghouse, then this tab should not be visible
            return false;
        }

        Server authority = adaptivePropertiesDialog.getSelectedServer();
        if (authority == null) {
            return false;
        }
        // Only the instageni, emulab and orca server types show this tab. Any other server type
        // hides it.
        return  (authority.isServerType("instageni")
                ||authority.isServerType("emulab")
                ||authority.isServerType("orca"));
    }

    /**
     * Returns the first problem found, or null when every row passes. All downloads are checked
     * before any command, and within a download the URL comes before the path. A non-empty URL
     * must still parse as a java.net.URL: for example, "abc" has no protocol, so it throws
     * MalformedURLException and is reported as not valid.
     */
    @Override
    public String validateConfiguration() {
        for (InstallService installService : downloadTableView.getItems()) {
            if (installService.getUrl().isEmpty())
                return "Please define an URL for each download";
            if (installService.getInstallPath().isEmpty())
                return "Please define a path where each download should be extracted";

            try {
                new URL(installService.getUrl());
            } catch (MalformedURLException ex) {
                return "'"+installService.getUrl()+"' is not a valid URL";
            }
        }
        for (ExecuteService executeService : commandsTableView.getItems()) {
            if (executeService.getCommand().isEmpty())
                return "Please define a command, or remove the empty row.";
        }

        return null;
    }

    @FXML
    private void onAddDownloadAction() {
        // A new row starts with placeholder values, so validateConfiguration still has to accept
        // it before the tab's configuration counts as valid.
        FXInstallService newInstallService = new FXInstallService("/", "");
        downloadTableView.getItems().add(newInstallService);
    }

    @FXML
    private void onAddCommandAction() {
        // The command starts empty, so validation asks the user to fill it in or remove the row.
        FXExecuteService newExecuteService = new FXExecuteService("sh", "");
        commandsTableView.getItems().add(newExecuteService);
    }

    /**
     * Holds a remove button for one row. Through its type parameters the same cell serves both the
     * download table and the command table.
     */
    private static class ActionsTableCell<S, T> extends TableCell<S, T> {
        private final HBox buttonsBox = new HBox();
        private final ImageButton removeButton = new ImageButton(GlyphUtils.createSmallGlyph(FontAwesome.Glyph.TIMES_CIRCLE, Color.RED));

        private ActionsTableCell() {
            removeButton.setOnAction(actionEvent -> removeRow());

            buttonsBox.getChildren().add(removeButton);
            setGraphic(buttonsBox);
        }

        @Override
        protected void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);
            // Hides the button on empty filler rows, so a click there cannot try to remove a
            // missing item.
            removeButton.setVisible(!empty);
        }

        private void removeRow() {
            // Removes the row's item from the table's backing list, which makes the row disappear
            // and drops it from the next save.
            getTableView().getItems().remove(getTableRow().getItem());
        }


        public static <S,T> Callback<TableColumn<S, T>, TableCell<S, T>> forTableColumn() {
            return column -> new ActionsTableCell<>();
        }
    }

}
