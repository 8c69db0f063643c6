package be.zalbera.ilabt.jfed.experimenter_gui.tasks;

import be.zalbera.ilabt.jfed.experimenter_gui.events.OpenESpecEvent;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.AggregateManagerWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javafx.stage.Window;

import javax.annotation.Nullable;

/** Makes the GUI's background tasks (JavaFX tasks, run through the main window's task service). */
public interface TasksFactory {
    OpenRequestRspecTask createOpenRequestRspecTask(Window parentWindow, File file) throws FileNotFoundException;

    OpenRequestRspecTask createOpenRequestRspecTask(Window parentWindow, InputStream inputStream, long length,
                                                    String name, @Nullable File defaultSaveFile);

    OpenRequestRspecTask createOpenRequestRspecTask(Window parentWindow, String urlString) throws IOException;

    /** Reads the ESpec bundle of the event, then opens the create-slice dialog with it. */
    OpenESpecTask createOpenESpecTask(OpenESpecEvent openESpecEvent);

    OpenTutorialTask createOpenTutorialTask(Window parentWindow, String urlString) throws IOException;

    /** @param slice null if the slice could not be found (the task then fails) */
    RecoverSliceTask createRecoverSliceTask(@Nullable Slice slice);

    FetchAllSlicesInfoTask createFetchAllSlicesInfoTask();

    DeleteDiskImageTask createDeleteDiskImageTask(Server server, AggregateManagerWrapper.ImageInfo imageInfo);
}
