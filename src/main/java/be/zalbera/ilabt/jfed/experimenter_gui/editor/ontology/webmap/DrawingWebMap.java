package be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology.webmap;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;
import javafx.util.Duration;

import netscape.javascript.JSObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Map page in a WebView that keeps a rectangle property in sync with the rectangle drawn on the
 * map, in both directions.
 */
public class DrawingWebMap extends BorderPane {
    private static final Logger LOG = LoggerFactory.getLogger(DrawingWebMap.class);

    static {
        System.setProperty("java.net.useSystemProxies", "true");
    }
    private Timeline locationUpdateTimeline;

    // hack to prevent setting of rectangle to cause map events to cause rectangle value updates
    private boolean updatingRectangle = false;

    /**
     * Embedded web view component.
     */
    private final WebView webView;

    /**
     * Embedded web view engine's component.
     */
    final WebEngine webEngine;
    private boolean initialized = false;

    /**
     * Strong reference to the bridge object registered in the page, so it is not collected.
     */
    private JavaToMapBindingApp bridge;

    /**
     * Constructs JavaFX WebView component with Map.
     */
    public DrawingWebMap() {
        // Create WebView component
        webView = new WebView();
        webEngine = webView.getEngine();

        // Handle web view engine's state change listener
        webEngine.getLoadWorker().stateProperty().addListener((ChangeListener<Worker.State>) (ov, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                JSObject win = (JSObject) webEngine.executeScript("window");
                // bind local 'app' variable in the page with bridge object (java bridge)
                bridge = new JavaToMapBindingApp();
                win.setMember("app", bridge);
                webEngine.executeScript("initialize()");
                // A rectangle set before the page finished loading was only stored. It is pushed
                // to the map here, once the page functions exist.
                initialized = true;

                // update rect if not null
                if (rectangle.get() != null)
                    updateRectangleOnMap();

            }
        });
        // Load page from html resource file
        webEngine.load(getClass().getResource("drawinggooglemap.html").toString());

        // create the map type toggle buttons:

        final ToggleGroup mapTypeGroup = new ToggleGroup();

        final ToggleButton road = new ToggleButton("Road");
        road.setSelected(true);
        road.setToggleGroup(mapTypeGroup);

        final ToggleButton satellite = new ToggleButton("Satellite");
        satellite.setToggleGroup(mapTypeGroup);

        final ToggleButton hybrid = new ToggleButton("Hybrid");
        hybrid.setToggleGroup(mapTypeGroup);

        final ToggleButton terrain = new ToggleButton("Terrain");
        terrain.setToggleGroup(mapTypeGroup);

        mapTypeGroup.selectedToggleProperty().addListener((observable, oldToggle, newToggle) -> {
            if (road.isSelected())
                webEngine.executeScript("document.setMapTypeRoad()");
            else if (satellite.isSelected())
                webEngine.executeScript("document.setMapTypeSatellite()");
            else if (hybrid.isSelected())
                webEngine.executeScript("document.setMapTypeHybrid()");
            else if (terrain.isSelected())
                webEngine.executeScript("document.setMapTypeTerrain()");
        });
        // Add a handler that will respond to alert messages encountered in the web engine
        webEngine.setOnAlert((WebEvent<String> text) -> new Alert(Alert.AlertType.WARNING, text.getData()).show());

        // a text field to search for a place, gets activated after each update
        final TextField searchBox = new TextField();
        searchBox.setPromptText("Search");
        searchBox.textProperty().addListener((observable, oldValue, newValue) -> {
            if (locationUpdateTimeline != null) {
                locationUpdateTimeline.stop();
            }
            Duration initialDelay = new Duration(400);
            // a short delay before the search is performed
            EventHandler<ActionEvent> performSearch = new EventHandler<ActionEvent>() {
                public void handle(ActionEvent actionEvent) {
                    // escape the text so it stays inside the JS string literal
                    String query = searchBox.getText().replace("\\", "\\\\").replace("\"", "\\\"")
                            .replace("\n", "\\n").replace("\r", "\\r");
                    webEngine.executeScript("document.goToLocation(\"" + query +
                            "\")");
                }
            };

            locationUpdateTimeline = new Timeline(
                    new KeyFrame(initialDelay, performSearch)
            );
            locationUpdateTimeline.play();
        });

        final Button zoomIn = new Button("Zoom In");
        zoomIn.setOnAction((ActionEvent e) -> {
            webEngine.executeScript("document.zoomIn()");
        });

        final Button zoomOut = new Button("Zoom Out");
        zoomOut.setOnAction((ActionEvent e) -> {
            webEngine.executeScript("document.zoomOut()");
        });


        // Ignore drag detection on the map view
        webView.setOnDragDetected((MouseEvent event) -> {
            // Do Nothing...
        });

        // Create stylized tool bar at the top of web view
        ToolBar toolBar = new ToolBar();
        toolBar.getStyleClass().add("map-toolbar");

        // add components to the toolbar
        toolBar.getItems().addAll(
                road,satellite,hybrid,terrain,
                createSpacer(),
                new Label("Location:"),
                searchBox,
                zoomIn,
                zoomOut
        );

