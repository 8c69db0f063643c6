/*
 * Tells the user, after a disk image request, that the image is being built. It shows two RSpec
 * sliver snippets ready to copy: one names the image by the URL the task returns, and one names it
 * by its URN. The listener only takes the task out of the finished state. The static method does
 * all the work and can also be called directly with a task.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice.state_listeners;

import be.zalbera.ilabt.jfed.highlevel.jobs.CreateDiskImageJob;
import be.zalbera.ilabt.jfed.highlevel.jobs.StateFinishedListener;
import be.zalbera.ilabt.jfed.highlevel.tasks.CreateImageTask;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.controlsfx.glyphfont.FontAwesome;

/**
 * Shows a dialog after a disk image was requested.
 */
public class CreateDiskImageStateListener implements StateFinishedListener<CreateDiskImageJob.CreateImageState> {
    /**
     * Called whenever a state finishes.
     * @param state the finished state
     */
    @Override
    public void onStateFinished(CreateDiskImageJob.CreateImageState state) {
        final CreateImageTask createImageTask = state.getTask();
        showImageInfoDialog(createImageTask);
    }

    /**
     * Both snippets use the same raw-pc sliver template with one disk_image name put in, so
     * changing the template means changing both format strings.
     */
    public static void showImageInfoDialog(final CreateImageTask createImageTask) {
        // build the content container
        final VBox container = new VBox();
        container.setSpacing(5.0);
        final Label label = new Label("Your disk image is currently being created. This process typically takes around 15 minutes. You will receive an e-mail when the disk image is ready.\n\nIf you want to use the image on a different testbed then the current, use the following RSpec snippet:");
        final TextArea textArea = new TextArea();
        // The URL form is the snippet offered for use on a different testbed.
        textArea.setText(String.format("<sliver_type name=\"raw-pc\">\n\t<disk_image name=\"%s\"/>\n</sliver_type>", createImageTask.getResultDiskImageUrl()));
        textArea.setPrefRowCount(3);
        textArea.setPrefColumnCount(40);
        // A read-only text area still lets the user select and copy the snippet, which is what
        // these areas are for.
        textArea.setEditable(false);
        // A fixed minimum height stops the VBox from shrinking the area when the dialog is small.
        textArea.setMinHeight(85);

        final Label label2 = new Label("If however, you want to use this image on the same testbed, it is better to use:");
        final TextArea textArea2 = new TextArea();
        // The URN form is the snippet offered for use on the same testbed.
        textArea2.setText(String.format("<sliver_type name=\"raw-pc\">\n\t<disk_image name=\"%s\"/>\n</sliver_type>", createImageTask.getResultDiskImageUrn()));
        textArea2.setPrefRowCount(3);
        textArea2.setPrefColumnCount(40);
        textArea2.setEditable(false);
        textArea2.setMinHeight(85);
        container.getChildren().addAll(label, textArea, label2, textArea2);

        // build and show the dialog
        final DialogPane dialogPane = new DialogPane();
        dialogPane.setContent(container);
        dialogPane.setHeaderText("Your Disk Image is being prepared");
        dialogPane.setGraphic(GlyphUtils.createDialogGlyph(FontAwesome.Glyph.HDD_ALT, Color.GRAY));
        dialogPane.getButtonTypes().setAll(ButtonType.OK);

        final Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Your Disk Image is being prepared");
        dialog.setDialogPane(dialogPane);
        // show() returns at once, so the caller is not held while the dialog is open.
        dialog.show();
    }
}
