/*
 * A filter criterion shown as a button whose click opens a small borderless popup with a drop-down
 * of the given values, placed just below the button. The button text shows the title alone, or
 * "title = value" once a value is picked. The OK button hides the popup, and clicking the button
 * again also hides it. The criterion counts as valid only while a value is selected.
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

public abstract class ListFilterView<T> extends FilterCriteriaView {

    private SimpleObjectProperty<T> value;

    private final String title;

    private final Stage stage;

    private final ComboBox<T> listView;

    private final Button okButton;

    public ListFilterView(String title, Collection<T> values, @Nullable StringConverter<T> converter){

        this.title = title;

        stage = new Stage(StageStyle.TRANSPARENT);

        StackPane layout = new StackPane();

        VBox popupVBox = new VBox(5);

        listView = new ComboBox<>(FXCollections.observableArrayList(values));
        // The converter may be null, so the text binding below falls back to the item's toString.
        listView.setConverter(converter);

        okButton = new Button("OK");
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

        // Screen position is window origin plus scene offset in the window plus button offset in
        // the scene, with Y also moved down by the button height. For example, window (100,50),
        // scene (8,30), button (20,10) of height 25 puts the popup at (128,115).
        setOnAction(event -> {
            ToggleButton button = (ToggleButton)event.getSource();
            if (stage.isShowing())
                stage.hide();
            else{
                Scene scene1 = button.getScene();
                Point2D windowCoord = new Point2D(scene1.getWindow().getX(), scene1.getWindow().getY());
                Point2D sceneCoord = new Point2D(scene1.getX(), scene1.getY());
                Point2D nodeCoord = button.localToScene(0, 0);
                stage.setX(windowCoord.getX() + sceneCoord.getX() + nodeCoord.getX()
                );
                stage.setY(windowCoord.getY() + sceneCoord.getY() + nodeCoord.getY() + button.getHeight()
                );

                stage.show();

                okButton.requestFocus();
            }
        });

        // Recomputed on every selection change, so with title "Type" and selected item rendered
        // "node" the text becomes "Type = node".
        textProperty().bind(new StringBinding() {
            {
                bind(listView.getSelectionModel().selectedItemProperty());
            }

            @Override
            protected String computeValue() {
                if (listView.getSelectionModel().getSelectedItem() != null)
                    if (listView.getConverter() != null)
                        return title + " = " + listView.getConverter().toString(listView.getSelectionModel().getSelectedItem());
                    else
                        return title + " = " + listView.getSelectionModel().getSelectedItem().toString();
                else
                    return title;
            }

        });

        // Gives the popup the control's window as owner; initOwner is only allowed before the
        // stage is first shown.
        new ExecuteOnNotNull<Scene>(sceneProperty()) {
            @Override
            public void run() {
                //noinspection ConstantConditions
                stage.initOwner(getScene().getWindow());
            }
        };

    }

    /**
     * Also called by the OK button; the selection stays as it is.
     */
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
        // True exactly while the drop-down has a selection, independent of whether the popup is
        // open.
        return !listView.getSelectionModel().isEmpty();
    }

}
