/*
 * Shows a set of query-result nodes as markers on a clustering web map and lets the user pick one
 * of them. setNodes loads the nodes, fills the combo box and places one marker per located node.
 * The map's callbacks then drive the combo box: a bounds change narrows its list to the nodes in
 * view, and a marker click sets its value. The select button stores the chosen node in the result
 * property and hides the stage, so callers read getResult or observe resultProperty after showing
 * the dialog.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology.controller.NodePropertyOverview;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology.model.query.SparqlService;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology.webmap.ClusteringWebMap;
import be.zalbera.ilabt.jfed.ui.javafx.util.StageUtils;
import be.zalbera.ilabt.jfed.ui.javafx.FXMLUtil;

import com.lynden.gmapsfx.javascript.object.LatLong;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The pane is its own scene root. It also listens to the map it contains, receiving marker clicks
 * and bounds changes.
 */
public class ResultMapDialog extends BorderPane implements ClusteringWebMap.ClusteringWebMapListener {

    private static final Logger LOG = LoggerFactory.getLogger(ResultMapDialog.class);
    @FXML
    private ComboBox<SparqlService.NodeInfo> nodesComboBox;
    @FXML
    private Button selectNodeButton;
    @FXML
    private ClusteringWebMap webMap;
    /**
     * Single source list. Both the filtered view and the marker placement read from it, so it must
     * be replaced in place rather than reassigned.
     */
    private final ObservableList<SparqlService.NodeInfo> nodes = FXCollections.observableArrayList();
    /**
     * Starts with no predicate, so it shows every node until the map first reports its bounds.
     */
    private final FilteredList<SparqlService.NodeInfo> nodesWithinBounds = new FilteredList<>(nodes);
    /**
     * Maps each located node to its displayed marker position. That position can differ slightly
     * from the node's own coordinates when several nodes share a spot.
     */
    private Map<SparqlService.NodeInfo, LatLong> nodeLocations = new HashMap<>();
    /**
     * Stays null until the select button is used, so a dialog closed any other way leaves the
     * result null.
     */
    private ObjectProperty<SparqlService.NodeInfo> result = new SimpleObjectProperty<>(null);
    private final Stage dialogStage;

    public ResultMapDialog() {
        // Must run first, because the FXML injection sets the combo box, button and map that the
        // lines below use.
        FXMLUtil.injectFXML(this);

        nodesComboBox.setConverter(NodePropertyOverview.NODE_INFO_STRING_CONVERTER);
        // Disables the button while nothing is chosen, so the select handler never stores a null
        // result.
        selectNodeButton.disableProperty().bind(nodesComboBox.valueProperty().isNull());

        Scene scene = new Scene(this);
        dialogStage = new Stage();
        StageUtils.setJFedStageIcons(dialogStage);
        dialogStage.setScene(scene);
        dialogStage.setTitle("Map of query results");
        dialogStage.setResizable(true);
    }

    @Override
    public void onMarkerClicked(String id) {
        // Marker ids are component URN strings, as set in addNodesToMap. The first node with a
        // matching URN is chosen.
        selectNode(nodes.stream().filter(node -> node.getComponentUrn().toString().equals(id)).findFirst().orElse(null));
    }

    @Override
    public void onBoundsChanged(double minLat, double maxLat, double minLon, double maxLon) {
        // Nodes without coordinates never match. The combo box therefore lists only located nodes
        // inside the visible map area, bounds included.
        nodesWithinBounds.setPredicate(node -> node.getLatitude() != null && node.getLongitude() != null &&
                node.getLatitude() >= minLat &&
                node.getLatitude() <= maxLat &&
                node.getLongitude() >= minLon &&
                node.getLongitude() <= maxLon
        );
    }

    /**
     * Value key for the duplicate check. Equality is exact per Double.compare: 0.0 and -0.0
     * differ, and NaN equals NaN.
     */
    private static final class ComparableLatLong {
        private final double lat;
        private final double lon;

        public ComparableLatLong(double lat, double lon) {
            this.lon = lon;
            this.lat = lat;
        }

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ComparableLatLong that = (ComparableLatLong) o;

