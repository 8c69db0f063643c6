package be.zalbera.ilabt.jfed.experimenter_gui.controller.view;

import be.zalbera.ilabt.jfed.experimenter_gui.controller.controller.ControllerController;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.model.ControllerModel;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.util.TimeCoordinateTranslator;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.dialogs.AddMultipleCommandDialog;
import be.zalbera.ilabt.jfed.experimenter_gui.controller.view.dialogs.CommandPropertiesDialog;
import be.zalbera.ilabt.jfed.rspec.model.controller.ExperimentCommand;
import be.zalbera.ilabt.jfed.rspec.model.controller.Timestamp;

import java.util.ArrayList;

import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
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

/**
 * A graphical representation of a command in the NodeBox of the Controller
 */
public class ControllerNodeCommand implements IControllerComponent {

    /**
     * The line starts at the square's centre and runs to the right for the command's duration. It
     * is mouse-transparent, so it never takes clicks or hover meant for the square.
     */
    private final Line dur; //A horizontal line that represents the duration of the command
    private final javafx.scene.shape.Rectangle command;
    /**
     * Side of the square in pixels. Half of it (7.5) is the offset between the square's left edge
     * and its centre.
     */
    private final double length = 15;
    private final Tooltip tooltip; //The tooltip that appears when hovering with the cursor over the command

    private ContextMenu menu;

    private final ExperimentCommand experimentCommand; //The command that is represented by this class
    private final ControllerModel model;
    private final ControllerController controller;
    private final TimeCoordinateTranslator translator;
    private final ControllerNode parent;
    private final ControllerBarrierSegment segmentParent;

    /**
     * The listeners are kept in fields so that UNREGISTER can remove exactly these instances from
     * the command's properties.
     */
    private ChangeListener<Number> startingTimeListener;
    private ChangeListener<Number> durationListener;
    private ChangeListener<Boolean> startedListener;
    private ChangeListener<Boolean> finishedListener;

    /**
     * Creates a graphical representation of an ExperimentCommand with the given commandID as a child of a ControllerNode
     * @param commandID the ID of the command in the list of commands in the model that is represented by this class
     * @param model the model of the ControllerGUI
     * @param controller a controller that notifies the model of this application
     * @param parent the view (canvas of timeline) where to put this node
     */
    public ControllerNodeCommand(int commandID, final ControllerModel model, final ControllerController controller, ControllerNode parent, ControllerBarrierSegment segmentParent) {
        this.model = model;
        this.controller = controller;
        this.translator = TimeCoordinateTranslator.getInstance();
        this.parent = parent;
        this.segmentParent = segmentParent;

        experimentCommand = model.getCommand(commandID);

        command = new Rectangle();
        command.setHeight(length);
        command.setWidth(length);
        command.setArcWidth(length / 2);
        command.setArcHeight(length / 2);
        // The initial style only tells finished from not finished. The in-progress style is set
        // only once the started or finished listener fires.
        if(!experimentCommand.isFinished()) {
            command.getStyleClass().add("command"); //Different CSS classes are defined for finished, in-progress and normal commands.
        } else {
            command.getStyleClass().add("commandDone");
        }

        //Horizontal line
        dur = new Line();
        dur.setMouseTransparent(true); //Don't react to mouse events
        dur.getStyleClass().add(experimentCommand.isFinished() ? "durationDone" : "duration");

        Timestamp time = experimentCommand.getStartingTime();
        tooltip = new Tooltip(time.toString() + " " + experimentCommand.getTag()); //Controll the text of the tooltip
        tooltip.getStyleClass().add("tooltip");

        // The line is added before the square so the square is drawn on top of it.
        parent.getChildren().add(dur);
        parent.getChildren().add(command);

        // The menu must exist before the click handler, which shows it.
        initMenu();
        initMoveHandlers();
        initClickHandler();
        initTooltipHandlers();
        initChangeListeners();
    }

