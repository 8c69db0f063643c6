/*
 * Editor event requesting the properties of one FXRspecNode; it carries that node along with the
 * editor and parent window stored by ExperimentEditorEvent.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.events;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.ModelRspecEditor;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import javafx.stage.Window;

public class ShowNodePropertiesEvent extends ExperimentEditorEvent {
  private final FXRspecNode node;

  public ShowNodePropertiesEvent(FXRspecNode node, ModelRspecEditor modelRspecEditor, Window parentWindow) {
    super(modelRspecEditor, parentWindow);
    this.node = node;
  }

  public FXRspecNode getNode() {
    return node;
  }
}
