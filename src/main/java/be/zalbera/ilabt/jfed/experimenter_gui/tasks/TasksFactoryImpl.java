package be.zalbera.ilabt.jfed.experimenter_gui.tasks;

import be.zalbera.ilabt.jfed.experimenter_gui.dialogs.DialogsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ExperimentEditorTabFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.events.OpenESpecEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.tutorials.TutorialViewsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ExperimentEditorTabHost;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.model.SfaModel;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.tasks.HighLevelTaskFactory;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.AggregateManagerWrapper;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;

import com.google.common.eventbus.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javafx.stage.Window;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Provider;

/** Makes the GUI's tasks with what they need from the injector. */
public class TasksFactoryImpl implements TasksFactory {
    private final Provider<ExperimentEditorTabFactory> experimentEditorTabFactory;
    private final Provider<ExperimentEditorTabHost> experimentEditorTabHost;
    private final TutorialViewsFactory tutorialViewsFactory;
    private final EventBus eventBus;
    private final SfaModel sfaModel;
    private final HighLevelTaskFactory hltf;
    private final Provider<DialogsFactory> dialogsFactory;

    @Inject
    TasksFactoryImpl(Provider<ExperimentEditorTabFactory> experimentEditorTabFactory,
                     Provider<ExperimentEditorTabHost> experimentEditorTabHost,
                     TutorialViewsFactory tutorialViewsFactory, EventBus eventBus, SfaModel sfaModel,
                     HighLevelTaskFactory hltf, Provider<DialogsFactory> dialogsFactory) {
        this.experimentEditorTabFactory = experimentEditorTabFactory;
        this.experimentEditorTabHost = experimentEditorTabHost;
        this.tutorialViewsFactory = tutorialViewsFactory;
        this.eventBus = eventBus;
        this.sfaModel = sfaModel;
        this.hltf = hltf;
        this.dialogsFactory = dialogsFactory;
    }

    @Override
    public OpenRequestRspecTask createOpenRequestRspecTask(Window parentWindow, File file) throws FileNotFoundException {
        return new OpenRequestRspecTask(parentWindow, file, experimentEditorTabFactory.get(), experimentEditorTabHost.get());
    }

    @Override
    public OpenRequestRspecTask createOpenRequestRspecTask(Window parentWindow, InputStream inputStream, long length,
                                                           String name, @Nullable File defaultSaveFile) {
        return new OpenRequestRspecTask(parentWindow, inputStream, length, name, defaultSaveFile,
                experimentEditorTabFactory.get(), experimentEditorTabHost.get());
    }

    @Override
    public OpenRequestRspecTask createOpenRequestRspecTask(Window parentWindow, String urlString) throws IOException {
        return new OpenRequestRspecTask(parentWindow, urlString, experimentEditorTabFactory.get(), experimentEditorTabHost.get());
    }

    @Override
    public OpenESpecTask createOpenESpecTask(OpenESpecEvent openESpecEvent) {
        return new OpenESpecTask(openESpecEvent, dialogsFactory.get());
    }

    @Override
    public OpenTutorialTask createOpenTutorialTask(Window parentWindow, String urlString) throws IOException {
        return new OpenTutorialTask(parentWindow, urlString, tutorialViewsFactory);
    }

    @Override
    public RecoverSliceTask createRecoverSliceTask(@Nullable Slice slice) {
        return new RecoverSliceTask(slice, eventBus, hltf);
    }

    @Override
    public FetchAllSlicesInfoTask createFetchAllSlicesInfoTask() {
        return new FetchAllSlicesInfoTask(sfaModel, hltf);
    }

    @Override
    public DeleteDiskImageTask createDeleteDiskImageTask(Server server, AggregateManagerWrapper.ImageInfo imageInfo) {
        return new DeleteDiskImageTask(new SfaAuthority(server), imageInfo, hltf);
    }
}
