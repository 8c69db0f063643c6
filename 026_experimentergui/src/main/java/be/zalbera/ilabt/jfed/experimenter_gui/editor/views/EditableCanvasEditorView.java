/*
 * Shows an editable experiment canvas in the centre and a toolbox of draggable resource items on
 * the left, and offers both as one editor view. The constructor builds the canvas, lays out the
 * toolbox, fills it and then registers the canvas with the ModelRspecEditor; dispose removes that
 * registration. A drag starts when a toolbox item detects one, which stores it in draggedItem. The
 * canvas receives this view as its DraggedItemProvider. A mouse release on this view while
 * draggedItem is still set is reported as a drop outside the canvas. Status text from the canvas
 * and from the drag handlers ends up in the same statusProperty.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.views;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.CanvasNodeFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ModelRspecEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ToolboxItem;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.addresspool_properties.AddressPoolPropertiesDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.channel_properties.ChannelPropertiesDialogFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.impl.AddressPoolToolboxItem;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.impl.ChannelToolboxItem;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.impl.GeantTestbedToolboxItem;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.impl.NodeResourceClassToolboxItem;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.EventHandler;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditableCanvasEditorView extends BorderPane implements EditableRspecView, DraggedItemProvider {
    private static final Logger LOG = LoggerFactory.getLogger(EditableCanvasEditorView.class);
    private static final String EDITABLE_CANVAS_EDITOR_VIEW_FXML = "EditableCanvasEditorView.fxml";

    private final ModelRspecEditor modelRspecEditor;
    private final JFedGuiConfig conf;
    /**
     * The toolbox item being dragged, or null when no drag is in progress. It is set only by the
     * drag-detected handler and cleared by clearDraggedItem or by the release handler.
     */
    private ToolboxItem draggedItem = null;

    private final EditableExperimentCanvas canvas;
    private final VBox toolbox;
    private final TilePane resourcesPane;
    private final StringProperty statusProperty = new SimpleStringProperty();

    /**
     * Package-private, so views are built through EditorViewsFactory. Field initialisers,
     * including both mouse handlers, have already run when this body starts, so the handler passed
     * to setOnMouseReleased is never null.
     */
    EditableCanvasEditorView(ModelRspecEditor modelRspecEditor, JFedGuiConfig conf, CanvasNodeFactory canvasNodeFactory, TestbedInfoSource testbedInfoSource, AuthorityFinder authorityFinder, ChannelPropertiesDialogFactory channelPropertiesDialogFactory, AddressPoolPropertiesDialogFactory addressPoolPropertiesDialogFactory, EventBus eventBus) {
        //NOTE: EditableCanvasEditorView.fxml is not used, the layout is built in code
        super();

        this.modelRspecEditor = modelRspecEditor;
        this.conf = conf;

        // The stylesheet is looked up next to this class; if it is absent, getResource returns
        // null and construction fails with a NullPointerException.
        getStylesheets().add(getClass().getResource("ExperimenterEditor.css").toExternalForm());

        canvas = new EditableExperimentCanvas(this, modelRspecEditor, conf, canvasNodeFactory, testbedInfoSource, authorityFinder, channelPropertiesDialogFactory, addressPoolPropertiesDialogFactory, eventBus);
        // This invalidation listener copies each canvas status change into this view's status, so
        // observers see canvas messages and drag messages in one place.
        canvas.statusProperty().addListener(observable -> setStatus(canvas.getStatus()));
        this.setCenter(canvas);

        resourcesPane = new TilePane();
        resourcesPane.getStyleClass().add("toolbox-pane");
        resourcesPane.setPrefWidth(200);
        ScrollPane resourcesScrollPane = new ScrollPane();
        resourcesScrollPane.setContent(resourcesPane);
        resourcesScrollPane.setPrefWidth(210);
        // The horizontal scrollbar is never shown; the vertical one appears only when the tiles
        // are taller than the visible area.
        resourcesScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        resourcesScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);

        TitledPane resourcesTitledPane = new TitledPane();
        resourcesTitledPane.setText("Resources");
        resourcesTitledPane.setContent(resourcesScrollPane);
        resourcesTitledPane.setCollapsible(false);

        toolbox = new VBox();
        toolbox.getChildren().add(resourcesTitledPane);

        // Binding the tile pane's preferred height to the toolbox height makes the tiles use the
        // full height of the left column.
        resourcesPane.prefHeightProperty().bind(toolbox.heightProperty());
        this.setLeft(toolbox);

        // Fires when a drag ends: a full drag brings no drag-done, but the release reaches the toolbox
        // item, after the drop target. If draggedItem is still set, nothing called clearDraggedItem,
        // so the item was not dropped on the canvas.
        setOnMouseReleased(onMouseDragReleasedHandlerOutsideCanvas);

        // This must run after resourcesPane is created, because loadToolboxContent adds its items
        // to that pane.
        loadToolboxContent();

        // Registration happens last, once the canvas and toolbox are complete; dispose undoes it
        // by passing null.
        modelRspecEditor.setEditableExperimentCanvas(canvas);
    }


