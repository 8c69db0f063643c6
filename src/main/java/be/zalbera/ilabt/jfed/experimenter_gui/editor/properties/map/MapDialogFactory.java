/*
 * Builds and shows three modal pickers and blocks in showAndWait until the window closes. Each
 * returns what was picked, or null if the window was closed without a pick. The image-map and
 * node-map pickers share small static helpers. findByUrn matches plan regions to offered nodes,
 * nodeName gives a display name, and coordinates turns a node's location strings into numbers. The
 * factory keeps no state between calls. The API key for the map view is read from a classpath
 * properties file on every node-map call.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.map;

import be.zalbera.ilabt.jfed.experimenter_gui.config.ImageMap;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.rspec.model.NodeLocation;
import be.zalbera.ilabt.jfed.ui.javafx.util.StageUtils;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.lynden.gmapsfx.GoogleMapView;
import com.lynden.gmapsfx.javascript.event.UIEventType;
import com.lynden.gmapsfx.javascript.object.GoogleMap;
import com.lynden.gmapsfx.javascript.object.LatLong;
import com.lynden.gmapsfx.javascript.object.LatLongBounds;
import com.lynden.gmapsfx.javascript.object.MapOptions;
import com.lynden.gmapsfx.javascript.object.MapTypeIdEnum;
import com.lynden.gmapsfx.javascript.object.Marker;
import com.lynden.gmapsfx.javascript.object.MarkerOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.StringConverter;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the modal map dialogs of the node properties dialog: the map of the testbeds of a resource class, a
 * testbed's floor plan with its nodes (image map), and the map of a testbed's nodes. Each returns what the user
 * picked, or null when the dialog is closed without a choice.
 * <p>
 * The geographic maps are Google maps, whose script comes from the internet: without it the map area stays
 * empty, and the nodes can still be picked from the list under the map.
 */
@Singleton
public class MapDialogFactory {
    private static final Logger LOG = LoggerFactory.getLogger(MapDialogFactory.class);

    private static final String PROP_GOOGLE_APIKEY = "google.apiKey";
    private static final String API_KEYS_PROPERTIES = "/api-keys.properties";

    @Inject
    public MapDialogFactory() {
    }

    /**
     * With a parent window the stage blocks only that window. Without one it blocks the whole
     * application.
     */
    private static Stage createStage(@Nullable Window parent, String title, Parent root) {
        Stage stage = new Stage();
        StageUtils.setJFedStageIcons(stage);
        if (parent != null) {
            stage.initOwner(parent);
            stage.initModality(Modality.WINDOW_MODAL);
        } else {
            stage.initModality(Modality.APPLICATION_MODAL);
        }
        stage.setTitle(title);
        stage.setScene(new Scene(root));
        return stage;
    }

    @Nullable
    public Resource showTestbedMapDialog(@Nullable Window parent, JFedGuiConfig config, ResourceClass resourceClass) {
        // The FXML is looked up next to TestbedsMapDialog. A load failure is rethrown unchecked,
        // so the caller gets no null result for it.
        FXMLLoader loader = new FXMLLoader(TestbedsMapDialog.class.getResource("TestbedsMapDialog.fxml"));
        Parent root;
        try {
            root = loader.load();
        } catch (IOException e) {
            throw new RuntimeException("Could not load TestbedsMapDialog.fxml", e);
        }
        TestbedsMapDialog controller = loader.getController();
        controller.setCmiManager(resourceClass);

        // The title uses the class hrn, or its id when hrn is null. showAndWait returns only after
        // the window closes, and only then is the controller's result read.
        createStage(parent, "Testbeds offering " + (resourceClass.getHrn() != null ? resourceClass.getHrn() : resourceClass.getId()), root).showAndWait();
        return controller.getResult();
    }

