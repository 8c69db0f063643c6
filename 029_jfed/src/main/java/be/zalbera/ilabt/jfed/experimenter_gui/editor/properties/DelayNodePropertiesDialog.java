/*
 * Shows a JavaFX form for editing a delay node's client id and the impairment values (capacity,
 * latency, packet loss) of each of its link settings. In simple mode, three text fields edit
 * shared properties, and every change to one of them is copied into all of the node's link
 * settings. In advanced mode, a table over the node's link-setting list edits each row on its own,
 * with range checks when an edit is committed. The toggle group enables only the controls of the
 * chosen mode, and leaving advanced mode while the rows differ asks for confirmation before
 * overwriting them. Impairment edits go into the node at once, while Save only validates and
 * applies the name before closing.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.ModelRspecEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ui.FXUtils;
import be.zalbera.ilabt.jfed.ui.javafx.util.StageUtils;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.DelayRspecNode;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXLinkSetting;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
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

    /**
     * The same list object as node.getLinkSettings(), so edits made in the table change the node's
     * link settings directly.
     */
    private final ListProperty<FXLinkSetting> impairmentList;

    /**
     * The simple-mode values, seeded from the first link setting. Capacity is read with
     * getCapacity_Kbps, latency with getLatency_ms, and packet loss is kept in the range 0 to 1 by
     * the checks below.
     */
    private final LongProperty capacity = new SimpleLongProperty();
    private final IntegerProperty latency = new SimpleIntegerProperty();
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

    /**
     * Builds an unresizable stage around a new dialog, titled with the node's client id.
     * showAndWait blocks the caller until Save, Cancel or the window's own close button closes it.
     */
    public static void showNodePropertiesDialog(Window parentWindow, ModelRspecEditor modelRspecEditor, DelayRspecNode node) {
        Scene scene = new Scene(new DelayNodePropertiesDialog(modelRspecEditor, node));

        Stage dialogStage = new Stage();
        StageUtils.setJFedStageIcons(dialogStage);

        dialogStage.setScene(scene);

        dialogStage.setTitle("Properties of " + node.getClientId());
        dialogStage.setResizable(false);

        FXUtils.centerToOwner(parentWindow, dialogStage);
        dialogStage.showAndWait();
    }

    private DelayNodePropertiesDialog(ModelRspecEditor modelRspecEditor, DelayRspecNode node) {
        this.modelRspecEditor = modelRspecEditor;
        this.node = node;
        this.impairmentList = node.getLinkSettings();

        // The @FXML fields are first read below this call, so any code using them must stay after
        // it.
        FXMLUtil.injectFXML(this);

        nameTextField.setText(node.getClientId());

        // Assumes the node has at least one link setting. The simple values are seeded before the
        // listeners that push them into every setting are added, so seeding writes nothing back
        // into the node.
        FXLinkSetting ls = node.getLinkSettings().get(0);
        capacity.set(ls.getCapacity_Kbps());
        latency.set(ls.getLatency_ms());
        packetLoss.set(ls.getPacketLoss());

        // Checked before the toggle listener is registered, so starting in advanced mode does not
        // open the confirmation dialog.
        if (hasAdvancedImpairmentSettings()) {
            impairmentToggleGroup.selectToggle(advancedLinkImpairmentRadioButton);
        }

        //capacity bind
        capacityTextField.textProperty().bindBidirectional(capacity, new NumberStringConverter());
        // Validation runs only on focus loss. Each keystroke has already been pushed through the
        // bidirectional binding and the capacity listener into all link settings, so a negative
        // value reaches the node until it is reset to 0 here, and that reset is pushed to every
        // setting in turn.
        capacityTextField.focusedProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                if (!capacityTextField.isFocused()) {
                    if (capacity.get() < 0) {
                        JFDialogs.create().owner(advancedImpairmentTableView.getScene().getWindow())
                                .message("Capacity must be a non-negative value")
                                .masthead("Invalid Capacity Loss value")
                                .showError();

                        capacity.set(0);
                    }
                }
            }
        });
        // The check box only mirrors the value: it shows as selected whenever capacity is not 0,
        // for example 1000 selects it and 0 clears it.
        capacityCheckBox.selectedProperty().bind(Bindings.notEqual(0, capacity));
        capacityCheckBox.selectedProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                LOG.debug("new checkbox value:"+capacityCheckBox.isSelected());
            }
        });

        //latency bind
        latencyTextField.textProperty().bindBidirectional(latency, new NumberStringConverter());
        latencyTextField.focusedProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                if (!latencyTextField.isFocused()) {
                    if (latency.get() < 0) {
                        JFDialogs.create().owner(advancedImpairmentTableView.getScene().getWindow())
                                .message("Latency must be a non-negative value")
                                .masthead("Invalid Latency value")
                                .showError();

                        latency.set(0);
                    }
                }
            }
        });
        latencyCheckBox.selectedProperty().bind(Bindings.notEqual(0, latency));

        //packet loss bind
        packetLossTextField.textProperty().bindBidirectional(packetLoss, new NumberStringConverter());
        packetLossTextField.focusedProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                if (!packetLossTextField.isFocused()) {
                    // Packet loss is a fraction, so 0.05 passes, while 5 or -0.1 shows the error
                    // and resets the value to 0.
                    if (packetLoss.get() < 0 || packetLoss.get() > 1) {
                        JFDialogs.create().owner(advancedImpairmentTableView.getScene().getWindow())
                                .message("Packet loss must be between 0 and 1")
                                .masthead("Invalid Packet Loss value")
                                .showError();

                        packetLoss.set(0);
                    }
                }
            }
        });
        packetLossCheckBox.selectedProperty().bind(Bindings.notEqual(0, packetLoss));

        // The from and to columns show the client ids of the two interfaces that each setting
        // connects, and they have no edit handler.
        fromTableColumn.setCellValueFactory(cellData -> cellData.getValue().getFromIface().clientIdProperty());
        toTableColumn.setCellValueFactory(cellData -> cellData.getValue().getToIface().clientIdProperty());
        capacityTableColumn.setCellFactory(TextFieldTableCell.forTableColumn(new NumberStringConverter()));
        // These checks guard only table edits. A rejected value leaves the row's property as it
        // was.
        capacityTableColumn.setOnEditCommit((TableColumn.CellEditEvent<FXLinkSetting, Number> event) -> {
            // A null new value, as the converter returns for empty text, is ignored and leaves the
            // row unchanged.
            if (event.getNewValue() == null) return;
            // Uses intValue() for the sign test, so 0 is accepted and -1 is rejected.
            if (event.getNewValue().intValue() < 0) {
                JFDialogs.create().owner(advancedImpairmentTableView.getScene().getWindow())
                        .message("Capacity must be a non-negative value")
                        .masthead("Invalid Capacity value")
                        .showError();

                return;
            }
            event.getRowValue().capacity_KbpsProperty().setValue(event.getNewValue());
        });

        capacityTableColumn.setCellValueFactory(cellData -> cellData.getValue().capacity_KbpsProperty());

        latencyTableColumn.setCellFactory(TextFieldTableCell.forTableColumn(new NumberStringConverter()));
        latencyTableColumn.setOnEditCommit((TableColumn.CellEditEvent<FXLinkSetting, Number> event) -> {
            if (event.getNewValue() == null) return;
            if (event.getNewValue().intValue() < 0) {
                JFDialogs.create().owner(advancedImpairmentTableView.getScene().getWindow())
                        .message("Latency must be a non-negative value")
                        .masthead("Invalid Latency value")
                        .showError();

                return;
            }
            event.getRowValue().latency_msProperty().setValue(event.getNewValue());
        });

        latencyTableColumn.setCellValueFactory(cellData -> cellData.getValue().latency_msProperty());

        packetLossTableColumn.setCellFactory(TextFieldTableCell.forTableColumn(new NumberStringConverter()));
        packetLossTableColumn.setOnEditCommit((TableColumn.CellEditEvent<FXLinkSetting, Number> event) -> {
            if (event.getNewValue() == null) return;
            // Uses the same 0 to 1 range as the simple field, but here an invalid entry is dropped
            // rather than replaced with 0.
            if (event.getNewValue().doubleValue() < 0 || event.getNewValue().doubleValue() > 1) {
                JFDialogs.create().owner(advancedImpairmentTableView.getScene().getWindow())
                        .message("Packet loss must be between 0 and 1")
                        .masthead("Invalid Packet Loss value")
                        .showError();

                return;
            }
            // Table edits write only this row and do not update the simple-mode properties, so
            // those keep their last values while advanced mode is active.
            event.getRowValue().setPacketLoss(event.getNewValue().doubleValue());
        });

        packetLossTableColumn.setCellValueFactory(cellData -> cellData.getValue().packetLossProperty());

        capacityTableColumn.setCellFactory(TextFieldTableCell.<FXLinkSetting, Number>forTableColumn(new NumberStringConverter()));
        packetLossTableColumn.setCellFactory(TextFieldTableCell.<FXLinkSetting, Number>forTableColumn(new NumberStringConverter()));
        latencyTableColumn.setCellFactory(TextFieldTableCell.<FXLinkSetting, Number>forTableColumn(new NumberStringConverter()));

        // The table and the node share one list, so each row is a live FXLinkSetting of the node.
        advancedImpairmentTableView.setItems(impairmentList);
        //disable the correct elements
        latencyTextField.disableProperty().bind(Bindings.not(simpleLinkImpairmentRadioButton.selectedProperty()));
        capacityTextField.disableProperty().bind(Bindings.not(simpleLinkImpairmentRadioButton.selectedProperty()));
        packetLossTextField.disableProperty().bind(Bindings.not(simpleLinkImpairmentRadioButton.selectedProperty()));
        advancedImpairmentTableView.disableProperty().bind(Bindings.not(advancedLinkImpairmentRadioButton.selectedProperty()));

        //add change listeners
        capacity.addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                for (FXLinkSetting ls : node.getLinkSettings()) {
                    ls.setCapacity_Kbps(capacity.get());
                }
            }
        });

        packetLoss.addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                for (FXLinkSetting ls : node.getLinkSettings()) {
                    ls.setPacketLoss(packetLoss.get());
                }
            }
        });

        latency.addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                for (FXLinkSetting ls : node.getLinkSettings()) {
                    ls.setLatency_ms(latency.get());
                }
            }
        });

        // Confirmation is needed only when the chosen toggle is the simple button and at least one
        // setting differs from the simple values. In any other case the switch happens without a
        // dialog.
        impairmentToggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observableValue, Toggle oldValue, Toggle newValue) {
                // Example: two rows at 1000 and 500 Kbps, with the simple capacity at 1000.
                // Switching to simple asks first, and YES sets both rows to 1000. The same prompt
                // appears after editing only row 0 of a single-row node, because the simple values
                // still hold the old numbers.
                if (newValue == simpleLinkImpairmentRadioButton && hasAdvancedImpairmentSettings()) {
                    if (JFDialogs.create().owner(DelayNodePropertiesDialog.this)
                            .message("Switching to simple impairment-mode will cause your advanced settings to reverse. Are you sure?")
                            .title("Switching to simple impairment mode")
                            .showConfirm()
                            .filter(r -> r == ButtonType.YES)
                            .isPresent()) {
                        resetAdvancedImpairmentSettings();
                    } else {
                        // Re-selecting the advanced button fires this listener again, but the new
                        // toggle is then not the simple one, so no second dialog opens.
                        impairmentToggleGroup.selectToggle(advancedLinkImpairmentRadioButton);
                    }
                }
            }
        });
    }

    /**
     * Overwrites all three impairment values of every link setting with the current simple values.
     */
    private void resetAdvancedImpairmentSettings() {
        for (FXLinkSetting ls : node.getLinkSettings()) {
            ls.setCapacity_Kbps(capacity.get());
            ls.setLatency_ms(latency.get());
            ls.setPacketLoss(packetLoss.get());
        }
    }

    /**
     * Returns true as soon as any setting differs from the simple values in latency, capacity or
     * packet loss. The comparisons use exact equality, so a packet loss of 0.1 against 0.10000001
     * counts as a difference.
     */
    private boolean hasAdvancedImpairmentSettings() {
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

    /**
     * Only the name is applied here. The impairment values were already written as they were
     * edited.
     */
    @FXML
    public void onSaveAction(ActionEvent actionEvent) {
        // On an invalid name the error is shown and the method returns, so the window stays open
        // for correction.
        if (isValidLinkName(nameTextField.getText())) {
            node.setClientId(nameTextField.getText());
        } else {
            JFDialogs.create().owner(this)
                    .message("A link name may only contain alphanumerical characters, and is maximum " + getMaximumLinkNameLength() + " characters long.")
                    .masthead("The entered link name is invalid.")
                    .showError();

            return;
        }

        // Closes the stage that holds this pane, which lets showAndWait return in
        // showNodePropertiesDialog.
        Stage stage = (Stage) saveButton.getScene().getWindow();
        stage.close();
    }

    /**
     * The limit is used by both the validation and the error message, so the message always states
     * the limit that is enforced.
     */
    private int getMaximumLinkNameLength() {
        return 25;
    }

    /**
     * Accepts ASCII letters and digits only, up to 25 characters. "node1" passes, while "node-1"
     * and "nöde" fail. An empty name fails.
     */
    private boolean isValidLinkName(String text) {
        // The length check comes first, so a 26-character name fails without scanning its
        // characters.
        if (text.isEmpty() || text.length() > getMaximumLinkNameLength()) return false;

        for (char c : text.toCharArray()) {
            // Explicit ASCII ranges are used, so letters such as é or digits from other scripts
            // are rejected even though Java treats them as letters or digits.
            boolean validChar = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
            if (!validChar) return false;
        }
        return true;
    }

    /**
     * Closes without applying the name. Impairment edits already made in either mode remain in the
     * node's link settings.
     */
    @FXML
    public void onCancelAction(ActionEvent actionEvent) {
        Stage stage = (Stage) cancelButton.getScene().getWindow();
        stage.close();
    }
}
