/*
 * A JavaFX dialog body that lets the logged-in user pick more users to share the experiment's
 * slice with. The constructor loads the FXML layout and, only when the model caches are empty,
 * submits tasks that fetch the slice members and the sub-authority members. A background wait task
 * then fills the list once those tasks finish. Each non-fixed SelectableUser keeps
 * selectedNewUsersCount in step with its checkbox, and that count enables the Share button. On
 * Share, the checked URNs that are not already slice users are passed to
 * experimentController.shareWithUsers.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.experimenter_gui.util.WaitForTaskExecutionsTask;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.ListSliceMembersTask;
import be.zalbera.ilabt.jfed.highlevel.tasks.ListSubAuthorityMembersTask;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Window;
import javafx.util.Callback;

import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareSliceDialog extends VBox {
    private static final Logger LOG = LoggerFactory.getLogger(ShareSliceDialog.class);
    private final Slice slice;
    private final ExperimentController experimentController;
    private final GeniUserProvider geniUserProvider;
    private final SfaModel sfaModel;
    private final HighLevelTaskFactory hltf;

    @FXML
    private ListView<SelectableUser> usersList;
    @FXML
    private HBox initializingBox;
    @FXML
    private CheckBox addSshKeysCheckBox;
    @FXML
    private Label helpLabel;

    private final Dialog<ButtonType> dialog;
    private final ButtonType shareType = new ButtonType("Share", ButtonBar.ButtonData.OK_DONE);

    /**
     * Counts the checked entries that are not fixed, since only those carry the counting listener;
     * existing members never add to it, so the Share button stays disabled until a new user is
     * picked.
     */
    private final IntegerProperty selectedNewUsersCount = new SimpleIntegerProperty(0);

    ShareSliceDialog(final Window parentWindow,
                     final ExperimentController experimentController,
                     final GeniUserProvider geniUserProvider,
                     final SfaModel sfaModel,
                     final HighLevelTaskFactory hltf){
        this.experimentController = experimentController;
        this.geniUserProvider = geniUserProvider;
        this.sfaModel=sfaModel;
        this.hltf=hltf;

        slice = experimentController.getExperiment().getSlice();

        // Fills the @FXML fields, so usersList, initializingBox, addSshKeysCheckBox and helpLabel
        // must not be used before this call.
        FXMLUtil.injectFXML(this);

        // Cell factory to use CheckBoxListCell with fixed items unselectable
        usersList.setCellFactory(
                new Callback<ListView<SelectableUser>, javafx.scene.control.ListCell<SelectableUser>>() {
                    @Override
                    public ListCell<SelectableUser> call(ListView<SelectableUser> param) {
                        // The cell is bound to selectedProperty, so ticking a box in the UI writes
                        // straight into the SelectableUser and fires its counting listener.
                        return new CheckBoxListCell<SelectableUser>(SelectableUser::selectedProperty) {
                            @Override
                            public void updateItem(SelectableUser item, boolean empty) {
                                super.updateItem(item, empty);
                                if (item != null) {
                                    // Fixed entries (current slice members) are disabled so their
                                    // always-checked box cannot be cleared.
                                    setDisable(item.isFixed());
                                }
                            }
                        };
                    }
                });

        // Runs after every submitted fetch has finished: the model caches are filled by then, so
        // the list can be built and the loading indicator hidden.
        WaitForTaskExecutionsTask waitTask = new WaitForTaskExecutionsTask() {
            @Override
            public void onTaskExecutionsFinished() {
                updateUsersList();
                initializingBox.setVisible(false);
            }
        };

        // Required deps for usersList, lazy fetch it if needed

        if (experimentController.getExperiment().getSlice().getUsers().isEmpty()) {
            // Fetched only when the slice's cached user list is empty; otherwise the cached
            // members are used as they are.
            ListSliceMembersTask listSliceMembersTask = this.hltf.listSliceMembers(
                        experimentController.getExperiment().getSlice());
            waitTask.addTaskExecution(this.hltf.submitTask(listSliceMembersTask));
        }

        // Project (sub-authority) members are fetched the same way, only when none are cached for
        // the experiment's sub-authority.
        if (sfaModel.getUsersBySubAuthority(experimentController.getExperiment().getSubAuthName()).isEmpty()) {
            ListSubAuthorityMembersTask listSubAuthorityMembersTask = this.hltf.listSubAuthorityMembers(
                        experimentController.getExperiment().getSubAuthName());
            waitTask.addTaskExecution(this.hltf.submitTask(listSubAuthorityMembersTask));
        }

        // Run waitTask in a background thread; it fires when all submitted tasks are complete
        new Thread(null, waitTask, "ShareSlice-WaitForBTaskExecutionsTasks").start();

        String sliceProject = slice.getSubAuthorityName();
        String authName = geniUserProvider.getLoggedInGeniUser().getUserAuthorityServer().getName();
        String helpText = "Sharing an experiment has some limitations:\n"
                + "- You can only share with users of the same authority (" + authName + ")\n";
        // The project limitation line is added only when the slice reports a sub-authority name.
        if (sliceProject != null)
            helpText += "- You can only share with users that are member of the \"" + sliceProject + "\" project in which this experiment was created.\n";
        helpLabel.setText(helpText);

        dialog = new Dialog<>();
        dialog.initOwner(parentWindow);
        dialog.setTitle("Share Experiment");
        dialog.setHeaderText("Share your experiment");
        dialog.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.AMBULANCE, Color.GREEN));
        dialog.getDialogPane().setContent(this);
        dialog.getDialogPane().getButtonTypes().setAll(shareType, ButtonType.CANCEL);
        Node shareButton = dialog.getDialogPane().lookupButton(shareType);
        // The binding keeps Share disabled whenever no new user is checked.
        shareButton.disableProperty().bind(selectedNewUsersCount.isEqualTo(0));

        // The dialog sets its result when it closes, and only the Share button leads to sharing.
        // Current members are fixed and shown checked, so they are removed afterwards: with
        // members A and B plus a checked C, the list [A, B, C] minus [A, B] leaves [C].
        dialog.resultProperty().addListener(observable -> {
            if (dialog.getResult() == shareType) {
                List<GeniUrn> selectedUsers = usersList
                        .getItems().stream()
                        .filter(SelectableUser::getSelected)
                        .map(SelectableUser::getUrn)
                        .collect(Collectors.toList());
                selectedUsers.removeAll(experimentController.getExperiment().getSlice().getUsers());

                if (!selectedUsers.isEmpty()) {
                    experimentController.shareWithUsers(selectedUsers, addSshKeysCheckBox.isSelected());
                }
                else {
                    // The Share button is disabled while the count is zero, so an empty list here
                    // should not happen.
                    LOG.warn("Unexpectedly got an empty list of new project members");
                }
            }
        });

    }

    @FXML
    private void addCustomUser() {
        // This local dialog hides the field of the same name; it is only the username prompt.
        TextInputDialog dialog = new TextInputDialog();
        dialog.setHeaderText("Share experiment to custom user");
        dialog.setContentText("Username:");

        // Validate text
        dialog.getEditor().textProperty().addListener((observable, oldValue, newValue) -> {
            // A-Z a-z 0-9 _ -
            String strippedValue = newValue.replaceAll("[^A-Za-z0-9_-]", "");
            // The text is reset only when something was stripped, so the change event from setText
            // finds nothing to strip and the listener stops. For example, "ab.c" becomes "abc".
            if (!Objects.equals(strippedValue, newValue)) {
                // This will trigger a new change event
                dialog.getEditor().setText(strippedValue);
            }
        });

        // Runs only when the prompt is confirmed with a value.
        dialog.showAndWait().ifPresent( username -> {
            GeniUrn curUserUrn = geniUserProvider.getLoggedInGeniUser().getUserUrn();
            // The custom user's URN uses the logged-in user's top-level authority with type
            // "user", which matches the same-authority limitation in the help text.
            GeniUrn newUserUrn = GeniUrn.createGeniUrnFromEncodedParts(
                    curUserUrn.getEncodedTopLevelAuthority(), "user", username);
            Optional<SelectableUser> existingUser = usersList.getItems().stream().filter(su ->
                    Objects.equals(su.getUrn(), newUserUrn)).findFirst();
            if (!existingUser.isPresent()) {
                // A custom entry is created checked and not fixed, so its listener raises the
                // count at once and Share becomes enabled.
                SelectableUser newSelectableUser = new SelectableUser(newUserUrn, true, false);
                usersList.getItems().add(newSelectableUser);
                usersList.scrollTo(newSelectableUser);
            } else {
                // A duplicate URN is not added a second time; the existing entry is scrolled into
                // view instead.
                new Alert(Alert.AlertType.ERROR, "The user already exists in the list!").showAndWait();
                usersList.scrollTo(existingUser.get());
            }
        });
    }

    /**
     * Rebuilds the whole list from the model caches. The asserts (checked only with -ea) expect
     * both caches to be filled by now. The items are then sorted: fixed entries first, then
     * unchecked before checked, then by lower-cased resource name.
     */
    private void updateUsersList() {
        assert !experimentController.getExperiment().getSlice().getUsers().isEmpty();
        assert !sfaModel.getUsersBySubAuthority(experimentController.getExperiment().getSubAuthName()).isEmpty();
        // The list is rebuilt from scratch; custom users added before this runs are kept.
        List<SelectableUser> customUsers = new ArrayList<>(usersList.getItems());
        // The old items were copied first. On the first run they can only be custom users added
        // while the fetch was running.
        usersList.getItems().clear();

        // Currently existing members
        Collection<GeniUrn> currentMembers = experimentController.getExperiment().getSlice().getUsers();
        for(GeniUrn currentMember: currentMembers){
            // Current members are added checked and fixed, so they add nothing to the count.
            usersList.getItems().addAll(new SelectableUser(currentMember, true, true));
        }

        // Add project members
        List<GeniUrn> candidateMembers = new ArrayList<>(sfaModel.getUsersBySubAuthority(experimentController.getExperiment().getSubAuthName()));
        // remove already existing members
        candidateMembers.removeAll(currentMembers);
        for(GeniUrn candidateMember: candidateMembers){
            // Project members are added unchecked; their constructor sets false on an already
            // false property, so the count does not change.
            usersList.getItems().addAll(new SelectableUser(candidateMember, false, false));
        }

        // Restore custom users added while the members were being fetched
        for (SelectableUser customUser : customUsers) {
            Optional<SelectableUser> existingUser = usersList.getItems().stream().filter(su ->
                    Objects.equals(su.getUrn(), customUser.getUrn())).findFirst();
            if (!existingUser.isPresent()) {
                usersList.getItems().add(customUser);
            } else {
                // When a custom URN is already listed, the copy is unchecked first so its listener
                // lowers the count, and then the listed entry is checked. Example: custom X
                // checked gives count 1; clearing it gives 0; checking project member X gives 1
                // again. If X is a fixed member, it is already checked and has no listener, so the
                // count correctly ends at 0.
                boolean wasSelected = customUser.getSelected();
                customUser.setSelected(false);
                if (wasSelected)
                    existingUser.get().setSelected(true);
            }
        }

        // Re-sort
        usersList.getItems().sort(Comparator.comparing(SelectableUser::isFixed)
                .reversed()
                .thenComparing(SelectableUser::getSelected)
                .thenComparing((SelectableUser su) -> su.getUrn().getResourceName().toLowerCase()));
    }

    /**
     * Not blocking; the outcome is handled by the result listener set in the constructor.
     */
    public void showDialog(){
        dialog.show();
    }

    /**
     * An inner (non-static) class, so each instance can update the enclosing dialog's
     * selectedNewUsersCount.
     */
    private final class SelectableUser{
        private final GeniUrn urn;
        private final BooleanProperty selected = new SimpleBooleanProperty(false);  // displayed checkbox selected
        private final boolean fixed; // member can't be changed

        public SelectableUser(GeniUrn urn, boolean selected, boolean fixed) {
            this.fixed = fixed;
            if (!fixed) {
                // The listener is attached before the initial value is set below, so an entry
                // created checked is counted straight away.
                this.selected.addListener((observable, oldValue, newValue) -> {
                    if (oldValue != newValue) {
                        if (newValue)
                            selectedNewUsersCount.set(selectedNewUsersCount.get() + 1);
                        else
                            selectedNewUsersCount.set(selectedNewUsersCount.get() - 1);
                    }
                });
            }
            this.selected.set(selected);
            this.urn = urn;
        }

        public boolean isFixed() {
            return fixed;
        }

        public boolean getSelected() {
            return selected.get();
        }

        public BooleanProperty selectedProperty() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected.set(selected);
        }

        public GeniUrn getUrn() {
            return urn;
        }

        @Override
        public String toString() {
            // The resource name is the label shown next to each checkbox, since the list cell
            // falls back to toString for its text.
            return urn.getResourceName();
        }
    }
}
