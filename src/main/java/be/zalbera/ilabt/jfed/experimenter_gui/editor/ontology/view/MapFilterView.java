/*
 * Lets the user pick a latitude and longitude box for filtering, from a toggle button that opens
 * an undecorated popup window just under it. The popup holds four numeric spinners and a
 * DrawingWebMap. Spinner changes redraw the map rectangle, and a rectangle drawn on the map
 * rewrites the spinners, with the updatingRectangle flag stopping the echo. The button text is
 * bound to the four values and sums up whichever bounds are not open. Subclasses read the bounds
 * through read-only properties, and isValid needs each minimum to be strictly below its maximum.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology.view;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology.webmap.DrawingWebMap;
import be.zalbera.ilabt.jfed.util.ExecuteOnNotNull;

import java.text.DecimalFormat;
import java.text.ParseException;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.StringConverter;

public abstract class MapFilterView extends FilterCriteriaView {
    /**
     * "#.####" prints at most four fraction digits and drops trailing zeros, so 50.123456 shows as
     * "50.1235" and 12.0 as "12". It backs both the spinner converter and the button text.
     */
    private static final DecimalFormat FOUR_DIGIT_DECIMALFORMAT = new DecimalFormat("#.####");
    /**
     * Converts between typed spinner text and Double values. Null or blank text gives null.
     * DecimalFormat.parse reads only a leading number, so "12abc" yields 12. Text with no leading
     * number raises a ParseException, which is rethrown unchecked.
     */
    private static final StringConverter<Double> FOUR_DIGIT_DOUBLE_STRINGCONVERTER = new StringConverter<Double>() {
        @Override
        public String toString(Double value) {
            if (value == null)
                return "";
            return FOUR_DIGIT_DECIMALFORMAT.format(value);
        }

        @Override
        public Double fromString(String value) {
            try {
                if (value == null) {
                    return null;
                }

                value = value.trim();

                if (value.length() < 1) {
                    return null;
                }

                return FOUR_DIGIT_DECIMALFORMAT.parse(value).doubleValue();
            } catch (ParseException ex) {
                throw new RuntimeException(ex);
            }
        }
    };

    /**
     * Each is the value property of one spinner, exposed read-only. Callers can observe the
     * bounds, while edits come only through the spinners or the map rectangle.
     */
    protected final ReadOnlyObjectProperty<Double> minLat;
    protected final ReadOnlyObjectProperty<Double> maxLat;
    protected final ReadOnlyObjectProperty<Double> minLon;
    protected final ReadOnlyObjectProperty<Double> maxLon;

    /**
     * The same fixed label serves the button text, getTitle and getName.
     */
    private final String title = "Location";
    private final SpinnerValueFactory.DoubleSpinnerValueFactory minLatValueFactory;
    private final SpinnerValueFactory.DoubleSpinnerValueFactory maxLatValueFactory;
    private final SpinnerValueFactory.DoubleSpinnerValueFactory minLonValueFactory;
    private final SpinnerValueFactory.DoubleSpinnerValueFactory maxLonValueFactory;
    private Stage stage;
    private Spinner<Double> minLatField;
    private Spinner<Double> maxLatField;
    private Spinner<Double> minLonField;
    private Spinner<Double> maxLonField;
    private final DrawingWebMap drawingWebMap;
    private Button okButton;
    /**
     * True while the map's rectangle is being copied into the spinners. During that copy
     * webMapListener ignores the four spinner changes, instead of pushing rectangles that mix new
     * and old bounds back to the map.
     */
    private boolean updatingRectangle = false;

    public MapFilterView() {
        super();

        // Ok, this view looks quite complicated ...
        // The reason is that we want the Stage to look like a popup menu
        // We do that by binding a popup Stage to the view (this FilterCriteriaView is a toggle button, so the
        // Stage can be bound to it.

        stage = new Stage(StageStyle.TRANSPARENT);

        StackPane layout = new StackPane();

        VBox popupVBox = new VBox(5.0);

        // Latitude spinners span -90 to 90 and start at -45 and 45. Longitude spinners span -180
        // to 180 and start at -90 and 90. Each steps by 1 per arrow click, and these starting
        // values give the default button text.
        minLatValueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(-90, 90, -45, 1);
        minLatValueFactory.setConverter(FOUR_DIGIT_DOUBLE_STRINGCONVERTER);
        minLatField = new Spinner<>(minLatValueFactory);
        minLatField.setEditable(true);
        minLat = minLatField.valueProperty();

        maxLatValueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(-90, 90, 45, 1);
        maxLatValueFactory.setConverter(FOUR_DIGIT_DOUBLE_STRINGCONVERTER);
        maxLatField = new Spinner<>(maxLatValueFactory);
        maxLatField.setEditable(true);
        maxLat = maxLatField.valueProperty();

        minLonValueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(-180, 180, -90, 1);
        minLonValueFactory.setConverter(FOUR_DIGIT_DOUBLE_STRINGCONVERTER);
        minLonField = new Spinner<>(minLonValueFactory);
        minLonField.setEditable(true);
        minLon = minLonField.valueProperty();

        maxLonValueFactory = new SpinnerValueFactory.DoubleSpinnerValueFactory(-180, 180, 90, 1);
        maxLonValueFactory.setConverter(FOUR_DIGIT_DOUBLE_STRINGCONVERTER);
        maxLonField = new Spinner<>(maxLonValueFactory);
        maxLonField.setEditable(true);
        maxLon = maxLonField.valueProperty();

        okButton = new Button("OK");
        // OK only hides the popup. The spinner values are already live in the exposed properties,
        // so nothing is committed here.
        okButton.setOnAction(actionEvent -> hideStage());

        HBox hBoxLat = new HBox();
        hBoxLat.getChildren().addAll(new Label("Latitude: "), new Label("Min: "), minLatField, new Label("Max: "), maxLatField);

        HBox hBoxLon = new HBox();
        hBoxLon.getChildren().addAll(new Label("Longitude: "), new Label("Min: "), minLonField, new Label("Max: "), maxLonField);

        // The map shares the popup with the spinners and is kept in step with them by the two
        // listeners at the end of the constructor.
        drawingWebMap = new DrawingWebMap();
        drawingWebMap.setPrefHeight(400.0);
        drawingWebMap.setPrefWidth(600.0);

        HBox hBox2 = new HBox();
        hBox2.setAlignment(Pos.CENTER_RIGHT);
        hBox2.getChildren().addAll(okButton);

        popupVBox.setPadding(new Insets(5));
        popupVBox.getChildren().addAll(hBoxLat, hBoxLon, drawingWebMap, hBox2);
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
                // The popup's screen position is the window origin, plus the scene's offset inside
                // the window, plus the button's position in the scene. Adding the button height
                // puts the popup just below the button. With the window at (100, 50), the scene at
                // (8, 31), the button at (20, 10) and a height of 25, the popup opens at (128,
                // 116).
                Point2D windowCoord = new Point2D(scene1.getWindow().getX(), scene1.getWindow().getY());
                Point2D sceneCoord = new Point2D(scene1.getX(), scene1.getY());
                Point2D nodeCoord = button.localToScene(0.0, 0.0);
                stage.setX(windowCoord.getX() + sceneCoord.getX() + nodeCoord.getX());
                stage.setY(windowCoord.getY() + sceneCoord.getY() + nodeCoord.getY() + button.getHeight());

                stage.show();
                // Right after the popup shows, focus goes to OK rather than to the first spinner's
                // editor.
                okButton.requestFocus();
            }
        });

        // Clears the toggle whenever the popup closes, whether by OK, by pressing the button again
        // or by any other hide, so the selection follows visibility.
        stage.setOnHidden(windowEvent -> setSelected(false));

        // the button text is generated based on the values of the filters
        textProperty().bind(new StringBinding() {
            {
                bind(minLat);
                bind(maxLat);
                bind(minLon);
                bind(maxLon);
            }

            @Override
            protected String computeValue() {
                String result = title + " ";

                boolean hasLat = true;
                // A latitude bound at or beyond ±90, or a longitude bound at or beyond ±180, counts
                // as open and is left out. With the defaults the text reads
                // "Location lat: [-45, 45]° lon: [-90, 90]°".
                if (minLat.get() > -90 && maxLat.get() < 90)
                    result += "lat: [" + FOUR_DIGIT_DECIMALFORMAT.format(minLat.get()) + ", " + FOUR_DIGIT_DECIMALFORMAT.format(maxLat.get()) + "]°";
                else if (minLat.get() > -90)
                    result += "lat: >= " + FOUR_DIGIT_DECIMALFORMAT.format(minLat.get()) + "°";
                else if (maxLat.get() < 90)
                    result += "lat: <= " + FOUR_DIGIT_DECIMALFORMAT.format(maxLat.get()) + "°";
                else
                    hasLat = false;

                // hasLat only adds the space between the two parts. With latitude open, minLon at
                // 5 and maxLon at 180, the text is "Location lon: >= 5°".
                if (hasLat)
                    result += " ";

                if (minLon.get() > -180 && maxLon.get() < 180)
                    result += "lon: [" + FOUR_DIGIT_DECIMALFORMAT.format(minLon.get()) + ", " + FOUR_DIGIT_DECIMALFORMAT.format(maxLon.get()) + "]°";
                else if (minLon.get() > -180)
                    result += "lon: >= " + FOUR_DIGIT_DECIMALFORMAT.format(minLon.get()) + "°";
                else if (maxLon.get() < 180)
                    result += "lon: <= " + FOUR_DIGIT_DECIMALFORMAT.format(maxLon.get()) + "°";

                return result;
            }
        });

        new ExecuteOnNotNull<Scene>(this.sceneProperty()) {
            @Override
            public void run() {
                // initOwner must run before the popup is first shown. The owner is the window
                // holding this button, which is reachable only once the button has a scene.
                stage.initOwner(getScene().getWindow());
            }
        };


        // A change to any one bound rebuilds the whole rectangle from all four current values and
        // hands it to the map.
        InvalidationListener webMapListener = observable -> {
            if (updatingRectangle) {
                return;
            }
            drawingWebMap.setRectangle(new DrawingWebMap.MapRectangle(minLat.get(), maxLat.get(), minLon.get(), maxLon.get()));
        };
        minLat.addListener(webMapListener);
        maxLat.addListener(webMapListener);
        minLon.addListener(webMapListener);
        maxLon.addListener(webMapListener);
        webMapListener.invalidated(null); // invoke once for initial values

        // Copies a rectangle drawn on the map back into the spinners while the updatingRectangle
        // flag is raised. A null rectangle leaves the spinners as they are.
        drawingWebMap.rectangleProperty().addListener((InvalidationListener) observable -> {
            updatingRectangle = true;

            if (drawingWebMap.getRectangle() != null) {
                minLatField.getValueFactory().setValue(drawingWebMap.getRectangle().getMinLat());
                maxLatField.getValueFactory().setValue(drawingWebMap.getRectangle().getMaxLat());
                minLonField.getValueFactory().setValue(drawingWebMap.getRectangle().getMinLon());
                maxLonField.getValueFactory().setValue(drawingWebMap.getRectangle().getMaxLon());
            }

            updatingRectangle = false;
        });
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
        // Both ranges must be strictly ordered. Equal bounds, such as minLat 10 and maxLat 10,
        // make the filter invalid, as does a minimum above its maximum.
        return minLat.get() < maxLat.get() && minLon.get() < maxLon.get();
    }

    /**
     * These getters return the spinner values as they stand. The property accessors hand out the
     * same read-only properties that subclasses use.
     */
    public Double getMinLat() {
        return minLat.get();
    }

    public ReadOnlyObjectProperty<Double> minLatProperty() {
        return minLat;
    }

    public Double getMaxLat() {
        return maxLat.get();
    }

    public ReadOnlyObjectProperty<Double> maxLatProperty() {
        return maxLat;
    }

    public Double getMinLon() {
        return minLon.get();
    }

    public ReadOnlyObjectProperty<Double> minLonProperty() {
        return minLon;
    }

    public Double getMaxLon() {
        return maxLon.get();
    }

    public ReadOnlyObjectProperty<Double> maxLonProperty() {
        return maxLon;
    }
}
