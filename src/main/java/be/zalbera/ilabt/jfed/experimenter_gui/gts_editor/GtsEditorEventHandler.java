package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor;

import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.events.ShowGTSEditorEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.events.ShowGtsTypeEditorEvent;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.GtsEditorTabHost;

import com.google.common.eventbus.Subscribe;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Opens the editor tab of a GTS topology (the DSL of a GTS node of the RSpec editor) and of a GTS type when the user
 * asks to edit it (one tab per type: an open one is shown again).
 * Registered on the event bus by the injector.
 */
@Singleton
public class GtsEditorEventHandler {
    private final GtsEditorTabHost gtsEditorTabHost;
    private final GtsEditorTabFactory gtsEditorTabFactory;

    @Inject
    GtsEditorEventHandler(GtsEditorTabHost gtsEditorTabHost, GtsEditorTabFactory gtsEditorTabFactory) {
        this.gtsEditorTabHost = gtsEditorTabHost;
        this.gtsEditorTabFactory = gtsEditorTabFactory;
    }

    /** A GTS node of the RSpec editor canvas: its DSL opens in a new top-type editor tab. */
    @Subscribe
    public void showGtsEditor(ShowGTSEditorEvent event) {
        GtsTopTypeEditorTab tab = gtsEditorTabFactory.createGtsTopTypeEditorTab(event.getEditableGtsDsl());
        gtsEditorTabHost.addGtsTopTypeEditorTab(tab);
        gtsEditorTabHost.showGtsTopTypeEditorTab(tab);
    }

    @Subscribe
    public void showGtsTypeEditor(ShowGtsTypeEditorEvent event) {
        for (GtsChildTypeEditorTab tab : gtsEditorTabHost.getGtsChildTypeEditorTabs()) {
            if (tab.getType() == event.getType()) {
                gtsEditorTabHost.showGtsChildTypeEditorTab(tab);
                return;
            }
        }
        GtsChildTypeEditorTab tab = gtsEditorTabFactory.createGtsChildTypeEditorTab(event.getType(), event.getParentEditor());
        gtsEditorTabHost.addGtsChildTypeEditorTab(tab);
        gtsEditorTabHost.showGtsChildTypeEditorTab(tab);
    }
}