            // Compares the stored doubles exactly. Nodes a fraction of a degree apart therefore
            // count as distinct locations and are not shifted.
            if (Double.compare(that.lat, lat) != 0) return false;
            if (Double.compare(that.lon, lon) != 0) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result;
            long temp;
            // Hashes the same bit patterns that Double.compare treats as equal, which keeps
            // hashCode consistent with equals for the HashSet lookup.
            temp = Double.doubleToLongBits(lat);
            result = (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(lon);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            return result;
        }

        public LatLong toLatLong() {
            return new LatLong(lat, lon);
        }
    }

    private void addNodesToMap() {
        Set<ComparableLatLong> uniqueLocations = new HashSet<>();
        // Locations and markers are rebuilt from scratch on every call, so no stale marker or
        // shift remains.
        nodeLocations.clear();

        webMap.clearMarkers();
        // Nodes missing either coordinate get no marker and no entry in nodeLocations.
        nodes.stream().filter(node -> node.getLatitude() != null && node.getLongitude() != null).forEach(node -> {
            ComparableLatLong ll = new ComparableLatLong(node.getLatitude(), node.getLongitude());
            // shift duplicate locations slightly so every marker stays visible
            boolean changeLat = true;
            // Each retry moves 0.0001 degrees, alternating latitude then longitude. Example: three
            // nodes at (50.0, 3.0) land at (50.0, 3.0), (50.0001, 3.0) and (50.0001, 3.0001).
            while (uniqueLocations.contains(ll)) {
                if (changeLat) {
                    ll = new ComparableLatLong(ll.getLat() + 0.0001, ll.getLon());
                } else {
                    ll = new ComparableLatLong(ll.getLat(), ll.getLon() + 0.0001);
                }
                changeLat = !changeLat;
            }
            // Reserves the final position so that later nodes at the same spot keep shifting past
            // it.
            uniqueLocations.add(ll);
            nodeLocations.put(node, ll.toLatLong());
        });

        // Markers go at the possibly shifted position, not at the node's own coordinates.
        for (Map.Entry<SparqlService.NodeInfo, LatLong> entry : nodeLocations.entrySet()) {
            String id = entry.getKey().getComponentUrn().toString();
            // The URN is wrapped in single quotes before it is passed to the map as the marker id.
            webMap.addMarker("'" + id + "'", entry.getValue().getLatitude(), entry.getValue().getLongitude());
        }
    }

    private void clearNodeSelection() {
        nodesComboBox.setValue(null);
    }

    private void selectNode(SparqlService.NodeInfo node) {
        // Callers pass only nodes that have both coordinates.
        assert node.getLatitude() != null && node.getLongitude() != null;

        nodesComboBox.setValue(node);
    }

    /**
     * Must be called before the map is used, since it builds the combo box items and all markers.
     */
    public void setNodes(List<SparqlService.NodeInfo> nodes) {
        // setAll replaces the contents of the same list, so nodesWithinBounds keeps filtering it.
        this.nodes.setAll(FXCollections.observableList(nodes));
        // The combo box offers only the bounds-filtered view, not the full list, so nodes outside
        // the visible area cannot be picked from it.
        nodesComboBox.setItems(nodesWithinBounds);
        addNodesToMap();
    }

    /**
     * Handler for the select button. It is overloaded with the private selectNode(NodeInfo), which
     * only sets the combo box value and does not close the dialog.
     */
    @FXML
    private void selectNode() {
        // Setting the property notifies any listeners on resultProperty before the stage is
        // hidden.
        result.set(nodesComboBox.getValue());
        hideDialog();
    }

    public SparqlService.NodeInfo getResult() {
        return result.getValue();
    }

    public ObjectProperty<SparqlService.NodeInfo> resultProperty() {
        return result;
    }

    /**
     * Uses show, not showAndWait, so this call returns at once. Callers wait for the result
     * through resultProperty instead.
     */
    public void showDialog() {
        dialogStage.show();
    }

    /**
     * Hiding keeps the stage and its map, so showDialog can show the same dialog again.
     */
    public void hideDialog() {
        dialogStage.hide();
    }

    public Stage getDialogStage() {
        return dialogStage;
    }
}