    /**
     * Shows the floor plan of a testbed. Each region of the image stands for a node URN; clicking a region of a
     * listed node picks that node.
     */
    @Nullable
    public JFedGuiConfig.ComponentInfo showNodeImageMapDialog(@Nullable Window parent, ImageMap<GeniUrn> imageMap,
                                                              ObservableList<JFedGuiConfig.ComponentInfo> componentInfos) {
        // A one-element array lets the click handlers, which must capture effectively final
        // variables, hand the picked node back to this method.
        final JFedGuiConfig.ComponentInfo[] result = new JFedGuiConfig.ComponentInfo[1];

        Pane imagePane = new Pane();
        ImageView imageView = new ImageView(new Image(imageMap.getImageUrl().toExternalForm()));
        imagePane.getChildren().add(imageView);

        Label selectedLabel = new Label("Click a node on the map.");
        BorderPane root = new BorderPane(new ScrollPane(imagePane));
        Stage stage = createStage(parent, "Select a node", root);

        for (Map.Entry<ImageMap.Bounds, GeniUrn> region : imageMap.getSelectableRegions().entrySet()) {
            JFedGuiConfig.ComponentInfo componentInfo = findByUrn(componentInfos, region.getValue());
            ImageMap.Bounds b = region.getKey();
            // Bounds are corners and the rectangle takes origin plus size. For min (10, 20) and
            // max (50, 80) it is placed at (10, 20) with size 40 x 60.
            Rectangle rectangle = new Rectangle(b.getMinX(), b.getMinY(), b.getMaxX() - b.getMinX(), b.getMaxY() - b.getMinY());
            rectangle.setFill(Color.TRANSPARENT);
            if (componentInfo == null) {
                // A node of the plan that is not offered now cannot be picked.
                rectangle.setStroke(Color.GRAY);
                rectangle.setDisable(true);
            } else {
                // Green marks an available node and red one that is not, but both can be picked.
                // Hovering shows the node's name and a click picks it and closes the window.
                rectangle.setStroke(componentInfo.isAvailable() ? Color.GREEN : Color.RED);
                rectangle.setOnMouseEntered(e -> selectedLabel.setText(nodeName(componentInfo)));
                rectangle.setOnMouseClicked(e -> {
                    result[0] = componentInfo;
                    stage.close();
                });
            }
            imagePane.getChildren().add(rectangle);
        }

        HBox bottom = new HBox(10.0, selectedLabel);
        bottom.setPadding(new Insets(5.0));
        root.setBottom(bottom);

        stage.showAndWait();
        // Stays null when the window is closed without clicking a region.
        return result[0];
    }

