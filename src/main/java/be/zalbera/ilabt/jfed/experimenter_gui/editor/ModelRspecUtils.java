/*
 * Places every node of an RSpec model evenly around an ellipse on the editor canvas by setting
 * each node's editor coordinates.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor;

import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXModelRspec;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelRspecUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ModelRspecUtils.class);

    public static void arrangeNodesOnCircle(FXModelRspec modelRspec, double width, double height) {
        LOG.debug("Arranging all nodes on a circle of {}x{}", width, height);
        // Sizes under 100 fall back to 300, so a 0x0 canvas still gets a usable ellipse.
        if (width < 100) {
            width = 300;
        }
        if (height < 100) {
            height = 300;
        }

        int size = modelRspec.getNodes().size();

        // Example: 600x300 with 4 nodes gives radii 200 and 100, centre (300,150) and angles 0,
        // 90, 180 and 270 degrees, so the first node lands at (500,150).
        double radiusW = width / 3;
        double radiusH = height / 3;

        double centerX = width / 2;
        double centerY = height / 2;

        double angle = 0;
        double step = 2 * Math.PI / size;

        for (FXRspecNode node : modelRspec.getNodes()) {
            double x = Math.cos(angle) * radiusW + centerX;
            double y = Math.sin(angle) * radiusH + centerY;

            // Moves each point 90 left and 15 up, so (500,150) is stored as (410,135).
            x -= 90;
            y -= 15;

            node.setEditorX(x);
            node.setEditorY(y);

            angle += step;
        }
    }
}
