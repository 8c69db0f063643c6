/*
 * Builds a window, only once, with a table of the tester's test tasks and buttons to run again,
 * save and close, and showDialog shows that same window each time. The table columns read each
 * task's title and message. The buttons' disabled states are bound to the tester's testsActive and
 * testsFinished properties, so running again is blocked while tests are active and saving waits
 * until they have finished. Before showing the window, showDialog calls startTests, and when that
 * returns false and no tests are active it calls restartTests.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.connectivity_tester;

import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.ui.javafx.util.StageUtils;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

/** Window that runs the connectivity tests and lists each test with its state and result. */
public class ConnectivityTesterDialog {
    private final ConnectivityTester connectivityTester;
    /**
     * Null until the first showDialog call. The save and close handlers read this field, and they
     * can only fire once the window is shown, by which time it is set.
     */
    private Stage stage;

    @Inject
    public ConnectivityTesterDialog(ConnectivityTester connectivityTester) {
        this.connectivityTester = connectivityTester;
    }

    private Stage createStage() {
        // The table shows the tester's list itself, so tasks added to or removed from that list
        // show up without rebuilding the window.
        TableView<ConnectivityTestTask> table = new TableView<>(connectivityTester.getTestTasks());
        TableColumn<ConnectivityTestTask, String> nameColumn = new TableColumn<>("Test");
        nameColumn.setCellValueFactory(c -> c.getValue().titleProperty());
        nameColumn.setPrefWidth(200);
        TableColumn<ConnectivityTestTask, String> resultColumn = new TableColumn<>("Result");
        resultColumn.setCellValueFactory(c -> c.getValue().messageProperty());
        resultColumn.setPrefWidth(450);
        table.getColumns().add(nameColumn);
        table.getColumns().add(resultColumn);

        Button rerunButton = new Button("Run again");
        rerunButton.disableProperty().bind(connectivityTester.testsActiveProperty());
        rerunButton.setOnAction(e -> connectivityTester.restartTests());
        Button saveButton = new Button("Save results...");
        saveButton.disableProperty().bind(connectivityTester.testsFinishedProperty().not());
        saveButton.setOnAction(e -> {
            FileChooser chooser = new FileChooser();
            chooser.setInitialFileName("connectivity-test.txt");
            // A null file means the chooser was cancelled, so nothing is written.
            File file = chooser.showSaveDialog(stage);
            if (file != null) {
                try {
                    connectivityTester.saveResultsToFile(file);
                } catch (IOException ex) {
                    // A failed write is reported in an error dialog owned by this window, and the
                    // window stays open.
                    JFDialogs.create().owner(stage).title("Save failed").message("Could not save the results").showException(ex);
                }
            }
        });
        Button closeButton = new Button("Close");
        closeButton.setOnAction(e -> stage.close());
        HBox buttons = new HBox(10, rerunButton, saveButton, closeButton);
        VBox root = new VBox(10, table, buttons);
        root.setPadding(new Insets(10));

        Stage s = new Stage();
        s.setTitle("jFed Connectivity Tester");
        StageUtils.setJFedStageIcons(s);
        s.setScene(new Scene(root, 700, 400));
        return s;
    }

    public void showDialog() {
        // Kept after closing, so the next call shows the same window and table again.
        if (stage == null) {
            stage = createStage();
        }
        if (!connectivityTester.startTests() && !connectivityTester.getTestsActive()) {
            connectivityTester.restartTests();
        }
        stage.show();
        stage.toFront();
    }
}
