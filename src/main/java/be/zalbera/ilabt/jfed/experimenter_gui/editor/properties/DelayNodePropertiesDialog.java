package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.ModelRspecEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ui.FXUtils;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.DelayRspecNode;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXLinkSetting;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.ui.javafx.util.StageUtils;

import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.converter.NumberStringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelayNodePropertiesDialog extends BorderPane {

    private static final Logger LOG = LoggerFactory.getLogger(DelayNodePropertiesDialog.class);
    private final DelayRspecNode node;
    private final ModelRspecEditor modelRspecEditor;
    private final ListProperty<FXLinkSetting> impairmentList;

    /**
     * Indication of what the capacity should be for all connections of the NS_ELEM.
     */
    private final LongProperty capacity = new SimpleLongProperty();

    /**
     * Indication of what the latency should be for all connections of the NS_ELEM.
     */
    private final IntegerProperty latency = new SimpleIntegerProperty();

    /**
     * Indication of chance that a packet should be lost. So value 0 indicates no
     * loss, while 1 indicates all the data will be lost on all connections of
     * the NS_ELEM.
     */
    private final DoubleProperty packetLoss = new SimpleDoubleProperty();

    @FXML
    private Button saveButton;

    @FXML
    private Button cancelButton;

    @FXML
    private TextField nameTextField;

    @FXML
    private ToggleGroup impairmentToggleGroup;

    @FXML
    private RadioButton simpleLinkImpairmentRadioButton;

    @FXML
    private TextField capacityTextField;

    @FXML
    private TextField latencyTextField;

    @FXML
    private TextField packetLossTextField;

    @FXML
    private CheckBox capacityCheckBox;

    @FXML
    private CheckBox latencyCheckBox;

    @FXML
    private CheckBox packetLossCheckBox;

    @FXML
    private RadioButton advancedLinkImpairmentRadioButton;

    @FXML
    private TableView<FXLinkSetting> advancedImpairmentTableView;

    @FXML
    private TableColumn<FXLinkSetting, String> fromTableColumn;

    @FXML
    private TableColumn<FXLinkSetting, String> toTableColumn;

    @FXML
    private TableColumn<FXLinkSetting, Number> capacityTableColumn;

    @FXML
    private TableColumn<FXLinkSetting, Number> latencyTableColumn;

    @FXML
    private TableColumn<FXLinkSetting, Number> packetLossTableColumn;

    private DelayNodePropertiesDialog(ModelRspecEditor modelRspecEditor, DelayRspecNode node) {
        this.modelRspecEditor=modelRspecEditor;
        this.node=node;
        this.impairmentList = node.getLinkSettings();
        // Must run before any use of the @FXML fields below, which are null until FXML injection
        // fills them.
        FXMLUtil.injectFXML(this);
        nameTextField.setText(node.getClientId());

        // Take the initial simple values for capacity, latency and packetLoss from the first link setting
        FXLinkSetting ls = node.getLinkSettings().get(0);
        // The node needs at least one link setting; get(0) throws on an empty list. These values
        // are set before the listeners further down exist, so loading them does not overwrite the
        // other links.
        capacity.setValue(ls.getCapacity_Kbps());
        latency.setValue(ls.getLatency_ms());
        packetLoss.setValue(ls.getPacketLoss());

        // If advanced values are already used, select the advanced type impairments.
        if(hasAdvancedImpairmentSettings()) {
            // Done before the toggle listener is registered, so opening a dialog with differing
            // links selects advanced mode without the confirmation prompt.
            impairmentToggleGroup.selectToggle(advancedLinkImpairmentRadioButton);
        }

        //  Global link settings: Check for valid values, if valid, set them for all connection Links
        capacityTextField.textProperty().bindBidirectional(capacity, new NumberStringConverter());
        // Checked only when the field loses focus. Resetting to 0 also triggers the capacity
        // listener, which writes 0 into every link setting.
        capacityTextField.focusedProperty().addListener(observable -> {
            if(!capacityTextField.isFocused() && capacity.get() < 0) {
                JFDialogs.create().owner(advancedImpairmentTableView.getScene().getWindow())
                        .message("Capacity must be a non-negative value")
                        .masthead("Invalid Capacity Loss value")
                        .showError();
                capacity.setValue(0);
            }
        });
        // The box is checked exactly when capacity is nonzero; it follows the value instead of
        // holding its own state.
        capacityCheckBox.selectedProperty().bind(Bindings.notEqual(0, capacity));
        capacityCheckBox.selectedProperty().addListener(observable -> {
            LOG.debug("new checkbox value:" + capacityCheckBox.isSelected());
        });
        latencyTextField.textProperty().bindBidirectional(latency, new NumberStringConverter());
        latencyTextField.focusedProperty().addListener(observable -> {
            if(!latencyTextField.isFocused() && latency.get() < 0) {
                JFDialogs.create().owner(advancedImpairmentTableView.getScene().getWindow())
                        .message("Latency must be a non-negative value")
                        .masthead("Invalid Latency value")
                        .showError();
                latency.setValue(0);
            }
        });
        latencyCheckBox.selectedProperty().bind(Bindings.notEqual(0, latency));
        packetLossTextField.textProperty().bindBidirectional(packetLoss, new NumberStringConverter());
        packetLossTextField.focusedProperty().addListener(observable -> {
            // Accepts 0 through 1 inclusive, e.g. 0.25 means a quarter of packets are lost.
            if(!packetLossTextField.isFocused() && (packetLoss.get() < 0 || packetLoss.get() > 1)) {
                JFDialogs.create().owner(advancedImpairmentTableView.getScene().getWindow())
                        .message("Packet loss must be between 0 and 1")
                        .masthead("Invalid Packet Loss value")
                        .showError();
                packetLoss.setValue(0);
            }
        });
        packetLossCheckBox.selectedProperty().bind(Bindings.notEqual(0, packetLoss));

        // Advanced link setting values: Add extra properties (& factories) to all the columns in the table (bidirectional
        // link)
        fromTableColumn.setCellValueFactory(p -> p.getValue().getFromIface().clientIdProperty());
        toTableColumn.setCellValueFactory(p -> p.getValue().getToIface().clientIdProperty());


        capacityTableColumn.setCellFactory(TextFieldTableCell.forTableColumn(new NumberStringConverter()));
        // A rejected value is not written, so the row keeps its previous capacity.
        capacityTableColumn.setOnEditCommit(e -> {
            if(e.getNewValue() == null) return;
            if(e.getNewValue().intValue() < 0) {
                JFDialogs.create().owner(advancedImpairmentTableView.getScene().getWindow())
                        .message("Capacity must be a non-negative value")
                        .masthead("Invalid Capacity value")
                        .showError();
            } else {
                e.getRowValue().capacity_KbpsProperty().setValue(e.getNewValue());
            }
                });
        capacityTableColumn.setCellValueFactory(p -> p.getValue().capacity_KbpsProperty());
        latencyTableColumn.setCellFactory(TextFieldTableCell.forTableColumn(new NumberStringConverter()));
        latencyTableColumn.setOnEditCommit(e -> {
            if(e.getNewValue() == null) return;
            if(e.getNewValue().intValue() < 0) {
                JFDialogs.create().owner(advancedImpairmentTableView.getScene().getWindow())
                        .message("Latency must be a non-negative value")
                        .masthead("Invalid Latency value")
                        .showError();
            } else {
                e.getRowValue().latency_msProperty().setValue(e.getNewValue());
            }
                });
        latencyTableColumn.setCellValueFactory(p -> p.getValue().latency_msProperty());
        packetLossTableColumn.setCellFactory(TextFieldTableCell.forTableColumn(new NumberStringConverter()));
        packetLossTableColumn.setOnEditCommit(e -> {
            // Same 0 through 1 range as the simple packet-loss field; out-of-range edits leave the
            // row unchanged.
            if(e.getNewValue() == null) return;
            if(e.getNewValue().doubleValue() < 0 || e.getNewValue().doubleValue() > 1) {
                JFDialogs.create().owner(advancedImpairmentTableView.getScene().getWindow())
                        .message("Packet loss must be between 0 and 1")
                        .masthead("Invalid Packet Loss value")
                        .showError();
            } else {
                e.getRowValue().setPacketLoss((e.getNewValue()).doubleValue());
            }
        });
        packetLossTableColumn.setCellValueFactory(p -> p.getValue().packetLossProperty());


        capacityTableColumn.setCellFactory(TextFieldTableCell.forTableColumn(new NumberStringConverter()));
        packetLossTableColumn.setCellFactory(TextFieldTableCell.forTableColumn(new NumberStringConverter()));
        latencyTableColumn.setCellFactory(TextFieldTableCell.forTableColumn(new NumberStringConverter()));

        // Set the table items with the data we want to provide.
        advancedImpairmentTableView.setItems(impairmentList);

        // Make sure the simple setting parameters gets disabled when the advanced setting is selected and vice versa.
        latencyTextField.disableProperty().bind(Bindings.not(simpleLinkImpairmentRadioButton.selectedProperty()));
        capacityTextField.disableProperty().bind(Bindings.not(simpleLinkImpairmentRadioButton.selectedProperty()));
        packetLossTextField.disableProperty().bind(Bindings.not(simpleLinkImpairmentRadioButton.selectedProperty()));

        advancedImpairmentTableView.disableProperty().bind(Bindings.not(advancedLinkImpairmentRadioButton.selectedProperty()));

        // Changing a simple setting overrides that value in all link settings.
        capacity.addListener(observable -> {
            for (FXLinkSetting linkSetting : this.node.getLinkSettings()) {
                linkSetting.setCapacity_Kbps(capacity.get());
            }
        });
        packetLoss.addListener(observable -> {
            for(FXLinkSetting linkSetting : this.node.getLinkSettings()) {
                linkSetting.setPacketLoss(packetLoss.get());
            }
        });
        latency.addListener(observable -> {
            for(FXLinkSetting linkSetting : this.node.getLinkSettings()) {
                linkSetting.setLatency_ms(latency.get());
            }

        });

        // When switching to simple mode while advanced settings differ, ask for confirmation before
        // resetting them; otherwise stay in advanced mode.
        impairmentToggleGroup.selectedToggleProperty().
                addListener((ChangeListener<Toggle>) (observableValue, oldValue, newValue) -> {
                    // Only prompts when the links actually differ from the simple values; if they
                    // all match, switching is silent.
                    if (newValue == simpleLinkImpairmentRadioButton && hasAdvancedImpairmentSettings()) {
                        if (JFDialogs.create().owner(this).message("Switching to simple impairment-mode will cause your advanced settings to reverse. Are you sure?")
                                .title("Switching to simple impairment mode").showConfirm()
                                .filter(r -> r == ButtonType.YES).isPresent()) {
                            // Makes every link equal the simple values, so
                            // hasAdvancedImpairmentSettings becomes false.
                            resetAdvancedImpairmentSettings();
                        } else {
                            // Reselecting advanced fires this listener again with the advanced
                            // toggle, which the condition above ignores, so it does not loop.
                            impairmentToggleGroup.selectToggle(advancedLinkImpairmentRadioButton);
                        }
                    }
                });

    }

    /**
     * Blocks until the dialog is closed by save or cancel.
     */
    public static void showNodePropertiesDialog(Window parentWindow, ModelRspecEditor modelRspecEditor, DelayRspecNode link) {
        Scene scene = new Scene(new DelayNodePropertiesDialog(modelRspecEditor, link));
        Stage dialogStage = new Stage();
        StageUtils.setJFedStageIcons(dialogStage);
        dialogStage.setScene(scene);
        dialogStage.setTitle("Properties of " + link.getClientId());
        dialogStage.setResizable(false);

        // Positions the stage before it is shown.
        FXUtils.centerToOwner(parentWindow, dialogStage);

        dialogStage.showAndWait();
    }


    // Overwrite all link settings with the simple settings.
    private void resetAdvancedImpairmentSettings() {
        // Get all connection links to the NS element, and set their values to the global link settings.
        for (FXLinkSetting ls : node.getLinkSettings()) {
            ls.setCapacity_Kbps(capacity.get());
            ls.setLatency_ms(latency.get());
            ls.setPacketLoss(packetLoss.get());
        }

    }

    /**
     * Returns whether any link setting of the NS element differs from the simple settings.
     */
    private boolean hasAdvancedImpairmentSettings() {
        // Check for all the connected links if any property that is different than the node-values exists.
        for (FXLinkSetting ls : node.getLinkSettings()) {
            if (ls.getLatency_ms() != latency.get()) {
                return true;
            } else if (ls.getCapacity_Kbps() != capacity.get()) {
                return true;
            } else if (ls.getPacketLoss() != packetLoss.get()) {
                return true;
            }
        }
        return false;
    }

    @FXML
    public void onSaveAction(ActionEvent actionEvent) {
        // Only the name is applied on save. Impairment values were already written into the link
        // settings as they were edited, and closing does not undo them.
        if(!isValidLinkName(nameTextField.getText())) {
            // Invalid name: empty, too long, or contains an invalid character.
            JFDialogs
                    .create()
                    .owner(this)
                    .message("A link name may only contain alphanumerical characters, and is maximum " + getMaximumLinkNameLength() + " characters long.")
                    .masthead("The entered link name is invalid.")
                    .showError();
            return;
        }

        // Valid name, so we can adapt the name of the link if necessary.
        node.setClientId(nameTextField.getText());

        // Close the dialog
        Stage stage = (Stage) saveButton.getScene().getWindow();
        stage.close();
    }

    private int getMaximumLinkNameLength() {
        return 25;
    }

    /**
     * Returns whether the entered link name is valid.
     *
     * @param text the entered link name
     * @return true iff the link name is valid
     */
    private boolean isValidLinkName(String text) {
        // First check the length: not empty and not above the maximum.
        if(text.isEmpty() || text.length() > getMaximumLinkNameLength()) {
            return false;
        }


        // Domain-specific check: each character needs to be alpha-numerical.
        for (char c : text.toCharArray()) {
            // Only ASCII letters and digits, e.g. "link1" passes while "link-1" or "lïnk" fails.
            boolean validChar = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
            if (!validChar) {
                return false;
            }
        }

        return true;
    }

    @FXML
    public void onCancelAction(ActionEvent actionEvent) {
        Stage stage = (Stage) cancelButton.getScene().getWindow();
        // Changes already made to the link settings stay in place; cancel only skips the name
        // update.
        stage.close();
    }
}
