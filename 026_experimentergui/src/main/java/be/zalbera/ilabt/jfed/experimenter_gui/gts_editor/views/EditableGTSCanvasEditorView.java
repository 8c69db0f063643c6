/*
 * Builds the canvas-based GTS editor view, with a toolbox of resource items on the left and an
 * EditableGTSCanvas in the centre. Starting a drag on a toolbox item stores it in draggedItem and
 * begins a full press-drag-release gesture. The canvas is given this view as its
 * DraggedItemProvider, so it reads the item on drop and then clears it. A release that reaches the
 * view while draggedItem is still set discards the item. Status text from the canvas is copied
 * into this view's statusProperty, and getResultDsl writes the editor's model out as GTS DSL.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.views;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.CanvasNodeFactory;
import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.ToolboxItem;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.DraggedItemProvider;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.EditableCanvasEditorView;
import be.zalbera.ilabt.jfed.experimenter_gui.editor.views.EditorViewType;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.GTSModelEditor;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.toolbox.GTSExternalNetworkToolboxItem;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.toolbox.GTSHostToolboxItem;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.toolbox.GTSOFXToolboxItem;
import be.zalbera.ilabt.jfed.experimenter_gui.gts_editor.toolbox.GTSPortToolboxItem;
import be.zalbera.ilabt.jfed.groovy_dsl.DSLStreamException;
import be.zalbera.ilabt.jfed.gts.GtsDslWriter;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;

import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.TitledPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditableGTSCanvasEditorView extends BorderPane implements EditableGtsDslView, DraggedItemProvider {
    private static final Logger LOG = LoggerFactory.getLogger(EditableGTSCanvasEditorView.class);

    private final GTSModelEditor modelEditor;

    /**
     * Drag state shared by the drag-start handler, the canvas (through getDraggedItem and
     * clearDraggedItem) and the release handler; null means no toolbox drag is in progress.
     */
    private ToolboxItem draggedItem = null;

    private final EditableGTSCanvas canvas;
    private final VBox toolbox;
    private final TilePane resourcesPane;


    private final StringProperty statusProperty = new SimpleStringProperty();

    /**
     * Registered as the view's mouse-released handler: a full drag brings no drag-done, but the
     * release reaches the toolbox item, after the drop target. If draggedItem is still set when the
     * drag finishes, no one consumed the item, so it is discarded and the user is told why.
     */
    private final EventHandler<MouseEvent> onMouseDragReleasedHandlerOutsideCanvas =
            mouseDragEvent -> {
                if (draggedItem != null) {
                    draggedItem = null;
                    setStatus("Item can only be dropped on the canvas");
                    // Reset mouse cursor to normal
                    setCursor(null);
                    mouseDragEvent.consume();
                }
            };

    /**
     * Installed on every node added to resourcesPane by the list listener below. It casts the
     * event source to ToolboxItem, so every child of resourcesPane must be a ToolboxItem.
     */
    private final EventHandler<MouseEvent> toolboxOnDragDetectedHandler =
            mouseEvent -> {
                // save the item that is dragged
                ToolboxItem originalItem = ((ToolboxItem)(mouseEvent.getSource()));
                draggedItem = originalItem;
                setStatus("Drop the item somewhere in the canvas.");

                // A full drag makes JavaFX deliver MouseDragEvents to whatever node is under the
                // cursor, such as the canvas, rather than only to the node where the drag started.
                originalItem.startFullDrag();
                mouseEvent.consume();
            };

    EditableGTSCanvasEditorView(GTSModelEditor modelEditor, JFedGuiConfig config, CanvasNodeFactory canvasNodeFactory, TestbedInfoSource testbedInfoSource) {
        this.modelEditor = modelEditor;

        getStylesheets().add(EditableCanvasEditorView.class.getResource("ExperimenterEditor.css").toExternalForm());

        canvas = new EditableGTSCanvas(modelEditor, config, canvasNodeFactory, this, testbedInfoSource);
        // The listener is an invalidation listener, so it re-reads the canvas status on each
        // change and pushes it into this view's own property, which the UI observes.
        canvas.statusProperty().addListener((InvalidationListener) observable -> setStatus(canvas.getStatus()));
        setCenter(canvas);

        // Init and add resources tab
        resourcesPane = new TilePane();
        resourcesPane.getStyleClass().add("toolbox-pane");
        resourcesPane.setPrefWidth(200);
        // Add handlers to detect toolbox drag and drop.
        resourcesPane.getChildren().addListener(
                (ListChangeListener<Node>) c -> {
                    // A single change notification can hold several batches, so each one is
                    // walked. Only additions get the drag handler; removed nodes keep it.
                    while (c.next()) {
                        if (c.wasAdded()) {
                            for (Node n : c.getAddedSubList()) {
                                n.setOnDragDetected(toolboxOnDragDetectedHandler);
                            }
                        }
                    }
                }
        );

        final TitledPane resourcesTitledPane = new TitledPane();
        resourcesTitledPane.setText("Resources");
        resourcesTitledPane.setContent(resourcesPane);
        resourcesTitledPane.setCollapsible(false);

        toolbox = new VBox();
        toolbox.getChildren().add(resourcesTitledPane);

        // to be able to use the full height of the toolbox to put items,
        // bind height property of the TilePane to the height of toolbox
        resourcesPane.prefHeightProperty().bind(toolbox.heightProperty());

        setLeft(toolbox);

        // The handler is set on the whole BorderPane, so a release over the toolbox or anywhere
        // else in the view still reaches it after the drop target has had its turn.
        setOnMouseReleased(onMouseDragReleasedHandlerOutsideCanvas);

        // Runs after the children listener is registered, so each of the four items added here
        // gets the drag-detected handler.
        loadToolboxContent();
    }

    private void loadToolboxContent() {
        resourcesPane.getChildren().addAll(
                new GTSHostToolboxItem(),
                new GTSPortToolboxItem(),
                new GTSOFXToolboxItem(),
                new GTSExternalNetworkToolboxItem()
        );
    }

    public void setStatus(String status) {
        statusProperty.set(status);
    }

    @Override
    public StringProperty statusProperty() {
        return statusProperty;
    }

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
        // CANVAS marks this as the graphical view, as opposed to the RAW text view.
        return EditorViewType.CANVAS;
    }

    @Override
    public String getResultDsl() {
        // A fresh writer is built on each call, so the DSL always reflects the model's current
        // state.
        GtsDslWriter writer = new GtsDslWriter(modelEditor.getModel());
        try {
            return writer.call();
        } catch (DSLStreamException e) {
            LOG.error("Error while writing GTS DSL", e);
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
