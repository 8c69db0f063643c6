package be.zalbera.ilabt.jfed.experimenter_gui.slice.scp;

import javafx.concurrent.Worker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/** Details tab listing the file transfers of an experiment with their progress and state. */
public class SCPTab extends Tab {
    private final ListView<SCPTask> tasks = new ListView<>();

    public SCPTab() {
        super("File transfers");
        tasks.setCellFactory(lv -> new SCPTaskCell());
        setContent(tasks);
    }

    public void registerSCPTask(SCPTask scpTask) {
        tasks.getItems().add(scpTask);
    }

    private static class SCPTaskCell extends ListCell<SCPTask> {
        @Override
        protected void updateItem(SCPTask item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setGraphic(null);
                return;
            }
            Label title = new Label();
            title.textProperty().bind(item.titleProperty());
            HBox.setHgrow(title, Priority.ALWAYS);
            title.setMaxWidth(Double.MAX_VALUE);
            ProgressBar bar = new ProgressBar();
            bar.progressProperty().bind(item.progressProperty());
            Label state = new Label();
            state.textProperty().bind(javafx.beans.binding.Bindings.createStringBinding(
                    () -> item.getState() == Worker.State.FAILED ? "Failed" : item.getMessage(),
                    item.stateProperty(), item.messageProperty()));
            setGraphic(new HBox(10, title, bar, state));
        }
    }
}
