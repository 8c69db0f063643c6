/*
 * Puts the canvas editor of one GTS type into a tab and pairs it with its own ribbon tab, which it
 * points at that editor. The tab title follows the type's name, and the ribbon and status both
 * come from this one editor.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor;

import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.ribbon_tabs.GtsChildTopologyEditorRibbonTab;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views.GTSViewsFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.tabs.RibbonEnabled;
import be.zalbera.ilabt.jfed.experimenter_gui.tabs.StatusEnabled;
import be.zalbera.ilabt.jfed.experimenter_gui.ui.ribbon.RibbonTab;
import be.zalbera.ilabt.jfed.gts.model.impl.FXGtsType;

import java.util.Collections;
import java.util.List;

import javafx.beans.value.ObservableStringValue;
import javafx.scene.control.Tab;

/**
 * Tab with the canvas editor of a type defined in a GTS DSL; opened from the editor of the DSL (its parent).
 */
public class GtsChildTypeEditorTab extends Tab implements RibbonEnabled, StatusEnabled {
    private final GtsChildTypeEditor gtsChildTypeEditor;
    /**
     * Created per tab by the field initializer, so it already exists when the constructor hands it
     * the editor.
     */
    private final GtsChildTopologyEditorRibbonTab topologyEditorRibbonTab = new GtsChildTopologyEditorRibbonTab();

    /**
     * Package-private, so only code in this package, such as the tab factory, can create these
     * tabs.
     */
    GtsChildTypeEditorTab(FXGtsType type, GTSModelEditor parentModel, GTSViewsFactory gtsViewsFactory) {
        textProperty().bind(type.nameProperty());
        getStyleClass().add("tab-gts-design");
        // The editor must be built before it is set as content and given to the ribbon tab below.
        gtsChildTypeEditor = new GtsChildTypeEditor(type, parentModel, gtsViewsFactory);
        setContent(gtsChildTypeEditor);
        topologyEditorRibbonTab.setActiveGtsEditor(gtsChildTypeEditor);
    }

    public GtsChildTypeEditor getGtsChildTypeEditor() {
        return gtsChildTypeEditor;
    }

    public FXGtsType getType() {
        return gtsChildTypeEditor.getType();
    }

    @Override
    public List<? extends RibbonTab> getRibbonTabs() {
        // The same ribbon tab instance on every call, in an immutable one-element list.
        return Collections.singletonList(topologyEditorRibbonTab);
    }

    @Override
    public RibbonTab getInitialTabToActivate() {
        return topologyEditorRibbonTab;
    }

    @Override
    public ObservableStringValue statusProperty() {
        return gtsChildTypeEditor.statusProperty();
    }
}
