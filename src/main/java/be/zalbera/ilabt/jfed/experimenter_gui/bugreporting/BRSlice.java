package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import java.util.List;

/**
 * A slice of the reporter as included in a bug report: its URN, its status text and its slivers (null when the
 * report lists none).
 */
public class BRSlice {
    private final String sliceUrn;
    private final String status;
    private final List<BRSliver> slivers;

    public BRSlice(String sliceUrn, String status, List<BRSliver> slivers) {
        this.sliceUrn = sliceUrn;
        this.status = status;
        this.slivers = slivers;
    }

    public String getSliceUrn() {
        return sliceUrn;
    }

    public String getStatus() {
        return status;
    }

    public List<BRSliver> getSlivers() {
        return slivers;
    }
}
