/*
 * Builds editable experiment canvases by combining the two editors passed on each call with five
 * shared services that the injector supplies once. Because the class is a singleton, every canvas
 * it creates gets the same configuration, node factory, authority list and dialog factories, while
 * each call still returns a new canvas object.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.canvas;

import be.zalbera.ilabt.jfed.experimenter_gui.JFedConfiguration;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.impl.CanvasNodeFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ExperimentEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ModelRspecEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.link_properties.LinkPropertiesDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.AdaptivePropertiesDialogFactory;
import be.zalbera.ilabt.jfed.highlevel.model.AuthorityList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates experiment canvases with their injected dependencies
 */
@Singleton
public class CanvasFactory {
    private final JFedConfiguration config;
    private final CanvasNodeFactory canvasNodeFactory;
    private final AuthorityList authorityList;
    private final AdaptivePropertiesDialogFactory adaptivePropertiesDialogFactory;
    private final LinkPropertiesDialogFactory linkPropertiesDialogFactory;

    /**
     * The injector provides all five collaborators through this constructor, and they are kept in
     * final fields and reused unchanged for every canvas created afterwards.
     */
    @Inject
    public CanvasFactory(JFedConfiguration config,
                         CanvasNodeFactory canvasNodeFactory,
                         AuthorityList authorityList,
                         AdaptivePropertiesDialogFactory adaptivePropertiesDialogFactory,
                         LinkPropertiesDialogFactory linkPropertiesDialogFactory) {
        this.config = config;
        this.canvasNodeFactory = canvasNodeFactory;
        this.authorityList = authorityList;
        this.adaptivePropertiesDialogFactory = adaptivePropertiesDialogFactory;
        this.linkPropertiesDialogFactory = linkPropertiesDialogFactory;
    }

    /**
     * Returns a new canvas on each call; only the experiment editor and rspec editor differ
     * between calls, and the other arguments are the shared instances stored above.
     */
    public EditableExperimentCanvas createEditableExperimentCanvas(ExperimentEditor experimentEditor, ModelRspecEditor rspecEditor) {
        return new EditableExperimentCanvas(
                experimentEditor,
                rspecEditor,
                config,
                canvasNodeFactory,
                authorityList,
                adaptivePropertiesDialogFactory,
                linkPropertiesDialogFactory
        );
    }
}
