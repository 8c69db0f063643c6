package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.GTSModelEditor;

import com.google.common.eventbus.EventBus;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Provides objects of type {@link EditableGtsDslView}.
 */
@Singleton
public class GTSViewsFactory {


    /**
     * The same config and event bus are handed to every view this singleton creates.
     */
    private final JFedGuiConfig conf;
    private final EventBus eventBus;

    @Inject
    public GTSViewsFactory(JFedGuiConfig conf, EventBus eventBus) {
        this.conf = conf;
        this.eventBus = eventBus;
    }

    /**
     * Instantiates a new {@link EditableGTSCanvasEditorView} to edit the provided modelEditor.
     */
    public EditableGTSCanvasEditorView createEditableGTSCanvasEditorView(GTSModelEditor modelEditor) {
        // Each call builds a new view with its own canvas and toolbox. Only config and event bus
        // are shared.
        return new EditableGTSCanvasEditorView(modelEditor, conf, eventBus);
    }

    /**
     * Instantiates a new {@link RawGtsDslEditor} with the given dsl string and dirty boolean
     */
    public RawGtsDslEditor createRawGtsDslEditor(String dsl, boolean dirty) {
        // The raw editor receives none of the injected state.
        return new RawGtsDslEditor(dsl, dirty);
    }

}
