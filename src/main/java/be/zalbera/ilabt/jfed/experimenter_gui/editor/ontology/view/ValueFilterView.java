/*
 * Offers one free-text value, from a toggle button that opens an undecorated popup just below it
 * with an OK button to close it. The field's text property is exposed as value for subclasses. The
 * button text is bound to it, and isValid only needs it to be non-empty. The prompt may be null
 * and only shapes the field's prompt text.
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

public abstract class ValueFilterView extends FilterCriteriaView {
    /**
     * This is the field's live text property, updated on each keystroke and never trimmed here.
     */
    protected final StringProperty value;

    private final String title;
    private final String prompt;

    private Stage stage;
    private TextField valueField;
    private Button okButton;

    public ValueFilterView(String title, String prompt) {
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

        valueField = new TextField();
        value = valueField.textProperty();

        // With prompt "MB", the field shows "Enter value MB"; with a null prompt, just "Enter
        // value".
        if (prompt != null) {
            valueField.setPromptText("Enter value " + prompt);
        } else {
            valueField.setPromptText("Enter value");
        }

        okButton = new Button("OK");
        okButton.setOnAction(actionEvent -> hideStage());

        HBox hBox = new HBox();
        hBox.getChildren().add(valueField);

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
            // Pressing the toggle while the popup shows hides it. Otherwise the popup is placed
            // with its top-left corner at the button's bottom-left corner: window origin, plus
            // scene offset, plus button position, plus button height. It is then shown with focus
            // on OK.
            ToggleButton button = (ToggleButton) actionEvent.getSource();
            if (stage.isShowing()) {
                stage.hide();
            } else {
                Scene scene1 = button.getScene();
                Point2D windowCoord = new Point2D(scene1.getWindow().getX(), scene1.getWindow().getY());
                Point2D sceneCoord = new Point2D(scene1.getX(), scene1.getY());
                Point2D nodeCoord = button.localToScene(0.0, 0.0);
                stage.setX(windowCoord.getX() + sceneCoord.getX() + nodeCoord.getX());
                stage.setY(windowCoord.getY() + sceneCoord.getY() + nodeCoord.getY() + button.getHeight());

                stage.show();
                okButton.requestFocus();
            }
        });

        // the button text is generated based on the values of the filters
        textProperty().bind(new StringBinding() {
            {
                bind(valueField.textProperty());
            }

            @Override
            protected String computeValue() {
                // With title "Type" and text "pc", the button reads "Type = 'pc'". An empty field
                // leaves just the title. The text appears exactly as typed, including any spaces.
                if (valueField.getText().length() > 0) {
                    return title + " = '" + valueField.getText() + "'";
                }

                return title;
            }
        });

        new ExecuteOnNotNull<Scene>(this.sceneProperty()) {
            @Override
            public void run() {
                // The owner must be set before the popup first shows, and the button's window can
                // be reached only once the button is in a scene.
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
    public boolean isValid() {
        // Text made only of spaces is not empty, so it passes this check.
        return !value.get().isEmpty();
    }


    @Override
    public String getName() {
        return title;
    }
}
