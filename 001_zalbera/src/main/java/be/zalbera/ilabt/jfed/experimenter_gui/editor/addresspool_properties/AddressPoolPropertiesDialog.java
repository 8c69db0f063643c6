/*
 * Edits an address pool's client ID, testbed and requested IP count in a form loaded from FXML.
 * The constructor fills the testbed combo box from testbeds that support address pools, copies the
 * pool's current values into the fields, and binds the save button's disabled state to the
 * validators, so saving is possible only with a valid name, a chosen testbed and a positive count.
 * Choosing a testbed shows its free IPv4 count when its health status reports a total. Saving
 * writes the fields back into the pool and sets the flag that isSuccess reports, while cancelling
 * only closes the window.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.addresspool_properties;

import be.zalbera.ilabt.jfed.experimenter_gui.JFedConfiguration;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ModelRspecEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.cmi.CMIManager;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.cmi.ComponentManagerInfo;
import be.zalbera.ilabt.jfed.experimenter_gui.health.HealthStatus;
import be.zalbera.ilabt.jfed.experimenter_gui.util.StringConverters;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXAddressPool;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;

import java.util.Comparator;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.Validator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddressPoolPropertiesDialog extends BorderPane {
    private static final Logger LOG = LoggerFactory.getLogger(AddressPoolPropertiesDialog.class);

    private final FXAddressPool addressPool;
    private final FXModelRspec modelRspec;
    private final JFedConfiguration config;
    private final AuthorityList authorityList;
    private final CMIManager cmiManager;
    private final ValidationSupport validationSupport;

    private final ObjectProperty<Integer> currentlyAvailable = new SimpleObjectProperty<>(null);

    private final ObjectProperty<ComponentManagerInfo.Resources.RefreshAdvertisementTask> activeRefreshTask = new SimpleObjectProperty<>(null);

    @FXML
    private TextField nameTextField;
    @FXML
    private ComboBox<ComponentManagerInfo> componentManagerInfoComboBox;
    @FXML
    private TextField countTextField;
    @FXML
    private HBox ipFreeHBox;
    @FXML
    private Label ipFreeLabel;

    @FXML
    private Button saveButton;
    @FXML
    private Button cancelButton;
    /**
     * Set only by onSaveAction and stays false when the window is closed any other way; the caller
     * reads it through isSuccess after the window closes.
     */
    private boolean success = false;

    AddressPoolPropertiesDialog(FXAddressPool addressPool, FXModelRspec modelRspec, JFedConfiguration config, AuthorityList authorityList, CMIManager cmiManager) {
        this.addressPool = addressPool;
        this.modelRspec = modelRspec;
        this.config = config;
        this.authorityList = authorityList;
        this.cmiManager = cmiManager;
        // The @FXML fields are assigned nowhere in this class and are used straight after this
        // call, so injection must come before any use of them.
        FXMLUtil.injectFXML(this);

        // Registered before the pre-fill below, so selecting the pool's existing testbed during
        // construction already updates the free-IP row.
        componentManagerInfoComboBox.getSelectionModel().selectedItemProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                ComponentManagerInfo cmi = componentManagerInfoComboBox.getSelectionModel().getSelectedItem();
                JFedConfiguration.TestbedDescription testbedDescription = config.getTestbedDescription(cmi.getAuthority().getUrn());
                if (testbedDescription == null) {
                    LOG.warn("Could not find testbed description!");
                    return;
                }
                HealthStatus healthStatus = testbedDescription.getHealthStatus();
                // The row is shown only when a total above zero is known: 12 available of 50 total
                // gives the text "12 of 50", while a null or zero total hides the row.
                if (healthStatus != null && healthStatus.getIpv4sTotal() != null && healthStatus.getIpv4sTotal() > 0) {
                    ipFreeLabel.setText(healthStatus.getIpv4sAvailable() + " of " + healthStatus.getIpv4sTotal());
                    ipFreeHBox.setVisible(true);
                } else {
                    ipFreeHBox.setVisible(false);
                }
            }
        });

        // fill combobox
        config.getTestbedDescriptions().stream()
                .filter(JFedConfiguration.TestbedDescription::hasAddressPoolSupport)
                .map(JFedConfiguration.TestbedDescription::getUrn)
                .map(cmiManager::getComponentManagerInfo)
                .collect(Collectors.toCollection(componentManagerInfoComboBox::getItems));
        // sort by name
        componentManagerInfoComboBox.getItems().sort(Comparator.comparing(cmi -> cmi.getAuthority().getHrn().toLowerCase()));
        // The sort above compares lowercased human-readable names, so "beta" comes before "Gamma"
        // regardless of case; the converter decides the text shown for each entry.
        componentManagerInfoComboBox.setConverter(StringConverters.CMI_STRING_CONVERTER);
        //pre-fill known data
        nameTextField.setText(addressPool.getClientId());
        // A known manager URN that the CMI manager cannot resolve leaves the selection empty and
        // only logs a warning, and the testbed validator then keeps save disabled until one is
        // chosen.
        if (addressPool.getComponentManagerId() != null) {
            final ComponentManagerInfo cmi = cmiManager.getComponentManagerInfo(addressPool.getComponentManagerId());
            if (cmi != null) {
                componentManagerInfoComboBox.getSelectionModel().select(cmi);
            } else {
                LOG.warn("Could not find CMI with URN {}", addressPool.getComponentManagerId());
            }
        } else {
            componentManagerInfoComboBox.getSelectionModel().clearSelection();
        }
        // A missing count becomes "0", which the positive-count validator rejects, so a new pool
        // cannot be saved until the user types a count of at least 1.
        countTextField.setText(addressPool.getCount() != null ? Integer.toString(addressPool.getCount()) : "0");

        // Configure validation support
        //  - save button is disabled until a valid client ID, a testbed and a positive count have been entered.
        validationSupport = new ValidationSupport();
        // Client IDs are checked with the same rule the editor applies to node names.
        validationSupport.registerValidator(nameTextField, Validator.createPredicateValidator(new Predicate<String>() {
            @Override
            public boolean test(String s) {
                return ModelRspecEditor.isValidNodeName(s);
            }
        }, "You must provide a client ID"));
        validationSupport.registerValidator(componentManagerInfoComboBox, Validator.createEmptyValidator("You must choose a testbed"));
        // Text that does not parse counts as invalid: "abc", "" and "0" fail while "5" passes, and
        // a number beyond the int range also fails because parseInt throws.
        validationSupport.registerValidator(countTextField, Validator.createPredicateValidator(new Predicate<String>() {
            @Override
            public boolean test(String s) {
                try {
                    return Integer.parseInt(s) > 0;
                } catch (NumberFormatException ex) {
                    return false;
                }
            }
        }, "You must provide a positive number of IPs to request"));
        // Because the button is disabled while any validator fails, onSaveAction can rely on a
        // selected testbed and a count text that parses.
        saveButton.disableProperty().bind(validationSupport.invalidProperty());
    }

    @FXML
    public void onSaveAction(ActionEvent actionEvent) {
        addressPool.setClientId(nameTextField.getText());

        // The pool stores the chosen testbed's authority URN, the same value the constructor
        // resolves back into a combo box entry when the dialog is reopened.
        addressPool.setComponentManagerId(componentManagerInfoComboBox.getSelectionModel().getSelectedItem().getAuthority().getUrn());
        addressPool.setCount(Integer.parseInt(countTextField.getText()));

        // Set before closing, so the caller blocked on the window sees true once it returns.
        success = true;
        Stage stage = (Stage) saveButton.getScene().getWindow();
        stage.close();
    }

    public boolean isSuccess() {
        return success;
    }

    @FXML
    public void onCancelAction(ActionEvent actionEvent) {
        // Only save writes to the pool, so closing here leaves the pool as it was and isSuccess
        // false.
        Stage stage = (Stage) cancelButton.getScene().getWindow();
        stage.close();
    }


}
