package be.zalbera.ilabt.jfed.lowlevel.stitching.info;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One hop of a stitched link: a port at one authority that the link passes, with the hops whose VLAN must be
 * known before it can be allocated (and those waiting for it), and the VLAN the authority confirmed.
 */
public class Hop {
    @Nonnull private final String hopUrn;
    @Nonnull private final String authUrn;
    @Nonnull private final String linkName;
    private final List<Hop> dependsOn = new ArrayList<>();
    private final List<Hop> dependingOnThis = new ArrayList<>();
    @Nullable private Integer confirmedVlan;

    /**
     * @param hopUrn   the URN of the hop (the port)
     * @param authUrn  the component manager URN of the authority the hop is at
     * @param linkName the client id of the stitched link
     */
    public Hop(@Nonnull String hopUrn, @Nonnull String authUrn, @Nonnull String linkName) {
        this.hopUrn = hopUrn;
        this.authUrn = authUrn;
        this.linkName = linkName;
    }

    @Nonnull public String getHopUrn() { return hopUrn; }
    @Nonnull public String getAuthUrn() { return authUrn; }
    @Nonnull public String getLinkName() { return linkName; }

    /** The hops this one depends on. */
    @Nonnull public List<Hop> getDependsOn() { return dependsOn; }

    /** The hops that depend on this one. */
    @Nonnull public List<Hop> getDependingOnThis() { return dependingOnThis; }

    /** The VLAN the authority allocated for this hop, or null while not allocated. */
    @Nullable public Integer getConfirmedVlan() { return confirmedVlan; }
    public void setConfirmedVlan(@Nullable Integer confirmedVlan) { this.confirmedVlan = confirmedVlan; }

    @Override
    public String toString() {
        return "Hop{" + hopUrn + " @ " + authUrn + (confirmedVlan == null ? "" : " vlan " + confirmedVlan) + "}";
    }
}