    /**
     * Setup functionality for moving, updating the model and showing the correct tooltip text when moving this ControllerNodeCommand
     */
    private void initMoveHandlers() {

        //On drag invoke the following function
        command.setOnMouseDragged(event -> {

            if(event.getButton() == MouseButton.PRIMARY) { //Check if left mouse button

                // Only negative x is clamped. Dragging past the right edge is allowed, and the
                // segment is asked to widen instead.
                double x;
                if(event.getX() < 0) {
                    x = 0;
                } else {
                    x = event.getX();
                }
                setCenterX(x); //Move command

                //Update tooltip position
                Timestamp time = new Timestamp(translator.translateWidthToTime(x));
                tooltip.setText(time.toString() + " " + experimentCommand.getTag());

                // The screen position is the window origin, plus the scene offset within the
                // window, plus the square's scene position, plus length. This puts the tooltip's
                // corner at the square's lower-right corner. For example, a square at local x 100
                // gets a tooltip 115 px from the scene origin.
                Point2D p = command.localToScene(0, 0);
                tooltip.show(command, command.getScene().getWindow().getX()
                        + command.getScene().getX() + p.getX() + command.getX() + length , command.getScene().getWindow().getY() + command.getScene().getY()
                        + p.getY() + command.getY() + length);

                segmentParent.updateRequiredWidth(x);
            }
        });

        //When mouse is pressed, remove listener for hiding the tooltip.
        //We don't want the tooltip to hide when drag, otherwise it serves no use (since its position is not updated when not hovering)
        command.setOnMousePressed(event -> {
            // The exit handler is removed during a left-button drag so the tooltip stays visible
            // while the cursor leaves the square. It is restored on release.
            if(event.getButton() == MouseButton.PRIMARY) { //Check if left mouse button only
                command.setOnMouseExited(null);
            }
        });

        //When mouse is released, restore the listener for hiding the tooltip.
        command.setOnMouseReleased(event -> {
            // While the exit handler was removed, no hide happened, so hide and unhighlight here
            // if the release ends outside the square.
            if(!command.isHover()) {
                tooltip.hide();
                unHighlight();
            }
            initTooltipHandlers();
            // Every left-button release, even one without movement, replaces the model command
            // with a copy. Only the starting time changes, and it is taken from the square's
            // centre (x + 7.5).
            if(event.getButton() == MouseButton.PRIMARY) { //Check if left mouse button only We don't want the duration line to be edited on right-click even though it doesn't show up in that case
                //Update the experiment model
                controller.updateCommand(experimentCommand, new ExperimentCommand(experimentCommand.getTag(), experimentCommand.getNodeUniqueID()
                        , experimentCommand.getBarrierSegmentOrderNumber(), experimentCommand.getCommand()
                         , new Timestamp(translator.translateWidthToTime(command.getX() + length/2)), experimentCommand.getDuration() ));
            }
        });
    }

    private void initMenu() {
        GlyphFont fontAwesome = GlyphFontRegistry.font("FontAwesome");

        menu = new ContextMenu();
        MenuItem mnProp = new MenuItem("Configure command");
        mnProp.setOnAction(event -> CommandPropertiesDialog.showSimplePropertiesDialog(parent.getScene().getWindow(), controller, experimentCommand));
        mnProp.setGraphic(fontAwesome.create(FontAwesome.Glyph.PENCIL).color(Color.BLACK));

        MenuItem mnDelete = new MenuItem("Delete command");
        mnDelete.setOnAction(event -> controller.deleteCommand(experimentCommand));
        mnDelete.setGraphic(fontAwesome.create(FontAwesome.Glyph.TIMES).color(Color.RED));

        MenuItem mnOutput = new MenuItem("Show output");
        mnOutput.setOnAction(event -> controller.showCommandOutput(experimentCommand));
        mnOutput.setGraphic(fontAwesome.create(FontAwesome.Glyph.REORDER).color(Color.BLUE));

        MenuItem mnDuplicate = new MenuItem("Duplicate command");
        mnDuplicate.setOnAction(event -> AddMultipleCommandDialog.showSimpleAddDialog(parent.getScene().getWindow(), controller, model.getNodes(), experimentCommand));
        mnDuplicate.setGraphic(fontAwesome.create(FontAwesome.Glyph.COPY).color(Color.BLUE));

        MenuItem mnSaveOutput = new MenuItem("Save output");
        mnSaveOutput.setOnAction((ActionEvent event) -> {
            ArrayList<ExperimentCommand> commands = new ArrayList<>();
            commands.add(experimentCommand);
            controller.saveOutput(commands);
        });
        mnSaveOutput.setGraphic(fontAwesome.create(FontAwesome.Glyph.SAVE).color(Color.BLUE));

        menu.getItems().addAll(mnDuplicate, mnOutput, mnSaveOutput, mnProp, mnDelete);
        // Output actions are enabled only in ONLINE_EDITOR mode. The binding keeps this in step
        // with later mode changes.
        mnOutput.disableProperty().bind(model.editorModeProperty().isNotEqualTo(ControllerModel.CommandEditorMode.ONLINE_EDITOR));
        mnSaveOutput.disableProperty().bind(model.editorModeProperty().isNotEqualTo(ControllerModel.CommandEditorMode.ONLINE_EDITOR));

    }

