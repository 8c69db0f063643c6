/*
 * Offers a minimum and a maximum as free text, from a toggle button that opens an undecorated
 * popup just below it with an OK button to close it. The two fields' text properties are exposed
 * as min and max to subclasses, and no number parsing or checking happens here. The button text is
 * bound to both fields and shows a closed range, a single bound or just the title, with the
 * optional prompt added after it. isValid only needs at least one field to be non-empty.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology.view;

import be.zalbera.ilabt.jfed.util.ExecuteOnNotNull;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public abstract class RangeFilterView extends FilterCriteriaView {
    /**
     * These are the text fields' own properties, so they change on every keystroke. Subclasses get
     * raw strings, which may be empty or not numeric.
     */
    protected final StringProperty min;
    protected final StringProperty max;

    private final String title;
    /**
     * May be null. It then drops out of both the prompt texts and the button text.
     */
    private final String prompt;

    private Stage stage;
    private TextField minField;
    private TextField maxField;
    private Button okButton;

    public RangeFilterView(String title, String prompt) {
        super();
        this.title = title;
        this.prompt = prompt;

        // Ok, this view looks quite complicated ...
        // The reason is that we want the Stage to look like a popup menu
        // We do that by binding a popup Stage to the view (this FilterCriteriaView is a toggle button, so the
        // Stage can be bound to it.

        stage = new Stage(StageStyle.TRANSPARENT);

        StackPane layout = new StackPane();

        VBox popupVBox = new VBox(5.0);

        minField = new TextField();
        min = minField.textProperty();

        maxField = new TextField();
        max = maxField.textProperty();

        // With prompt "GB", the fields show "Enter minimum GB" and "Enter maximum GB".
        if (prompt != null) {
            minField.setPromptText("Enter minimum " + prompt);
            maxField.setPromptText("Enter maximum " + prompt);
        } else {
            minField.setPromptText("Enter minimum");
            maxField.setPromptText("Enter maximum");
        }

        okButton = new Button("OK");
        okButton.setOnAction(actionEvent -> hideStage());

        HBox hBox = new HBox();
        hBox.getChildren().add(minField);
        hBox.getChildren().add(maxField);

        HBox hBox2 = new HBox();
        hBox2.setAlignment(Pos.CENTER_RIGHT);
        hBox2.getChildren().addAll(okButton);

        popupVBox.setPadding(new Insets(5));
        popupVBox.getChildren().addAll(hBox, hBox2);
        popupVBox.setStyle("-fx-border-color: grey;-fx-border-width: 2px;");

        layout.getChildren().addAll(popupVBox);

        Scene scene = new Scene(layout, Color.LIGHTGREY);

        stage.setScene(scene);
        stage.setResizable(false);

        // Because we use a popup Stage, we have to place the Stage ourselves ...
        setOnAction(actionEvent -> {
            ToggleButton button = (ToggleButton) actionEvent.getSource();
            if (stage.isShowing()) {
                stage.hide();
                // Note: OnHidden will call setSelected(false) on the button
            } else {
                Scene scene1 = button.getScene();
                // Placement adds the window origin, the scene offset and the button's scene
                // position, then the button height. This puts the popup's top-left corner at the
                // button's bottom-left corner.
                Point2D windowCoord = new Point2D(scene1.getWindow().getX(), scene1.getWindow().getY());
                Point2D sceneCoord = new Point2D(scene1.getX(), scene1.getY());
                Point2D nodeCoord = button.localToScene(0.0, 0.0);
                stage.setX(windowCoord.getX() + sceneCoord.getX() + nodeCoord.getX());
                stage.setY(windowCoord.getY() + sceneCoord.getY() + nodeCoord.getY() + button.getHeight());

                stage.show();
                okButton.requestFocus();
            }
        });

        // Hiding the popup by any route clears the toggle selection, which keeps the toggle in
        // step with the popup.
        stage.setOnHidden(windowEvent -> setSelected(false));

        // the button text is generated based on the values of the filters
        textProperty().bind(new StringBinding() {
            {
                bind(minField.textProperty());
                bind(maxField.textProperty());
            }

            @Override
            protected String computeValue() {
                // With title "Memory", prompt "GB", min "2" and max "8", the text is "Memory [2,
                // 8] GB". With only min it is "Memory >= 2 GB", with only max "Memory <= 8 GB",
                // and with both empty just "Memory".
                String result = title;
                if (minField.getText().length() > 0 && maxField.getText().length() > 0) {
                    result += " [" + minField.getText() + ", " + maxField.getText() + "]";
                    if (prompt != null)
                        result += " " + prompt;
                } else if (minField.getText().length() > 0) {
                    result += " >= " + minField.getText();
                    if (prompt != null)
                        result += " " + prompt;
                } else if (maxField.getText().length() > 0) {
                    result += " <= " + maxField.getText();
                    if (prompt != null)
                        result += " " + prompt;
                }

                return result;
            }
        });

        new ExecuteOnNotNull<Scene>(this.sceneProperty()) {
            @Override
            public void run() {
                // The owner must be set before the popup first shows, and the button's window can
                // be reached only through its scene.
                stage.initOwner(getScene().getWindow());
            }
        };

    }

    public void hideStage() {
        stage.hide();
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public boolean isValid() {
        // One filled field is enough, so an open-ended range passes. The contents are not checked,
        // so any non-empty text counts, even text that is not a number.
        return !min.get().isEmpty() || !max.get().isEmpty();
    }
}
