/*
 * Callbacks Experiment fires when its slice state changes, a GTS reservation is added or replaced,
 * or its GTS project is set.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.jfed.gts_highlevel.model.GtsXmlProject;
import be.zalbera.jfed.gts_highlevel.model.GtsReservation;

public interface ExperimentChangeListener {

    void onSliceStateChange(SliceState newSliceState);

    void onGtsReservationAdded(String geantTestbedTypeName, GtsReservation reservation);

    void onGtsProjectRegistered(GtsXmlProject project);

}
