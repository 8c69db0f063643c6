package be.zalbera.ilabt.jfed.experimenter_gui.slice.ansible;

import be.zalbera.ilabt.jfed.rspec.model.AnsibleService;
import be.zalbera.ilabt.jfed.rspec.model.javafx_impl.FXRspecNode;

import javafx.beans.value.ObservableStringValue;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;

/**
 * Details tab showing the output of one Ansible service run on a node: the galaxy (requirements) and the playbook
 * output and error streams, each live-bound to the text read from the remote process.
 */
public class AnsibleOutputTab extends Tab {
    public AnsibleOutputTab(FXRspecNode node, AnsibleService ansibleService,
                            ObservableStringValue galaxyOutput, ObservableStringValue galaxyError,
                            ObservableStringValue playbookOutput, ObservableStringValue playbookError) {
        super("Ansible " + node.getClientId());
        TabPane streams = new TabPane();
        streams.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        streams.getTabs().addAll(
                streamTab("Playbook output", playbookOutput),
                streamTab("Playbook errors", playbookError),
                streamTab("Galaxy output", galaxyOutput),
                streamTab("Galaxy errors", galaxyError));
        setContent(streams);
        if (ansibleService.getPlaybookCommand() != null)
            setTooltip(new javafx.scene.control.Tooltip(ansibleService.getPlaybookCommand()));
    }

    private static Tab streamTab(String title, ObservableStringValue text) {
        TextArea area = new TextArea();
        area.setEditable(false);
        area.textProperty().bind(text);
        // follow the output as it grows
        area.textProperty().addListener((obs, o, n) -> area.setScrollTop(Double.MAX_VALUE));
        return new Tab(title, area);
    }
}
