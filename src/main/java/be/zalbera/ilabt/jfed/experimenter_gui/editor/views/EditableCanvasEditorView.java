/*
 * Editor view that places an editable experiment canvas in the centre and a "Resources" toolbox on
 * the left. Toolbox items come from the configured resource classes plus three fixed items, sorted
 * and added to a tile pane. A list listener gives each added item drag handlers. A drag puts the
 * item's id on the dragboard. The canvas accepts only that data format, finds the item by id on
 * drop and adds it at the drop point. The canvas is registered with the model editor on
 * construction and unregistered in dispose.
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
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageSize;
import be.zalbera.ilabt.jfed.experimenter_gui.util.ImageUtil;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;
import be.zalbera.ilabt.jfed.lowlevel.authority.AuthorityFinder;
import be.zalbera.ilabt.jfed.rspec.rspec_source.RequestRspecSource;

import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditableCanvasEditorView extends BorderPane implements EditableRspecView {

    /////////////////////
    // STATIC VARIABLES
    /////////////////////

    private final static Logger LOG = LoggerFactory.getLogger(EditableCanvasEditorView.class);

    private final static String EDITABLE_CANVAS_EDITOR_VIEW_FXML = "EditableCanvasEditorView.fxml";

    /////////////////////
    // NORMAL VARIABLES
    /////////////////////

    private final ModelRspecEditor modelRspecEditor;
    private final JFedGuiConfig conf;

    private final EditableExperimentCanvas canvas;
    private final VBox toolbox;
    private final TilePane resourcesPane;

    /**
     * Mirrors the canvas status and also receives the toolbox drag hints.
     */
    private final StringProperty statusProperty = new SimpleStringProperty();

    /**
     * The lookup list for dropped ids; it holds exactly the items placed in resourcesPane.
     */
    private final List<ToolboxItem> toolboxItems = new ArrayList<>();

    ////////////////
    // INITIALIZATION
    ////////////////

    EditableCanvasEditorView(
            ModelRspecEditor modelRspecEditor,
            JFedGuiConfig conf, CanvasNodeFactory canvasNodeFactory,
            TestbedInfoSource testbedInfoSource,
            AuthorityFinder authorityFinder,
            ChannelPropertiesDialogFactory channelPropertiesDialogFactory,
            AddressPoolPropertiesDialogFactory addressPoolPropertiesDialogFactory,
            EventBus eventBus) {

        this.modelRspecEditor = modelRspecEditor;
        this.conf = conf;

        getStylesheets().add(getClass().getResource("ExperimenterEditor.css").toExternalForm());

        canvas = new EditableExperimentCanvas(modelRspecEditor, conf, canvasNodeFactory, testbedInfoSource,
                authorityFinder, channelPropertiesDialogFactory, addressPoolPropertiesDialogFactory, eventBus);

        // Each change to the canvas status is copied into this view's status.
        canvas.statusProperty().addListener(observable -> setStatus(canvas.getStatus()));

        canvas.setOnDragOver(event -> {
            // Only drags carrying a toolbox item id are accepted, and only as a copy; any other
            // drag is refused.
            if (event.getDragboard().hasContent(ToolboxItem.getDragDataFormat())) {
                event.acceptTransferModes(TransferMode.COPY);
            }
            event.consume();
        });

        canvas.setOnDragDropped(event -> {
            String draggedItemId = (String) event.getDragboard().getContent(ToolboxItem.getDragDataFormat());
            // The lookup throws if no toolbox item has the dragged id. The drop point is converted
            // from scene to canvas coordinates by subtracting the canvas translation, e.g. sceneX
            // 350 with a canvas offset of 210 gives x 140. The item is added later on the FX
            // thread, once this drag event has been handled.
            ToolboxItem draggedItem = findToolboxItemById(draggedItemId);

            // Drop location relative to the canvas
            Point2D location = new Point2D(
                    event.getSceneX() - getCanvas().getLocalToSceneTransform().getTx(),
                    event.getSceneY() - getCanvas().getLocalToSceneTransform().getTy());

            // Add the item once this drag event has been handled
            Platform.runLater(() -> draggedItem.onAddedToCanvas(canvas, location));

            event.consume();
        });

        setCenter(canvas);


        resourcesPane = new TilePane();
        resourcesPane.getStyleClass().add("toolbox-pane");
        resourcesPane.setPrefWidth(200.00);
        ScrollPane resourcesScrollPane = new ScrollPane();
        resourcesScrollPane.setContent(resourcesPane);
        resourcesScrollPane.setPrefWidth(210.00);
        resourcesScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        resourcesScrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        TitledPane resourcesTitledPane = new TitledPane();
        resourcesTitledPane.setText("Resources");
        resourcesTitledPane.setContent(resourcesScrollPane);
        resourcesTitledPane.setCollapsible(false);
        toolbox = new VBox();
        toolbox.getChildren().add(resourcesTitledPane);

        // React on items added to ToolBox:
        // - Set correct drag handlers
        resourcesPane.getChildren().addListener((ListChangeListener<Node>) c -> {
            while (c.next()) {
                for (Node node : c.getAddedSubList()) {
                    assert node instanceof ToolboxItem;
                    registerToolboxDragHandlers((ToolboxItem) node);
                }
            }
        });

        // The tile pane height follows the toolbox height.
        resourcesPane.prefHeightProperty().bind(toolbox.heightProperty());

        setLeft(toolbox);

        loadToolboxContent();

        // dispose sets this back to null.
        modelRspecEditor.setEditableExperimentCanvas(canvas);
    }


    /**
     * Returns the first item whose id equals the dragged id.
     */
    private ToolboxItem findToolboxItemById(@Nonnull String draggedItemId) {
        return toolboxItems.stream()
                .filter(item -> draggedItemId.equals(item.getId()))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("Could not find ToolboxItem with id " + draggedItemId));
    }

    /**
     * Only resource classes whose visible-in-toolbox flag is Boolean.TRUE are kept, so null and
     * false are left out. The fixed items are then added, and all items are sorted in their
     * natural order before being shown.
     */
    private void loadToolboxContent() {
        // put all the resources in the ToolBox
        toolboxItems.addAll(
                conf.getResourceClasses().stream()
                        .filter(item -> item.getVisibleInToolbox() == Boolean.TRUE)
                        .map(NodeResourceClassToolboxItem::new)
                        .collect(Collectors.toList()));

        toolboxItems.add(new ChannelToolboxItem());
        toolboxItems.add(new GeantTestbedToolboxItem());
        toolboxItems.add(new AddressPoolToolboxItem());

        toolboxItems.sort(Comparator.naturalOrder());

        // Adding the items fires the list listener above.
        resourcesPane.getChildren().addAll(toolboxItems);
    }

    //////////////////
    // NORMAL METHODS
    //////////////////

    private void registerToolboxDragHandlers(ToolboxItem toolboxItem) {

        // Every item shares the same two handler instances; the item that started the drag is read
        // from the event source.
        toolboxItem.setOnDragDetected(toolboxOnDragDetectedHandler);
        toolboxItem.setOnDragDone(toolboxOnDragDoneHandler);
    }

    /**
     * Set a message in the editor status
     *
     * @param status status string to set
     */
    public void setStatus(String status) {
        statusProperty.set(status);
    }

    @Override
    public StringProperty statusProperty() {
        return statusProperty;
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
        // Each call builds a new source from the model editor's current model RSpec.
        return new RequestRspecSource(modelRspecEditor.getModelRspec());
    }

    @Override
    public void dispose() {
        modelRspecEditor.setEditableExperimentCanvas(null);
    }

    //////////////////
    // ACCESSORS
    //////////////////

    public EditableExperimentCanvas getCanvas() {
        return canvas;
    }

    public ModelRspecEditor getModelRspecEditor() {
        return modelRspecEditor;
    }

    public void autoLayout() {
        canvas.autoLayout();
    }

    //////////////
    // UI EVENTS
    //////////////

    private final EventHandler<MouseEvent> toolboxOnDragDetectedHandler = mouseEvent -> {
        // get drag source
        ToolboxItem originalItem = (ToolboxItem) mouseEvent.getSource();
        // Only a copy transfer is offered, matching what the canvas drag-over handler accepts.
        Dragboard dragboard = originalItem.startDragAndDrop(TransferMode.COPY);

        // put data on dragboard
        ClipboardContent content = new ClipboardContent();
        // The id stored here is what findToolboxItemById matches on drop.
        content.put(ToolboxItem.getDragDataFormat(), originalItem.getId());
        dragboard.setContent(content);

        // set drag image
        dragboard.setDragView(ImageUtil.imageOrFallback(originalItem.getDragImage(), ImageSize.SMALL));

        // A hint is shown while the drag is in progress.
        setStatus("Drop the item somewhere in the canvas.");

        mouseEvent.consume();
    };

    private final EventHandler<DragEvent> toolboxOnDragDoneHandler = event -> {
        // A null gesture target means no node accepted the drop, so the item was released outside
        // the canvas.
        if (event.getGestureTarget() == null) {
            setStatus("Item can only be dropped on the canvas");
        }
        event.consume();
    };
}
