/*
 * Opens a single log window whose controls drive a LogView fed by the shared LogViewAppender. The
 * first call to show builds the window: a level choice, a text filter and Follow and Pause boxes,
 * each bound both ways to a LogView property, with the view in the centre below them. Later calls
 * reuse the same Stage, so the filter settings survive closing and reopening the window.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.debug;

import be.zalbera.ilabt.jfed.ui.javafx.util.StageUtils;

import ch.qos.logback.classic.Level;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Window showing the program's log as it is written, with level and text filters. */
@Singleton
public class LogViewer {
    private final LogViewAppender logViewAppender;
    private Stage stage;

    @Inject
    public LogViewer(LogViewAppender logViewAppender) {
        this.logViewAppender = logViewAppender;
    }

    public void show() {
        // The window is built only on the first call. After that it is kept, because closing a
        // Stage only hides it.
        if (stage == null) {
            LogView logView = new LogView(logViewAppender);
            ChoiceBox<Level> levelChoice = new ChoiceBox<>();
            levelChoice.getItems().addAll(Level.TRACE, Level.DEBUG, Level.INFO, Level.WARN, Level.ERROR);
            // A two-way binding first copies the view's current level into the choice box, so the
            // box starts on whatever level LogView begins with.
            levelChoice.valueProperty().bindBidirectional(logView.filterLevelProperty());
            TextField filterField = new TextField();
            // the view's filter takes the field's text (empty at first): LogView needs a non-null text filter
            logView.textFilterProperty().bindBidirectional(filterField.textProperty());
            CheckBox tailBox = new CheckBox("Follow");
            // As with the level, both boxes start with the view's own tail and pause values, and
            // ticking a box changes the view.
            tailBox.selectedProperty().bindBidirectional(logView.tailProperty());
            CheckBox pauseBox = new CheckBox("Pause");
            pauseBox.selectedProperty().bindBidirectional(logView.pausedProperty());
            HBox controls = new HBox(10, new Label("Level:"), levelChoice, new Label("Filter:"), filterField, tailBox, pauseBox);
            controls.setPadding(new Insets(5));
            BorderPane root = new BorderPane(logView);
            root.setTop(controls);
            stage = new Stage();
            stage.setTitle("jFed log");
            StageUtils.setJFedStageIcons(stage);
            // The window opens at 900 by 600 pixels.
            stage.setScene(new Scene(root, 900, 600));
        }
        // On later calls the window may already be open, so toFront brings it in front of other
        // windows.
        stage.show();
        stage.toFront();
    }
}
