/*
 * Deletes one disk image from a slice authority as a JavaFX background task. It submits a
 * delete-image task through the high-level task factory and polls it until it completes.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.tasks;

import be.zalbera.ilabt.jfed.experimenter_gui.util.StringConverters;
import be.zalbera.ilabt.jfed.highlevel.controller.TaskExecution;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.AggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import javafx.concurrent.Task;

public class DeleteDiskImageTask extends Task<Boolean> {
    private final SfaAuthority authority;
    private final AggregateManagerWrapper.ImageInfo imageInfo;
    private final HighLevelTaskFactory hltf;

    public DeleteDiskImageTask(SfaAuthority authority, AggregateManagerWrapper.ImageInfo imageInfo, HighLevelTaskFactory hltf) {
        this.authority = authority;
        this.imageInfo = imageInfo;
        this.hltf = hltf;

        // The title names the image through its string converter and the authority through its
        // HRN, and it is set before the task ever runs.
        updateTitle(String.format("Delete disk image '%s' from %s", StringConverters.IMAGEINFO_STRING_CONVERTER.toString(imageInfo), authority.getHrn()));
    }

    @Override
    protected Boolean call() throws Exception {
        final TaskExecution taskExecution = hltf.submitTask(hltf.deleteImage(authority, GeniUrn.parse(imageInfo.getUrn())));

        // wait for completion
        while (taskExecution.isCompleted() == false) {
            // The task polls every 250 ms, and an interrupt during the sleep throws out of call
            // and fails the JavaFX task.
            Thread.sleep(250);
        }

        // The result is true whenever the wait ends, and the execution's own outcome is not
        // examined here.
        return true;
    }
}
