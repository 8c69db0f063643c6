package be.zalbera.ilabt.jfed.highlevel.stitcher;

import be.zalbera.ilabt.jfed.lowlevel.stitching.info.Hop;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.annotation.Nonnull;

/**
 * A hop of a stitched link as shown in reports: its URN, authority and link, and the hop infos it depends on
 * and that depend on it (filled by whoever builds the report, once all hop infos exist).
 */
public class HopInfo {
    @Nonnull private final String hopUrn;
    @Nonnull private final String authUrn;
    @Nonnull private final String linkName;
    private final ObservableList<HopInfo> dependsOn = FXCollections.observableArrayList();
    private final ObservableList<HopInfo> dependingOnThis = FXCollections.observableArrayList();

    public HopInfo(@Nonnull Hop hop) {
        this.hopUrn = hop.getHopUrn();
        this.authUrn = hop.getAuthUrn();
        this.linkName = hop.getLinkName();
    }

    @Nonnull public String getHopUrn() { return hopUrn; }
    @Nonnull public String getAuthUrn() { return authUrn; }
    @Nonnull public String getLinkName() { return linkName; }
    @Nonnull public ObservableList<HopInfo> getDependsOn() { return dependsOn; }
    @Nonnull public ObservableList<HopInfo> getDependingOnThis() { return dependingOnThis; }

    @Override
    public String toString() {
        return "HopInfo{" + hopUrn + " @ " + authUrn + "}";
    }
}
