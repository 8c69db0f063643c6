/*
 * Dialog that edits one RSpec link. The constructor copies the link's name, link types, shared
 * shaping values and each interface's first IPv4 address into controls. The address column edits
 * only in-memory InterfaceRow objects. Save reads all controls, checks name, numbers and
 * addresses, and returns at the first failure with an error box. Only when every check passes does
 * it write name, link type, link settings and addresses to the link, then close the Stage. The
 * static validateIncomingLink is meant to be checked before building the dialog, since the
 * constructor dereferences every interface's node.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.link_properties;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ModelRspecEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.util.InetAddressUtil;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.rspec.model.RspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXLinkSetting;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecLink;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Editable properties of a link in the RSpec editor: its name, its link type, the capacity, latency and packet
 * loss of all its interface pairs, and the IPv4 address and netmask of each of its interfaces. Nothing is written
 * to the link until Save, which first checks every value; Cancel leaves the link as it was.
 */
public class LinkPropertiesDialog extends BorderPane {
    private static final Logger LOG = LoggerFactory.getLogger(LinkPropertiesDialog.class);

    /** One table row: an interface of the link and the address typed for it. */
    static class InterfaceRow {
        /**
         * The interface the row stands for; Save writes this row's address back into it.
         */
        final FXRspecInterface iface;
        final StringProperty address = new SimpleStringProperty("");
        final StringProperty netmask = new SimpleStringProperty("");

        /**
         * Only the first IP address of the interface is loaded; a null address or netmask becomes
         * "". An interface without addresses starts with two empty fields.
         */
        InterfaceRow(FXRspecInterface iface) {
            this.iface = iface;
            if (!iface.getIpAddresses().isEmpty()) {
                RspecInterface.IpAddress ip = iface.getIpAddresses().get(0);
                address.set(ip.getAddress() == null ? "" : ip.getAddress());
                netmask.set(ip.getNetmask() == null ? "" : ip.getNetmask());
            }
        }
    }

    /**
     * Used only on Save, to look up another link that already has the typed name.
     */
    private final ModelRspecEditor modelRspecEditor;
    private final FXRspecLink link;

    private final TextField nameTextField = new TextField();
    private final ComboBox<String> linkTypeComboBox = new ComboBox<>();
    private final TextField capacityTextField = new TextField();
    private final TextField latencyTextField = new TextField();
    private final TextField packetLossTextField = new TextField();
    private final TableView<InterfaceRow> interfacesTableView = new TableView<>();
    private final Button saveButton = new Button("Save");
    private final Button cancelButton = new Button("Cancel");

