package be.zalbera.ilabt.jfed.highlevel.model;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;
import be.zalbera.ilabt.jfed.rspec.model.RspecLink;
import be.zalbera.ilabt.jfed.rspec.model.RspecNode;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The resources of a slice at one aggregate manager, as far as jFed knows them.
 */
public class Sliver {
    /** How jFed learned that the sliver exists. */
    public enum Source { AGGREGATE_MANAGER_STATUS, AGGREGATE_MANAGER_MANIFEST, SLICE_AUTHORITY, USER }

    @Nonnull private final GeniUrn urn;
    @Nonnull private final Slice slice;
    @Nonnull private final Server server;
    private final Source source;
    private final boolean fake;
    private final ObjectProperty<StatusDetails> status = new SimpleObjectProperty<>();
    private final ObjectProperty<Instant> expirationDate = new SimpleObjectProperty<>();
    private volatile String statusString;
    private volatile ManifestRspecSource manifestRspec;
    private volatile List<RspecNode> nodes;
    private volatile List<RspecLink> links;
    private final List<ComponentInfo> componentInfo = new ArrayList<>();

    public Sliver(@Nonnull GeniUrn urn, @Nonnull Slice slice, @Nonnull Server server, @Nonnull Source source, boolean fake) {
        this.urn = urn;
        this.slice = slice;
        this.server = server;
        this.source = source;
        this.fake = fake;
    }

    @Nonnull public GeniUrn getUrn() { return urn; }
    @Nonnull public String getUrnString() { return urn.toString(); }
    @Nonnull public Slice getSlice() { return slice; }
    /** The aggregate manager holding this sliver. */
    @Nonnull public Server getServer() { return server; }
    @Nonnull public Server getAuthority() { return server; }
    public Source getSource() { return source; }
    /** True for a sliver jFed made up for an AM that does not report sliver URNs. */
    public boolean isFake() { return fake; }
    /** True when the sliver holds no nodes (e.g. only links). */
    public boolean isVirtual() { return nodes != null && nodes.isEmpty(); }

    @Nullable public StatusDetails getStatus() { return status.get(); }
    public void setStatus(@Nullable StatusDetails status) { this.status.set(status); }
    public ObjectProperty<StatusDetails> statusProperty() { return status; }
    @Nullable public String getStatusString() { return statusString; }

    /** How far the slivers of the slice at this sliver's authority are (see Slice#setAuthorityInternalState), or null. */
    @Nullable
    public InternalState getInternalState() {
        return slice.getAuthorityInternalState(server);
    }

    /** True when the sliver's status, or that of one of its slivers or components, is FAIL. */
    public boolean hasAnyFailStatus() {
        StatusDetails s = status.get();
        return s != null && (s.getGlobalStatus() == StatusDetails.SliverStatus.FAIL
                || s.getStatusBySliverUrn().containsValue(StatusDetails.SliverStatus.FAIL)
                || s.getStatusByComponentUrn().containsValue(StatusDetails.SliverStatus.FAIL));
    }
    public void setStatusString(@Nullable String statusString) { this.statusString = statusString; }

    @Nullable public Instant getExpirationDate() { return expirationDate.get(); }
    public void setExpirationDate(@Nullable Instant expirationDate) { this.expirationDate.set(expirationDate); }
    public ObjectProperty<Instant> expirationDateProperty() { return expirationDate; }

    /** The latest manifest the sliver's aggregate manager gave for the slice (else the one set on this sliver). */
    @Nullable public ManifestRspecSource getManifestRspec() { ManifestRspecSource latest = slice.getSpecificManifestRspec(server); return latest != null ? latest : manifestRspec; }
    public void setManifestRspec(@Nullable ManifestRspecSource manifestRspec) { this.manifestRspec = manifestRspec; }

    @Nullable public List<RspecNode> getNodes() { return nodes; }
    @Nullable public List<RspecLink> getLinks() { return links; }
    public void setNodesAndLinks(@Nullable List<RspecNode> nodes, @Nullable List<RspecLink> links) {
        this.nodes = nodes;
        this.links = links;
    }

    @Nonnull public List<ComponentInfo> getComponentInfo() { return componentInfo; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Sliver)) return false;
        return urn.equals(((Sliver) o).urn) && slice.getUrn().equals(((Sliver) o).slice.getUrn());
    }

    @Override
    public int hashCode() {
        return Objects.hash(urn, slice.getUrn());
    }

    @Override
    public String toString() {
        return "Sliver " + urn + " @ " + server.getName();
    }
}
