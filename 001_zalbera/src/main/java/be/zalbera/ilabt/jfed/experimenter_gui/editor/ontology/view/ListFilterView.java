/*
 * Shows a toggle button that opens a small undecorated popup with a combo box of the given values
 * and an OK button. Clicking the button places the popup just under it, or hides it if it is
 * already open. The button label stays bound to the title plus the current selection, and the
 * filter is valid once something is selected.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology.view;

import be.zalbera.ilabt.jfed.util.ExecuteOnNotNull;

import java.util.Collection;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.StringConverter;

import javax.annotation.Nullable;

/**
 * An input field for list like criteria.
 */
public abstract class ListFilterView<T> extends FilterCriteriaView {

    private SimpleObjectProperty<T> value;
    private final String title;
    private final Stage stage;
    private final ComboBox<T> listView;
    private final Button okButton;

    public ListFilterView(String title, Collection<T> values, @Nullable StringConverter<T> converter) {
        this.title = title;

        // The popup is a separate stage, and the block at the end of the constructor sets its
        // owner.
        stage = new Stage(StageStyle.TRANSPARENT);
        StackPane layout = new StackPane();
        VBox popupVBox = new VBox(5);

        listView = new ComboBox<>(FXCollections.observableArrayList(values));
        // The converter may be null; the label binding below checks for that and falls back to
        // toString.
        listView.setConverter(converter);

        okButton = new Button("OK");
        // OK only closes the popup; the selection is kept and remains shown in the label.
        okButton.setOnAction(event -> hideStage());

        HBox hBox = new HBox();
        hBox.getChildren().add(listView);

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

        setOnAction(event -> {
            ToggleButton button = (ToggleButton) event.getSource();
            if (stage.isShowing()) {
                stage.hide();
            } else {
                // Manually position the popup just below the button
                Scene scene1 = button.getScene();
                Point2D windowCoord = new Point2D(scene1.getWindow().getX(), scene1.getWindow().getY());
                Point2D sceneCoord = new Point2D(scene1.getX(), scene1.getY());
                Point2D nodeCoord = button.localToScene(0, 0);
                // Screen position is the window origin plus the scene offset inside the window
                // plus the button position in the scene; a window at (100, 50), scene offset (0,
                // 22) and button at (10, 5) with height 25 put the popup at (110, 102), just below
                // the button.
                stage.setX(windowCoord.getX() + sceneCoord.getX() + nodeCoord.getX());
                stage.setY(windowCoord.getY() + sceneCoord.getY() + nodeCoord.getY() + button.getHeight());
                stage.show();
                okButton.requestFocus();
            }
        });

        textProperty().bind(new StringBinding() {
            {
                // Binding to the selected-item property makes the label recompute whenever the
                // selection changes.
                bind(listView.getSelectionModel().selectedItemProperty());
            }

            @Override
            protected String computeValue() {
                // With title "Type" and selected item "Node" the label reads "Type = Node"; with
                // nothing selected it is just "Type".
                if (listView.getSelectionModel().getSelectedItem() != null) {
                    if (listView.getConverter() != null) {
                        return title + " = " + listView.getConverter().toString(listView.getSelectionModel().getSelectedItem());
                    } else {
                        return title + " = " + listView.getSelectionModel().getSelectedItem().toString();
                    }
                }
                return title;
            }
        });

        new ExecuteOnNotNull<Scene>(sceneProperty()) {
            @Override
            public void run() {
                // Makes the popup owned by the window hosting this button; it reads getScene(), so
                // the scene must already be set when this runs.
                stage.initOwner(ListFilterView.this.getScene().getWindow());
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
        // An empty selection model means the filter has no value yet.
        return !listView.getSelectionModel().isEmpty();
    }
}