    public LinkPropertiesDialog(@Nonnull ModelRspecEditor modelRspecEditor, @Nonnull FXRspecLink link,
                                @Nonnull TestbedInfoSource testbedInfoSource, @Nonnull JFedGuiConfig guiConfig) {
        this.modelRspecEditor = modelRspecEditor;
        this.link = link;

        nameTextField.setId("nameTextField");
        linkTypeComboBox.setId("linkTypeComboBox");
        capacityTextField.setId("capacityTextField");
        latencyTextField.setId("latencyTextField");
        packetLossTextField.setId("packetLossTextField");
        interfacesTableView.setId("interfacesTableView");
        saveButton.setId("saveButton");
        cancelButton.setId("cancelButton");

        nameTextField.setText(link.getClientId());

        // Link types: the link's own, then those the testbeds of its nodes allow.
        Set<String> linkTypes = new LinkedHashSet<>(link.getLinkTypes());
        // A LinkedHashSet keeps the link's own types first and drops repeats. If two nodes both
        // allow "lan", the list shows it once.
        for (FXRspecInterface iface : link.getInterfaces()) {
            FXRspecNode node = iface.getNode();
            // A node with no resource class id passes a null class to findBestResource. A node for
            // which no resource is found adds no types.
            Resource resource = guiConfig.findBestResource(
                    node.getResourceClassId() == null ? null : guiConfig.getResourceClass(node.getResourceClassId()), node);
            if (resource != null) {
                // Whenever a resource is found, its default link type is added even if the allowed
                // list is null.
                linkTypes.add(resource.getDefaultLinkTypeOrDefault());
                if (resource.getAllowedLinkTypes() != null)
                    linkTypes.addAll(resource.getAllowedLinkTypes());
            }
        }
        linkTypeComboBox.getItems().setAll(linkTypes);
        // Editable, so a type not in the list can be typed; Save trims it and an empty value
        // clears all the link's types.
        linkTypeComboBox.setEditable(true);
        // Only the first of the link's types is shown; Save replaces the whole list with the
        // single chosen type.
        linkTypeComboBox.setValue(link.getLinkTypes().isEmpty() ? null : link.getLinkTypes().get(0));

        // The shaping fields show the value shared by all interface pairs, and stay empty when they differ.
        capacityTextField.setText(commonValue(link, LinkValue.CAPACITY));
        latencyTextField.setText(commonValue(link, LinkValue.LATENCY));
        packetLossTextField.setText(commonValue(link, LinkValue.PACKET_LOSS));

        TableColumn<InterfaceRow, String> nodeColumn = new TableColumn<>("Node");
        nodeColumn.setCellValueFactory(c -> c.getValue().iface.getNode().clientIdProperty());
        TableColumn<InterfaceRow, String> ifaceColumn = new TableColumn<>("Interface");
        ifaceColumn.setCellValueFactory(c -> c.getValue().iface.clientIdProperty());
        TableColumn<InterfaceRow, String> addressColumn = new TableColumn<>("IPv4 address");
        addressColumn.setCellValueFactory(c -> c.getValue().address);
        // TextFieldTableCell makes the address and netmask cells editable strings. A commit only
        // stores the text in the row property; nothing reaches the interface before Save.
        addressColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        addressColumn.setOnEditCommit(e -> e.getRowValue().address.set(e.getNewValue()));
        TableColumn<InterfaceRow, String> netmaskColumn = new TableColumn<>("Netmask");
        netmaskColumn.setCellValueFactory(c -> c.getValue().netmask);
        netmaskColumn.setCellFactory(TextFieldTableCell.forTableColumn());
        netmaskColumn.setOnEditCommit(e -> e.getRowValue().netmask.set(e.getNewValue()));
        interfacesTableView.getColumns().setAll(List.of(nodeColumn, ifaceColumn, addressColumn, netmaskColumn));
        interfacesTableView.setEditable(true);
        interfacesTableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        for (FXRspecInterface iface : link.getInterfaces())
            interfacesTableView.getItems().add(new InterfaceRow(iface));
        // Height grows with the row count but never below the value for two rows: 1 row gives 37 +
        // 28 * 2 = 93, 4 rows give 37 + 28 * 4 = 149.
        interfacesTableView.setPrefHeight(37 + 28 * Math.max(2, interfacesTableView.getItems().size()));

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        grid.addRow(0, new Label("Name:"), nameTextField);
        grid.addRow(1, new Label("Link type:"), linkTypeComboBox);
        grid.addRow(2, new Label("Capacity (Kbps):"), capacityTextField);
        grid.addRow(3, new Label("Latency (ms):"), latencyTextField);
        grid.addRow(4, new Label("Packet loss (0-1):"), packetLossTextField);

        // Whether the link is stitched is asked once, with the given testbed info. The label does
        // not update if the link's nodes change while the dialog is open.
        Label stitchedLabel = new Label(link.isStitched(testbedInfoSource)
                ? "This link connects nodes of different testbeds (stitched link)." : "");
        // An unmanaged empty label takes no space in the VBox, so no extra gap appears for
        // ordinary links.
        stitchedLabel.setManaged(!stitchedLabel.getText().isEmpty());

        VBox center = new VBox(10, grid, stitchedLabel, new Label("Interfaces (double-click an address to edit it):"), interfacesTableView);
        center.setPadding(new Insets(10));
        setCenter(center);

        // Enter fires Save and Escape fires Cancel. Cancel closes without touching the link, since
        // nothing is written before Save's checks pass.
        saveButton.setDefaultButton(true);
        cancelButton.setCancelButton(true);
        saveButton.setOnAction(e -> onSaveAction());
        cancelButton.setOnAction(e -> close());
        HBox buttons = new HBox(10, saveButton, cancelButton);
        buttons.setAlignment(Pos.CENTER_RIGHT);
        buttons.setPadding(new Insets(10));
        setBottom(buttons);
    }

