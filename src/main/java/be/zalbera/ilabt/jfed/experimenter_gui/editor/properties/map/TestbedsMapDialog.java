/*
 * Lets the user pick one testbed of a resource class by clicking its marker on a clustered Google
 * Map, and holds that pick as the dialog result. FXML calls initialize, which reads the API key,
 * creates the map view and binds the select button. The map itself is built only when two things
 * have both happened, in either order: the map view has reported it is ready (mapInitialized) and
 * a resource class has been supplied (setCmiManager). A marker click fills the labels and
 * selectedResource, which enables the button. The button handler copies that resource to result
 * and closes the window.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.map;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;

import com.lynden.gmapsfx.ClusteredGoogleMapView;
import com.lynden.gmapsfx.MapComponentInitializedListener;
import com.lynden.gmapsfx.javascript.event.UIEventType;
import com.lynden.gmapsfx.javascript.object.ClusteredGoogleMap;
import com.lynden.gmapsfx.javascript.object.LatLong;
import com.lynden.gmapsfx.javascript.object.LatLongBounds;
import com.lynden.gmapsfx.javascript.object.MapOptions;
import com.lynden.gmapsfx.javascript.object.MapTypeIdEnum;
import com.lynden.gmapsfx.javascript.object.Marker;
import com.lynden.gmapsfx.javascript.object.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog controller.
 * <p>
 * Shows the testbeds of a resource class on a Google Map. The Google API key is read from
 * the api-keys properties resource.
 */
public class TestbedsMapDialog implements MapComponentInitializedListener {

    ////////////////////////////
    // STATIC FINAL VARIABLES //
    ////////////////////////////

    private static final Logger LOG = LoggerFactory.getLogger(TestbedsMapDialog.class);

    /**
     * Key whose value is the Google Maps API key; if it is missing from the file, null is passed
     * to the map view.
     */
    private static final String PROP_GOOGLE_APIKEY = "google.apiKey";
    /**
     * Loaded from the classpath root with Class.getResourceAsStream.
     */
    private static final String API_KEYS_PROPERTIES = "/api-keys.properties";

    //////////////
    // UI STUFF //
    //////////////

    private ClusteredGoogleMapView mapView;
    /**
     * Set only by mapInitialized; it gates tryInitializeMap together with resourceClass.
     */
    private boolean mapViewIsInitialized = false;

    /////////////////////
    // NORMAL VARIABLES //
    /////////////////////

    @FXML
    private BorderPane root;

    @FXML
    private Label testbedNameLabel;
    @FXML
    private Label testbedCountryLabel;

    @FXML
    private Button selectTestbedButton;

    /**
     * Assigned only once tryInitializeMap gets past both guards, so it stays null before that.
     */
    private ClusteredGoogleMap map;

    private ResourceClass resourceClass = null;
    /**
     * Holds the resource whose marker was clicked last; while it is null the select button stays
     * disabled.
     */
    private final ObjectProperty<Resource> selectedResource = new SimpleObjectProperty<>();

    // this is the result
    private Resource result = null;

    //////////////////////////
    // INITIALIZE CONTROLLER//
    //////////////////////////

    @FXML
    private void initialize() {

        Properties prop = new Properties();

        // The try-with-resources block closes the stream; a read failure is rethrown unchecked, so
        // the controller fails to initialise.
        try (InputStream in = getClass().getResourceAsStream(API_KEYS_PROPERTIES)) {
            prop.load(in);
        } catch (IOException e) {
            throw new RuntimeException("Something went wrong fetching the API keys file: " + e.getMessage(), e);
        }

        mapView = new ClusteredGoogleMapView("en",
                prop.getProperty(PROP_GOOGLE_APIKEY, null));

        // The listener is registered here so that mapInitialized can mark the view ready later.
        mapView.addMapInializedListener(this);

        root.setCenter(mapView);

        // The binding keeps the button disabled until a marker click sets selectedResource.
        selectTestbedButton.disableProperty().bind(selectedResource.isNull());

    }

    /**
     * Called when map is initialized
     */
    @Override
    public void mapInitialized() {
        mapViewIsInitialized = true;
        // Covers the case where the resource class was supplied before the map view was ready.
        tryInitializeMap();
    }

    /**
     * Returns without doing anything until both the resource class and the ready map view are
     * present, so the map is built by whichever of the two callers arrives second.
     */
    private void tryInitializeMap() {

        if (resourceClass == null) {
            return;
        }
        if (!mapViewIsInitialized) {
            return;
        }

        MapOptions mapOptions = new MapOptions();

        mapOptions.mapType(MapTypeIdEnum.ROADMAP)
                .center(new LatLong(47.56, 372.00))
                .overviewMapControl(true)
                .panControl(true)
                .rotateControl(true)
                .scaleControl(true)
                .streetViewControl(true)
                .zoomControl(true)
                .zoom(2);

        map = mapView.createMap(mapOptions);
        // A small cluster grid, so markers are merged into a cluster only when they sit close
        // together on screen.
        map.getMarkerClusterer().setGridSize(20);

        LatLongBounds bounds = new LatLongBounds();

        for (Resource curResource : resourceClass.getResources()) {
            Server auth = curResource.getServer();
            // A resource whose server has no location gets no marker, so it cannot be selected on
            // this map.
            if (auth.getLocation() != null) {
                LatLong authLatLong = new LatLong(auth.getLocation().getLatitude(), auth.getLocation().getLongitude());
                bounds.extend(authLatLong);

                MarkerOptions authMarkerOptions = new MarkerOptions();
                authMarkerOptions.position(authLatLong);
                authMarkerOptions.title(auth.getName());
                Marker authMarker = new Marker(authMarkerOptions);
                LOG.info("Adding marker {} at location {}", auth.getName(), auth.getLocation());

                map.addClusterableMarker(authMarker);

                // Each handler captures its own loop resource, so a click selects the testbed
                // behind that marker.
                map.addUIEventHandler(authMarker, UIEventType.click, obj -> selectTestbed(curResource));
            }
        }
    }

    /**
     * Pans to the server's location and fills the labels. The address part is added only when it
     * is non-null, e.g. "Country: <country>  Address: <address>", otherwise just "Country:
     * <country>". Setting selectedResource last enables the select button.
     */
    private void selectTestbed(Resource resource) {
        Server auth = resource.getServer();
        map.panTo(new LatLong(auth.getLocation().getLatitude(), auth.getLocation().getLongitude()));
        testbedNameLabel.setText(auth.getName());
        String address = (auth.getLocation().getAddress() != null) ? "  Address: " + auth.getLocation().getAddress() : "";
        testbedCountryLabel.setText("Country: " + auth.getLocation().getCountry() + address);

        selectedResource.setValue(resource);
    }

    //////////////////
    //PUBLIC METHODS//
    //////////////////

    public void setCmiManager(ResourceClass resourceClass) {
        this.resourceClass = resourceClass;
        // Covers the case where the map view was ready before the resource class arrived.
        tryInitializeMap();
    }

    ///////////////
    // UI EVENTS //
    ///////////////

    @FXML
    private void selectTestbed() {
        // This is the value getResult returns once the window has closed.
        result = selectedResource.get();
        ((Stage) selectTestbedButton.getScene().getWindow()).close();
    }

    //////////////////
    // ACCESSORS I  //
    //////////////////

    public Resource getResult() {
        // Stays null unless the select button closed the dialog.
        return result;
    }

}
