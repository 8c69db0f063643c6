/*
 * Shows and edits a delay node's name and link impairment settings in a JavaFX dialog that loads
 * its FXML layout with itself as both root and controller. In simple mode, three dialog-level
 * properties are seeded from the first link setting and bound to text fields. Each change to one
 * of them is written into every link setting of the node. In advanced mode, a table edits each
 * link setting directly. Switching back to simple mode when the settings differ asks for
 * confirmation and then overwrites them. Save validates and stores the name and closes the window,
 * while impairment edits are already applied as they happen.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.EditableExperimentCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ui.FXUtils;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.DelayRspecNode;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXLinkSetting;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;

import java.io.IOException;
import java.util.Optional;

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
import javafx.fxml.FXMLLoader;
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

    private final static String DELAY_NODE_PROPERTIES = "DelayNodeProperties.fxml";

    private final DelayRspecNode node;
    private final FXModelRspec model;
    /**
     * The node's own link-settings list, not a copy, so the table and the listeners below change
     * the node directly.
     */
    private final ListProperty<FXLinkSetting> impairmentList;
    /**
     * Simple-mode capacity. It is seeded from the first link setting, and each change is copied
     * into all link settings by the listener added at the end of the constructor.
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

    private DelayNodePropertiesDialog(FXModelRspec model, final DelayRspecNode node) {
        this.model = model;
        this.node = node;
        this.impairmentList = node.getLinkSettings();

        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(DELAY_NODE_PROPERTIES));

        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        // initialize data
        nameTextField.setText(node.getClientId());

        // Assumes the node has at least one link setting, because an empty list fails on get(0).
        FXLinkSetting ls = node.getLinkSettings().get(0);
        capacity.setValue(ls.getCapacity_Kbps());
        latency.setValue(ls.getLatency_ms());
        packetLoss.setValue(ls.getPacketLoss());

        // Opens in advanced mode when any link setting differs from the first one. For example,
        // with latencies 10 and 20 the seed is 10, the second setting mismatches, and the advanced
        // radio button is selected. The toggle listener is not yet registered, so no confirmation
        // appears.
        if (hasAdvancedImpairmentSettings()) {
            // Show that the user changed advanced settings.
            impairmentToggleGroup.selectToggle(advancedLinkImpairmentRadioButton);
        }

        capacityTextField.textProperty().bindBidirectional(capacity, new NumberStringConverter());

        // Checks only when the field loses focus. The negative value has already been copied into
        // every link setting by then, and the reset to 0 below copies 0 over it.
        capacityTextField.focusedProperty().addListener(new InvalidationListener() {
            @Override public void invalidated(Observable o) {

                if(!capacityTextField.isFocused()) {
                    if(capacity.get() < 0) {
                        JFDialogs.create()
                                .owner(advancedImpairmentTableView.getScene().getWindow())
                                .message("Capacity must be a non-negative value")
                                .masthead("Invalid Capacity Loss value")
                                .showError();
                        capacity.setValue(0);
                    }
                }
            }
        });
         // The checkbox is bound, so it acts as an indicator that the capacity is non-zero rather
         // than an independent switch. For example, capacity 0 leaves it cleared and 1000 selects
         // it.
         capacityCheckBox.selectedProperty().bind(Bindings.notEqual(0,capacity));

        // Logs each change of the bound indicator for debugging only.
        capacityCheckBox.selectedProperty().addListener(new InvalidationListener() {
            @Override
            public void invalidated(Observable observable) {
                LOG.debug("new checkbox value:" + capacityCheckBox.isSelected());
            }
        });

         latencyTextField.textProperty().bindBidirectional(latency, new NumberStringConverter());

        latencyTextField.focusedProperty().addListener(new InvalidationListener() {
            @Override public void invalidated(Observable o) {

                if(!latencyTextField.isFocused()) {
                    if(latency.get() < 0) {
                        JFDialogs.create()
                                .owner(advancedImpairmentTableView.getScene().getWindow())
                                .message("Latency must be a non-negative value")
                                .masthead("Invalid Latency value")
                                .showError();
                        latency.setValue(0);
                    }
                }
            }
        });


         // The checkbox is selected exactly when latency is non-zero.
         latencyCheckBox.selectedProperty().bind(Bindings.notEqual(0,latency));


         packetLossTextField.textProperty().bindBidirectional(packetLoss, new NumberStringConverter());

        packetLossTextField.focusedProperty().addListener(new InvalidationListener() {
            @Override public void invalidated(Observable o) {

                if(!packetLossTextField.isFocused()) {
                    // Accepts 0 to 1 inclusive, so 1.0 passes while 1.5 or -0.1 shows the error
                    // and resets to 0, which the packet-loss listener then copies into all link
                    // settings.
                    if(packetLoss.get() < 0.0 || packetLoss.get() > 1.0 ) {
                        JFDialogs.create()
                                .owner(advancedImpairmentTableView.getScene().getWindow())
                                .message("Packet loss must be between 0 and 1")
                                .masthead("Invalid Packet Loss value")
                                .showError();
                        packetLoss.setValue(0);
                    }
                }
            }
        });


         packetLossCheckBox.selectedProperty().bind(Bindings.notEqual(0,packetLoss));


        // The from and to columns show the interface client ids as read-only text, since no
        // editing cell factory is installed for them.
        fromTableColumn.setCellValueFactory(cellData -> cellData.getValue().getFromIface().clientIdProperty());
        toTableColumn.setCellValueFactory(cellData -> cellData.getValue().getToIface().clientIdProperty());

        capacityTableColumn.setCellFactory( TextFieldTableCell.forTableColumn( new NumberStringConverter()));
        // A null new value is ignored. A negative one shows an error and returns before storing,
        // so the row keeps its previous capacity.
        capacityTableColumn.setOnEditCommit(event -> {
            if(event.getNewValue() == null) return;
            if(event.getNewValue().intValue() < 0) {
                JFDialogs.create()
                        .owner(advancedImpairmentTableView.getScene().getWindow())
                        .message("Capacity must be a non-negative value")
                        .masthead("Invalid Capacity value")
                        .showError();
                 return;
            }

            event.getRowValue().capacity_KbpsProperty().setValue(event.getNewValue());
        });

        // Binding the cell to the row's property lets the table reflect values written by the
        // simple-mode listeners and by the reset.
        capacityTableColumn.setCellValueFactory(cellData -> cellData.getValue().capacity_KbpsProperty());

        latencyTableColumn.setCellFactory( TextFieldTableCell.forTableColumn( new NumberStringConverter()));
        latencyTableColumn.setOnEditCommit(event -> {
            if(event.getNewValue() == null) return;
            if(event.getNewValue().intValue() < 0) {
                JFDialogs.create()
                        .owner(advancedImpairmentTableView.getScene().getWindow())
                        .message("Latency must be a non-negative value")
                        .masthead("Invalid Latency value")
                        .showError();
                return;
            }
            event.getRowValue().latency_msProperty().setValue(event.getNewValue());
        });

        latencyTableColumn.setCellValueFactory(cellData -> cellData.getValue().latency_msProperty());

        packetLossTableColumn.setCellFactory( TextFieldTableCell.forTableColumn( new NumberStringConverter()));
        // Uses the same 0 to 1 inclusive range as the simple text field. An out-of-range entry is
        // reported and not stored.
        packetLossTableColumn.setOnEditCommit(event -> {
            if(event.getNewValue() == null) return;
            if(event.getNewValue().doubleValue() < 0.0  || event.getNewValue().doubleValue() > 1.0) {
                JFDialogs.create()
                        .owner(advancedImpairmentTableView.getScene().getWindow())
                        .message("Packet loss must be between 0 and 1")
                        .masthead("Invalid Packet Loss value")
                        .showError();
                return;
            }
            event.getRowValue().setPacketLoss(event.getNewValue().doubleValue());
        });
        packetLossTableColumn.setCellValueFactory(cellData -> cellData.getValue().packetLossProperty());

        // Installs the same text-field cell factories again with fresh converters. The edit-commit
        // handlers set above stay in place.
        capacityTableColumn.setCellFactory(TextFieldTableCell.forTableColumn(new NumberStringConverter()));
        packetLossTableColumn.setCellFactory(TextFieldTableCell.forTableColumn(new NumberStringConverter()));
        latencyTableColumn.setCellFactory(TextFieldTableCell.forTableColumn(new NumberStringConverter()));

        // The table shows the node's live list, so committed edits change the node without waiting
        // for Save.
        advancedImpairmentTableView.setItems(impairmentList);


        // Only one editor is enabled at a time. The text fields follow the simple radio button,
        // and the table follows the advanced one.
        latencyTextField.disableProperty().bind(Bindings.not(simpleLinkImpairmentRadioButton.selectedProperty()));
        capacityTextField.disableProperty().bind(Bindings.not(simpleLinkImpairmentRadioButton.selectedProperty()));
        packetLossTextField.disableProperty().bind(Bindings.not(simpleLinkImpairmentRadioButton.selectedProperty()));
        advancedImpairmentTableView.disableProperty().bind(Bindings.not(advancedLinkImpairmentRadioButton.selectedProperty()));

        // watch for changes in global settings
        capacity.addListener(new InvalidationListener() {
            // Runs on every change of the simple value, including each keystroke that the
            // bidirectional binding turns into a new number. Each time it overwrites that field in
            // every link setting.
            @Override public void invalidated(Observable observable) {
                for (FXLinkSetting ls : node.getLinkSettings()) {
                    ls.setCapacity_Kbps(capacity.get());
                }
            }
        });

        packetLoss.addListener(new InvalidationListener() {
            @Override public void invalidated(Observable observable) {
                for (FXLinkSetting ls : node.getLinkSettings()) {
                    ls.setPacketLoss(packetLoss.get());
                }
            }
        });

        latency.addListener(new InvalidationListener() {
            @Override public void invalidated(Observable observable) {
                for (FXLinkSetting ls : node.getLinkSettings()) {
                    ls.setLatency_ms(latency.get());
                }
            }
        });

        // When we want to toggle the simplemode, check for changed advanced settings.
        impairmentToggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override public void changed(ObservableValue<? extends Toggle> observableValue, Toggle oldValue, Toggle newValue) {
                // if we are going to simple mode.
                if(newValue == simpleLinkImpairmentRadioButton) {
                    // check if we have advanced settings
                    if(hasAdvancedImpairmentSettings()) {
                        // ask for confirmation reset to global setting
                        Optional<ButtonType> result = JFDialogs.create().owner(DelayNodePropertiesDialog.this)
                                .message("Switching to simple impairment-mode will cause your advanced settings to reverse. Are you sure?")
                                .title("Switching to simple impairment mode")
                                .showConfirm()
                                .filter(r -> r == ButtonType.YES);
                        if(result.isPresent()) {
                            resetAdvancedImpairmentSettings();
                        }
                        else {
                            impairmentToggleGroup.selectToggle(advancedLinkImpairmentRadioButton);
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds a new stage around a fresh dialog and centers it on the parent window. It blocks in
     * showAndWait until Save or Cancel closes it. The title uses the client id as it was when the
     * dialog opened.
     */
    public static void showNodePropertiesDialog(Window parentWindow, EditableExperimentCanvas editableExperimentCanvas, DelayRspecNode link) {
        Scene scene = new Scene(new DelayNodePropertiesDialog(editableExperimentCanvas.getModelRspec(), link));
        Stage dialogStage = new Stage();
        dialogStage.setScene(scene);
        dialogStage.setTitle("Properties of " + link.getClientId());
        dialogStage.setResizable(false);
        FXUtils.centerToOwner(parentWindow, dialogStage);
        dialogStage.showAndWait();
    }

    /**
     * Makes every link setting equal to the three simple values, so hasAdvancedImpairmentSettings
     * returns false afterwards.
     */
    private void resetAdvancedImpairmentSettings() {
        for (FXLinkSetting ls : node.getLinkSettings()) {
            ls.setCapacity_Kbps(capacity.get());
            ls.setLatency_ms(latency.get());
            ls.setPacketLoss(packetLoss.get());
        }
    }

    /**
     * Compares each link setting field by field with the simple values and returns true at the
     * first mismatch. Packet loss uses exact double comparison. With no link settings, the result
     * is false.
     */
    private boolean hasAdvancedImpairmentSettings() {
        for (FXLinkSetting ls : node.getLinkSettings()) {
            if(ls.getLatency_ms() != latency.get()) {
                return true;
            }
            if(ls.getCapacity_Kbps() != capacity.get()) {
                return true;
            }
            if(ls.getPacketLoss() != packetLoss.get()) {
                return true;
            }
        }
        return false;
    }

    @FXML
    public void onSaveAction(ActionEvent actionEvent) {
        if(!isValidLinkName(nameTextField.getText())) {
            JFDialogs.create()
                    .owner(this)
                    .message("A link name may only contain alphanumerical characters, and is maximum "+ getMaximumLinkNameLength() +" characters long.")
                    .masthead("The entered link name is invalid.")
                    .showError();

            return;
        } else {
            node.setClientId(nameTextField.getText());
        }

        // The window is found through the save button's scene, which is the stage created in
        // showNodePropertiesDialog.
        Stage stage = (Stage)saveButton.getScene().getWindow();
        stage.close();
    }

    /**
     * This limit is used both by the name check and in the error message, so changing it keeps the
     * two in step.
     */
    private int getMaximumLinkNameLength() {
        return 25;
    }

    /**
     * Allows only ASCII letters and digits, up to the maximum length. For example, "link1" passes,
     * while "link-1" and "lien√" fail. An empty name fails.
     */
    private boolean isValidLinkName(String text) {
        // For example, a 26-character name fails here before any character is checked.
        if (text.isEmpty() || text.length() > getMaximumLinkNameLength()) return false;

        for (char c : text.toCharArray()) {
            boolean validChar = ('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') || ('0' <= c && c <= '9');
            if (!validChar) return false;
        }
        return true;
    }

    @FXML
    public void onCancelAction(ActionEvent actionEvent) {
        Stage stage = (Stage)cancelButton.getScene().getWindow();
        stage.close();
    }
}
