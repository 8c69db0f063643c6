/*
 * Shows one button per web VNC service of a GTS testbed manifest, or a placeholder label when no
 * manifest is set. setManifestGeantTestbedType rebuilds all the children each time it is called,
 * and the constructor calls it with null so that the placeholder appears first. Each button opens
 * its VNC URL through BrowserUtil, or shows a warning if there is none. Its style class is set
 * when the button is created, based on whether a URL is present.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.ExperimentCanvas;
import be.zalbera.ilabt.jfed.experimenter_gui.util.BrowserUtil;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageUtil;
import be.zalbera.ilabt.jfed.rspec.model.WebVncService;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXGeantTestbedType;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GTSDetailsView extends FlowPane {
    private static final Logger LOG = LoggerFactory.getLogger(GTSDetailsView.class);

    private final BrowserUtil browserUtil;

    private FXGeantTestbedType manifestGeantTestbedType = null;

    /**
     * A single label instance, reused every time the pane is reset to the empty state.
     */
    private Label noInfoLabel = new Label("No information available");

    public GTSDetailsView(BrowserUtil browserUtil) {
        setPrefWrapLength(300);
        setHgap(5);
        setVgap(5);

        this.browserUtil = browserUtil;

        // Puts the pane into its no-information state before any manifest is known.
        setManifestGeantTestbedType(null);
    }

    public void setManifestGeantTestbedType(FXGeantTestbedType manifestGeantTestbedType) {
        this.manifestGeantTestbedType = manifestGeantTestbedType;

        final List<Node> newChildren = new ArrayList<>();
        if (manifestGeantTestbedType == null) {
            newChildren.add(noInfoLabel);
        } else {
            // A non-null manifest with no web VNC services leaves the pane empty; the placeholder
            // label is not shown in that case.
            manifestGeantTestbedType.getWebVncServices().stream()
                    .map(this::createGtsButton)
                    .forEach(newChildren::add);
        }
        // setAll replaces the old buttons or label in one change, so buttons from a previous
        // manifest never remain.
        getChildren().setAll(newChildren);
    }

    private Button createGtsButton(WebVncService webVnc) {
        Button button = new Button();
        // Uses the canvas stylesheet and node class so these buttons look like nodes on the
        // experiment canvas.
        button.getStylesheets().add(ExperimentCanvas.class.getResource("canvas.css").toExternalForm());
        button.getStyleClass().add("canvas-node");

        ImageView imageView = new ImageView(new Image(ImageUtil.class.getResource("/images/gts_types/32/gts-node.png").toExternalForm()));
        imageView.setFitWidth(16);
        imageView.setFitHeight(16);

        button.setGraphic(imageView);

        button.setText(webVnc.getProviderId());

        button.setOnAction(event -> {
            // The URL is read again when the button is clicked, so the outcome follows the
            // service's URL at that moment.
            if (webVnc.getVncUrl() != null) {
                browserUtil.openUrlInBrowser(webVnc.getVncUrl());
            } else {
                new Alert(Alert.AlertType.WARNING, "No login info available").show();
            }
        });

        // The style is chosen only here. A URL that appears later changes what a click does, but
        // not the button's look.
        updateGtsStyleClass(button, webVnc.getVncUrl() != null);

        return button;
    }

    private static void updateGtsStyleClass(Button button, boolean hasLoginInfo) {
        // remove all possible style classes
        button.getStyleClass().removeAll("canvas-node-unknown", "canvas-node-ready", "canvas-node-changing", "canvas-node-unallocated", "canvas-node-uninitialised");

        // add the correct one
        button.getStyleClass().add(statusToNodeStyleClass(hasLoginInfo));
    }

    private static String statusToNodeStyleClass(boolean hasLoginInfo) {
        // Example: a service with a VNC URL gets canvas-node-ready; one without gets
        // canvas-node-changing.
        if (hasLoginInfo) {
            return "canvas-node-ready";
        } else {
            return "canvas-node-changing";
        }
    }
}
