/*
 * Edits one interface of a node: its client id and at most one IP address, either IPv4, IPv6 or
 * none (auto-configuration). The constructor loads the interface's first address into the form,
 * and radio buttons enable the matching address pane and fill defaults. save writes the form back
 * to the interface, and validateConfiguration checks it, returning an error message or null. The
 * id field also follows renames of the node through newNodeNameProperty.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.ModelRspecEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.util.InetAddressUtil;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ui.UIUtils;
import be.zalbera.ilabt.jfed.rspec.model.RspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecInterface;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecLink;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.fxml.FXML;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterfacePropertiesTab extends PropertiesTab {
    private final static Logger LOG = LoggerFactory.getLogger(InterfacePropertiesTab.class);

    private final ModelRspecEditor modelRspecEditor;
    private final FXRspecNode rspecNode;
    private final FXRspecLink rspecLink;
    private final FXRspecInterface rspecInterface;
    /**
     * First address of the interface at construction, or null; it refills the fields when the user
     * switches back to its type, and any further addresses are dropped by save.
     */
    private final RspecInterface.IpAddress ipAddress;

    private final ReadOnlyStringProperty newNodeNameProperty;

    @FXML
    private TextField idInputField;
    @FXML
    private ToggleGroup ipToggleGroup;
    @FXML
    private RadioButton autoConfigRadioButton;
    @FXML
    private RadioButton ipv4RadioButton;
    @FXML
    private RadioButton ipv6RadioButton;
    @FXML
    private TitledPane ipv4Pane;
    @FXML
    private TitledPane ipv6Pane;
    @FXML
    private TextField ipv4Address;
    @FXML
    private TextField ipv4NetMask;
    @FXML
    private TextField ipv6Address;
    @FXML
    private TextField ipv6NetMask;

    public InterfacePropertiesTab(ModelRspecEditor modelRspecEditor, FXRspecNode rspecNode, FXRspecInterface rspecInterface, ReadOnlyStringProperty newNodeNameProperty) {
        this.modelRspecEditor = modelRspecEditor;
        this.rspecNode = rspecNode;
        this.rspecInterface = rspecInterface;
        this.newNodeNameProperty = newNodeNameProperty;

        // Null when the interface is not bound to a link.
        this.rspecLink = rspecInterface.isLinkBound() ? rspecInterface.getLink() : null;
        this.ipAddress = !rspecInterface.getIpAddresses().isEmpty() ? rspecInterface.getIpAddresses().get(0) : null;

        // Loads the FXML and injects the @FXML fields, which the bindings below need.
        setContent(FXMLUtil.createFromFXML(this));

        ipv4Pane.disableProperty().bind(ipv4RadioButton.selectedProperty().not());
        ipv6Pane.disableProperty().bind(ipv6RadioButton.selectedProperty().not());

        // Leaving IPv4 clears its address and mask.
        ipv4RadioButton.selectedProperty().addListener(observable -> {
            if (!ipv4RadioButton.isSelected()) {
                ipv4Address.clear();
                ipv4NetMask.clear();
            }
        });
        ipv6RadioButton.selectedProperty().addListener(observable -> {
            if (!ipv6RadioButton.isSelected()) {
                ipv6Address.clear();
                ipv6NetMask.clear();
            }
        });
        ipToggleGroup.selectedToggleProperty().addListener(observable -> {
            if (ipToggleGroup.getSelectedToggle() == ipv4RadioButton) {
                ipv6Address.clear();
                ipv6NetMask.clear();
                if (ipAddress != null && ("ipv4".equalsIgnoreCase(ipAddress.getType()) || ipAddress.getType() == null)) {
                    ipv4Address.setText(ipAddress.getAddress());
                    ipv4NetMask.setText(ipAddress.getNetmask());
                } else {
                    ipv4NetMask.setText("255.255.255.0");
                }

            } else {
                ipv4Address.clear();
                ipv4NetMask.clear();
                if (ipAddress != null && "ipv6".equalsIgnoreCase(ipAddress.getType())) {
                    ipv6Address.setText(ipAddress.getAddress());
                    ipv6NetMask.setText(ipAddress.getNetmask());
                } else {
                    ipv6NetMask.setText("64");
                }
            }
        });

        idInputField.setText(rspecInterface.getClientId());
        // Limits the id to 14 characters.
        UIUtils.setTextLimit(idInputField, 14);
        // The tab title tracks the id field live, e.g. 'Interface if0'.
        textProperty().bind(Bindings.concat("Interface ").concat(idInputField.textProperty()));

        // Selecting a button fires the toggle listener registered above, which fills the fields
        // from ipAddress; that is why the listeners are added first.
        if (ipAddress != null) {
            if ("ipv6".equalsIgnoreCase(ipAddress.getType())) {
                ipv6RadioButton.setSelected(true);
            } else {
                // type is ipv4 or null -> GENI default = ipv4
                ipv4RadioButton.setSelected(true);
            }
        }

        // On a node rename, each occurrence of the old name inside the id is replaced, e.g. old
        // 'node0', new 'pc1' turns 'node0:if0' into 'pc1:if0'. An empty old name is skipped, since
        // replacing empty text would insert the new name between every character.
        newNodeNameProperty.addListener((observable, oldValue, newValue) -> {
            if (oldValue != null && !oldValue.isEmpty() && newValue != null) {
                idInputField.setText(idInputField.getText().replace(oldValue, newValue));
            }
        });
    }

    @Override
    public void save() {
        // Replaces all addresses with at most one, built from the selected type's fields and
        // tagged 'ipv4' or 'ipv6'; with auto-configuration the list stays empty.
        rspecInterface.setClientId(idInputField.getText());
        rspecInterface.getIpAddresses().clear();
        if (ipv4RadioButton.isSelected()) {
            rspecInterface.getIpAddresses().add(new RspecInterface.IpAddress(ipv4Address.getText(), ipv4NetMask.getText(), "ipv4"));
        } else if (ipv6RadioButton.isSelected()) {
            rspecInterface.getIpAddresses().add(new RspecInterface.IpAddress(ipv6Address.getText(), ipv6NetMask.getText(), "ipv6"));
        }
    }

    /**
     * Returns the first problem found as a message, or null when the form passes. Address messages
     * name the interface by its stored client id, not the edited field.
     */
    @Override
    public String validateConfiguration() {
        // Check for valid interface name
        if (idInputField.getText() == null || !isValidInterfaceName(idInputField.getText())) {
            return String.format("'%s' is not a valid interface name.", idInputField.getText());
        }

        // Check for valid IPv4 addresses
        if (ipv4RadioButton.isSelected()) {
            if (!InetAddressUtil.isValidInet4Address(ipv4Address.getText()))
                return "The entered IPv4-address for interface " + rspecInterface.getClientId() + " is not valid.";
            if (!InetAddressUtil.isValidInet4Address(ipv4NetMask.getText()))
                return "The entered IPv4-netmask for interface " + rspecInterface.getClientId() + " is not valid.";
        }

        // Check for valid IPv6 addresses
        if (ipv6RadioButton.isSelected()) {
            if (!InetAddressUtil.isValidInet6Address(ipv6Address.getText()))
                return "The entered IPv6-address for interface " + rspecInterface.getClientId() + " is not valid.";
            if (!InetAddressUtil.isValidInet6Netmask(ipv6NetMask.getText()))
                return "The entered IPv6-prefix length for interface " + rspecInterface.getClientId() + " is not valid.";
        }

        return null;
    }

    /**
     * Checks whether a given interface name is valid. Valid characters include:
     *
     * &lt;Interface id to validate&gt; may only contain upper and lowercase
     * <p>
     * (a-z) (A-Z)
     * <p>
     * digits (0-9) colon :
     * <p>
     * underscore _ hyphen -
     *
     * @param interfaceName id el to validate
     * @return true if id is valid
     */
    private static boolean isValidInterfaceName(@Nonnull String interfaceName) {
        // Disallow empty text labels.
        if (interfaceName.trim().isEmpty()) {
            return false;
        }

        // Each character is checked against ASCII ranges: 97–122 is a–z, 65–90 is A–Z and 48–57 is
        // 0–9. For example 'if-0' passes and 'if 0' fails on the space.
        char[] chars = interfaceName.toCharArray();

        for (char sc : chars) {

            boolean b = ((sc >= 97 && sc <= 122) || (sc >= 65 && sc <= 90) || (sc >= 48 && sc <= 57) || (sc == ':') || (sc == '_') || (sc == '-'));

            if (!b) {
                return false;
            }
        }
        return true;
    }
}