    /**
     * Shows the nodes that have a location on a map; a node is picked by clicking its marker, or from the list
     * under the map.
     */
    @Nullable
    public JFedGuiConfig.ComponentInfo showNodeMapDialog(@Nullable Window parent,
                                                         ObservableList<JFedGuiConfig.ComponentInfo> componentInfos) {
        final JFedGuiConfig.ComponentInfo[] result = new JFedGuiConfig.ComponentInfo[1];

        // Only nodes whose location parses to numbers are kept. The rest appear neither as markers
        // nor in the combo box under the map.
        List<JFedGuiConfig.ComponentInfo> located = new ArrayList<>();
        for (JFedGuiConfig.ComponentInfo ci : componentInfos) {
            if (coordinates(ci) != null)
                located.add(ci);
        }

        GoogleMapView mapView = new GoogleMapView("en", readGoogleApiKey());
        ComboBox<JFedGuiConfig.ComponentInfo> nodesComboBox = new ComboBox<>();
        nodesComboBox.getItems().setAll(located);
        // The converter only supplies display text; the combo box is not editable, so fromString
        // is not relied on.
        nodesComboBox.setConverter(new StringConverter<JFedGuiConfig.ComponentInfo>() {
            @Override
            public String toString(JFedGuiConfig.ComponentInfo ci) {
                return ci == null ? "" : nodeName(ci);
            }

            @Override
            public JFedGuiConfig.ComponentInfo fromString(String string) {
                return null;
            }
        });
        Button selectButton = new Button("Select node");
        // Select stays disabled until a node is chosen, so the result is never set to null by the
        // button.
        selectButton.disableProperty().bind(nodesComboBox.getSelectionModel().selectedItemProperty().isNull());

        HBox bottom = new HBox(10.0, new Label("Node:"), nodesComboBox, selectButton);
        bottom.setAlignment(Pos.CENTER_LEFT);
        bottom.setPadding(new Insets(5.0));
        BorderPane root = new BorderPane(mapView);
        root.setBottom(bottom);
        root.setPrefSize(800, 600);
        Stage stage = createStage(parent, "Select a node", root);

        // Only this button sets the result. Clicking a marker merely selects the node in the combo
        // box, and the user still has to press Select.
        selectButton.setOnAction(e -> {
            result[0] = nodesComboBox.getSelectionModel().getSelectedItem();
            stage.close();
        });

        // Called only once the Google script has loaded.
        mapView.addMapInializedListener(() -> {
            // The map first opens on a fixed center and zoom 2. fitBounds below then zooms to the
            // markers when there are any.
            MapOptions mapOptions = new MapOptions();
            mapOptions.mapType(MapTypeIdEnum.ROADMAP).center(new LatLong(47.56, 12.0)).zoom(2)
                    .zoomControl(true).scaleControl(true);
            GoogleMap map = mapView.createMap(mapOptions);
            LatLongBounds bounds = new LatLongBounds();
            // coordinates is called again here, inside the listener, because LatLong objects can
            // only be made once the map script runs.
            for (JFedGuiConfig.ComponentInfo ci : located) {
                double[] c = coordinates(ci);
                LatLong position = new LatLong(c[0], c[1]);
                bounds.extend(position);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(position);
                markerOptions.title(nodeName(ci));
                Marker marker = new Marker(markerOptions);
                map.addMarker(marker);
                // Each marker's handler captures its own ComponentInfo, so a click selects exactly
                // that node in the list.
                map.addUIEventHandler(marker, UIEventType.click, obj -> nodesComboBox.getSelectionModel().select(ci));
            }
            if (!located.isEmpty())
                map.fitBounds(bounds);
        });

        stage.showAndWait();
        return result[0];
    }

    @Nullable
    private static JFedGuiConfig.ComponentInfo findByUrn(List<JFedGuiConfig.ComponentInfo> componentInfos, GeniUrn urn) {
        for (JFedGuiConfig.ComponentInfo ci : componentInfos) {
            if (Objects.equals(ci.getUrn(), urn))
                return ci;
        }
        return null;
    }

    /**
     * Falls back from the name to the URN text, and to "?" when both are missing.
     */
    private static String nodeName(JFedGuiConfig.ComponentInfo ci) {
        if (ci.getName() != null)
            return ci.getName();
        return ci.getUrn() == null ? "?" : ci.getUrn().toString();
    }

    /** Latitude and longitude of the node, or null. (LatLong objects can only be made once the map script runs.) */
    @Nullable
    private static double[] coordinates(JFedGuiConfig.ComponentInfo ci) {
        // A missing location, or a missing latitude or longitude, gives null. Example: latitude
        // "50.5" and longitude "4.0" give {50.5, 4.0}.
        NodeLocation location = ci.getLocation();
        if (location == null || location.getLatitude() == null || location.getLongitude() == null)
            return null;
        try {
            return new double[]{Double.parseDouble(location.getLatitude()), Double.parseDouble(location.getLongitude())};
        } catch (NumberFormatException e) {
            // Text that is not a number only gets a debug log entry and the node is left off the
            // map.
            LOG.debug("Node {} has an unreadable location {}", ci.getUrn(), location);
            return null;
        }
    }

    @Nullable
    private static String readGoogleApiKey() {
        Properties prop = new Properties();
        // A missing resource file leaves the properties empty. A read failure is logged with a
        // warning and not rethrown. In both cases the method returns null.
        try (InputStream in = MapDialogFactory.class.getResourceAsStream(API_KEYS_PROPERTIES)) {
            if (in != null)
                prop.load(in);
        } catch (IOException e) {
            LOG.warn("Could not read " + API_KEYS_PROPERTIES, e);
        }
        return prop.getProperty(PROP_GOOGLE_APIKEY, null);
    }
}
