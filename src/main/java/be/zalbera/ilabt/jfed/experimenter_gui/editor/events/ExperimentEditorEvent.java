/*
 * Package-private base for editor events, holding the ModelRspecEditor and parent Window given at
 * construction and exposing both through getters for its subclasses in this package.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.events;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.ModelRspecEditor;

import javafx.stage.Window;

abstract class ExperimentEditorEvent {
  private final ModelRspecEditor modelRspecEditor;
  private final Window parentWindow;

  public ExperimentEditorEvent(ModelRspecEditor modelRspecEditor, Window parentWindow) {
    this.modelRspecEditor = modelRspecEditor;
    this.parentWindow = parentWindow;
  }

  public ModelRspecEditor getModelRspecEditor() {
    return modelRspecEditor;
  }

  public Window getParentWindow() {
    return parentWindow;
  }
}
