/*
 * Shows the resources of a GTS reservation as a wrapping row of buttons, one per resource that is
 * not a Testbed, each styled by the status of its reservation. The view listens to the
 * reservation's status and children and, through the resource property, to the resource's status
 * and reservations; each change schedules update on the JavaFX thread. update only adds buttons
 * for resources that are not yet in the map, so no button is added twice, and none is ever
 * removed. Host buttons open the resource's "console" capability URL in a browser.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.ExperimentCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.util.BrowserUtil;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageUtil;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;
import be.zalbera.ilabt.jfed.util.ExecuteOnNotNull;
import be.zalbera.jfed.gts_highlevel.jobs.gts_parts.GtsExperimentPart;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlReservation;
import be.zalbera.jfed.gts_highlevel.model.GtsXmlResource;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;

import javax.annotation.Nonnull;

import org.controlsfx.glyphfont.FontAwesome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GTSDetailsView extends FlowPane {
    private static final Logger LOG = LoggerFactory.getLogger(GTSDetailsView.class);

    private final GtsExperimentPart experimentPart;
    private final BrowserUtil browserUtil;
    /**
     * update checks this map to skip resources that already have a button; entries are never
     * removed.
     */
    private final Map<GtsXmlResource, Button> buttons = new HashMap<>();

    /**
     * Kept in a field because the observables hold it only through WeakInvalidationListener
     * wrappers; the listeners stay active as long as this view is reachable.
     */
    private final InvalidationListener updateListener = (observable -> Platform.runLater(this::update));

    public GTSDetailsView(@Nonnull GtsExperimentPart experimentPart, @Nonnull BrowserUtil browserUtil) {
        setPrefWrapLength(300);
        setHgap(5);
        setVgap(5);

        this.experimentPart = experimentPart;
        this.browserUtil = browserUtil;

        // Precondition: the part must already have a reservation, since the listeners below are
        // attached to it.
        assert experimentPart.getReservation() != null;

        experimentPart.getReservation().statusProperty().addListener(new WeakInvalidationListener(updateListener));
        experimentPart.getReservation().getChildren().addListener(new WeakInvalidationListener(updateListener));

        // The callback dereferences getResource(), so it expects the part's resource to be set
        // when it runs; it attaches listeners and then schedules an update.
        new ExecuteOnNotNull<GtsXmlResource>(experimentPart.resourceProperty()) {
            @Override
            public void run() {
                experimentPart.getResource().statusProperty().addListener(new WeakInvalidationListener(updateListener));
                experimentPart.getResource().reservationsProperty().addListener(new WeakInvalidationListener(updateListener));
                Platform.runLater(GTSDetailsView.this::update);
            }
        };

        // The first fill runs directly in the constructor, before any listener has fired.
        update();
    }

    public void update() {
        assert experimentPart.getReservation() != null;

        LOG.debug("Processing nodes in reservation {}", experimentPart.getReservation().getId());
        Set<GtsXmlResource> resourcesInReservation = experimentPart.getResourcesInReservation();
        LOG.debug("Found {} resources in  reservation: {}", resourcesInReservation.size(),
                resourcesInReservation.stream().map(Object::toString).collect(Collectors.joining(", ")));
        // Testbed resources never get a button; all other new ones are added in stream order.
        resourcesInReservation.stream()
                .filter(resource -> resource.getType() != GtsXmlResource.Type.Testbed)
                .filter(resource -> !buttons.containsKey(resource))
                .forEach(this::addGtsResource);
    }

    private void addGtsResource(@Nonnull GtsXmlResource resource) {
        Button button = new Button();
        // Each button gets the canvas stylesheet and the base "canvas-node" class;
        // updateGtsStyleClass adds one status class on top.
        button.getStylesheets().add(ExperimentCanvas.class.getResource("canvas.css").toExternalForm());
        button.getStyleClass().add("canvas-node"); // normal style for RSpec button

        Node graphic = null;
        // Any type without a case here leaves graphic null, so its button shows only the id text.
        switch (resource.getType()) {
            case Host: {
                ImageView imageView = new ImageView(new Image(ImageUtil.class.getResource("/images/gts_types/32/gts-node.png").toExternalForm()));
                // Each icon image is scaled down to 16 by 16.
                imageView.setFitWidth(16.0);
                imageView.setFitHeight(16.0);
                graphic = imageView;
                break;
            }
            case Link:
                graphic = GlyphUtils.createGlyph(FontAwesome.Glyph.ARROWS_H);
                break;
            case OFX: {
                ImageView imageView = new ImageView(new Image(ImageUtil.class.getResource("/images/gts_types/32/gts-ofx.png").toExternalForm()));
                imageView.setFitWidth(16.0);
                imageView.setFitHeight(16.0);
                graphic = imageView;
                break;
            }
            case ExternalDomain: {
                ImageView imageView = new ImageView(new Image(ImageUtil.class.getResource("/images/gts_types/32/gts-network.png").toExternalForm()));
                imageView.setFitWidth(16.0);
                imageView.setFitHeight(16.0);
                graphic = imageView;
                break;
            }
        }
        button.setGraphic(graphic);
        button.setText(resource.getId());
        // Restyles this button on the JavaFX thread whenever the status of the resource's
        // reservations changes.
        resource.getReservations().statusProperty().addListener(observable ->
                Platform.runLater(() -> updateGtsStyleClass(button, resource))
        );
        updateGtsStyleClass(button, resource);

        if (resource.getType() == GtsXmlResource.Type.Host) {
            button.setOnAction((ActionEvent e) -> {
                URL vncUrl = null;
                // A malformed console URL is logged and treated as missing, so the user sees the
                // warning alert instead.
                if (resource.getCapabilities() != null && resource.getCapabilities().containsKey("console")) {
                    try {
                        vncUrl = new URL(resource.getCapabilities().get("console"));
                        LOG.info("Found login-url {} for GTS resource {} (providerId: {})", vncUrl, resource.getId(), resource.getProviderId());
                    } catch (MalformedURLException ignored) {
                        LOG.warn("Got invalid URL {} while processing GTS resource {}", resource.getCapabilities().get("console"), resource.getProviderId(), ignored);
                    }
                }

                if (vncUrl != null)
                    browserUtil.openUrlInBrowser(vncUrl);
                else
                    new Alert(Alert.AlertType.WARNING, "No login info available").show();
            });
        }

        buttons.put(resource, button);
        getChildren().add(button);

        LOG.debug("Added visualisation of GTSResource {}", resource);
    }

    private static void updateGtsStyleClass(Button button, GtsXmlResource resource) {
        // Removes every status class first, so exactly one status class remains after the add.
        button.getStyleClass().removeAll("canvas-node-unknown", "canvas-node-ready", "canvas-node-ready-nologin", "canvas-node-changing",
                "canvas-node-unallocated", "canvas-node-uninitialised", "canvas-node-failed");
        // Login info counts as present for every non-Host resource, and for a Host only with a
        // "console" capability; so an ACTIVE host without one becomes "canvas-node-ready-nologin".
        button.getStyleClass().add(statusToNodeStyleClass(resource.getReservations().getStatus(), resource.getType() != GtsXmlResource.Type.Host || (resource.getCapabilities() != null && resource.getCapabilities().containsKey("console"))));
    }

    private static String statusToNodeStyleClass(GtsXmlReservation.Status status, boolean hasLoginInfo) {
        // A null status maps to the unknown style instead of reaching the switch.
        if (status == null)
            return "canvas-node-unknown";
        switch (status) {
            case ACTIVE:
                if (hasLoginInfo)
                    return "canvas-node-ready";
                else
                    return "canvas-node-ready-nologin";
            // All four transitional states share the "changing" style.
            case ACTIVATING:
            case DEACTIVATING:
            case RESERVING:
            case RELEASING:
                return "canvas-node-changing";
            case RESERVED:
                return "canvas-node-unallocated";
            case DEACTIVED: // SIC
                return "canvas-node-uninitialised";
            case FAILURE:
                return "canvas-node-failed";
            // Any status not listed above throws IllegalArgumentException instead of falling back
            // to a style.
            default:
                throw new IllegalArgumentException("Unknown status: " + status);
        }
    }

}
