/*
 * Zooms the shared TimeCoordinateTranslator out one step and asks the view to redraw. Undo takes
 * the opposite step with zoomIn rather than restoring a stored zoom. Both methods always return
 * true, and the model argument goes unused.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.action;

import be.zalbera.ilabt.jfed.experimenter_gui.timeline.model.TimelineModel;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.util.TimeCoordinateTranslator;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineComponent;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.UpdateEvent;

import javax.annotation.Nonnull;

/**
 * The action of zooming out, shrinking the time in a certain part.
 */
public class ZoomOutAction implements IAction {
    @Override
    public boolean execute(@Nonnull TimelineModel model, @Nonnull TimelineComponent view) {
        TimeCoordinateTranslator tct = TimeCoordinateTranslator.getInstance();
        tct.zoomOut();
        view.update(UpdateEvent.UPDATE_ZOOM, null);
        return true;
    }

    @Override
    public boolean undo(@Nonnull TimelineModel model, @Nonnull TimelineComponent view) {
        TimeCoordinateTranslator tct = TimeCoordinateTranslator.getInstance();
        tct.zoomIn();
        view.update(UpdateEvent.UPDATE_ZOOM, null);
        return true;
    }
}
