package be.zalbera.ilabt.jfed.experimenter_gui.canvas;

import be.zalbera.ilabt.jfed.ui.javafx.dialogs.JFDialogs;
import be.zalbera.ilabt.jfed.util.ExecuteOnNotNull;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.ReadOnlyListProperty;
import javafx.beans.property.ReadOnlyListWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.MouseEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Canvas that adds editing on top of ExperimentCanvas: the Delete key, drag-to-link from a nearby
 * target, copy/paste/duplicate of nodes and a status text. Subclasses decide which links are legal
 * and how nodes and links are created.
 */
public abstract class AbstractEditableCanvas extends ExperimentCanvas {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractEditableCanvas.class);

    protected final static double EDITOR_LOCATION_SHIFT = 15;

    protected final ObservableList<CanvasNode> clipboard = FXCollections.observableArrayList();
    private final StringProperty status = new SimpleStringProperty();
    private final NewCanvasLink newCanvasLink = new NewCanvasLink(this);

    public AbstractEditableCanvas() {
        // The node has no Scene yet while it is being constructed. The accelerator can only be
        // installed once the scene property becomes non-null, so initialize() waits until then.
        new ExecuteOnNotNull<Scene>(sceneProperty()) {
            @Override
            public void run() {
                initialize();
            }
        };
    }

    private void initialize() {
        getScene().getAccelerators().put(
                new KeyCodeCombination(KeyCode.DELETE),
                this::deleteSelectedItem);
    }

    protected abstract void deleteSelectedItem();

    @Override
    protected void canvasNodeOnDragDetected(MouseEvent mouseEvent) {
        super.canvasNodeOnDragDetected(mouseEvent);

        // Make sure we don't accidentally create a new link when dragging a UI element
        newCanvasLink.setVisible(false);
    }

    @Override
    protected void canvasNodeOnMouseDragged(MouseEvent mouseEvent) {
        // Move item's center to mouse location
        CanvasNode node = (CanvasNode) mouseEvent.getSource();
        // Mouse positions come in scene coordinates, and the canvas origin in the scene converts
        // them to canvas coordinates. Half the node size is then subtracted to centre the node on
        // the cursor. Example: canvas minX 200, sceneX 350, node width 100 gives newX 100.
        Bounds canvasOrigin = getCanvas().localToScene(getCanvas().getBoundsInLocal());
        double newX = mouseEvent.getSceneX() - canvasOrigin.getMinX() - node.getBoundsInParent().getWidth() / 2;
        double newY = mouseEvent.getSceneY() - canvasOrigin.getMinY() - node.getBoundsInParent().getHeight() / 2;
        node.relocate(newX, newY);
        mouseEvent.consume();
    }

    @Override
    protected void onCanvasMouseDragged(MouseEvent mouseEvent) {
        // Holding Shift, or having no visible pending link, falls back to the normal canvas drag.
        if (!mouseEvent.isShiftDown() && newCanvasLink.isVisible()) {
            // Move cursor of link to location of mouse
            NewLinkTarget newLinkTarget = findNearbyTarget(mouseEvent.getX(), mouseEvent.getY());

            // The end snaps only to a target other than the origin, and validity is then decided
            // by the subclass. A free-floating end is always shown as valid.
            if (newLinkTarget != null && newLinkTarget != newCanvasLink.getOrigin()) {
                newCanvasLink.setTarget(newLinkTarget);
                newCanvasLink.setValid(isLegalLink(newCanvasLink));
            } else {
                newCanvasLink.setNewEnd(mouseEvent.getX(), mouseEvent.getY());
                newCanvasLink.setValid(true);
            }
        } else {
            super.onCanvasMouseDragged(mouseEvent);
        }
    }

    @Override
    protected void onCanvasMouseReleased(MouseEvent mouseEvent) {
        super.onCanvasMouseReleased(mouseEvent);

        // Only a link that has a target is handled. Whatever the outcome, the pending link is
        // cleared and hidden below, so every release ends the gesture.
        if (newCanvasLink.isLinkComplete()) {
            if (!isLegalLink(newCanvasLink)) {
                setStatus("The requested link is illegal and was ignored.");
                LOG.trace("Link is not legal, and is thus rejected.");
            } else {
                processNewLinkRequest(newCanvasLink);
            }
        }

        newCanvasLink.clear();
        newCanvasLink.setVisible(false);
    }

    protected abstract boolean isLegalLink(NewCanvasLink link);

    @Override
    protected void onCanvasMouseMoved(MouseEvent mouseEvent) {
        // Skipped while the primary button is down; otherwise moving during a link drag would
        // reset the origin to whatever target is under the cursor.
        if (!mouseEvent.isPrimaryButtonDown()) {
            //We do not use the mouse over events from the buttons or anchornodes, but we implement a proximity detector.

            // If mouse is near a link target
            NewLinkTarget newLinkTarget = findNearbyTarget(mouseEvent.getX(), mouseEvent.getY());
            if (newLinkTarget != null) {
                // Set the actual origin of the link
                newCanvasLink.setOrigin(newLinkTarget);

                // Update the link's end position to that of the mouse's
                newCanvasLink.setNewEnd(mouseEvent.getX(), mouseEvent.getY());

                // Make the link visible
                newCanvasLink.setVisible(true);
                setStatus("Click and drag the circle to another item on the canvas to create a new connection");
            } else {
                setStatus("");
                newCanvasLink.setVisible(false);
            }
        }
    }


    /**
     * Returns the nearest NewLinkTarget for a given (x, y) location within tolerance
     *
     * @return Maybe the nearest NewLinkTarget within a 40 px radius
     */
    public NewLinkTarget findNearbyTarget(double x, double y) {
        // Returns null when no target lies strictly within 40 px. A point inside a target's bounds
        // counts as distance 0.
        return getCanvas().getChildren()
                .stream()
                .filter(child -> child instanceof NewLinkTarget)  //child isInstanceof NewLinkTarget
                .map(NewLinkTarget.class::cast)                   //typecast children into NewLinkTargets
                .min(Comparator.comparingDouble(o -> getMinimumSquareDistanceToXY(o, x, y)))
                .filter(newLinkTarget -> getMinimumSquareDistanceToXY(newLinkTarget, x, y) < 40.D * 40.D)
                .orElse(null);
    }

    /**
     * Get the minimum square distance for a NewLinkTarget to a point on the canvas.
     * The find nearby method will search the nearest node within tolerance with the smallest square distance
     *
     * @param nc A NewLinkTarget
     * @param x  Canvas x
     * @param y  Canvas y
     * @return The shortest distance
     */
    private static double getMinimumSquareDistanceToXY(NewLinkTarget nc, double x, double y) {
        // Clamps the point onto the target's rectangle to find its nearest point. Example: bounds
        // x 10..110, y 20..50 and point (130, 30) give nearest point (110, 30), squared distance
        // 400, i.e. 20 px.
        double nx = nc.getCanvasBounds().getMinX();
        // if x is inside the canvasnode bounds then nx is x else if x > maxX then nx = maxX;
        if (x >= nc.getCanvasBounds().getMinX() && x <= nc.getCanvasBounds().getMaxX()) {
            nx = x;
        } else if (x > nc.getCanvasBounds().getMaxX()) {
            nx = nc.getCanvasBounds().getMaxX();
        }
        double ny = nc.getCanvasBounds().getMinY();
        if (y >= nc.getCanvasBounds().getMinY() && y <= nc.getCanvasBounds().getMaxY()) {
            ny = y;
        } else if (y > nc.getCanvasBounds().getMaxY()) {
            ny = nc.getCanvasBounds().getMaxY();
        }

        return squareDistance(x, y, nx, ny);
    }

    /**
     * Return the square distance between (xa, ya) and (xb, yb)
     */
    private static double squareDistance(double xa, double ya, double xb, double yb) {
        // Squared distance avoids a square root; callers compare it with 40 * 40 = 1600.
        return (((xa - xb) * (xa - xb)) + ((ya - yb) * (ya - yb)));
    }


    protected abstract boolean processNewLinkRequest(NewCanvasLink link);

    public void copySelected() {
        // The clipboard is emptied before the check, so a failed copy leaves it empty.
        clipboard.clear();

        if (!(getSelectionProvider().getSelectedObject() instanceof CanvasNode)) {
            JFDialogs.create()
                    .owner(this.getScene().getWindow())
                    .message("Nothing to copy!\r\nPlease select an item first.")
                    .masthead("Copy action failed")
                    .showWarning();
            return;
        }

        // copySelected only ever stores the single selected node.
        clipboard.add((CanvasNode) getSelectionProvider().getSelectedObject());
    }


    public final void paste() {
        // This does not return; with an empty clipboard the loop below simply does nothing.
        if (clipboard.isEmpty()) {
            JFDialogs.create()
                    .owner(this.getScene().getWindow())
                    .message("Nothing to paste!\r\nPlease copy an item first.")
                    .masthead("Paste action failed")
                    .showWarning();
        }

        // The clipboard is replaced by the new copies, so the next paste copies these copies.
        // Nodes for which no copy was made are dropped, so a paste where every copy fails leaves
        // the clipboard empty.
        List<CanvasNode> newClipboard = new ArrayList<>();
        clipboard.forEach(canvasNode -> {
            CanvasNode newCanvasNode = addCopyOfNodeToCanvas(canvasNode);
            if (newCanvasNode != null) {
                newClipboard.add(newCanvasNode);
            }
        });
        clipboard.clear();
        clipboard.addAll(newClipboard);
    }

    public void duplicateSelected() {
        if (!(getSelectionProvider().getSelectedObject() instanceof CanvasNode)) {
            JFDialogs.create()
                    .owner(this.getScene().getWindow())
                    .message("Nothing to duplicate!\r\nPlease select an item first.")
                    .masthead("Duplicate action failed")
                    .showWarning();
            return;
        }

        CanvasNode canvasNode = (CanvasNode) getSelectionProvider().getSelectedObject();

        CanvasNode newRspecCanvasNode = addCopyOfNodeToCanvas(canvasNode);
        // Selection moves to the copy only when one was actually added.
        if (newRspecCanvasNode != null) {
            getSelectionProvider().setSelectedObject(newRspecCanvasNode);
        }
    }

    protected abstract CanvasNode addCopyOfNodeToCanvas(CanvasNode canvasNode);

    public ReadOnlyListProperty<CanvasNode> getClipboard() {
        // A new read-only wrapper is made on every call; callers cannot modify the clipboard
        // through it.
        return new ReadOnlyListWrapper<>(clipboard).getReadOnlyProperty();
    }

    public String getStatus() {
        return status.get();
    }

    public StringProperty statusProperty() {
        return status;
    }

    public void setStatus(String status) {
        // Returning early on an unchanged value keeps repeated mouse-move updates out of the trace
        // log.
        if (Objects.equals(this.status.get(), status)) {
            return;
        }
        LOG.trace("New Status: {}", status);
        this.status.set(status);
    }

}