    /**
     * Whether the editor can show this link: it must have interfaces, each on a node. A link whose end has not
     * been attached to a node yet has nothing to edit.
     */
    public static boolean validateIncomingLink(FXRspecLink link) {
        // A null link is rejected without logging. Otherwise the first interface without a node
        // ends the check with a warning.
        if (link == null)
            return false;
        if (link.getInterfaces().isEmpty()) {
            LOG.warn("Link {} has no interfaces: no properties dialog", link.getClientId());
            return false;
        }
        for (FXRspecInterface iface : link.getInterfaces()) {
            if (!iface.isNodeBound()) {
                LOG.warn("Interface {} of link {} is not on a node: no properties dialog", iface.getClientId(), link.getClientId());
                return false;
            }
        }
        return true;
    }

    private enum LinkValue { CAPACITY, LATENCY, PACKET_LOSS }

    /**
     * Walks every link setting and compares the string form of the chosen value. An unset value
     * counts as "", so a mix of set and unset returns "". No settings at all also gives "".
     * Example: packet losses 0.05 and 0.05 give "0.05".
     */
    private static String commonValue(FXRspecLink link, LinkValue which) {
        String res = null;
        for (FXLinkSetting ls : link.getLinkSettings()) {
            String v;
            switch (which) {
                case CAPACITY: v = ls.isCapacitySet() ? Long.toString(ls.getCapacity_Kbps()) : ""; break;
                case LATENCY: v = ls.isLatencySet() ? Integer.toString(ls.getLatency_ms()) : ""; break;
                default: v = ls.isPacketLossSet() ? Double.toString(ls.getPacketLoss()) : ""; break;
            }
            // res is null only before the first setting, so the first value becomes the one all
            // others must equal.
            if (res == null)
                res = v;
            else if (!res.equals(v))
                return "";
        }
        return res == null ? "" : res;
    }

    private void showError(String masthead, String message) {
        JFDialogs.create().owner(this).masthead(masthead).message(message).showError();
    }

    /**
     * Assumes the dialog is the content of a Stage's scene; used by both Cancel and a successful
     * Save.
     */
    private void close() {
        ((Stage) getScene().getWindow()).close();
    }

