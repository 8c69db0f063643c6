/*
 * Contract for a host that can add experiment editor tabs, bring one to the front, and list the
 * current ones.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.ui;

import be.zalbera.ilabt.jfed.experimenter_gui.editor.ExperimentEditorTab;

import java.util.List;

public interface ExperimentEditorTabHost {
  void addExperimentEditorTab(ExperimentEditorTab tab);
  void showExperimentEditorTab(ExperimentEditorTab tab);
  List<ExperimentEditorTab> getExperimentEditorTabs();
}
