/*
 * Singleton factory that receives the GUI config, canvas node factory and testbed info source once
 * through injection, then passes them into each new canvas editor view, so callers supply only the
 * GTSModelEditor. Each call creates a new view. The raw DSL editor needs none of these
 * dependencies. Both view constructors are package-private, so code outside this package obtains
 * the views through this factory.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.CanvasNodeFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.GTSModelEditor;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GTSViewsFactory {
    private final JFedGuiConfig conf;
    private final CanvasNodeFactory canvasNodeFactory;
    private final TestbedInfoSource testbedInfoSource;

    @Inject
    public GTSViewsFactory(JFedGuiConfig conf, CanvasNodeFactory canvasNodeFactory, TestbedInfoSource testbedInfoSource) {
        this.conf = conf;
        this.canvasNodeFactory = canvasNodeFactory;
        this.testbedInfoSource = testbedInfoSource;
    }

    public EditableGTSCanvasEditorView createEditableGTSCanvasEditorView(GTSModelEditor modelEditor) {
        return new EditableGTSCanvasEditorView(modelEditor, conf, canvasNodeFactory, testbedInfoSource);
    }

    public RawGtsDslEditor createRawGtsDslEditor(String dsl, boolean dirty) {
        return new RawGtsDslEditor(dsl, dirty);
    }
}