    private void onSaveAction() {
        // The name is trimmed before the check, so " lan0 " is saved as "lan0". A name with a
        // space or a dot inside is refused.
        String name = nameTextField.getText() == null ? "" : nameTextField.getText().trim();
        if (name.isEmpty() || !name.matches("[a-zA-Z0-9_\\-:]+")) {
            showError("Invalid link name", "A link name may only contain letters, digits, '-', '_' and ':'.");
            return;
        }
        // Comparing by identity lets the link keep its own current name. Only a different link
        // with that name blocks Save.
        FXRspecLink sameName = modelRspecEditor.getModelRspec().getLinkByClientId(name);
        if (sameName != null && sameName != link) {
            showError("Duplicate link name", "A link with name \"" + name + "\" already exists.");
            return;
        }

        Long capacity;
        Integer latency;
        Double packetLoss;
        try {
            // Each field is trimmed and an empty field becomes null. Latency "1.5", or a capacity
            // too large for a long, throws NumberFormatException and shows one shared error.
            capacity = capacityTextField.getText().trim().isEmpty() ? null : Long.valueOf(capacityTextField.getText().trim());
            latency = latencyTextField.getText().trim().isEmpty() ? null : Integer.valueOf(latencyTextField.getText().trim());
            packetLoss = packetLossTextField.getText().trim().isEmpty() ? null : Double.valueOf(packetLossTextField.getText().trim());
        } catch (NumberFormatException e) {
            showError("Invalid link setting", "Capacity and latency must be whole numbers, packet loss a number between 0 and 1.");
            return;
        }
        // Negative capacity or latency, and packet loss below 0 or above 1, are refused; for
        // example 1.2 is refused and 1 is accepted.
        if ((capacity != null && capacity < 0) || (latency != null && latency < 0) || (packetLoss != null && (packetLoss < 0 || packetLoss > 1))) {
            showError("Invalid link setting", "Capacity and latency may not be negative, packet loss lies between 0 and 1.");
            return;
        }

        // Rows are copied once so the checking loop and the writing loop below see the same rows.
        List<InterfaceRow> rows = new ArrayList<>(interfacesTableView.getItems());
        for (InterfaceRow row : rows) {
            String address = row.address.get() == null ? "" : row.address.get().trim();
            String netmask = row.netmask.get() == null ? "" : row.netmask.get().trim();
            if (address.isEmpty() && netmask.isEmpty())
                continue;
            // A row with only one of address and netmask filled in is still checked on both. The
            // first invalid row stops Save before anything is written.
            if (!InetAddressUtil.isValidInet4Address(address) || !InetAddressUtil.isValidInet4Address(netmask)) {
                showError("Invalid IP address", "The IPv4 address or netmask of interface " + row.iface.getClientId() + " is not valid.");
                return;
            }
        }

        // Every value is valid: write them to the link.
        link.setClientId(name);
        // A null or blank combo value removes every link type.
        String linkType = linkTypeComboBox.getValue() == null ? "" : linkTypeComboBox.getValue().trim();
        if (linkType.isEmpty())
            link.getLinkTypes().clear();
        else
            link.getLinkTypes().setAll(linkType);
        // The values hold for both directions of every pair of interfaces (settings are made where missing).
        // A field left empty because the pairs differ keeps each pair's own value.
        boolean keepCapacity = capacity == null && commonValue(link, LinkValue.CAPACITY).isEmpty();
        // Example: pairs that shared a latency of 20 ms showed "20". If the user cleared that
        // field, latency is null but the common value is not empty, so keep is false and null is
        // written to every setting.
        boolean keepLatency = latency == null && commonValue(link, LinkValue.LATENCY).isEmpty();
        boolean keepPacketLoss = packetLoss == null && commonValue(link, LinkValue.PACKET_LOSS).isEmpty();
        List<FXLinkSetting> settings = new ArrayList<>(link.getLinkSettings());
        // Only when at least one shaping value was typed are settings for all ordered interface
        // pairs gathered. Three interfaces give six pairs, a->b and b->a being separate.
        // contains() keeps a setting already in the list from being added twice.
        if (capacity != null || latency != null || packetLoss != null) {
            for (FXRspecInterface from : link.getInterfaces())
                for (FXRspecInterface to : link.getInterfaces())
                    if (from != to && !settings.contains(link.getLinkSetting(from, to)))
                        settings.add(link.getLinkSetting(from, to));
        }
        // Each setting gets the typed value, or null when the field was emptied, unless its keep
        // flag leaves that value as it is.
        for (FXLinkSetting ls : settings) {
            if (!keepCapacity)
                ls.setCapacity_Kbps(capacity);
            if (!keepLatency)
                ls.setLatency_ms(latency);
            if (!keepPacketLoss)
                ls.setPacketLoss(packetLoss);
        }
        // An empty address removes every address of the interface, including any beyond the first
        // that the row never showed.
        for (InterfaceRow row : rows) {
            String address = row.address.get() == null ? "" : row.address.get().trim();
            if (address.isEmpty()) {
                row.iface.getIpAddresses().clear();
            } else {
                // setAll replaces the whole address list with this single IPv4 entry, so
                // additional addresses of the interface are dropped.
                row.iface.getIpAddresses().setAll(new RspecInterface.IpAddress(address, row.netmask.get().trim(), "ipv4"));
            }
        }
        // Closing happens only after every value has been written.
        close();
    }
}