        // Add the components
        getStyleClass().add("map");
        getStylesheets().add(getClass().getResource("WebMap.css").toString());
        setCenter(webView);
        setTop(toolBar);

    }

    /**
     * Null means no rectangle. Although declared after the constructor, this initializer runs
     * before the constructor body, so the load listener can read it.
     */
    private final ObjectProperty<MapRectangle> rectangle = new SimpleObjectProperty<>(null);

    /**
     * Rounds to four decimal places, about 11 m of latitude. Example: 51.05432198 becomes 51.0543.
     */
    private double roundCoordinate(double coord){
        return Math.round(coord * 10000.0) / 10000.0;
    }

    /**
     * Creates horizontal spacer for tool bars.
     *
     * @return Region
     */
    private Node createSpacer() {
        final Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    public void addMarker(final double lat, final double lon) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                webEngine.executeScript("document.addMarker(" + lat + ", " + lon + ")");
            }
        });
    }

    public void addMarkers() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                webEngine.executeScript("document.addMarkers()");
            }
        });
    }

    /**
     * Adds a rectangle to the map.
     *
     * @param lat1 Min Latitude
     * @param lat2 Max Latitude
     * @param lon1 Min Longitude
     * @param lon2 Max Longitude
     */
    public void addRectangle(double lat1, double lat2, double lon1, double lon2) {
        // Unlike addMarker, this runs the script directly. It must therefore be called on the FX
        // thread and only after the page has loaded, and the same holds for the methods below.
        webEngine.executeScript("document.addRectangle(" + lat1 + ", " + lat2 + ", " + lon1 + ", " + lon2 + ")");
    }

    public void deleteMarkers() {
        webEngine.executeScript("document.deleteOverlays()");
    }

    public void clearRectangle(){
        webEngine.executeScript("document.clearRectangle()");
    }

    public void clearRectangleDrawing(){
        webEngine.executeScript("document.clearRectangleDrawing()");
    }

    /**
     * Immutable value. The constructor does not check that the minimum is below the maximum.
     */
    public static class MapRectangle{
        private final double minLat;
        private final double maxLat;
        private final double minLon;
        private final double maxLon;

        public MapRectangle(double minLat, double maxLat, double minLon, double maxLon) {
            this.minLat = minLat;
            this.maxLat = maxLat;
            this.minLon = minLon;
            this.maxLon = maxLon;
        }

        public double getMinLat() {
            return minLat;
        }

        public double getMaxLat() {
            return maxLat;
        }

        public double getMinLon() {
            return minLon;
        }

        public double getMaxLon() {
            return maxLon;
        }

    }

    /**
     * Bridge between JavaFX and JavaScript in WebView component.
     * An instance of this class will be registered with the 'app' field
     * in JavaScript.
     *
     * Try to make these methods JavaBeans-style for calling routines.
     */
    public class JavaToMapBindingApp {

        /**
         * Called from the page when the user draws or edits the rectangle. The coordinates are
         * stored rounded. Calls made while setRectangle is pushing a value to the map are ignored.
         */
        public void rectangleValueUpdated(double minLat, double maxLat, double minLon, double maxLon){
            if (updatingRectangle)
                return;
            rectangle.setValue(new MapRectangle(roundCoordinate(minLat),roundCoordinate(maxLat),roundCoordinate(minLon), roundCoordinate(maxLon)));
        }

        /**
         * The page cleared its rectangle. Only the property is reset; no script is sent back to
         * the map.
         */
        public void clearRectangle(){
            rectangle.setValue(null);
        }

        /**
         * Logs message from JS to Java console.
         * @param message The message from HTML
         */
        @SuppressWarnings("UnusedDeclaration")
        public void log(String message) {
            LOG.info(message);
        }
    }

    /**
     * Returns null when no rectangle is set.
     */
    public MapRectangle getRectangle() {
        return rectangle.get();
    }

    /**
     * Read-only view. Changes must go through setRectangle so the map is updated as well.
     */
    public ReadOnlyObjectProperty<MapRectangle> rectangleProperty() {
        return rectangle;
    }

    /**
     * Before the page has loaded, the value is only stored and is pushed on load. After that, the
     * argument must be non-null, because updateRectangleOnMap reads its coordinates.
     */
    public void setRectangle(MapRectangle rectangle) {
        this.rectangle.set(rectangle);
        updateRectangleOnMap();
    }

    private void updateRectangleOnMap(){
        if (initialized) {
            // While the flag is set, rectangleValueUpdated drops every callback the page makes
            // during the script. The map's reaction to this programmatic change therefore cannot
            // overwrite the property with a re-rounded value.
            updatingRectangle = true;
            MapRectangle rectangle = this.rectangle.get();
            assert rectangle != null;
            webEngine.executeScript("document.setRectangle("
                    + rectangle.getMinLat()
                    + ", " + rectangle.getMaxLat()
                    + ", " + rectangle.getMinLon()
                    + ", " + rectangle.getMaxLon() + ")");
            // If the script throws, this line is skipped and the flag stays set, so later
            // rectangle updates from the map are ignored.
            updatingRectangle = false;
        }
    }

}
