/*
 * Shows read-only properties of an rspec link: a table with one row per interface address, plus
 * the VLAN tag. The constructor injects the FXML fields, wires the column widths and cells, fills
 * the rows, hides sections that have nothing to show, and then wraps this VBox as the content of a
 * resizable dialog with only a Close button. showDialog just displays that prebuilt dialog.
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
import javafx.beans.value.ObservableValue;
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

    @FXML private TableView<Pair<FXRspecInterface, RspecInterface.IpAddress>> interfacesTableView;
    @FXML private TableColumn<Pair<FXRspecInterface, RspecInterface.IpAddress>, String> nodeIdTableColumn;
    @FXML private TableColumn<Pair<FXRspecInterface, RspecInterface.IpAddress>, String> ifaceIdTableColumn;
    @FXML private TableColumn<Pair<FXRspecInterface, RspecInterface.IpAddress>, String> ifaceIpTableColumn;
    @FXML private TableColumn<Pair<FXRspecInterface, RspecInterface.IpAddress>, String> ifaceNetmaskTableColumn;
    @FXML private TableColumn<Pair<FXRspecInterface, RspecInterface.IpAddress>, String> ifaceMacTableColumn;

    @FXML private HBox vlanTagBox;
    @FXML private TextField vlanTagTextField;

    private final FXRspecLink link;
    private final Dialog<ButtonType> dialog;

    public LinkPropertiesDialog(@Nonnull FXRspecLink link) {
        this.link = link;
        // This must run before any @FXML field is touched, because every later step dereferences
        // those injected fields.
        FXMLUtil.injectFXML(this);

        // The column fractions add up to 1.0 of the width minus 4 pixels. For example, a 404 px
        // table leaves 400 px, split as 50, 50, 100, 100 and 100.
        DoubleBinding tableWidth = interfacesTableView.widthProperty().subtract(4);
        nodeIdTableColumn.prefWidthProperty().bind(tableWidth.multiply(0.125));
        ifaceIdTableColumn.prefWidthProperty().bind(tableWidth.multiply(0.125));
        ifaceIpTableColumn.prefWidthProperty().bind(tableWidth.multiply(0.25));
        ifaceNetmaskTableColumn.prefWidthProperty().bind(tableWidth.multiply(0.25));
        ifaceMacTableColumn.prefWidthProperty().bind(tableWidth.multiply(0.25));

        nodeIdTableColumn.setCellValueFactory(cellData ->
                cellData.getValue().getKey().getNode().clientIdProperty()); // normal cellFactory OK here
        ifaceIdTableColumn.setCellValueFactory(cellData ->
                cellData.getValue().getKey().clientIdProperty()); // normal cellFactory OK here (readonly)
        // Only the MAC column is a live binding on the interface property; the IP and netmask
        // values below are one-time string snapshots.
        ifaceMacTableColumn.setCellValueFactory(cellData ->
                new MacWithDotsBinding(cellData.getValue().getKey().macAddressProperty()));
        // A null address, used for interfaces that have no IP, renders as an empty string instead
        // of throwing.
        ifaceIpTableColumn.setCellValueFactory(cellData ->
                new SimpleStringProperty(
                        (cellData.getValue() != null && cellData.getValue().getValue() != null) ?
                                cellData.getValue().getValue().getAddress() : ""));
        ifaceNetmaskTableColumn.setCellValueFactory(cellData ->
                new SimpleStringProperty(
                        (cellData.getValue() != null && cellData.getValue().getValue() != null) ?
                                cellData.getValue().getValue().getNetmask() : ""));

        // Row count times 28 plus 37 sets the preferred height; for example, 3 rows gives 121. It
        // is bound to the item count, so it updates when rows are added further down.
        interfacesTableView.prefHeightProperty().bind(Bindings.size(interfacesTableView.getItems()).multiply(28).add(37)); //TODO ugly hack!

        // Only these three columns get the read-only text field cells; the node id and interface
        // id columns keep the default cells.
        ifaceIpTableColumn.setCellFactory(ReadOnlyTextFieldTableCell.forTableColumn());
        ifaceNetmaskTableColumn.setCellFactory(ReadOnlyTextFieldTableCell.forTableColumn());
        ifaceMacTableColumn.setCellFactory(ReadOnlyTextFieldTableCell.forTableColumn());

        // one row per IP address; interfaces without addresses get a single row with a null address
        List<Pair<FXRspecInterface, RspecInterface.IpAddress>> ifaceWithAddressCombos = new ArrayList<>();
        // An interface with two addresses yields two rows; one with none yields a single row whose
        // address is null.
        for(FXRspecInterface iface : link.getInterfaces()) {
            if (!iface.getIpAddresses().isEmpty()) {
                for (RspecInterface.IpAddress ipAddress : iface.getIpAddresses()) {
                    ifaceWithAddressCombos.add(new Pair<>(iface, ipAddress));
                }
            } else {
                ifaceWithAddressCombos.add(new Pair<>(iface,null));
            }
        }
        // The list is empty only when the link has no interfaces. Making the table unmanaged as
        // well as invisible stops it from reserving layout space.
        if(ifaceWithAddressCombos.isEmpty()) {
            interfacesTableView.setVisible(false);
            interfacesTableView.setManaged(false);
        } else {
            interfacesTableView.getItems().addAll(ifaceWithAddressCombos);
        }

        // With no VLAN tag, the whole box is hidden and unmanaged, so no empty field is shown.
        if(link.getVlanTag()!=null) {
            vlanTagTextField.setText(link.getVlanTag().toString());
        } else {
            vlanTagBox.setVisible(false);
            vlanTagBox.setManaged(false);
        }

        DialogPane dialogPane = new DialogPane();
        dialogPane.setContent(this);
        dialogPane.setHeaderText("Properties of " + link.getClientId());
        dialogPane.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.INFO, Color.BLACK) );
        dialogPane.getButtonTypes().setAll(ButtonType.CLOSE);

        dialog = new Dialog<>();
        dialog.setDialogPane(dialogPane);
        // The title is copied from the pane header, then the dialog header from the title, so both
        // read "Properties of" plus the link id.
        dialog.setTitle(dialogPane.getHeaderText());
        dialog.setHeaderText(dialog.getTitle());
        dialog.setResizable(true);
    }

    /**
     * Dialog.show() returns at once without waiting for the dialog to close, and there is no
     * result to read.
     */
    public void showDialog() {
        dialog.show();
    }
}
