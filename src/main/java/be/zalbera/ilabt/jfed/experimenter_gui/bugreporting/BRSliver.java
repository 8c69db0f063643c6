package be.zalbera.ilabt.jfed.experimenter_gui.bugreporting;

import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.ErrorDetails;

import java.util.List;

/**
 * A sliver of a {@link BRSlice} in a bug report: URN, the status texts, the components (client or component ids)
 * and the errors the testbed reported for it.
 */
public class BRSliver {
    private String sliverUrn;
    private String sliverStatus;
    private String currentStatus;
    private List<String> components;
    private List<ErrorDetails> errorDetails;

    public String getSliverUrn() {
        return sliverUrn;
    }

    public void setSliverUrn(String sliverUrn) {
        this.sliverUrn = sliverUrn;
    }

    public String getSliverStatus() {
        return sliverStatus;
    }

    public void setSliverStatus(String sliverStatus) {
        this.sliverStatus = sliverStatus;
    }

    public String getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(String currentStatus) {
        this.currentStatus = currentStatus;
    }

    public List<String> getComponents() {
        return components;
    }

    public void setComponents(List<String> components) {
        this.components = components;
    }

    public List<ErrorDetails> getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(List<ErrorDetails> errorDetails) {
        this.errorDetails = errorDetails;
    }
}
