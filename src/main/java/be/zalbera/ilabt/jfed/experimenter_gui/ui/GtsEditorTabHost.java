/*
 * Declares what a host of GTS editor tabs must offer: adding, showing and listing top-type editor
 * tabs and, through a separate set of three calls, child-type editor tabs.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.ui;

import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.GtsChildTypeEditorTab;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.GtsTopTypeEditorTab;

import java.util.List;

public interface GtsEditorTabHost {
    void addGtsTopTypeEditorTab(GtsTopTypeEditorTab tab);

    void showGtsTopTypeEditorTab(GtsTopTypeEditorTab tab);

    List<GtsTopTypeEditorTab> getGtsTopTypeEditorTabs();

    void addGtsChildTypeEditorTab(GtsChildTypeEditorTab tab);

    void showGtsChildTypeEditorTab(GtsChildTypeEditorTab tab);

    List<GtsChildTypeEditorTab> getGtsChildTypeEditorTabs();
}
