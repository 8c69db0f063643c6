/*
 * Dialog for removing other members from the experiment's slice. The constructor loads the FXML
 * and starts a background thread that waits for a member-list fetch, submitted only when the slice
 * knows no members yet. When the wait ends, the list is refilled with every member except the
 * logged-in user, each shown with a checkbox. Ticking a box updates a shared count that enables
 * the Unshare button. When the dialog's result becomes Unshare, the ticked URNs are passed to
 * unshareWithUsers, along with the remove-SSH-keys choice.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.dialogs;

import be.zalbera.ilabt.jfed.experiment.ExperimentController;
import be.zalbera.ilabt.jfed.experimenter_gui.util.WaitForTaskExecutionsTask;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.highlevel.tasks.ListSliceMembersTask;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.ListView;
import javafx.scene.control.cell.CheckBoxListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Window;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * Dialog content for unsharing the current experiment's slice: lists the slice members other than the logged-in
 * user; the checked ones are removed from the slice (and, when asked, their SSH keys from the resources).
 */
public class UnshareSliceDialog extends VBox {
    private final ExperimentController experimentController;
    private final GeniUserProvider geniUserProvider;

    @FXML
    private ListView<SelectableUser> usersList;
    @FXML
    private HBox initializingBox;
    @FXML
    private CheckBox removeSshKeysCheckBox;

    private final Dialog<ButtonType> dialog;
    /**
     * OK_DONE makes this the dialog's confirming button.
     */
    private final ButtonType unshareType = new ButtonType("Unshare", ButtonBar.ButtonData.OK_DONE);

    /** Number of checked members; the Unshare button is enabled only while it is above zero. */
    private final IntegerProperty selectedUsersCount = new SimpleIntegerProperty(0);

    UnshareSliceDialog(final Window parentWindow,
                       final ExperimentController experimentController,
                       final GeniUserProvider geniUserProvider,
                       final HighLevelTaskFactory hltf) {
        this.experimentController = experimentController;
        this.geniUserProvider = geniUserProvider;
        Slice slice = experimentController.getExperiment().getSlice();

        // FXML injection must come first, because usersList, initializingBox and the checkbox are
        // null until it has run.
        FXMLUtil.injectFXML(this);

        // Each cell's checkbox is bound to its item's selected property, so ticking a box changes
        // that property and, through it, the count.
        usersList.setCellFactory(param -> new CheckBoxListCell<>(SelectableUser::selectedProperty));

        WaitForTaskExecutionsTask waitTask = new WaitForTaskExecutionsTask() {
            @Override
            public void onTaskExecutionsFinished() {
                updateUsersList();
                initializingBox.setVisible(false);
            }
        };

        // The slice members are fetched only when none are known yet.
        if (slice.getUsers().isEmpty()) {
            ListSliceMembersTask listSliceMembersTask = hltf.listSliceMembers(slice);
            waitTask.addTaskExecution(hltf.submitTask(listSliceMembersTask));
        }
        // The wait runs on its own thread so the constructor does not block. The thread is started
        // even when no fetch was submitted.
        new Thread(null, waitTask, "UnshareSlice-WaitForTaskExecutionsTasks").start();

        dialog = new Dialog<>();
        dialog.initOwner(parentWindow);
        dialog.setTitle("Unshare Experiment");
        dialog.setHeaderText("Remove users from your experiment");
        dialog.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.BAN, Color.RED));
        dialog.getDialogPane().setContent(this);
        dialog.getDialogPane().getButtonTypes().setAll(unshareType, ButtonType.CANCEL);
        Node unshareButton = dialog.getDialogPane().lookupButton(unshareType);
        // The button stays disabled while no member is ticked.
        unshareButton.disableProperty().bind(selectedUsersCount.isEqualTo(0));

        // The listener fires when the dialog sets its result. Only the Unshare result acts; Cancel
        // does nothing.
        dialog.resultProperty().addListener(observable -> {
            if (dialog.getResult() == unshareType) {
                // Only the ticked rows are sent, as URNs.
                List<GeniUrn> selectedUsers = usersList.getItems().stream()
                        .filter(SelectableUser::getSelected)
                        .map(SelectableUser::getUrn)
                        .collect(Collectors.toList());
                experimentController.unshareWithUsers(selectedUsers, removeSshKeysCheckBox.isSelected());
            }
        });
    }

    private void updateUsersList() {
        // Clearing first prevents the members from being listed twice.
        usersList.getItems().clear();
        GeniUrn self = geniUserProvider.getLoggedInGeniUser().getUserUrn();
        for (GeniUrn member : experimentController.getExperiment().getSlice().getUsers()) {
            // The logged-in user is left out, so they cannot remove themselves from the slice.
            if (!member.equals(self))
                usersList.getItems().add(new SelectableUser(member));
        }
    }

    public void showDialog() {
        dialog.show();
    }

    /** One member of the slice, checked when it is to be removed. */
    private final class SelectableUser {
        private final GeniUrn urn;
        private final BooleanProperty selected = new SimpleBooleanProperty(false);

        SelectableUser(GeniUrn urn) {
            this.urn = urn;
            // The count moves by one on each change. For example, ticking two rows and unticking
            // one leaves 1, so the button stays enabled.
            selected.addListener((observable, oldValue, newValue) ->
                    selectedUsersCount.set(selectedUsersCount.get() + (newValue ? 1 : -1)));
        }

        public boolean getSelected() {
            return selected.get();
        }

        public BooleanProperty selectedProperty() {
            return selected;
        }

        public GeniUrn getUrn() {
            return urn;
        }

        @Override
        public String toString() {
            // The list shows only the URN's resource name.
            return urn.getResourceName();
        }
    }
}
