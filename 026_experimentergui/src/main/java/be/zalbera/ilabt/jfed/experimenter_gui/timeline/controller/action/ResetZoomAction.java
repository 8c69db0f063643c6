/*
 * Resets the zoom of the shared TimeCoordinateTranslator singleton and remembers the previous
 * factor so that undo can restore it. Both methods send UPDATE_ZOOM with no payload, because the
 * zoom state lives in the translator, not in the event.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.action;

import be.zalbera.ilabt.jfed.experimenter_gui.timeline.model.TimelineModel;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.util.TimeCoordinateTranslator;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.TimelineComponent;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.UpdateEvent;

public class ResetZoomAction implements IAction{
    
    /**
     * Zoom factor captured at the last execute. Undo writes this value back.
     */
    private double zoom;

    @Override
    public boolean execute(TimelineModel model, TimelineComponent view) {
        TimeCoordinateTranslator tct = TimeCoordinateTranslator.getInstance();
        // The factor must be read before resetZoom; reading it afterwards would save the reset
        // value and make undo a no-op.
        zoom = tct.getZoom();
        tct.resetZoom();
        view.update(UpdateEvent.UPDATE_ZOOM, null);
        return true;
    }

    @Override
    public boolean undo(TimelineModel model, TimelineComponent view) {
        TimeCoordinateTranslator tct = TimeCoordinateTranslator.getInstance();
        tct.setZoom(zoom);
        view.update(UpdateEvent.UPDATE_ZOOM, null);
        return true;
    }
    
}
