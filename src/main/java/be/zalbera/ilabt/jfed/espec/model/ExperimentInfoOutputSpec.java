/*
 * An immutable value holding one request to output experiment information: what to produce (type),
 * where to put it (destination) and an optional detail for the destination. The enums list the
 * supported kinds of output and the places they can go.
 */
package be.zalbera.ilabt.jfed.espec.model;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Asks to write information about the running experiment (SSH info, ansible inventory/files) somewhere. */
public class ExperimentInfoOutputSpec {
    public enum ExperimentInfoOutputType { SSH_INFO_JSON, SSH_INFO_CSV, SSH_HOST_LIST, SSH_LOGIN_LIST, CLIENT_ID_LIST, MANIFEST_RSPEC, REQUEST_RSPEC,
        ANSIBLE_INVENTORY, ANSIBLE_FILES, ANSIBLE_ZIP, ANSIBLE_PRIVATE_KEY, ANSIBLE_PUBLIC_KEY }

    public enum ExperimentInfoOutputDestination { LOCAL_FILE, NODE, LOG_DEBUG, LOG_INFO }

    @Nonnull private final ExperimentInfoOutputType type;
    @Nonnull private final ExperimentInfoOutputDestination destination;
    /**
     * An extra argument for the destination, stored unchecked; it may be null.
     */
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
