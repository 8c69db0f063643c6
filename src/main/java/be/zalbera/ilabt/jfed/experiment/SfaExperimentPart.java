/*
 * Represents one SFA authority's share of an experiment: it keeps an observable list of the
 * slice's slivers that belong to this authority and derives the part's expiration time as the
 * earliest sliver expiration. Two listeners chain together: changes to the slice's sliver list are
 * filtered into the local list, and changes to the local list or to any added sliver's expiration
 * date recompute expirationTime. The slice must exist when the part is built. Which slivers belong
 * depends on whether the connect authority carries the broker flag.
 */
package be.zalbera.ilabt.jfed.experiment;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.model.Sliver;
import be.zalbera.ilabt.jfed.lowlevel.api_wrapper.StatusDetails;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.annotation.Nonnull;

public class SfaExperimentPart extends ExperimentPart {
    private final Server connectAuthority;
    private final Server componentManagerAuthority;
    /**
     * Top-authority slivers are never accepted; the other two flags are always opposite, chosen by
     * the connect authority's broker flag.
     */
    private final boolean acceptTopAuthSlivers;
    private final boolean acceptSubAuthSliver;
    private final boolean acceptConnectAuth;
    private final ObservableList<Sliver> slivers = FXCollections.observableArrayList();
    /**
     * Volatile so a write from one thread is visible to reads from another.
     */
    private volatile boolean sawNotEnoughFreeResourcesError = false;

    public SfaExperimentPart(Experiment experiment, Server connectAuthority, Server componentManagerAuthority) {
        super(experiment);
        this.connectAuthority = connectAuthority;
        this.componentManagerAuthority = componentManagerAuthority;
        this.acceptTopAuthSlivers = false;
        this.acceptSubAuthSliver = !connectAuthority.hasFlag(Server.Flag.centralBrokerArchitectureBrokerauth);
        this.acceptConnectAuth = connectAuthority.hasFlag(Server.Flag.centralBrokerArchitectureBrokerauth);

        assert experiment.getSlice() != null;
        // Each added sliver gets a listener on its expiration date, so a later date change also
        // recomputes; the recompute then runs once per list change.
        slivers.addListener((ListChangeListener<Sliver>) c -> {
            while (c.next()) {
                for (Sliver sliver : c.getAddedSubList()) {
                    sliver.expirationDateProperty().addListener((InvalidationListener) observable -> {
                        SfaExperimentPart.this.updateExpirationTime();
                    });
                }
            }
            updateExpirationTime();
        });

        // Added slivers are filtered by doesSliverBelongToThis; removed slivers are removed from
        // the local list, which does nothing for one never added.
        experiment.getSlice().getSlivers().addListener((ListChangeListener<Sliver>) c -> {
            while (c.next()) {
                slivers.addAll(c.getAddedSubList().stream()
                        .filter(this::doesSliverBelongToThis)
                        .collect(Collectors.toList()));
                c.getRemoved().forEach(slivers::remove);
            }
        });
        // Initial population of slivers
        slivers.addAll(experiment.getSlice().findSlivers(componentManagerAuthority));
    }

    /**
     * With the broker flag, an equal top-level authority without sub-authorities is accepted
     * before the compatibility check. An incompatible authority is rejected. Since top-authority
     * slivers are never accepted, a non-broker part accepts slivers with at least as many
     * sub-authorities as its component manager URN, and a broker part otherwise needs an equal
     * encoded top-level authority. Example: component manager with 0 sub-authorities, no broker
     * flag, compatible sliver with 1 gives true.
     */
    private boolean doesSliverBelongToThis(Sliver sliver) {
        final GeniUrn sliverUrn = sliver.getServer().getDefaultComponentManagerAsGeniUrn();
        if (acceptConnectAuth && Objects.equals(sliverUrn.getEncodedTopLevelAuthority_withoutSubAuth(), componentManagerAuthority.getDefaultComponentManagerAsGeniUrn().getEncodedTopLevelAuthority_withoutSubAuth())) {
            return true;
        } else if (!sliverUrn.hasCompatibleAuthority(componentManagerAuthority.getDefaultComponentManagerAsGeniUrn())) {
            return false;
        } else if (acceptTopAuthSlivers && acceptSubAuthSliver) {
            return true;
        } else if (acceptTopAuthSlivers) {
            return sliverUrn.getSubAuthCount() <= componentManagerAuthority.getDefaultComponentManagerAsGeniUrn().getSubAuthCount();
        } else if (acceptSubAuthSliver) {
            return sliverUrn.getSubAuthCount() >= componentManagerAuthority.getDefaultComponentManagerAsGeniUrn().getSubAuthCount();
        } else {
            return Objects.equals(sliverUrn.getEncodedTopLevelAuthority(), componentManagerAuthority.getDefaultComponentManagerAsGeniUrn().getEncodedTopLevelAuthority());
        }
    }

    @Override
    public String getName() {
        return getConnectSfaAuthority().getName();
    }

    public Server getComponentManagerSfaAuthority() {
        return componentManagerAuthority;
    }

    public Server getConnectSfaAuthority() {
        return connectAuthority;
    }

    /**
     * Earliest non-null sliver expiration; null when no sliver has a date.
     */
    private void updateExpirationTime() {
        expirationTime.set(slivers.stream()
                .map(Sliver::getExpirationDate)
                .filter(Objects::nonNull)
                .min(Comparator.naturalOrder()).orElse(null));
    }

    @Nonnull
    public Collection<Sliver> getSlivers() {
        assert experiment.getSlice() != null;
        return experiment.getSlice().findSlivers(getComponentManagerSfaAuthority());
    }

    /**
     * Starts from READY and folds in each non-null sliver status through StatusDetails.add; when
     * no sliver has a status the result is UNKNOWN instead.
     */
    public StatusDetails getStatusDetails() {
        boolean hasStatus = false;
        StatusDetails statusDetails = new StatusDetails(StatusDetails.SliverStatus.READY);
        for (Sliver sliver : getSlivers()) {
            if (sliver.getStatus() != null) {
                statusDetails.add(sliver.getStatus());
                hasStatus = true;
            }
        }
        if (hasStatus) {
            return statusDetails;
        } else {
            return new StatusDetails(StatusDetails.SliverStatus.UNKNOWN);
        }
    }

    /** True once allocating at this authority failed because it had not enough free resources. */
    public boolean isSawNotEnoughFreeResourcesError() {
        return sawNotEnoughFreeResourcesError;
    }

    public void setSawNotEnoughFreeResourcesError(boolean sawNotEnoughFreeResourcesError) {
        this.sawNotEnoughFreeResourcesError = sawNotEnoughFreeResourcesError;
    }
}
