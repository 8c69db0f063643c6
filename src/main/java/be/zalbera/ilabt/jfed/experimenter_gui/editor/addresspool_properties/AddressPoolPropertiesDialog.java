/*
 * A modal form edits one IPv4 address pool's client ID, testbed and address count, and writes the
 * values back into the pool passed to the constructor. The constructor loads the form's FXML and
 * wires a listener that shows free and total IPv4 counts for the chosen server. It then fills the
 * server box and copies the pool's current values into the fields. Last, it attaches validators
 * whose combined state disables Save. onSaveAction copies the fields into the pool, marks success
 * and closes the window. onCancelAction only closes it, and callers use isSuccess to tell the two
 * apart.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.addresspool_properties;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ModelRspecEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.util.StringConverters;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.AdvertisementCounts;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerGlimpse;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXAddressPool;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;

import java.util.Comparator;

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
	private final ValidationSupport validationSupport;

	@FXML private TextField nameTextField;
	@FXML private ComboBox<Server> serverComboBox;
	@FXML private TextField countTextField;
	@FXML private HBox ipFreeHBox;
	@FXML private Label ipFreeLabel;
	@FXML private Button saveButton;
	@FXML private Button cancelButton;

  /**
   * Set only by onSaveAction, so it stays false when the dialog is cancelled or closed from the
   * window frame; isSuccess exposes it once the window has closed.
   */
  private boolean success = false;

	AddressPoolPropertiesDialog(FXAddressPool addressPool, JFedGuiConfig config, TestbedInfoSource testbedInfoSource) {
		super();
		this.addressPool = addressPool;

    FXMLUtil.injectFXML(this);

		assert serverComboBox != null;
		// Registered before the fields are filled, so selecting the pool's current server below
		// also fires it and shows the counts at once. With 3 available of 10 IPv4 addresses it
		// shows "3 of 10"; the box is hidden when the config has no glimpse, no total count or a
		// total of 0.
		serverComboBox.getSelectionModel().selectedItemProperty().addListener(observable -> {
			Server server = serverComboBox.getSelectionModel().getSelectedItem();
			ServerGlimpse serverGlimpse = config.getServerGlimpse(server);

			if (serverGlimpse != null
					&& serverGlimpse.getAdvertisementInfo() != null
					&& serverGlimpse.getAdvertisementInfo().getCount(ServerGlimpse.AdvertisementInfo.CountedObject.IPV4, ServerGlimpse.AdvertisementInfo.CountScope.ALL) != null
					&& serverGlimpse.getAdvertisementInfo().getCount(ServerGlimpse.AdvertisementInfo.CountedObject.IPV4, ServerGlimpse.AdvertisementInfo.CountScope.ALL) > 0 ) {
				ipFreeLabel.setText(serverGlimpse.getAdvertisementInfo().getCount(ServerGlimpse.AdvertisementInfo.CountedObject.IPV4, ServerGlimpse.AdvertisementInfo.CountScope.AVAILABLE)
						+ " of " +
						serverGlimpse.getAdvertisementInfo().getCount(ServerGlimpse.AdvertisementInfo.CountedObject.IPV4, ServerGlimpse.AdvertisementInfo.CountScope.ALL));
				ipFreeHBox.setVisible(true);
			} else {
				ipFreeHBox.setVisible(false);
			}
		});

		// Only servers flagged for IPv4 address pools are offered, sorted case-insensitively on
		// the trimmed name, so "Delta", " beta" and "alpha" appear as alpha, beta, Delta.
		testbedInfoSource.getServers().stream()
				.filter(server -> server.hasFlag(Server.Flag.featureIPv4AddressPool))
				.sorted(Comparator.comparing(server -> server.getName().toLowerCase().trim()))
				.forEach(serverComboBox.getItems()::add);
		serverComboBox.setConverter(StringConverters.SERVER_STRING_CONVERTER);
		nameTextField.setText(addressPool.getClientId());
		if (addressPool.getComponentManagerId() != null) {
			Server server = testbedInfoSource.getByUrnExact(addressPool.getComponentManagerId());
			// An unknown URN leaves the box empty, which keeps the testbed validator failing until
			// the user picks a server.
			if (server != null)
				serverComboBox.getSelectionModel().select(server);
			else
				LOG.warn("Could not find CMI with URN {}", addressPool.getComponentManagerId());
		} else {
			serverComboBox.getSelectionModel().clearSelection();
		}
		// A missing count shows as 0, which the count validator rejects, so the user must enter a
		// positive number before saving.
		countTextField.setText(addressPool.getCount()!=null ? Integer.toString(addressPool.getCount()) : "0");

		validationSupport = new ValidationSupport();
		validationSupport.registerValidator(nameTextField, Validator.createPredicateValidator(ModelRspecEditor::isValidNodeName, "You must provide a client ID"));
		validationSupport.registerValidator(serverComboBox, Validator.createEmptyValidator("You must choose a testbed"));
		validationSupport.registerValidator(countTextField, Validator.<String>createPredicateValidator(
                s -> {
                    try {
                        return (Integer.parseInt(s) > 0);
                    } catch (NumberFormatException ex) {
                        return false;
                    }
                }, "You must provide a positive number of IPs to request"));


		// Save stays disabled while any validator fails, which is what lets onSaveAction assume a
		// selected server and a count that parses.
		saveButton.disableProperty().bind(validationSupport.invalidProperty());
	}


	@FXML
	public void onSaveAction(ActionEvent actionEvent) {
		// Writes straight into the pool object passed to the constructor; nothing is kept to roll
		// back.
		addressPool.setClientId(nameTextField.getText());
		addressPool.setComponentManagerId(serverComboBox.getSelectionModel().getSelectedItem().getDefaultComponentManagerAsGeniUrn());
		addressPool.setCount(Integer.parseInt(countTextField.getText()));
		
		// all done
		success = true;
		// success is already true here, so code that waits for this window to close sees it set.
		Stage stage = (Stage) saveButton.getScene().getWindow();
		stage.close();
	}


    public boolean isSuccess() {
        return success;
    }


  	@FXML
	public void onCancelAction(ActionEvent actionEvent) {
		// Closes without touching the pool, leaving success false.
		Stage stage = (Stage) cancelButton.getScene().getWindow();
		stage.close();
	}
}
