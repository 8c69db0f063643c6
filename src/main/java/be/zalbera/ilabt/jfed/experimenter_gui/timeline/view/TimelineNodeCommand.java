/*
 * Draws one experiment command on a node's timeline as a small rounded square, plus a line whose
 * length shows the command's duration, and keeps both in step with the model. Horizontal positions
 * are derived from time through the shared coordinate translator. Dragging the square moves only
 * the view, and the new starting time is sent to the controller as a replacement command when the
 * primary button is released. Listeners on the command's time, duration, started and finished
 * properties move or restyle the shapes, and update events handle zoom, rewind, clearing and
 * listener removal.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.timeline.view;

import be.zalbera.ilabt.jfed.experimenter_gui.timeline.controller.TimelineController;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.model.TimelineModel;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.util.TimeCoordinateTranslator;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.dialogs.AddMultipleCommandDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.timeline.view.dialogs.CommandPropertiesDialog;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.controller.Timestamp;

import java.util.ArrayList;

import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.GlyphFont;
import org.controlsfx.glyphfont.GlyphFontRegistry;

public class TimelineNodeCommand implements TimelineComponent {

    //----- FX WIDGETS -----//
    private final Line dur;
    /**
     * Clickable square for the command; its x is the left edge, so the command's time point sits
     * at x plus half of length.
     */
    private final Rectangle command;
    /**
     * Side of the square in pixels; the corner arcs use half of it, setCenterX and setCenterY
     * offset by half of it (7.5), and tooltips are placed this far past the square's corner.
     */
    private final double length = 15;
    private final Tooltip tooltip;
    private ContextMenu menu;

    //----- MODEL/CONTROLLER -----//
    private final ExperimentCommand experimentCommand;
    private final TimelineModel model;
    private final TimelineController controller;
    private final TimeCoordinateTranslator translator;

    //----- Parents -----//
    private final TimelineNode parent;
    /**
     * Segment containing the node; it is told each dragged position so it can adjust its required
     * width.
     */
    private final TimelineBarrierSegment segmentParent;

    //----- Change listeners (kept so they can be removed on unregister) -----//
    private ChangeListener<Number> startingTimeListener;
    private ChangeListener<Number> durationListener;
    private ChangeListener<Boolean> startedListener;
    private ChangeListener<Boolean> finishedListener;
    private EventHandler<MouseEvent> hideMenuFilter;

    /**
     * The command must already exist in the model under commandID. No position is set here, so
     * both shapes stay at the origin until setCenterX and setCenterY are called, directly or
     * through a listener or zoom update.
     */
    public TimelineNodeCommand(int commandID, TimelineModel model, TimelineController controller,
                               TimelineNode parent, TimelineBarrierSegment segmentParent) {
        this.model = model;
        this.controller = controller;
        this.translator = TimeCoordinateTranslator.getInstance();
        this.parent = parent;
        this.segmentParent = segmentParent;

        this.experimentCommand = model.getCommand(commandID);

        //----- Init FX Widgets -----//
        command = new Rectangle();
        command.setHeight(length);
        command.setWidth(length);
        command.setArcWidth(length / 2);
        command.setArcHeight(length / 2);

        // The initial style depends only on finished, so a started but unfinished command begins
        // with the plain style until its started or finished property changes.
        if(!experimentCommand.isFinished())
            command.getStyleClass().add("command");
        else
            command.getStyleClass().add("commandDone");

        dur = new Line();
        // The line ignores the mouse so clicks and drags over it reach only the square.
        dur.setMouseTransparent(true);
        dur.getStyleClass().add(experimentCommand.isFinished() ? "durationDone" : "duration");

        //----- Initialize Tooltip -----//
        Timestamp time = experimentCommand.getStartingTime();
        tooltip = new Tooltip(time.toString() + " " + experimentCommand.getTag());
        tooltip.getStyleClass().add("tooltip");

        //----- Add FX elements (tooltip is not added as it is just shown on command) -----//
        parent.getChildren().add(dur);
        parent.getChildren().add(command);

        // Handler order matters at run time: the press handler from initMoveHandlers clears the
        // exit handler set by initTooltipHandlers, and the release handler installs both tooltip
        // handlers again.
        initMenu();
        initMoveHandlers();
        initClickHandler();
        initTooltipHandlers();
        initChangeListeners();
    }

    /**
     * Press, drag and release cooperate: press keeps the tooltip alive for the drag, drag moves
     * the shapes and tooltip, and release restores the tooltip handlers and commits the time.
     */
    private void initMoveHandlers() {

        //!!!! CAREFUL !!!!
        //Model is only updated when action is finished

        //---------- DRAGGING ----------//
        command.setOnMouseDragged(event -> {
            if(event.getButton() == MouseButton.PRIMARY) {
                //Do not allow negative positions
                double x = event.getX() < 0 ? 0 : event.getX();
                //Update
                setCenterX(x);

                //Update tooltip
                final Timestamp time = new Timestamp(translator.translateWidthToTime(x));
                // The text shows the time under the mouse rather than the saved starting time, so
                // the user sees the value that release will commit.
                tooltip.setText(time.toString() + " " + experimentCommand.getTag());
                Point2D p = command.localToScene(0, 0);
                // Screen position is the window origin plus the scene offset plus the square's
                // scene position and x, shifted by length so the tooltip appears just past the
                // square.
                tooltip.show(
                        command,
                        command.getScene().getWindow().getX() + command.getScene().getX() + p.getX() + command.getX() + length,
                        command.getScene().getWindow().getY() + command.getScene().getY() + p.getY() + command.getY() + length
                );

                //Update required width of parent segment
                segmentParent.updateRequiredWidth(x);
            }
        });

        //---------- KEEP TOOLTIP VISIBLE WHILE DRAGGING ----------//
        /*
         * The mouse exited handler is removed when a drag starts, so the tooltip is not hidden
         * while dragging. It is set back when the mouse is released.
         */
        command.setOnMousePressed(event -> {
            if(event.getButton() == MouseButton.PRIMARY) {
                // Without the exit handler, leaving the square during a fast drag does not hide
                // the tooltip or remove the highlight.
                command.setOnMouseExited(null);
            }
        });

        //---------- MOUSE RELEASED (UPDATE MODEL) ----------//
        command.setOnMouseReleased(event -> {

            // A drag can end away from the square; the exit handler was removed, so hover state is
            // cleared here instead.
            if(!command.isHover()) {
                tooltip.hide();
                unHighlight();
            }

            //Set back handlers (on mouse pressed, those were set to null)
            initTooltipHandlers();

            //Update model
            if(event.getButton() == MouseButton.PRIMARY) {
                // The replacement keeps every field except the starting time, which is taken at
                // the square's center; e.g. square x 92.5 with length 15 commits the time at 100
                // pixels. A primary click without dragging also sends a replacement with the
                // current position.
                controller.updateCommand(
                        this.experimentCommand,
                        new ExperimentCommand(
                                experimentCommand.getTag(),
                                experimentCommand.getNodeUniqueID(),
                                experimentCommand.getBarrierSegmentOrderNumber(),
                                experimentCommand.getCommand(),
                                new Timestamp(translator.translateWidthToTime(command.getX() + length/2)),
                                experimentCommand.getDuration()
                        )
                );
            }
        });
    }

    /**
     * Builds the menu items, each acting on this command through the controller or a dialog owned
     * by the parent's window; the two output items are disabled in the offline editor.
     */
    private void initMenu() {
        GlyphFont fontAwesome = GlyphFontRegistry.font("FontAwesome");
        menu = new ContextMenu();
        MenuItem mnProp = new MenuItem("Configure command");
        mnProp.setOnAction(event ->
                CommandPropertiesDialog.showSimplePropertiesDialog(parent.getScene().getWindow(), controller, experimentCommand));
        mnProp.setGraphic(fontAwesome.create(FontAwesome.Glyph.PENCIL).color(Color.BLACK));

        MenuItem mnDelete = new MenuItem("Delete command");
        mnDelete.setOnAction(event -> controller.deleteCommand(experimentCommand));
        mnDelete.setGraphic(fontAwesome.create(FontAwesome.Glyph.TIMES).color(Color.RED));

        MenuItem mnOutput = new MenuItem("Show output");
        mnOutput.setOnAction(event -> this.controller.showCommandOutput(experimentCommand));
        mnOutput.setGraphic(fontAwesome.create(FontAwesome.Glyph.REORDER).color(Color.BLUE));

        MenuItem mnDuplicate = new MenuItem("Duplicate command");
        mnDuplicate.setOnAction(event -> AddMultipleCommandDialog.showSimpleAddDialog(
                parent.getScene().getWindow(),
                controller,
                model.getNodes(),
                experimentCommand
        ));
        mnDuplicate.setGraphic(fontAwesome.create(FontAwesome.Glyph.COPY).color(Color.BLUE));

        MenuItem mnSaveOutput = new MenuItem("Save output");
        mnSaveOutput.setOnAction(event -> {
            final ArrayList<ExperimentCommand> commands = new ArrayList<>();
            commands.add(experimentCommand);
            controller.saveOutput(commands);
        });
        mnSaveOutput.setGraphic(fontAwesome.create(FontAwesome.Glyph.SAVE).color(Color.BLUE));

        menu.getItems().addAll(mnDuplicate, mnOutput, mnSaveOutput, mnProp, mnDelete);

        //DISABLE IN OFFLINE EDITOR

        //For output
        mnOutput.setDisable(model.isOfflineEditor());

        //For save output
        mnSaveOutput.setDisable(model.isOfflineEditor());
    }

    /**
     * The filter runs on the parent during the capture phase, before the square's own handler, so
     * a secondary click on the square first hides the menu and then shows it at the new point.
     */
    private void initClickHandler() {
        //Hide menu when clicked anywhere
        hideMenuFilter = event -> menu.hide();
        parent.addEventFilter(MouseEvent.MOUSE_CLICKED, hideMenuFilter);

        //Show menu on command
        command.setOnMouseClicked(event -> {
            if(event.getButton() == MouseButton.SECONDARY) {
                menu.show(parent, event.getScreenX(), event.getScreenY());
                event.consume();
            }
        });
    }

    /**
     * Runs from the constructor and after every release, replacing the handlers set before, which
     * restores the exit handler cleared on press.
     */
    private void initTooltipHandlers() {
        //---------- TOOLTIP (NOT ACCESSIBLE WHEN DRAGGING) ----------//
        command.setOnMouseEntered(event -> {
            Point2D p = command.localToScene(0, 0);
            tooltip.show(
                    command,
                    command.getScene().getWindow().getX() + command.getScene().getX() + p.getX() + command.getX() + length,
                    command.getScene().getWindow().getY() + command.getScene().getY() + p.getY() + command.getY() + length
            );
            highight();
        });

        command.setOnMouseExited(event -> {
            tooltip.hide();
            unHighlight();
        });
    }

    /**
     * The time and duration listeners reposition the shapes; the started and finished listeners
     * pick one of three style pairs: plain, in progress or done.
     */
    private void initChangeListeners() {

        //---------- CHANGES ON/TO THE UNDERLYING MODEL ----------//
        //Position of command changed -> update only view
        startingTimeListener =
                (observable, oldValue, newValue) -> setCenterX(translator.translateTimeToWidth((Double) newValue));
        experimentCommand.getStartingTimeProperty().addListener(startingTimeListener);

        //Duration of command changed
        durationListener =
                (observable, oldValue, newValue) -> {
                    //Add duration of command of its absolute starting position
                    dur.setEndX(dur.getStartX() + translator.translateTimeToWidth((Double) newValue));
                };
        // Only the end moves, from the current start; e.g. start 100 and a duration the translator
        // maps to 40 pixels gives end 140.
        experimentCommand.getDurationProperty().addListener(durationListener);

        //Started of command has changed
        startedListener =
                (observable, oldValue, newValue) -> {
                    // In progress when started and not finished; not started always gives plain,
                    // even when finished is set; otherwise done. Replacing all classes also drops
                    // any highlight.
                    if (experimentCommand.isStarted() && !experimentCommand.isFinished()) {
                        //Update style
                        command.getStyleClass().removeAll(command.getStyleClass());
                        dur.getStyleClass().removeAll(dur.getStyleClass());
                        command.getStyleClass().add("commandInProgress");
                        dur.getStyleClass().add("durationInProgress");
                    } else if (!experimentCommand.isStarted()) {
                        //Default
                        command.getStyleClass().removeAll(command.getStyleClass());
                        dur.getStyleClass().removeAll(dur.getStyleClass());
                        command.getStyleClass().add("command");
                        dur.getStyleClass().add("duration");
                    } else {
                        //Done
                        command.getStyleClass().removeAll(command.getStyleClass());
                        dur.getStyleClass().removeAll(dur.getStyleClass());
                        command.getStyleClass().add("commandDone");
                        dur.getStyleClass().add("durationDone");
                    }
                };
        experimentCommand.getStartedProperty().addListener(startedListener);

        //Finished of command has changed
        finishedListener =
                (observable, oldValue, newValue) -> {
                    // Unlike the started listener, plain is chosen only when neither flag is set,
                    // so finished without started shows as done here.
                    if (!experimentCommand.isFinished() && experimentCommand.isStarted()) {
                        //Update style
                        command.getStyleClass().removeAll(command.getStyleClass());
                        dur.getStyleClass().removeAll(dur.getStyleClass());
                        command.getStyleClass().add("commandInProgress");
                        dur.getStyleClass().add("durationInProgress");
                    } else if (!experimentCommand.isFinished() && !experimentCommand.isStarted()) {
                        //Default
                        command.getStyleClass().removeAll(command.getStyleClass());
                        dur.getStyleClass().removeAll(dur.getStyleClass());
                        command.getStyleClass().add("command");
                        dur.getStyleClass().add("duration");
                    } else {
                        //Done
                        command.getStyleClass().removeAll(command.getStyleClass());
                        dur.getStyleClass().removeAll(dur.getStyleClass());
                        command.getStyleClass().add("commandDone");
                        dur.getStyleClass().add("durationDone");
                    }
                };
        experimentCommand.getFinishedProperty().addListener(finishedListener);
    }

    /**
     * Calling twice adds two copies of each class; unHighlight uses removeAll, which removes every
     * copy.
     */
    public void highight() {
        command.getStyleClass().add("commandHighlight");
        dur.getStyleClass().add("durationHighlight");
    }

    public void unHighlight() {
        command.getStyleClass().removeAll("commandHighlight");
        dur.getStyleClass().removeAll("durationHighlight");
    }

    public int getID() {
        return experimentCommand.getID();
    }

    /**
     * E.g. x 100 with length 15 puts the square's left edge at 92.5 and the line from 100 to 100
     * plus the width of the duration in milliseconds.
     */
    public void setCenterX(double x) {
        command.setX(x - length/2);
        dur.setStartX(x);
        dur.setEndX(x + translator.translateTimeToWidth(experimentCommand.getDuration().toMillis()));
    }

    public void setCenterY(double y) {
        command.setY(y - length/2);
        dur.setStartY(y);
        dur.setEndY(y);
    }

    /**
     * Exposes the square's left edge, which is half of length left of the command's time point.
     */
    public DoubleProperty xProperty() {
        return command.xProperty();
    }

    @Override
    public void update(UpdateEvent event, Object data) {
        // Zoom changes the pixels per time unit, so the position is recomputed from the stored
        // starting time, not from the current x.
        if(event == UpdateEvent.UPDATE_ZOOM)
            setCenterX(translator.translateTimeToWidth(experimentCommand.getStartingTime().toMillis()));
        else if(event == UpdateEvent.REWIND_TIME) {
            // Only the done classes are swapped for plain ones; remove drops a single copy of
            // each.
            command.getStyleClass().remove("commandDone");
            command.getStyleClass().add("command");
            dur.getStyleClass().remove("durationDone");
            dur.getStyleClass().add("duration");
        } else if(event == UpdateEvent.CLEAR) {
            // This only detaches the widgets and the click filter; the model listeners stay
            // attached until UNREGISTER.
            parent.getChildren().removeAll(dur, command);
            parent.removeEventFilter(MouseEvent.MOUSE_CLICKED, hideMenuFilter);
        } else if(event == UpdateEvent.UNREGISTER) {
            // Afterwards, changes to the model command no longer reach this view.
            experimentCommand.getStartedProperty().removeListener(startedListener);
            experimentCommand.getStartingTimeProperty().removeListener(startingTimeListener);
            experimentCommand.getDurationProperty().removeListener(durationListener);
            experimentCommand.getFinishedProperty().removeListener(finishedListener);
        }
    }
}
