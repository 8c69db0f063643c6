/*
 * Contract for a host that can add GTS editor tabs, bring one to the front, and list those it
 * holds.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.ui;

import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.GTSEditorTab;

import java.util.List;

public interface GTSEditorTabHost
{
	void addGTSEditorTab(GTSEditorTab tab);

	void showGTSEditorTab(GTSEditorTab tab);

	List<GTSEditorTab> getGTSEditorTabs();
}
