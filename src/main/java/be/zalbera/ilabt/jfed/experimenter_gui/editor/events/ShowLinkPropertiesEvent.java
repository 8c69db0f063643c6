/*
 * Editor event requesting the properties of one FXRspecLink; it carries that link along with the
 * editor and parent window stored by ExperimentEditorEvent.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.events;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.ModelRspecEditor;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecLink;

import javafx.stage.Window;

public class ShowLinkPropertiesEvent extends ExperimentEditorEvent {
  private final FXRspecLink link;

  public ShowLinkPropertiesEvent(FXRspecLink link, ModelRspecEditor modelRspecEditor, Window parentWindow) {
    super(modelRspecEditor, parentWindow);
    this.link = link;
  }

  public FXRspecLink getLink() {
    return link;
  }
}