//////////////////////
//  Handle Toolbox  //
//////////////////////

    private void loadToolboxContent() {
        //get availble resources
        List<ToolboxItem> items = new ArrayList<>();
        for (ResourceClass resourceClass : conf.getResourceClasses()) {
            NodeResourceClassToolboxItem ndti = new NodeResourceClassToolboxItem(resourceClass);
            // Handlers are registered before the visibility check, so hidden items also get one
            // even though they are dropped from the list.
            registerToolboxDragHandlers(ndti);
            // Objects.equals against true treats a null visibility the same as false, so the item
            // is left out of the toolbox.
            if (Objects.equals(ndti.getResourceClass().getVisibleInToolbox(), true))
                items.add(ndti);
        }

        //order by weight, highest first
        items.sort((o1, o2) -> {
            // The comparator sorts by descending weight: with weights 5 and 3, comparing o1=5 with
            // o2=3 gives 3-5 = -2, so the weight-5 item comes first. When weights are equal, hash
            // codes decide the order, which can change between runs.
            int result = o2.getWeight() - o1.getWeight();
            if (result == 0)
                result = o2.hashCode() - o1.hashCode();
            return result;
        });

        //add all resources to left panel
        items.forEach(resourcesPane.getChildren()::add);

        //add channel to left panel
        final ChannelToolboxItem channelToolboxItem = new ChannelToolboxItem();
        registerToolboxDragHandlers(channelToolboxItem);
        resourcesPane.getChildren().add(channelToolboxItem);

        //add GEANT testbed to left panel
        final GeantTestbedToolboxItem gtsToolboxItem = new GeantTestbedToolboxItem();
        registerToolboxDragHandlers(gtsToolboxItem);
        resourcesPane.getChildren().add(gtsToolboxItem);

        //add addresspool to left panel
        final AddressPoolToolboxItem addressPoolToolboxItem = new AddressPoolToolboxItem();
        registerToolboxDragHandlers(addressPoolToolboxItem);
        resourcesPane.getChildren().add(addressPoolToolboxItem);
    }

    private void registerToolboxDragHandlers(ToolboxItem toolboxItem) {
        // Only drag-detected is set per item; the end of a drag is handled once for the whole view
        // by the release handler.
        toolboxItem.setOnDragDetected(toolboxOnDragDetectedHandler);
    }

////////////////////////////////////
//  Handle Canvas Drag and Dropp  //
////////////////////////////////////
    private final EventHandler<MouseEvent> onMouseDragReleasedHandlerOutsideCanvas =
            (event) -> {
                // A non-null draggedItem means the drag ended without the item being cleared, so
                // it did not land on the canvas. The handler resets the item, the status and the
                // cursor. Consuming the event stops it from going further up the scene graph.
                if (draggedItem != null) {
                    draggedItem = null;
                    setStatus("Item can only be dropped on the canvas");
                    setCursor(null);
                    event.consume();
                }
            };

    private final EventHandler<MouseEvent> toolboxOnDragDetectedHandler =
            event -> {
                // This handler is installed only on ToolboxItem instances, so the cast holds.
                // startFullDrag turns the gesture into a full press-drag-release, so mouse drag
                // events reach the nodes under the cursor, such as the canvas, instead of staying
                // with the source item.
                ToolboxItem originalItem = (ToolboxItem)event.getSource();
                draggedItem = originalItem;
                setStatus("Drop the item somewhere in the canvas.");
                originalItem.startFullDrag();

                event.consume();
            };

///////////////////
//  Status Bar  //
///////////////////

    public void setStatus(String status) {
        statusProperty.set(status);
    }

    @Override
    public StringProperty statusProperty() {
        return statusProperty;
    }

////////
//API//
//////

    @Override
    public ToolboxItem getDraggedItem() {
        return draggedItem;
    }

    @Override
    public void clearDraggedItem() {
        draggedItem = null;
    }

    @Override
    public Region getView() {
        return this;
    }

    @Override
    public EditorViewType getType() {
        return EditorViewType.CANVAS;
    }

    @Override
    public RequestRspecSource getRequestRspecSource() {
        // Each call wraps the editor's current model rspec in a new RequestRspecSource.
        return new RequestRspecSource(modelRspecEditor.getModelRspec());
    }

    @Override
    public void dispose() {
        // This only removes the canvas registration from the editor; the listeners and handlers
        // set up in the constructor stay on the nodes.
        modelRspecEditor.setEditableExperimentCanvas(null);
    }

    public EditableExperimentCanvas getCanvas() {
        return canvas;
    }

    public ModelRspecEditor getModelRspecEditor() {
        return modelRspecEditor;
    }

    public void arrangeNodesOnCircle() {
        canvas.arrangeNodesOnCircle();
    }

}
