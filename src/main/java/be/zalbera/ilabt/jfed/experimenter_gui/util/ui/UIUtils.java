package be.zalbera.ilabt.jfed.experimenter_gui.util.ui;

import impl.org.controlsfx.skin.DecorationPane;

import javafx.scene.Node;
import javafx.scene.control.TextField;

public class UIUtils{
  
  /**
   * Static helpers only; not instantiable.
   */
  private UIUtils() {}
  
  public static void setTextLimit(TextField textField, int length) {
    //Truncate the text to the limit whenever a key is typed
    textField.setOnKeyTyped(event -> {
      String string = textField.getText();
      if (string.length() > length) {
        textField.setText(string.substring(0, length));
        textField.positionCaret(string.length());
      }
    });
  }
  
  /** Some elements of the experimenter draw their own error, warning or information decorations.
   *    If you do not wrap them with a DecorationPane, the decorations will be offset.
   * @return the previously passed node, wrapped inside a DecorationPane
   */
  public static DecorationPane wrapWithDecorationPane(Node node) {
    DecorationPane decorationPane = new DecorationPane();
    // The node becomes the pane's root, so callers add the returned pane to the scene graph
    // instead of the node.
    decorationPane.setRoot(node);
    return decorationPane;
  }
}
