/*
 * Shows a link's properties in a dialog that cannot be edited: a table of its interfaces with
 * node, IP address, netmask and MAC, plus its VLAN tag. The constructor loads the FXML, sets up
 * the columns, turns the link's interfaces into table rows, and hides any section with nothing to
 * show. It then builds the Dialog, which showDialog opens.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experimenter_gui.util.ui.MacWithDotsBinding;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ui.ReadOnlyTextFieldTableCell;
import be.zalbera.ilabt.jfed.rspec.model.RspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecLink;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Pair;

import javax.annotation.Nonnull;

import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkPropertiesDialog extends VBox {
    private static final Logger LOG = LoggerFactory.getLogger(LinkPropertiesDialog.class);

    @FXML
    private TableView<Pair<FXRspecInterface, RspecInterface.IpAddress>> interfacesTableView;
    @FXML
    private TableColumn<Pair<FXRspecInterface, RspecInterface.IpAddress>, String> nodeIdTableColumn;
    @FXML
    private TableColumn<Pair<FXRspecInterface, RspecInterface.IpAddress>, String> ifaceIdTableColumn;
    @FXML
    private TableColumn<Pair<FXRspecInterface, RspecInterface.IpAddress>, String> ifaceIpTableColumn;
    @FXML
    private TableColumn<Pair<FXRspecInterface, RspecInterface.IpAddress>, String> ifaceNetmaskTableColumn;
    @FXML
    private TableColumn<Pair<FXRspecInterface, RspecInterface.IpAddress>, String> ifaceMacTableColumn;

    @FXML
    private HBox vlanTagBox;
    @FXML
    private TextField vlanTagTextField;

    private final FXRspecLink link;

    private final Dialog<ButtonType> dialog;

    public LinkPropertiesDialog(@Nonnull FXRspecLink link) {
        this.link = link;
        // Must run before anything else in the constructor, because every @FXML field used below
        // is null until the FXML is injected.
        FXMLUtil.injectFXML(this);

        // The column fractions add up to 1.0 of the width minus 4. Example: a table 404 wide
        // leaves 400, giving columns of 50, 50, 100, 100 and 100.
        final DoubleBinding tableWidth = interfacesTableView.widthProperty()
                .subtract(4);
        nodeIdTableColumn.prefWidthProperty().bind(tableWidth.multiply(0.125));
        ifaceIdTableColumn.prefWidthProperty().bind(tableWidth.multiply(0.125));
        ifaceIpTableColumn.prefWidthProperty().bind(tableWidth.multiply(0.25));
        ifaceNetmaskTableColumn.prefWidthProperty().bind(tableWidth.multiply(0.25));
        ifaceMacTableColumn.prefWidthProperty().bind(tableWidth.multiply(0.25));

        nodeIdTableColumn.setCellValueFactory(cellData -> cellData.getValue().getKey().getNode().clientIdProperty());
        ifaceIdTableColumn.setCellValueFactory(cellData -> cellData.getValue().getKey().clientIdProperty());
        ifaceMacTableColumn.setCellValueFactory(cellData -> new MacWithDotsBinding(cellData.getValue().getKey().macAddressProperty()));
        // The address half of a row is null for an interface without addresses, so the cell shows
        // an empty string instead.
        ifaceIpTableColumn.setCellValueFactory(cellData -> new SimpleStringProperty(
                cellData != null && cellData.getValue() != null && cellData.getValue().getValue() != null
                        && cellData.getValue().getValue().getAddress() != null ? cellData.getValue().getValue().getAddress() : ""));
        ifaceNetmaskTableColumn.setCellValueFactory(cellData -> new SimpleStringProperty(
                cellData != null && cellData.getValue() != null && cellData.getValue().getValue() != null
                        && cellData.getValue().getValue().getNetmask() != null ? cellData.getValue().getValue().getNetmask() : ""));

        // Sizes the table to its rows: 28 per row plus 37 for the rest. Example: 3 rows give a
        // height of 121, and because the binding follows the item count, the height changes if
        // rows are added.
        interfacesTableView.prefHeightProperty().bind(Bindings.size(interfacesTableView.getItems()).multiply(28).add(37));

        ifaceIpTableColumn.setCellFactory(ReadOnlyTextFieldTableCell.forTableColumn());
        ifaceNetmaskTableColumn.setCellFactory(ReadOnlyTextFieldTableCell.forTableColumn());
        ifaceMacTableColumn.setCellFactory(ReadOnlyTextFieldTableCell.forTableColumn());

        // One row per interface and address pair. An interface with two addresses gives two rows
        // that repeat its node and interface ids; an interface with none gives one row with a null
        // address.
        final List<Pair<FXRspecInterface, RspecInterface.IpAddress>> ifaceWithAddressCombos = new ArrayList<>();
        for (FXRspecInterface iface : link.getInterfaces()) {
            if (!iface.getIpAddresses().isEmpty()) {
                for (RspecInterface.IpAddress ipAddress : iface.getIpAddresses()) {
                    ifaceWithAddressCombos.add(new Pair<>(iface, ipAddress));
                }
            } else {
                ifaceWithAddressCombos.add(new Pair<>(iface, null));
            }
        }
        // The list is empty only when the link has no interfaces. setManaged(false) also removes
        // the table from the layout, so it leaves no blank space.
        if (ifaceWithAddressCombos.isEmpty()) {
            // no interfaces to show, hide the entire interfaces table
            interfacesTableView.setVisible(false);
            interfacesTableView.setManaged(false);
        } else {
            interfacesTableView.getItems().addAll(ifaceWithAddressCombos);
        }

        // hide vlan tag if not set
        if (link.getVlanTag() != null) {
            // The tag is shown as text in a field that is not made editable here; a null tag hides
            // the whole box and removes it from the layout.
            vlanTagTextField.setText(link.getVlanTag().toString());
        } else {
            vlanTagBox.setVisible(false);
            vlanTagBox.setManaged(false);
        }

        // dialog
        final DialogPane dialogPane = new DialogPane();
        dialogPane.setContent(this);
        dialogPane.setHeaderText("Properties of " + link.getClientId());
        dialogPane.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.INFO, Color.BLACK));
        // Close is the only button, so the dialog has nothing to confirm or apply.
        dialogPane.getButtonTypes().setAll(ButtonType.CLOSE);

        this.dialog = new Dialog<>();
        this.dialog.setDialogPane(dialogPane);
        // The window title and the dialog header both copy the pane's header text, so all three
        // show "Properties of" followed by the link's client id.
        this.dialog.setTitle(dialogPane.getHeaderText());
        this.dialog.setHeaderText(this.dialog.getTitle());
        this.dialog.setResizable(true);
    }

    public void showDialog() {
        LOG.debug("\"Show Link Info\" -> link info showing dialog");
        // show() returns without waiting for the user to close the dialog.
        this.dialog.show();
    }
}
