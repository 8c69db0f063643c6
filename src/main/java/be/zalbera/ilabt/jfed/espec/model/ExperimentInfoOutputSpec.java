package be.zalbera.ilabt.jfed.espec.model;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Asks to write information about the running experiment (SSH info, ansible inventory/files) somewhere. */
public class ExperimentInfoOutputSpec {
    public enum ExperimentInfoOutputType { SSH_INFO_JSON, ANSIBLE_INVENTORY, ANSIBLE_FILES, ANSIBLE_ZIP }

    public enum ExperimentInfoOutputDestination { LOCAL_FILE, NODE }

    @Nonnull private final ExperimentInfoOutputType type;
    @Nonnull private final ExperimentInfoOutputDestination destination;
    @Nullable private final String destinationDetail;

    public ExperimentInfoOutputSpec(@Nonnull ExperimentInfoOutputType type, @Nonnull ExperimentInfoOutputDestination destination, @Nullable String destinationDetail) {
        this.type = type;
        this.destination = destination;
        this.destinationDetail = destinationDetail;
    }

    @Nonnull public ExperimentInfoOutputType getType() { return type; }
    @Nonnull public ExperimentInfoOutputDestination getDestination() { return destination; }
    @Nullable public String getDestinationDetail() { return destinationDetail; }
}
