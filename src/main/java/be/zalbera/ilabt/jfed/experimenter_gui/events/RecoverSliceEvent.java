package be.zalbera.ilabt.jfed.experimenter_gui.events;


/** Request to fetch a slice (by URN) and recover it as an experiment. */
public class RecoverSliceEvent {
    private final String sliceUrn;

    public RecoverSliceEvent(String sliceUrn) {
        this.sliceUrn = sliceUrn;
    }

    public String getSliceUrn() {
        return sliceUrn;
    }

    @Override
    public String toString() {
        return "RecoverSliceEvent{" + sliceUrn + "}";
    }
}
