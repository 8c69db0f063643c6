/*
 * Builds a read-only dialog describing one link: a table with a row for each interface and address
 * pair of the link, plus the link's VLAN tag when it has one. The layout comes from FXML injected
 * into this VBox. The constructor then sizes the columns, fills the rows, hides the parts that
 * have nothing to show, and wraps this view in a Dialog that showDialog opens.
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

    /**
     * Each row pairs an interface with one of its IP addresses; the address is null for an
     * interface that has none.
     */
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

        // Must come first: the @FXML fields stay null until injection, and every following line
        // uses them.
        FXMLUtil.injectFXML(this);

        // column sizes
        DoubleBinding tableWidth = interfacesTableView.widthProperty().subtract(4);
        // Widths in eighths of the table width minus 4: node and interface id get 1/8 each, IP,
        // netmask and MAC get 2/8 each. Example: a 804 px table gives 800, split as 100, 100, 200,
        // 200, 200.
        nodeIdTableColumn.prefWidthProperty().bind(tableWidth.multiply(1.0/8.0));
        ifaceIdTableColumn.prefWidthProperty().bind(tableWidth.multiply(1.0/8.0));
        ifaceIpTableColumn.prefWidthProperty().bind(tableWidth.multiply(2.0/8.0));
        ifaceNetmaskTableColumn.prefWidthProperty().bind(tableWidth.multiply(2.0/8.0));
        ifaceMacTableColumn.prefWidthProperty().bind(tableWidth.multiply(2.0/8.0));

        // cell factories with custom pretty binding
        nodeIdTableColumn.setCellValueFactory(cellData -> cellData.getValue().getKey().getNode().clientIdProperty());
        ifaceIdTableColumn.setCellValueFactory(cellData -> cellData.getValue().getKey().clientIdProperty());
        ifaceMacTableColumn.setCellValueFactory(cellData -> new MacWithDotsBinding(cellData.getValue().getKey().macAddressProperty()));
        // Null-safe, so rows of interfaces without an address show empty IP and netmask cells; the
        // new property is a snapshot and does not follow later address changes.
        ifaceIpTableColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue() == null || cellData.getValue().getValue() == null ? "" : cellData.getValue().getValue().getAddress()));
        ifaceNetmaskTableColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue() == null || cellData.getValue().getValue() == null ? "" : cellData.getValue().getValue().getNetmask()));

        // The height follows the row count: 28 per row plus 37, so 3 rows give 121.
        interfacesTableView.prefHeightProperty().bind(Bindings.size(interfacesTableView.getItems()).multiply(28).add(37));

        ifaceIpTableColumn.setCellFactory(ReadOnlyTextFieldTableCell.forTableColumn());
        ifaceNetmaskTableColumn.setCellFactory(ReadOnlyTextFieldTableCell.forTableColumn());
        ifaceMacTableColumn.setCellFactory(ReadOnlyTextFieldTableCell.forTableColumn());

        List<Pair<FXRspecInterface, RspecInterface.IpAddress>> ifaceWithAddressCombos = new ArrayList<>();
        // An interface with several addresses gets one row per address, and one without any gets a
        // single row with a null address, so each interface appears at least once. Example: A with
        // 2 addresses and B with none give 3 rows.
        for(FXRspecInterface iface : link.getInterfaces()) {
            if(!iface.getIpAddresses().isEmpty()) {
                for(RspecInterface.IpAddress ipAddress : iface.getIpAddresses())
                    ifaceWithAddressCombos.add(new Pair<>(iface, ipAddress));
            } else
                ifaceWithAddressCombos.add(new Pair<>(iface, null));
        }
        // The list is empty only when the link has no interfaces; setManaged(false) also frees the
        // hidden table's space in the layout.
        if(ifaceWithAddressCombos.isEmpty()) {
            interfacesTableView.setVisible(false);
            interfacesTableView.setManaged(false);
        } else
            interfacesTableView.getItems().addAll(ifaceWithAddressCombos);

        // Without a VLAN tag, the whole tag row is hidden and takes no layout space, the same way
        // as the table.
        if(link.getVlanTag() != null)
            vlanTagTextField.setText(link.getVlanTag().toString());
        else {
            vlanTagBox.setVisible(false);
            vlanTagBox.setManaged(false);
        }

        DialogPane dialogPane = new DialogPane();
        dialogPane.setContent(this);
        dialogPane.setHeaderText("Properties of " + link.getClientId());
        dialogPane.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.INFO, Color.BLACK));

        // A single Close button; the dialog only displays values and saves nothing.
        dialogPane.getButtonTypes().setAll(ButtonType.CLOSE);

        dialog = new Dialog<>();
        dialog.setDialogPane(dialogPane);
        // Title and header both read "Properties of " followed by the link's client id.
        dialog.setTitle(dialogPane.getHeaderText());
        dialog.setHeaderText(dialog.getTitle());
        dialog.setResizable(true);
    }

    public void showDialog() {
        // show() does not block; it returns while the dialog stays open.
        dialog.show();
    }

}