    /**
     * Setup functionality to show the dialog for more options when right-clicking the GUI representation of this ControllerNodeCommand
     */
    private void initClickHandler() {
        // The filter runs on the parent before the square's own handler. A right-click on a square
        // therefore hides any open menu first and then shows this one.
        parent.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> menu.hide());
        command.setOnMouseClicked((MouseEvent event) -> {

            if(event.getButton() == MouseButton.SECONDARY) { //Right mouse button
                menu.show(parent, event.getScreenX(), event.getScreenY());
                // Consumed so the right-click does not also reach handlers further up.
                event.consume();
            }
        });
    }

    /**
     * Setup functionality to update the tooltip when mouse hovering over this ControllerNodeCommand
     */
    private void initTooltipHandlers() {
        command.setOnMouseEntered(event -> { //Show the tooltip when hovering over the command
            Point2D p = command.localToScene(0, 0);

            //Put the tooltip right after the right edge of the upper left corner of this ControllerNodeCommand
            tooltip.show(command, command.getScene().getWindow().getX() + command.getScene().getX()
                    + p.getX() + command.getX() + length , command.getScene().getWindow().getY() + command.getScene().getY() + p.getY() + command.getY() + length);

            highight();

        });
        command.setOnMouseExited(event -> {
            tooltip.hide();
            unHighlight();
        });
    }

    /**
     * Setup functionality for updating the graphical representation of this ControllerNodeCommand when another value of the experiment model is changed
     */
    private void initChangeListeners() {
        // The starting-time and duration properties must hold Double values in milliseconds, or
        // this cast fails.
        startingTimeListener = (observable, oldValue, newValue) -> setCenterX(translator.translateTimeToWidth((Double) newValue));
        experimentCommand.getStartingTimeProperty().addListener(startingTimeListener);

        // Only the end moves. The start stays at the command's centre.
        durationListener = (observable, oldValue, newValue) -> dur.setEndX(dur.getStartX() + translator.translateTimeToWidth((Double) newValue));
        experimentCommand.getDurationProperty().addListener(durationListener);

        // Clearing every style class also drops the highlight. The states map as: started and not
        // finished gives in progress, not started gives normal, and started and finished gives
        // done.
        startedListener = (observable, oldValue, newValue) -> {
            if(experimentCommand.isStarted() && !experimentCommand.isFinished()) {
                command.getStyleClass().removeAll(command.getStyleClass());
                dur.getStyleClass().removeAll(dur.getStyleClass());

                command.getStyleClass().add("commandInProgress");
                dur.getStyleClass().add("durationInProgress");
            } else if(!experimentCommand.isStarted()) {
                command.getStyleClass().removeAll(command.getStyleClass());
                dur.getStyleClass().removeAll(dur.getStyleClass());

                command.getStyleClass().add("command");
                dur.getStyleClass().add("duration");
            } else {
                command.getStyleClass().removeAll(command.getStyleClass());
                dur.getStyleClass().removeAll(dur.getStyleClass());

                command.getStyleClass().add("commandDone");
                dur.getStyleClass().add("durationDone");
            }
        };
        experimentCommand.getStartedProperty().addListener(startedListener);

        // This gives the same mapping as the started listener, except that finished but not
        // started is shown as done here.
        finishedListener = (observable, oldValue, newValue) -> {
            if(!experimentCommand.isFinished() && experimentCommand.isStarted()) {
                command.getStyleClass().removeAll(command.getStyleClass());
                dur.getStyleClass().removeAll(dur.getStyleClass());

                command.getStyleClass().add("commandInProgress");
                dur.getStyleClass().add("durationInProgress");
            } else if(!experimentCommand.isFinished() && !experimentCommand.isStarted()) {
                command.getStyleClass().removeAll(command.getStyleClass());
                dur.getStyleClass().removeAll(dur.getStyleClass());

                command.getStyleClass().add("command");
                dur.getStyleClass().add("duration");
            } else {
                command.getStyleClass().removeAll(command.getStyleClass());
                dur.getStyleClass().removeAll(dur.getStyleClass());

                command.getStyleClass().add("commandDone");
                dur.getStyleClass().add("durationDone");
            }
        };
        experimentCommand.getFinishedProperty().addListener(finishedListener);

    }

    /**
     * Adds the highlight style to the command and duration line
     */
    public void highight() {
        // Repeated enters can add duplicate classes. unHighlight's removeAll removes every copy.
        command.getStyleClass().add("commandHighlight");
        dur.getStyleClass().add("durationHighlight");
    }

    /**
     * Removes the highlight style from the command and duration line
     */
    public void unHighlight() {
        command.getStyleClass().removeAll("commandHighlight");
        dur.getStyleClass().removeAll("durationHighlight");
    }

    /**
     * @return the ID of the ExperimentCommand that is represented by this class
     */
    public int getID() {
        return experimentCommand.getID();
    }
    /**
     * Sets the x-coordinate of the middle of the square that represents the command
     * @param x the x-coordinate (the same as the x-coordinate of by which the bar for the duration starts and end)
     */
    public void setCenterX(double x) {
        // For example, with x = 100 the square spans 92.5 to 107.5.
        command.setX(x - length / 2);

        //Put the horizontal line exactly below the x-coordinate with the duration of that command
        dur.setStartX(x);
        dur.setEndX(x + translator.translateTimeToWidth(experimentCommand.getDuration().toMillis()));
    }
    /**
     * Sets the y-coordinate of the middle of the square that represents the command
     * @param y the y-coordinate
     */
    public void setCenterY(double y) {
        command.setY(y - length / 2);
        //Put the duration bar on the same y-coordinate
        dur.setStartY(y);
        dur.setEndY(y);
    }

    /**
     * @return the x-coordinate property
     */
    public DoubleProperty xProperty() {
        // This is the square's left edge, not its centre.
        return command.xProperty();
    }

    @Override
    public void update(UpdateEvent event, Object data) {
        if(event == UpdateEvent.UPDATE_ZOOM) { //Update the appearance of the commands because the timeline is zoomed in or out
            // After zoom, the position is recomputed from the model time, so any unsaved drag
            // offset is discarded.
            setCenterX(translator.translateTimeToWidth(experimentCommand.getStartingTime().toMillis()));

        } else if(event == UpdateEvent.REWIND_TIME) { //Commands are rewound (undone) so no longer done but still yet to be done
            command.getStyleClass().remove("commandDone");
            command.getStyleClass().add("command");
            dur.getStyleClass().remove("durationDone");
            dur.getStyleClass().add("duration");

        } else if(event == UpdateEvent.CLEAR) { //Remove the graphical representation of this class on the timeline
            // This only detaches the shapes. The model listeners stay attached until UNREGISTER.
            parent.getChildren().removeAll(dur, command);

        } else if(event == UpdateEvent.UNREGISTER) {
            experimentCommand.getStartedProperty().removeListener(startedListener);
            experimentCommand.getStartingTimeProperty().removeListener(startingTimeListener);
            experimentCommand.getDurationProperty().removeListener(durationListener);
            experimentCommand.getFinishedProperty().removeListener(finishedListener);
        }
    }


}
