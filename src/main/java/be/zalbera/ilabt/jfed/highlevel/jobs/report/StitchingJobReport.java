/*
 * Builds a view of stitching hops grouped by link, on top of the per-state job report. Each call
 * to updateHopOverview adds HopInfo objects only for list positions beyond those already held for
 * a link. It then connects their dependency lists by looking hops up by URN, and only after that
 * appends them to their link lists. getLinkHopInfo creates an empty list on demand, so callers can
 * hold a link's list before any hops for it have arrived and still see them appear.
 */
package be.zalbera.ilabt.jfed.highlevel.jobs.report;

import be.zalbera.ilabt.jfed.highlevel.jobs.AllocateExperimentJob;
import be.zalbera.ilabt.jfed.highlevel.stitcher.HopInfo;
import be.zalbera.ilabt.jfed.lowlevel.stitching.info.Hop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.util.Pair;

public class StitchingJobReport extends JobReport {
    /**
     * One observable list per link name, kept in the order the hops were first seen.
     */
    private final Map<String, ObservableList<HopInfo>> hopInfoByLinkName;
    /**
     * Lookup table used to resolve dependency hops into the HopInfo objects already created for
     * them.
     */
    private final Map<String, HopInfo> hopInfoByUrn;

    public <V> StitchingJobReport(AllocateExperimentJob job) {
        super(job);

        hopInfoByLinkName = new HashMap<>();
        hopInfoByUrn = new HashMap<>();
    }

    /**
     * Positions already held are matched by index to the incoming hops. For example, if link a
     * holds 2 infos and the overview lists 3 hops, hops 0 and 1 reuse the existing infos and only
     * hop 2 gets a new one.
     */
    void updateHopOverview(Map<String, List<Hop>> hopOverview) {
        //"The purpose of this overview is to partition all hops into each link they occur in."
        //update hop infos by copying what's available.

        List<Pair<Hop, HopInfo>> newHopInfo = new ArrayList<>();

        for (Map.Entry<String, List<Hop>> e : hopOverview.entrySet()) {
            String linkName = e.getKey();
            List<Hop> hops = e.getValue();

            ObservableList<HopInfo> hopInfos = hopInfoByLinkName.computeIfAbsent(linkName, c-> FXCollections.observableArrayList());
            for (int i=0; i<hops.size(); i++) {
                Hop hop = hops.get(i);
                HopInfo hopInfo;
                // Link lists do not grow inside this loop because appending waits until the last
                // pass, so on a first update every position creates a new info.
                if (hopInfos.size() <= i) {
                    //elements are created in order, so element i becomes part at the end of the list.
                    hopInfo = new HopInfo(hop);
                    newHopInfo.add(new Pair<>(hop, hopInfo));
                    // Registered by URN at once, so the dependency pass can find hops made in this
                    // same call, including hops on other links.
                    hopInfoByUrn.put(hopInfo.getHopUrn(), hopInfo);
                } else {
                    hopInfo = hopInfos.get(i);
                }
                assert(Objects.equals(hopInfo.getAuthUrn(), hop.getAuthUrn()));
            }
        }

        // Runs only after every new info exists, so dependencies on hops that appear later or on
        // another link still resolve; infos that already existed do not get their dependency lists
        // updated.
        for (Pair<Hop, HopInfo> p : newHopInfo) {
            Hop hop = p.getKey();
            HopInfo hopInfo = p.getValue();

            for (Hop h : hop.getDependsOn()) {
                HopInfo hi = hopInfoByUrn.get(h.getHopUrn());
                assert(hi != null);
                hopInfo.getDependsOn().add(hi);
            }
            for (Hop h : hop.getDependingOnThis()) {
                HopInfo hi = hopInfoByUrn.get(h.getHopUrn());
                assert(hi != null);
                hopInfo.getDependingOnThis().add(hi);
            }
        }

        // Appended last so that anyone watching a link list only ever sees infos whose
        // dependencies are already filled in.
        for (Pair<Hop, HopInfo> p : newHopInfo) {
            HopInfo hopInfo = p.getValue();
            ObservableList<HopInfo> hopInfos = hopInfoByLinkName.get(hopInfo.getLinkName());
            hopInfos.add(hopInfo);
        }
    }

    public ObservableList<HopInfo> getLinkHopInfo(String linkName) {
        return hopInfoByLinkName.computeIfAbsent(linkName, c-> FXCollections.observableArrayList());
    }
}
