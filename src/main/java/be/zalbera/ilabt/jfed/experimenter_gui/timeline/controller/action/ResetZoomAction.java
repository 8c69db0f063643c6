/*
 * Puts the shared TimeCoordinateTranslator back to its default zoom and redraws. The zoom in
 * effect before the reset is kept in a field, so undo can set that exact value again.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.action;

import be.zalbera.ilabt.jfed.experimenter_gui.timeline.model.TimelineModel;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.util.TimeCoordinateTranslator;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineComponent;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.UpdateEvent;

import javax.annotation.Nonnull;

/**
 * The action of resetting the zoom stretched to the standard without zoom.
 */
public class ResetZoomAction implements IAction {
    /**
     * Written by each execute; it holds 0.0 until execute has run once.
     */
    private double zoom;

    @Override
    public boolean execute(@Nonnull TimelineModel model, @Nonnull TimelineComponent view) {
        TimeCoordinateTranslator tct = TimeCoordinateTranslator.getInstance();
        // Read before resetZoom, because after the reset only the default would remain.
        zoom = tct.getZoom();
        tct.resetZoom();
        view.update(UpdateEvent.UPDATE_ZOOM, null);
        return true;
    }

    @Override
    public boolean undo(@Nonnull TimelineModel model, @Nonnull TimelineComponent view) {
        TimeCoordinateTranslator tct = TimeCoordinateTranslator.getInstance();
        tct.setZoom(zoom);
        view.update(UpdateEvent.UPDATE_ZOOM, null);
        return true;
    }
}
