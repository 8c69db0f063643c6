/*
 * JavaFX dialog that lets the user pick which testbeds a toolbox filter names, loading its layout
 * from a matching FXML file and acting as its own root and controller. It lists the testbeds of
 * every server in the configured visible resources, pre-checks those in the given filter, and on
 * Save builds a new filter whose testbed ids are the checked ones while the other criteria are
 * kept from the original. Cancel or closing the window returns the original filter unchanged.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.views;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ToolBoxFilter;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ToolBoxFilterBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.util.jsonld.impl.PrimaryIdObject;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.controlsfx.control.CheckListView;
import org.jetbrains.annotations.NotNull;

public class EditToolBoxFilterDialog extends BorderPane {
    private final JFedGuiConfig config;
    private final TestbedInfoSource testbedInfoSource;
    /**
     * Returned as is when the dialog is cancelled; also decides which entries start checked.
     */
    private final ToolBoxFilter origToolBoxFilter;
    /**
     * Builder seeded from the original filter, so organisation, category and federation sets pass
     * through untouched.
     */
    private final ToolBoxFilterBuilder toolBoxFilter;

    @FXML
    private CheckListView<TestbedWrapper> testbedIdList;

    /**
     * Starts true so that closing the window without pressing Save counts as cancel.
     */
    private boolean cancel = true;

    public EditToolBoxFilterDialog(JFedGuiConfig config, TestbedInfoSource testbedInfoSource, ToolBoxFilter toolBoxFilter) {
        this.config = config;
        this.testbedInfoSource = testbedInfoSource;

        // These fields must be set before load(), because load() calls initialize(), which reads
        // config and origToolBoxFilter.
        this.origToolBoxFilter = toolBoxFilter;
        this.toolBoxFilter = new ToolBoxFilterBuilder(toolBoxFilter);


        URL location = this.getClass().getResource("EditToolBoxFilterDialog.fxml");
        assert location != null;
        FXMLLoader fxmlLoader = new FXMLLoader(location, null);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException e) {
            // A missing or broken layout is rethrown unchecked, so the constructor fails instead
            // of returning a half-built dialog.
            throw new RuntimeException(e);
        }
    }

    @FXML
    private void initialize() {
        assert testbedIdList != null;

        // Collected into a TreeSet ordered by testbed long name, so the list is alphabetical and
        // testbeds that share a long name collapse into one entry.
        Set<TestbedWrapper> allTestbeds = config.getAllServersInVisibleResources().stream()
                .map(Server::getTestbed)
                .map(TestbedWrapper::new)
                .collect(Collectors.toCollection(TreeSet::new));

        List<TestbedWrapper> filteredTestbeds = allTestbeds.stream()
                .filter(tw -> origToolBoxFilter.getTestbedIds().contains(tw.getTestbed().getId()))
                .collect(Collectors.toList());


        testbedIdList.setItems(FXCollections.observableArrayList(allTestbeds));

        for(TestbedWrapper tw: filteredTestbeds) {
            // Checks by index, looking each wrapper up in the list just set; the list must be
            // filled before this loop.
            testbedIdList.getCheckModel().check(testbedIdList.getCheckModel().getItemIndex(tw));
        }
    }

    public void onSaveAction(ActionEvent actionEvent) {
        cancel = false;

        // Hiding the stage ends the showAndWait call in the dialog factory, which then reads
        // getToolBoxFilter().
        Stage stage = (Stage) getScene().getWindow();
        stage.hide();
    }
    public void onCancelAction(ActionEvent actionEvent) {
        cancel = true;

        Stage stage = (Stage) getScene().getWindow();
        stage.hide();
    }

    public ToolBoxFilter getToolBoxFilter() {
        if (cancel)
            return origToolBoxFilter;

        // Only the testbed set is replaced. For example, an original filter with testbed A and
        // federation F, after the user checks B and C and saves, gives testbeds B, C and
        // federation F.
        toolBoxFilter.setTestbedIds(
            testbedIdList.getCheckModel().getCheckedItems().stream()
                        .map(TestbedWrapper::getTestbed)
                        .map(PrimaryIdObject::getId)
                        .collect(Collectors.toSet()));
        return toolBoxFilter.create();
    }

    /**
     * Wraps a testbed so the list shows, sorts and compares it by long name.
     */
    private static class TestbedWrapper implements Comparable {
        private final Testbed testbed;

        public TestbedWrapper(Testbed testbed) {
            this.testbed = testbed;
        }

        public Testbed getTestbed() {
            return testbed;
        }

        @Override
        public int compareTo(@NotNull Object o) {
            return toString().compareTo(o.toString());
        }

        @Override
        public String toString() {
            return testbed.getLongName();
        }
    }
}
