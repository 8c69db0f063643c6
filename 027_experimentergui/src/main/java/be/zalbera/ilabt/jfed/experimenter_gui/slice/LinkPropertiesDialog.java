/*
 * Builds a read-only dialog that shows a link's interfaces and, when the link has one, its VLAN
 * tag. The constructor does all the work: it loads the FXML layout into this VBox, binds column
 * widths and table height to the table, turns each interface and its IP addresses into table rows,
 * and hides the table or VLAN box when there is nothing to show. It then wraps the VBox in a
 * DialogPane with a single Close button, which showDialog later displays.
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

    /**
     * Each row pairs an interface with one of its IP addresses, or with null when the interface
     * has none, so the same interface can appear in several rows.
     */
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
        // Runs before the rest of the constructor, which dereferences the @FXML fields on the
        // assumption that this call has filled them.
        FXMLUtil.injectFXML(this);

        // set column width
        DoubleBinding tableWidth = interfacesTableView.widthProperty().subtract(4);
        // The five fractions add up to 1 (0.125+0.125+0.25×3), so the columns share the table
        // width minus 4; a table 804 wide gives 100, 100, 200, 200 and 200.
        nodeIdTableColumn.prefWidthProperty().bind(tableWidth.multiply(0.125));
        ifaceIdTableColumn.prefWidthProperty().bind(tableWidth.multiply(0.125));
        ifaceIpTableColumn.prefWidthProperty().bind(tableWidth.multiply(0.25));
        ifaceNetmaskTableColumn.prefWidthProperty().bind(tableWidth.multiply(0.25));
        ifaceMacTableColumn.prefWidthProperty().bind(tableWidth.multiply(0.25));

        // define columns content
        nodeIdTableColumn.setCellValueFactory(cellData -> cellData.getValue().getKey().getNode().clientIdProperty());
        ifaceIdTableColumn.setCellValueFactory(cellData -> cellData.getValue().getKey().clientIdProperty());
        // The MAC cell wraps the interface's MAC property in a MacWithDotsBinding instead of
        // reading the property directly.
        ifaceMacTableColumn.setCellValueFactory(cellData -> new MacWithDotsBinding(cellData.getValue().getKey().macAddressProperty()));
        // IP and netmask come from the pair's address, which is null for interfaces without
        // addresses; any null along the chain yields an empty string. These are fixed
        // SimpleStringProperty values, unlike the node and interface id columns, which hand back
        // the model's own properties.
        ifaceIpTableColumn.setCellValueFactory(cellData -> new SimpleStringProperty((cellData != null && cellData.getValue() != null && cellData.getValue().getValue() != null && cellData.getValue().getValue().getAddress() != null) ? cellData.getValue().getValue().getAddress() : ""));
        ifaceNetmaskTableColumn.setCellValueFactory(cellData -> new SimpleStringProperty((cellData != null && cellData.getValue() != null && cellData.getValue().getValue() != null && cellData.getValue().getValue().getNetmask() != null) ? cellData.getValue().getValue().getNetmask() : ""));

        // compute table view height (each row has height=28 and there is an
        // additional height=37 for the table header row) so that all items are
        // visible.
        interfacesTableView.prefHeightProperty().bind(Bindings
                .size(interfacesTableView.getItems())
                .multiply(28)
                .add(37));

        // Only the three value columns render through ReadOnlyTextFieldTableCell; the two id
        // columns keep the default cells.
        ifaceIpTableColumn.setCellFactory(ReadOnlyTextFieldTableCell.forTableColumn());
        ifaceNetmaskTableColumn.setCellFactory(ReadOnlyTextFieldTableCell.forTableColumn());
        ifaceMacTableColumn.setCellFactory(ReadOnlyTextFieldTableCell.forTableColumn());

        // datamodel has one entry per <node, iface>, while table
        // needs one row per <node, iface, address>.
        List<Pair<FXRspecInterface, RspecInterface.IpAddress>> ifaceWithAddressCombos = new ArrayList<>();
        // An interface with two addresses yields two rows that repeat its node, id and MAC; one
        // with no addresses still gets a single row paired with null, so it is never left out of
        // the table.
        for (FXRspecInterface iface : link.getInterfaces()) {
            if (!iface.getIpAddresses().isEmpty()) {
                for (RspecInterface.IpAddress ipAddress : iface.getIpAddresses()) {
                    ifaceWithAddressCombos.add(new Pair<>(iface, ipAddress));
                }
            } else {
                ifaceWithAddressCombos.add(new Pair<>(iface, null));
            }
        }

        // add data
        if (ifaceWithAddressCombos.isEmpty()) {
            // With no interfaces at all, the table is both hidden and unmanaged, so it also takes
            // no layout space.
            interfacesTableView.setVisible(false);
            interfacesTableView.setManaged(false);
        } else {
            // Adding the rows drives the height binding above: three rows give 3×28+37 = 121.
            interfacesTableView.getItems().addAll(ifaceWithAddressCombos);
        }

        // link doesn't always have vlan tag
        if (link.getVlanTag() != null) {
            vlanTagTextField.setText(link.getVlanTag().toString());
        } else {
            // Without a VLAN tag, the whole tag row is removed from the layout in the same way as
            // the empty table.
            vlanTagBox.setVisible(false);
            vlanTagBox.setManaged(false);
        }

        // BUILD DIALOG
        DialogPane dialogPane = new DialogPane();
        // This VBox becomes the pane's content, the header reads "Properties of" plus the link's
        // client id, and CLOSE is the only button.
        dialogPane.setContent(this);
        dialogPane.setHeaderText("Properties of " + link.getClientId());
        dialogPane.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.INFO, Color.BLACK));
        dialogPane.getButtonTypes().setAll(ButtonType.CLOSE);
        dialog = new Dialog<>();
        dialog.setDialogPane(dialogPane);
        // Title and dialog header both end up as that same header text.
        dialog.setTitle(dialogPane.getHeaderText());
        dialog.setHeaderText(dialog.getTitle());
        dialog.setResizable(true);
    }

    public void showDialog() {
        LOG.debug("\"Show Link Info\" -> link info showing dialog");
        // show returns at once rather than waiting for the dialog to close, and the dialog's
        // result is never read.
        dialog.show();
    }
}
