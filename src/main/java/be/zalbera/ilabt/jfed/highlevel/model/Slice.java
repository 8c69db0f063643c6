package be.zalbera.ilabt.jfed.highlevel.model;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;
import be.zalbera.ilabt.jfed.lowlevel.authority.SfaAuthority;
import be.zalbera.ilabt.jfed.rspec.rspec_source.ManifestRspecSource;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A slice as jFed knows it: its credentials, expiration, members, the request it was made with, and its slivers
 * (with their manifests and status) at each aggregate manager.
 */
public class Slice {
    @Nonnull private final GeniUrn urn;
    private final List<AnyCredential> credentials = new ArrayList<>();
    private final ObjectProperty<Instant> expirationDate = new SimpleObjectProperty<>();
    private final ObjectProperty<ManifestRspecSource> manifestRspec = new SimpleObjectProperty<>();
    private final ObjectProperty<StatusDetails> status = new SimpleObjectProperty<>();
    private final ObservableList<Sliver> slivers = FXCollections.synchronizedObservableList(FXCollections.observableArrayList());
    private final ObservableList<GeniUrn> users = FXCollections.observableArrayList();
    private final ObservableSet<Server> connectAuthorities = FXCollections.observableSet();
    private final Map<Server, ManifestRspecSource> manifestByAuthority = new LinkedHashMap<>();
    private final ObjectProperty<Boolean> hasActiveSlivers = new SimpleObjectProperty<>();
    private final Map<Server, InternalState> internalStateByAuthority = new LinkedHashMap<>();
    private volatile RequestRspecSource requestRspec;

    public Slice(@Nonnull GeniUrn urn) {
        this.urn = urn;
    }

    @Nonnull public GeniUrn getUrn() { return urn; }
    @Nonnull public String getUrnString() { return urn.toString(); }
    /** The slice name (without authority). */
    @Nonnull public String getName() { return urn.getResourceName(); }
    @Nullable public String getSubAuthorityName() { return urn.hasSubAuthority() ? urn.getSubAuthName() : null; }

    @Nonnull
    public synchronized List<AnyCredential> getCredentials() {
        return new ArrayList<>(credentials);
    }

    public synchronized void setCredentials(@Nonnull Collection<AnyCredential> newCredentials) {
        credentials.clear();
        credentials.addAll(newCredentials);
    }

    @Nullable public Instant getExpirationDate() { return expirationDate.get(); }
    public void setExpirationDate(@Nullable Instant expirationDate) { this.expirationDate.set(expirationDate); }
    public ObjectProperty<Instant> expirationDateProperty() { return expirationDate; }

    @Nullable public RequestRspecSource getRequestRspec() { return requestRspec; }
    public void setRequestRspec(@Nullable RequestRspecSource requestRspec) { this.requestRspec = requestRspec; }

    /** The manifest of the whole slice (of the last authority that reported one, when there are several). */
    @Nullable public ManifestRspecSource getManifestRspec() { return manifestRspec.get(); }
    public ObjectProperty<ManifestRspecSource> manifestRspecProperty() { return manifestRspec; }

    @Nullable
    public synchronized ManifestRspecSource getSpecificManifestRspec(@Nullable Server authority) {
        return manifestByAuthority.get(authority);
    }

    @Nullable
    public synchronized ManifestRspecSource getSpecificManifestRspec(@Nullable SfaAuthority authority) {
        return authority == null ? null : manifestByAuthority.get(authority.getServer());
    }

    /** Records the manifest an authority returned for this slice. */
    public void setManifestRspec(@Nonnull Server authority, @Nullable ManifestRspecSource manifest) {
        synchronized (this) {
            if (manifest == null)
                manifestByAuthority.remove(authority);
            else
                manifestByAuthority.put(authority, manifest);
        }
        if (manifest != null)
            manifestRspec.set(manifest);
        else if (manifestByAuthority.isEmpty())
            manifestRspec.set(null);
    }

