/*
 * Editor event requesting the properties of one FXRspecChannel; it carries that channel along with
 * the editor and parent window stored by ExperimentEditorEvent.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.events;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.ModelRspecEditor;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecChannel;

import javafx.stage.Window;

public class ShowChannelPropertiesEvent extends ExperimentEditorEvent {
  private final FXRspecChannel channel;

  public ShowChannelPropertiesEvent(FXRspecChannel channel, ModelRspecEditor modelRspecEditor, Window parentWindow) {
    super(modelRspecEditor, parentWindow);
    this.channel = channel;
  }

  public FXRspecChannel getChannel() {
    return channel;
  }
}
