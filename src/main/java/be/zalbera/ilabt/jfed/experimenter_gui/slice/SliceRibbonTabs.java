/*
 * Creates the three ribbon tabs of the slice view (topology, RSpec and control), each built with
 * the same EventBus and GUI config. It exposes them both as an ordered list and through typed
 * getters for callers that need one specific tab.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.slice;

import be.zalbera.ilabt.jfed.experimenter_gui.slice.ribbon_tabs.ControlViewerRibbonTab;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ribbon_tabs.RspecViewerRibbonTab;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ribbon_tabs.SliceRibbonTab;
import be.zalbera.ilabt.jfed.experimenter_gui.slice.ribbon_tabs.TopologyViewerRibbonTab;

import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class SliceRibbonTabs {

    /**
     * Holds the tabs in the list order topology, RSpec, control, which differs from the order they
     * are constructed in.
     */
    private final List<SliceRibbonTab> ribbonTabs = new ArrayList<>();

    private final TopologyViewerRibbonTab topologyViewerRibbonTab;
    private final RspecViewerRibbonTab rspecViewerRibbonTab;
    private final ControlViewerRibbonTab controlViewerRibbonTab;

    @Inject
    public SliceRibbonTabs(EventBus eventBus, be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig guiConfig) {
        rspecViewerRibbonTab = new RspecViewerRibbonTab(eventBus, guiConfig);
        topologyViewerRibbonTab = new TopologyViewerRibbonTab(eventBus, guiConfig);
        controlViewerRibbonTab = new ControlViewerRibbonTab(eventBus, guiConfig);

        ribbonTabs.add(topologyViewerRibbonTab);
        ribbonTabs.add(rspecViewerRibbonTab);
        ribbonTabs.add(controlViewerRibbonTab);
    }

    /**
     * Returns the internal list itself, so callers see the same tab instances that the typed
     * getters return.
     */
    public List<? extends SliceRibbonTab> getRibbonTabs() {
        return ribbonTabs;
    }

    public TopologyViewerRibbonTab getTopologyViewerRibbonTab() {
        return topologyViewerRibbonTab;
    }

    public RspecViewerRibbonTab getRspecViewerRibbonTab() {
        return rspecViewerRibbonTab;
    }

    public ControlViewerRibbonTab getControlViewerRibbonTab() {
        return controlViewerRibbonTab;
    }
}