    /** The authorities that returned a manifest for this slice. */
    @Nonnull
    public synchronized List<Server> getManifestComponentManagers() {
        return new ArrayList<>(manifestByAuthority.keySet());
    }

    @Nullable public StatusDetails getStatus() { return status.get(); }
    public void setStatus(@Nullable StatusDetails status) { this.status.set(status); }
    public ObjectProperty<StatusDetails> statusProperty() { return status; }

    @Nonnull public ObservableList<Sliver> getSlivers() { return slivers; }
    @Nonnull public ObservableList<Sliver> getObservableSlivers() { return slivers; }

    @Nonnull
    public List<Sliver> getSliversCopy() {
        synchronized (slivers) {
            return new ArrayList<>(slivers);
        }
    }

    @Nonnull
    public Stream<Sliver> getSliversStream() {
        return getSliversCopy().stream();
    }

    @Nullable
    public Sliver findSliver(@Nullable GeniUrn sliverUrn) {
        return getSliversStream().filter(s -> s.getUrn().equals(sliverUrn)).findFirst().orElse(null);
    }

    /** The slivers at the given aggregate manager. */
    @Nonnull
    public List<Sliver> findSlivers(@Nullable Server authority) {
        return getSliversStream().filter(s -> Objects.equals(s.getServer(), authority)).collect(Collectors.toList());
    }

    /** The slivers at the aggregate manager with the given component manager URN. */
    @Nonnull
    public List<Sliver> findSlivers(@Nullable String componentManagerUrn) {
        return getSliversStream().filter(s -> Objects.equals(s.getServer().getDefaultComponentManagerUrn(), componentManagerUrn)).collect(Collectors.toList());
    }

    /** The slivers at the aggregate manager with the given component manager URN. */
    @Nonnull
    public List<Sliver> findSlivers(@Nullable GeniUrn componentManagerUrn) {
        return findSlivers(componentManagerUrn == null ? null : componentManagerUrn.toString());
    }

    @Nonnull
    public List<Sliver> findSlivers(@Nullable SfaAuthority authority) {
        return authority == null ? List.of() : findSlivers(authority.getServer());
    }

    /** All aggregate managers that hold slivers of this slice. */
    @Nonnull
    public List<Server> getAuthorities() {
        return getSliversStream().map(Sliver::getServer).distinct().collect(Collectors.toList());
    }

    /** The aggregate managers to contact for this slice. */
    @Nonnull
    public ObservableSet<Server> getConnectAuthorities() {
        return connectAuthorities;
    }

    @Nonnull
    public ObservableList<GeniUrn> getUsers() {
        return users;
    }

    /** Whether the slice has slivers: null as long as its slivers were not fetched (see {@link #setSliversKnown()}). */
    public ObjectProperty<Boolean> hasActiveSliversProperty() {
        return hasActiveSlivers;
    }

    @Nullable
    public Boolean getHasActiveSlivers() {
        return hasActiveSlivers.get();
    }

    /** The slivers of the slice were fetched: from now on, whether it has slivers follows {@link #getSlivers()}. */
    public void setSliversKnown() {
        if (!hasActiveSlivers.isBound())
            hasActiveSlivers.bind(Bindings.createObjectBinding(() -> !slivers.isEmpty(), slivers));
    }

    /** Records how far the slivers of this slice at an authority are (allocating, ready, ...). */
    public synchronized void setAuthorityInternalState(@Nonnull SfaAuthority authority, @Nullable InternalState state) {
        if (state == null)
            internalStateByAuthority.remove(authority.getServer());
        else
            internalStateByAuthority.put(authority.getServer(), state);
    }

    /** The state last recorded for the slivers at this authority, or null. */
    @Nullable
    public synchronized InternalState getAuthorityInternalState(@Nullable Server authority) {
        return internalStateByAuthority.get(authority);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Slice && urn.equals(((Slice) o).urn));
    }

    @Override
    public int hashCode() {
        return urn.hashCode();
    }

    @Override
    public String toString() {
        return "Slice " + urn;
    }
}
