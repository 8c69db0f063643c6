package be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology.webmap;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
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
 * Map page in a WebView. Java drives the page through executeScript calls on document functions;
 * the page calls back through the 'app' bridge object.
 */
public class ClusteringWebMap extends BorderPane {
    private static final Logger LOG = LoggerFactory.getLogger(ClusteringWebMap.class);

    static {
        // A JVM-wide setting made once at class load, so it applies to every network connection in
        // the process, not just this map.
        System.setProperty("java.net.useSystemProxies", "true");
    }
    private Timeline locationUpdateTimeline;

    private boolean updatingRectangle = false;

    /**
     * Embedded web view component.
     */
    private final WebView webView;

    /**
     * Embedded web view engine's component.
     */
    final WebEngine webEngine;
    boolean initialized = false;

    /**
     * Strong reference to the bridge object registered in the page, so it is not collected.
     */
    private JavaToMapBindingApp bridge;

    private final List<ClusteringWebMapListener> listeners = new ArrayList<>();

    /**
     * Constructs JavaFX WebView component with Map.
     */
    public ClusteringWebMap() {
        // Create WebView component
        webView = new WebView();
        webEngine = webView.getEngine();


        // Handle web view engine's state change listener
        webEngine.getLoadWorker().stateProperty().addListener((ChangeListener<Worker.State>) (ov, oldState, newState) -> {
            // The bridge and initialize() wait for a successful load. Before that the page's
            // functions do not exist, and a failed load never sets initialized.
            if (newState == Worker.State.SUCCEEDED) {
                JSObject win = (JSObject) webEngine.executeScript("window");
                // bind local 'app' variable in the page with bridge object (java bridge)
                bridge = new JavaToMapBindingApp();
                win.setMember("app", bridge);
                // 'app' is set before initialize() runs, so the page can already call back into
                // Java while it initializes.
                webEngine.executeScript("initialize()");
                initialized = true;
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

        // A ToggleGroup allows deselecting the current button. With nothing selected, none of the
        // branches run and the map keeps its type.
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
            // Debounce: every edit cancels the pending search, so only the text present 400 ms
            // after the last keystroke is searched.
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

    /**
     * The id is pasted into the script unquoted, so it must already be a valid JS expression, such
     * as a number. runLater lets any thread call this, because executeScript has to run on the FX
     * thread.
     */
    public void addMarker(String id, double lat, double lon) {
        Platform.runLater(() -> webEngine.executeScript("document.addMarker(" + id + "," + lat + ", " + lon + ")"));
    }

    public void removeMarker(String id) {
        Platform.runLater(() -> webEngine.executeScript("document.removeMarker(" + id + ")"));
    }

    public void clearMarkers() {
        Platform.runLater(() -> webEngine.executeScript("document.clearMarkers()"));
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
         * Called from the page's JavaScript. Listeners are notified in the order they were added.
         */
        public void onMarkerClicked(String id){
            listeners.forEach(listener -> listener.onMarkerClicked(id));
        }

        public void onBoundsChanged(double minLat, double maxLat, double minLon, double maxLon){
            listeners.forEach(listener -> listener.onBoundsChanged(minLat, maxLat, minLon, maxLon));
        }

        /**
         * Permit message logging from Web View
         * @param message The message from HTML
         */
        @SuppressWarnings("UnusedDeclaration")
        public void log(String message) {
            LOG.info(message);
        }
    }

    public interface ClusteringWebMapListener {
        void onMarkerClicked(String id);
        void onBoundsChanged(double minLat, double maxLat, double minLon, double maxLon);
    }

    /**
     * There is no duplicate check, so a listener added twice is notified twice.
     */
    public void addListener(ClusteringWebMapListener listener){
        listeners.add(listener);
    }
}
