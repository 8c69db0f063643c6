package be.zalbera.ilabt.jfed.experimenter_gui.editor.actions;

import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.DialogsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.EditableRspec;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.Set;
import java.util.stream.Collectors;

import javafx.stage.Window;

/**
 * Reserves the resources of the RSpec: after the same checks as running it (validators, binding
 * unbound nodes, known component managers), the create-slice dialog is opened, where the end of
 * the reservation is chosen. The slivers are requested as soon as that dialog is confirmed.
 */
public class CreateReservationAction extends RspecValidatingEditorAction<Void> {
    private final DialogsFactory dialogsFactory;

    CreateReservationAction(EditableRspec editableRspec, Window parentWindow, EditorActionsFactory editorActionsFactory,
                            TestbedInfoSource testbedInfoSource, AuthorityFinder authorityFinder, DialogsFactory dialogsFactory) {
        super(editableRspec, parentWindow, editorActionsFactory, testbedInfoSource, authorityFinder);
        this.dialogsFactory = dialogsFactory;
    }

    @Override
    public Void call() {
        if (!prepareAndValidateRequestRspec()) {
            return null;
        }
        RequestRspecSource requestRspecSource = editableRspec.getRequestRspecSource();
        Set<GeniUrn> unknown = getUnkownComponentManagerUrns(requestRspecSource);
        if (!unknown.isEmpty()) {
            JFDialogs.create()
                    .owner(parentWindow)
                    .message("jFed does not have information about some component managers in the RSpec XML: "
                            + unknown.stream().map(GeniUrn::toString).collect(Collectors.joining(", "))
                            + "\nThese resources cannot be reserved.")
                    .masthead("Cannot reserve")
                    .showError();
            return null;
        }
        dialogsFactory.showCreateSliceDialog(parentWindow, requestRspecSource);
        return null;
    }
}
