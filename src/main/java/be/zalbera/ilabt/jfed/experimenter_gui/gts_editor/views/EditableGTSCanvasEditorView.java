/*
 * Builds a JavaFX editing view with a canvas in the center and a toolbox column on the left, and
 * lets the user drag toolbox items onto the canvas to add GTS resources to the model held by the
 * GTSModelEditor. A drag starts on a toolbox item, which puts its id on the dragboard. The canvas
 * accepts that drag and, on drop, looks the item up by id and asks it to add itself at the drop
 * point. Status text from the canvas and from the drag handlers goes into one shared property. The
 * DSL result is produced on demand by serializing the editor's model.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.EditableCanvasEditorView;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.EditorViewType;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.GTSModelEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.toolbox.GTSExternalNetworkToolboxItem;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.toolbox.GTSHostToolboxItem;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.toolbox.GTSOFXToolboxItem;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.toolbox.GTSPortToolboxItem;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.toolbox.GTSToolboxItem;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.toolbox.GTSTypeToolboxItem;
import be.zalbera.ilabt.jfed.groovy_dsl.DSLStreamException;
import be.zalbera.ilabt.jfed.gts.GtsDslWriter;

import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditableGTSCanvasEditorView extends BorderPane implements EditableGtsDslView {
    private static final Logger LOG = LoggerFactory.getLogger(EditableGTSCanvasEditorView.class);
    private final GTSModelEditor modelEditor;
    private final EditableGTSCanvas canvas;
    private final VBox toolbox;
    private final TilePane resourcesPane;
    private final StringProperty statusProperty = new SimpleStringProperty();

    private final List<GTSToolboxItem> toolboxItems = new ArrayList<>();

    /**
     * Shared by every toolbox item, so the source is cast back to find which item was dragged;
     * only the id travels in the dragboard, and the drop handler looks the item up again in
     * toolboxItems.
     */
    private final EventHandler<MouseEvent> toolboxOnDragDetectedHandler = mouseEvent -> {
        /* drag was detected, start drag-n-drop */
        GTSToolboxItem originalItem = (GTSToolboxItem) mouseEvent.getSource();

        /* let the toolbox item's id be the drag data */
        final Dragboard dragboard = originalItem.startDragAndDrop(TransferMode.COPY);
        final ClipboardContent content = new ClipboardContent();
        content.put(GTSToolboxItem.getDragDataFormat(), originalItem.getId());
        dragboard.setContent(content);
        dragboard.setDragView(originalItem.getDragImage());
        setStatus("Drop the item somewhere in the canvas.");

        mouseEvent.consume();
    };
    /**
     * A null gesture target means no node accepted the drop, for example when the mouse was
     * released outside the canvas.
     */
    private final EventHandler<DragEvent> toolboxOnDragDoneHandler = event -> {
        if (event.getGestureTarget() == null) {
            setStatus("Item can only be dropped on the canvas");
        }
        event.consume();
    };

    EditableGTSCanvasEditorView(GTSModelEditor modelEditor, JFedGuiConfig config, EventBus eventBus) {
        this.modelEditor = modelEditor;

        getStylesheets().add(
                EditableCanvasEditorView.class.getResource("ExperimenterEditor.css").toExternalForm());

        // The canvas's status is mirrored into this view's statusProperty, so callers only need to
        // observe one property.
        canvas = new EditableGTSCanvas(modelEditor, config, eventBus);
        //make sure our statusProperty is updated when the canvas statusProperty gets updated
        canvas.statusProperty().addListener(observable -> setStatus(canvas.getStatus()));
        canvas.setOnDragOver(event -> {
            // Only drags that carry the toolbox data format are accepted, so any drag that is not
            // from the toolbox is refused here and never reaches the drop handler.
            if (event.getDragboard().hasContent(GTSToolboxItem.getDragDataFormat())) {
                event.acceptTransferModes(TransferMode.COPY);
            }
            event.consume();
        });
        canvas.setOnDragDropped(event -> {
            String draggedItemId = (String) event.getDragboard().getContent(GTSToolboxItem.getDragDataFormat());
            // The drag-over check means the format is present here, so the id is not null; an id
            // with no matching item throws a RuntimeException.
            GTSToolboxItem draggedItem = findToolboxItemById(draggedItemId);
            /* drop location relative to the canvas */
            Point2D location = new Point2D(
                event.getSceneX() - this.getCanvas().getLocalToSceneTransform().getTx(),
                event.getSceneY() - this.getCanvas().getLocalToSceneTransform().getTy());
            // Call onAddedToCanvas later on the FX thread, after this drop event has been handled
            Platform.runLater(() -> draggedItem.onAddedToCanvas(canvas, location));

            event.consume();
        });
        setCenter(canvas);

        resourcesPane = new TilePane();
        resourcesPane.getStyleClass().add("toolbox-pane");
        resourcesPane.setPrefWidth(200);
        //make sure every node in the TilePane gets the onDragDetected listener
        resourcesPane.getChildren().addListener((ListChangeListener<? super Node>) c -> {
            while (c.next()) {
                if (c.wasAdded()) {
                    for (Node n : c.getAddedSubList()) {
                        n.setOnDragDetected(toolboxOnDragDetectedHandler);
                    }
                }
            }
        });

        TitledPane resourcesTitledPane = new TitledPane();
        resourcesTitledPane.setText("Resources");
        resourcesTitledPane.setContent(resourcesPane);
        resourcesTitledPane.setCollapsible(false);


        toolbox = new VBox();
        toolbox.getChildren().add(resourcesTitledPane);

        //make sure every GTSToolboxItem added to resourcesPane is properly registered with handlers
        resourcesPane.getChildren().addListener((ListChangeListener<? super Node>) c -> {
            while (c.next()) {
                for (Node node : c.getAddedSubList()) {
                    // With assertions off, a child that is not a GTSToolboxItem fails on the cast
                    // below with a ClassCastException.
                    assert node instanceof GTSToolboxItem;
                    registerToolboxDragHandlers((GTSToolboxItem) node);
                }
            }
        });
        // Makes the resources pane as tall as the toolbox column.
        resourcesPane.prefHeightProperty().bind(toolbox.heightProperty());
        setLeft(toolbox);

        loadToolboxContent();
    }

    /**
     * Linear search over the few items. The id must not be null, because equals is called on it.
     */
    private GTSToolboxItem findToolboxItemById(String draggedItemId) {
        return toolboxItems.stream()
            .filter(item -> draggedItemId.equals(item.getId())).findFirst()
            .orElseThrow(() ->
                new RuntimeException("Could not find GTSToolboxItem with id " + draggedItemId));
    }

    /**
     * Items are kept in toolboxItems as well as in the pane, because the drop handler resolves ids
     * against this list. Adding them to the pane triggers the listeners that register the drag
     * handlers.
     */
    private void loadToolboxContent() {
        toolboxItems.add(new GTSHostToolboxItem());
        toolboxItems.add(new GTSPortToolboxItem());
        toolboxItems.add(new GTSOFXToolboxItem());
        toolboxItems.add(new GTSExternalNetworkToolboxItem());
        toolboxItems.add(new GTSTypeToolboxItem());

        //sort toolboxItems by their natural order
        toolboxItems.sort(Comparator.naturalOrder());

        resourcesPane.getChildren().addAll(toolboxItems);
    }

    /**
     * Drag-detected starts the transfer, and drag-done reports on the status line when a drop
     * missed.
     */
    private void registerToolboxDragHandlers(GTSToolboxItem toolboxItem) {
        toolboxItem.setOnDragDetected(toolboxOnDragDetectedHandler);
        toolboxItem.setOnDragDone(toolboxOnDragDoneHandler);
    }

    public void setStatus(String status) {
        statusProperty.set(status);
    }

    @Override
    public StringProperty statusProperty() {
        return statusProperty;
    }

    @Override
    public Region getView() {
        // The view is its own Region, so the panel returned here is this same instance.
        return this;
    }

    @Override
    public EditorViewType getType() {
        return EditorViewType.CANVAS;
    }

    @Override
    public String getResultDsl() {
        // The whole current model is written out again on each call, so the result reflects every
        // edit made on the canvas so far.
        GtsDslWriter writer = new GtsDslWriter(modelEditor.getModel());
        try {
            return writer.call();
        } catch (DSLStreamException e) {
            LOG.error("Error while writing GTS DSL", e);
            // The checked DSLStreamException is logged and then rethrown unchecked, so a failed
            // write always reaches the caller.
            throw new RuntimeException("Error while writing GTS DSL", e);
        }
    }

    @Override
    public void dispose() {
    }

    public EditableGTSCanvas getCanvas() {
        return canvas;
    }

    public GTSModelEditor getModelEditor() {
        return modelEditor;
    }
}
