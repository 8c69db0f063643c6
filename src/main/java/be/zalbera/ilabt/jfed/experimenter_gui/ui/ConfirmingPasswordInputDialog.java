/*
 * Dialog that asks for a new password twice and returns the first field's text when OK is pressed,
 * or null otherwise. The constructor builds the fields and labels, lays them out in a grid via
 * updateGrid, and ties the OK button's disabled state to two bindings: a minimum-length check on
 * the first field and equality of both fields. Listeners on those checks toggle an "error" CSS
 * pseudo-class on the matching field, which the dialog's stylesheet can style. updateGrid rebuilds
 * the layout whenever the pane's content text changes, so the top label always reflects it.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.ui;

import com.sun.javafx.scene.control.skin.resources.ControlResources;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.StringProperty;
import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * Password dialog that asks for the password twice.
 */
public class ConfirmingPasswordInputDialog extends Dialog<String> {
  /**
   * Pseudo-class toggled on whichever field currently fails its check.
   */
  private static final PseudoClass ERROR_PSEUDO_CLASS = PseudoClass.getPseudoClass("error");

  private final GridPane grid;
  private final Label label;
  private final Label passwordLabel;
  private final Label confirmLabel;
  
  private final PasswordField passwordField1;
  private final PasswordField passwordField2;
  
  /**
   * Length threshold shared by the OK-button rule and the first field's error marking; it defaults
   * to 4 characters.
   */
  private final IntegerProperty minimumPasswordSize = new SimpleIntegerProperty(4);
  private final BooleanBinding invalidPassword1Length;
  private final BooleanBinding validLengthPasswordBinding;
  private final BooleanBinding matchingPasswordBinding;
  
  public ConfirmingPasswordInputDialog() {
    final DialogPane dialogPane = getDialogPane();
  
    // The stylesheet is resolved beside this class, so confirming-password.css must ship in the
    // same package.
    dialogPane.getStylesheets().add(getClass().getResource("confirming-password.css").toExternalForm());
    
    passwordField1 = new PasswordField();
    passwordField1.setMaxWidth(Double.MAX_VALUE);
    GridPane.setHgrow(passwordField1, Priority.ALWAYS);
    GridPane.setFillWidth(passwordField1, true);

    passwordField2 = new PasswordField();
    passwordField2.setMaxWidth(Double.MAX_VALUE);
    GridPane.setHgrow(passwordField2, Priority.ALWAYS);
    GridPane.setFillWidth(passwordField2, true);
    

    // Binding keeps this label in sync with the pane's content text, so callers set the message
    // through setContentText.
    label = createContentLabel(dialogPane.getContentText());
    label.setPrefWidth(Region.USE_COMPUTED_SIZE);
    label.textProperty().bind(dialogPane.contentTextProperty());
    
    passwordLabel = createContentLabel("Password:");
    passwordLabel.setPrefWidth(Region.USE_COMPUTED_SIZE);
    passwordLabel.setAlignment(Pos.BASELINE_RIGHT);

    confirmLabel = createContentLabel("Confirm:");
    confirmLabel.setPrefWidth(Region.USE_COMPUTED_SIZE);
    confirmLabel.setAlignment(Pos.BASELINE_RIGHT);
    
    grid = new GridPane();
    grid.setHgap(10);
    grid.setVgap(5);
    grid.setMaxWidth(Double.MAX_VALUE);
    grid.setAlignment(Pos.CENTER_LEFT);
    

    // Listen for changes to the dialog pane's contentText property, so we
    // can update our label control.
    dialogPane.contentTextProperty().addListener(o -> updateGrid());

    // Title and header use JavaFX's built-in confirm-dialog strings, so they follow the platform's
    // localisation.
    setTitle(ControlResources.getString("Dialog.confirm.title"));
    dialogPane.setHeaderText(ControlResources.getString("Dialog.confirm.header"));
    dialogPane.getStyleClass().add("text-input-dialog");
    dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

    // Called once here to place the controls; the listener above only covers later content-text
    // changes.
    updateGrid();

    // Only a button with OK_DONE data yields a result; Cancel or closing the dialog gives null,
    // and only the first field is returned.
    setResultConverter((dialogButton) -> {
      ButtonBar.ButtonData data = dialogButton == null ? null : dialogButton.getButtonData();
      return data == ButtonBar.ButtonData.OK_DONE ? passwordField1.getText() : null;
    });
  
    // The lookup must follow the addAll of button types, or there would be no OK button to bind.
    Node okButton = getDialogPane().lookupButton(ButtonType.OK);
  
    // Marks the first field as an error while it is shorter than the minimum size.
    invalidPassword1Length = Bindings.length(passwordField1.textProperty()).lessThan(minimumPasswordSize);
    invalidPassword1Length.addListener(observable -> passwordField1.pseudoClassStateChanged(ERROR_PSEUDO_CLASS, invalidPassword1Length.get()));
  
    
    validLengthPasswordBinding = Bindings.length(passwordField1.textProperty()).greaterThanOrEqualTo(minimumPasswordSize);
    matchingPasswordBinding = Bindings.equal(passwordField1.textProperty(), passwordField2.textProperty());
    
    // OK stays disabled until both rules hold: with a minimum of 4, "abc"/"abc" stays disabled and
    // "abcd"/"abcx" stays disabled, while "abcd"/"abcd" enables it.
    okButton.disableProperty()
            .bind(validLengthPasswordBinding.not().or(matchingPasswordBinding.not()));
    
    // Flags the confirmation field whenever it differs from the first field, including while it is
    // still empty.
    matchingPasswordBinding.addListener(observable -> passwordField2.pseudoClassStateChanged(ERROR_PSEUDO_CLASS, !matchingPasswordBinding.get()));
  }

  /**
   * Shared label factory; the 360-pixel preferred width is overridden to USE_COMPUTED_SIZE for
   * every label built in the constructor.
   */
  static Label createContentLabel(String text) {
    Label label = new Label(text);
    label.setMaxWidth(Double.MAX_VALUE);
    label.setMaxHeight(Double.MAX_VALUE);
    label.getStyleClass().add("content");
    label.setWrapText(true);
    label.setPrefWidth(360);
    return label;
  }

  /**
   * Returns the first password field used within the dialog.
   *
   * @return The password field used within the dialog.
   */
  public final PasswordField getEditor() {
    return passwordField1;
  }

  /**
   * Sets the text of the label next to the confirmation field.
   * @param text the text of the label
   */
  public void setConfirmText(String text) {
    confirmLabel.setText(text);
  }

  /**
   * Returns the result of confirmTextProperty().
   * @return the text of the label
   */
  public String getConfirmText() {
    return confirmLabel.getText();
  }

  /**
   * Returns the text property of the label next to the confirmation field.
   * @return the confirm text property
   */
  public StringProperty confirmTextProperty() {
    return confirmLabel.textProperty();
  }


  private void updateGrid() {
    // Clearing first lets repeated calls rebuild the grid without adding a child twice.
    grid.getChildren().clear();
    
    // The message label spans both columns above the two label/field rows.
    grid.add(label, 0, 0, 2, 1);
    
    grid.add(passwordLabel, 0, 1);
    grid.add(passwordField1, 1, 1);
    
    grid.add(confirmLabel, 0, 2);
    grid.add(passwordField2, 1, 2);

    getDialogPane().setContent(grid);

    // Focus is deferred to a later pulse so that it applies once the grid is actually in the
    // dialog's content.
    Platform.runLater(passwordField1::requestFocus);
  }
}
