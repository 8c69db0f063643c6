/*
 * Zooms the timeline in through the shared TimeCoordinateTranslator singleton. Undo calls zoomOut
 * on that same singleton. Both send UPDATE_ZOOM with a null payload, because the view reads the
 * new scale from the translator.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.action;

import be.zalbera.ilabt.jfed.experimenter_gui.timeline.model.TimelineModel;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.util.TimeCoordinateTranslator;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineComponent;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.UpdateEvent;

public class ZoomInAction implements IAction {

    @Override
    public boolean execute(TimelineModel model, TimelineComponent view) {
        TimeCoordinateTranslator tct = TimeCoordinateTranslator.getInstance();
        tct.zoomIn();
        view.update(UpdateEvent.UPDATE_ZOOM, null);
        return true;
    }

    @Override
    public boolean undo(TimelineModel model, TimelineComponent view) {
        TimeCoordinateTranslator tct = TimeCoordinateTranslator.getInstance();
        tct.zoomOut();
        view.update(UpdateEvent.UPDATE_ZOOM, null);
        return true;
    }

}
