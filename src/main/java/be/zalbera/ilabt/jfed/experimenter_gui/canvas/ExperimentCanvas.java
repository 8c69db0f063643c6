/*
 * Shows an experiment's nodes and links on one pane inside a scroll pane, routes their mouse
 * events, keeps the single selection, and offers zoom and two automatic layouts. Nodes, links and
 * link centres all become children of the pane. Only nodes go into the nodes list that dragging,
 * fitting and layout work on. Links are inserted at child index 0, so they draw beneath everything
 * else. Every remove method tells the SelectionProvider, which marks items as selected or not and
 * drops the selection when the selected item leaves the canvas. Zoom scales the pane and sets its
 * minimum size to the viewport divided by the zoom, and layouts place nodes by their centres
 * through NewLinkTarget's helpers.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.canvas;

import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.AddressPoolCanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.RspecCanvasLink;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.RspecChannelCanvasNode;
import be.zalbera.ilabt.jfed.experimenter_gui.canvas.rspec.RspecGTSNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Scrollable, zoomable canvas showing the nodes and links of an experiment. Nodes
 * ({@link CanvasNode}s, link centres, ...) and links ({@link CanvasLink}s) are children of one
 * pane ({@link #getCanvas()}), whose coordinates are the "canvas coordinates" the model's editor
 * positions use. Mouse events of the pane and its items are routed to overridable handlers, and a
 * {@link SelectionProvider} keeps the single selected item.
 */
public class ExperimentCanvas extends ScrollPane {
    /**
     * Stored in the pane's properties so the static calculateBoundsInCanvas can recognise the pane
     * while walking up parents, without holding a reference to this canvas.
     */
    private static final String CANVAS_PANE_KEY = "experiment-canvas-pane";
    /**
     * zoomIn multiplies the zoom by this and zoomOut divides by it; from 1.0, two steps in give
     * 1.44.
     */
    private static final double ZOOM_FACTOR = 1.2;
    /**
     * setZoom clamps every zoom to this range: zooming in from 4.5 gives 5.4, which becomes 5.0.
     */
    private static final double MIN_ZOOM = 0.1;
    private static final double MAX_ZOOM = 5.0;

    private final Pane canvas = new Pane();
    private final SelectionProvider selectionProvider = new SelectionProvider();
    /**
     * Holds only nodes added through addNode; link centres are not in here, so dragging, autoFit
     * and both layouts leave them alone.
     */
    private final List<Node> nodes = new ArrayList<>();
    private final List<CanvasLink> links = new ArrayList<>();
    /**
     * Scale of the pane on both axes; the viewport listener and layoutArea divide by it to turn
     * viewport sizes into canvas sizes.
     */
    private double zoom = 1.0;

    public ExperimentCanvas() {
        getStylesheets().add(ExperimentCanvas.class.getResource("canvas.css").toExternalForm());
        getStyleClass().add("experiment-canvas");
        canvas.getStyleClass().add("experiment-canvas-pane");
        canvas.getProperties().put(CANVAS_PANE_KEY, Boolean.TRUE);
        // The pane fills at least the visible area, so clicks and drags anywhere reach it.
        viewportBoundsProperty().addListener((obs, o, n) -> {
            // Dividing by the zoom keeps the scaled pane as large as the viewport: a 1000 pixel
            // wide viewport at zoom 0.5 gives a minimum width of 2000, which is drawn 1000 wide.
            canvas.setMinWidth(n.getWidth() / zoom);
            canvas.setMinHeight(n.getHeight() / zoom);
        });
        // A Group's bounds include its children's scale, so wrapping the pane makes the scrollable
        // extent grow and shrink with the zoom.
        setContent(new Group(canvas));

        canvas.setOnMouseDragged(this::onCanvasMouseDragged);
        canvas.setOnMouseReleased(this::onCanvasMouseReleased);
        canvas.setOnMouseMoved(this::onCanvasMouseMoved);
        canvas.setOnMouseClicked(this::onCanvasMouseClicked);
    }

    /** The pane holding all canvas items. */
    public Pane getCanvas() {
        return canvas;
    }

    public SelectionProvider getSelectionProvider() {
        return selectionProvider;
    }

    /**
     * Bounds of a canvas item in canvas coordinates, also when the item is nested inside another
     * item on the canvas.
     */
    public static Bounds calculateBoundsInCanvas(@Nonnull Node node) {
        // Starts in the coordinates of the node's parent; each step up maps the bounds into the
        // next parent's space, until the parent is the marked pane.
        Bounds bounds = node.getBoundsInParent();
        Parent parent = node.getParent();
        while (parent != null && !parent.getProperties().containsKey(CANVAS_PANE_KEY)) {
            bounds = parent.localToParent(bounds);
            parent = parent.getParent();
        }
        return bounds;
    }

    ////////////////////
    // items
    ////////////////////

    /** Adds a node (drawn above the links) and routes its mouse events to this canvas. */
    public void addNode(@Nonnull Node node) {
        // Appended after the links, which always go in at index 0, so a new node is drawn above
        // every link.
        nodes.add(node);
        canvas.getChildren().add(node);
        // These setters replace any handler of the same kind already on the node.
        node.setOnDragDetected(this::canvasNodeOnDragDetected);
        node.setOnMouseDragged(this::canvasNodeOnMouseDragged);
        node.setOnMouseClicked(this::canvasItemOnMouseClicked);
    }

    public void removeNode(@Nullable Node node) {
        if (node == null) {
            return;
        }
        nodes.remove(node);
        canvas.getChildren().remove(node);
        // Drops the selection if it was this node, so a removed node does not stay selected.
        selectionProvider.forget(node);
    }

    /** Adds a link line, drawn below every node. */
    public void addLink(@Nonnull CanvasLink link) {
        links.add(link);
        // Index 0 puts the line at the bottom of the pane's children, below every node and link
        // centre.
        canvas.getChildren().add(0, link);
        link.setOnMouseClicked(this::canvasItemOnMouseClicked);
    }

    public void removeLink(@Nullable CanvasLink link) {
        if (link == null) {
            return;
        }
        links.remove(link);
        canvas.getChildren().remove(link);
        selectionProvider.forget(link);
    }

    /** A link centre is an item like a node (links can be made to it), but it is not moved by dragging. */
    public void addLinkCenter(@Nonnull Node linkCenter) {
        // Not recorded in nodes and given no drag handlers; RspecCanvasLink positions it itself.
        canvas.getChildren().add(linkCenter);
        linkCenter.setOnMouseClicked(this::canvasItemOnMouseClicked);
    }

    public void removeLinkCenter(@Nullable Node linkCenter) {
        if (linkCenter == null) {
            return;
        }
        canvas.getChildren().remove(linkCenter);
        selectionProvider.forget(linkCenter);
    }

    /** The nodes on the canvas, in the order they were added. */
    public List<Node> getNodes() {
        // Returns a copy, so callers can change the list without changing the canvas.
        return new ArrayList<>(nodes);
    }

    public List<CanvasLink> getLinks() {
        return new ArrayList<>(links);
    }

    ////////////////////
    // mouse handling
    ////////////////////

    protected void canvasNodeOnDragDetected(MouseEvent mouseEvent) {
        // toFront draws the dragged node above its siblings, and starting a drag also selects it.
        if (mouseEvent.getSource() instanceof Node) {
            ((Node) mouseEvent.getSource()).toFront();
            selectionProvider.setSelectedObject(mouseEvent.getSource());
        }
    }

    /** Moves the dragged node so its centre follows the mouse. */
    protected void canvasNodeOnMouseDragged(MouseEvent mouseEvent) {
        Node node = (Node) mouseEvent.getSource();
        // Mapping into pane coordinates undoes the zoom scale, so at zoom 2 the node's centre
        // still lands under the pointer.
        Point2D p = canvas.sceneToLocal(mouseEvent.getSceneX(), mouseEvent.getSceneY());
        NewLinkTarget.setCenterX(p.getX(), node);
        NewLinkTarget.setCenterY(p.getY(), node);
        // Consuming keeps the drag from bubbling up to the pane's own drag handler.
        mouseEvent.consume();
    }

    public void canvasItemOnMouseClicked(MouseEvent mouseEvent) {
        Object source = mouseEvent.getSource();
        // A click on a link's centre label selects the whole RspecCanvasLink, which marks its
        // centre and all its lines; a click on a single line selects only that InterfaceLink.
        if (source instanceof RspecCanvasLink.LinkCenter) {
            selectionProvider.setSelectedObject(((RspecCanvasLink.LinkCenter) source).getRspecCanvasLink());
        } else {
            selectionProvider.setSelectedObject(source);
        }
        mouseEvent.consume();
    }

    /**
     * The target is the pane itself only when the click hit no child; item clicks are consumed
     * before they bubble up to here.
     */
    protected void onCanvasMouseClicked(MouseEvent mouseEvent) {
        // A click on the empty canvas clears the selection.
        if (mouseEvent.getTarget() == canvas) {
            selectionProvider.clearAllSelections();
        }
    }

    /**
     * Empty hooks for subclasses; the constructor wires them to the pane.
     */
    protected void onCanvasMouseDragged(MouseEvent mouseEvent) {
    }

    protected void onCanvasMouseReleased(MouseEvent mouseEvent) {
    }

    protected void onCanvasMouseMoved(MouseEvent mouseEvent) {
    }

    ////////////////////
    // zoom and layout
    ////////////////////

    public double getZoom() {
        return zoom;
    }

    public void setZoom(double zoom) {
        // Clamps to the range MIN_ZOOM to MAX_ZOOM; a zoom of 0 or below becomes 0.1.
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        canvas.setScaleX(this.zoom);
        canvas.setScaleY(this.zoom);
        // The viewport can be null before the scroll pane is laid out; the constructor's listener
        // then sets the minimum size once the viewport appears.
        Bounds viewport = getViewportBounds();
        if (viewport != null) {
            canvas.setMinWidth(viewport.getWidth() / this.zoom);
            canvas.setMinHeight(viewport.getHeight() / this.zoom);
        }
    }

    public void zoomIn() {
        setZoom(zoom * ZOOM_FACTOR);
    }

    public void zoomOut() {
        setZoom(zoom / ZOOM_FACTOR);
    }

    /** Zooms so that all nodes fit in the visible area (never zooming in beyond 1). */
    public void autoFit() {
        // With no nodes, or before the viewport exists, there is nothing to fit.
        if (nodes.isEmpty() || getViewportBounds() == null) {
            return;
        }
        double maxX = 0;
        double maxY = 0;
        for (Node node : nodes) {
            Bounds b = node.getBoundsInParent();
            maxX = Math.max(maxX, b.getMaxX());
            maxY = Math.max(maxY, b.getMaxY());
        }
        double w = getViewportBounds().getWidth();
        double h = getViewportBounds().getHeight();
        // Only the maxima are used, so the fit measures from the pane's origin and not from the
        // leftmost node; non-positive sizes are skipped.
        if (maxX <= 0 || maxY <= 0 || w <= 0 || h <= 0) {
            return;
        }
        // Adds a 20 unit margin and never zooms above 1: with an 800x600 viewport and nodes
        // reaching x 1580 and y 590, the zoom is min(1, 800/1600, 600/610) = 0.5.
        setZoom(Math.min(1.0, Math.min(w / (maxX + 20), h / (maxY + 20))));
    }

    private double[] layoutArea() {
        Bounds viewport = getViewportBounds();
        // Visible area in canvas units, falling back to 800x600 before the viewport has a size; a
        // 1000x500 viewport at zoom 2 gives 500x250.
        double w = viewport == null || viewport.getWidth() <= 0 ? 800 : viewport.getWidth() / zoom;
        double h = viewport == null || viewport.getHeight() <= 0 ? 600 : viewport.getHeight() / zoom;
        return new double[]{w, h};
    }

    /** Places all nodes evenly on a circle in the middle of the visible area. */
    public void arrangeNodesOnCircle() {
        if (nodes.isEmpty()) {
            return;
        }
        double[] area = layoutArea();
        double cx = area[0] / 2;
        double cy = area[1] / 2;
        // The radius keeps a 60 unit margin but never drops below 60: in an 800x600 area the
        // centre is (400, 300) and the radius 240.
        double r = Math.max(60, Math.min(cx, cy) - 60);
        for (int i = 0; i < nodes.size(); i++) {
            // Starting at -π/2 puts the first node at the top, since y grows downward; the rest
            // follow clockwise at equal angles, so four nodes go top, right, bottom, left.
            double angle = 2 * Math.PI * i / nodes.size() - Math.PI / 2;
            NewLinkTarget.setCenterX(cx + r * Math.cos(angle), nodes.get(i));
            NewLinkTarget.setCenterY(cy + r * Math.sin(angle), nodes.get(i));
        }
    }

    /**
     * Force-directed layout: nodes repel each other, nodes joined by a link attract each other.
     * Starts from the circle arrangement so the result does not depend on the old positions.
     */
    public void autoLayout() {
        if (nodes.isEmpty()) {
            return;
        }
        // Starting from the circle gives every node a distinct position; nodes on the same spot
        // would get no push apart.
        arrangeNodesOnCircle();
        double[] area = layoutArea();
        int n = nodes.size();
        double[] x = new double[n];
        double[] y = new double[n];
        // Maps each node to its array position so that links can be turned into index pairs.
        Map<Node, Integer> index = new HashMap<>();
        for (int i = 0; i < n; i++) {
            x[i] = NewLinkTarget.getCenterX(nodes.get(i));
            y[i] = NewLinkTarget.getCenterY(nodes.get(i));
            index.put(nodes.get(i), i);
        }
        List<int[]> edges = new ArrayList<>();
        for (CanvasLink link : links) {
            Integer a = index.get(link.getNodeA());
            Integer b = index.get(link.getNodeB());
            // A link adds no edge if one of its ends is not in nodes (such as a line to a link
            // centre) or if both ends are the same node; each duplicate link between one pair adds
            // another edge and pulls harder.
            if (a != null && b != null && !a.equals(b)) {
                edges.add(new int[]{a, b});
            }
        }
        // Ideal spacing: with an 800x600 area and 4 nodes, k = sqrt(120000) × 0.6 ≈ 208.
        double k = Math.sqrt(area[0] * area[1] / n) * 0.6;
        // Caps each node's step per round: in a 600 high area it starts at 60, then shrinks by
        // 0.97 in each of the 150 rounds, ending near 1% of the start.
        double temperature = Math.min(area[0], area[1]) / 10;
        for (int iter = 0; iter < 150; iter++) {
            double[] dx = new double[n];
            double[] dy = new double[n];
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    double ddx = x[i] - x[j];
                    double ddy = y[i] - y[j];
                    // The floor of 1 prevents division by zero when two nodes sit on the same
                    // spot.
                    double dist = Math.max(1, Math.sqrt(ddx * ddx + ddy * ddy));
                    // Repulsion is k²/d for every pair: nodes 208 apart push with about 208, and
                    // nodes 104 apart with about 416.
                    double force = k * k / dist;
                    dx[i] += ddx / dist * force;
                    dy[i] += ddy / dist * force;
                    dx[j] -= ddx / dist * force;
                    dy[j] -= ddy / dist * force;
                }
            }
            for (int[] e : edges) {
                double ddx = x[e[0]] - x[e[1]];
                double ddy = y[e[0]] - y[e[1]];
                double dist = Math.max(1, Math.sqrt(ddx * ddx + ddy * ddy));
                // Attraction is d²/k along each edge and equals the repulsion at distance k, so
                // linked nodes settle near k apart.
                double force = dist * dist / k;
                dx[e[0]] -= ddx / dist * force;
                dy[e[0]] -= ddy / dist * force;
                dx[e[1]] += ddx / dist * force;
                dy[e[1]] += ddy / dist * force;
            }
            for (int i = 0; i < n; i++) {
                double len = Math.max(1, Math.sqrt(dx[i] * dx[i] + dy[i] * dy[i]));
                // Moves along the summed force, but by no more than the temperature.
                x[i] += dx[i] / len * Math.min(len, temperature);
                y[i] += dy[i] / len * Math.min(len, temperature);
                // Centres stay 60 units from the left and right edges and 30 from the top and
                // bottom.
                x[i] = Math.max(60, Math.min(area[0] - 60, x[i]));
                y[i] = Math.max(30, Math.min(area[1] - 30, y[i]));
            }
            temperature *= 0.97;
        }
        for (int i = 0; i < n; i++) {
            NewLinkTarget.setCenterX(x[i], nodes.get(i));
            NewLinkTarget.setCenterY(y[i], nodes.get(i));
        }
    }

    /**
     * Keeps the one selected canvas item (a node, a link or a link's interface line) and marks it
     * as selected.
     */
    public static class SelectionProvider {
        /**
         * Holds any object; the typed getters below return null when the selection is of another
         * type.
         */
        private final ObjectProperty<Object> selectedObject = new SimpleObjectProperty<>();

        /**
         * Package-private, so code outside this package cannot create one.
         */
        SelectionProvider() {
            // Change listeners run only when the new value differs from the old, so selecting the
            // current item again does nothing; markSelected ignores a null on either side.
            selectedObject.addListener((obs, oldValue, newValue) -> {
                markSelected(oldValue, false);
                markSelected(newValue, true);
            });
        }

        /**
         * Items of other types are stored as the selection but are not marked.
         */
        private static void markSelected(Object item, boolean selected) {
            if (item instanceof CanvasNode) {
                ((CanvasNode) item).setSelected(selected);
            } else if (item instanceof CanvasLink) {
                ((CanvasLink) item).setSelected(selected);
            } else if (item instanceof RspecCanvasLink) {
                ((RspecCanvasLink) item).setSelected(selected);
            }
        }

        public ObjectProperty<Object> selectedObjectProperty() {
            return selectedObject;
        }

        @Nullable
        public Object getSelectedObject() {
            return selectedObject.get();
        }

        public void setSelectedObject(@Nullable Object selected) {
            selectedObject.set(selected);
        }

        public void clearAllSelections() {
            selectedObject.set(null);
        }

        /**
         * The remove methods call this; it clears only when the removed item is the current
         * selection, compared by reference.
         */
        void forget(Object item) {
            if (selectedObject.get() == item) {
                clearAllSelections();
            }
        }

        @Nullable
        public RspecCanvasLink.InterfaceLink getSelectedInterfaceLink() {
            // Returns null for any other selection, including the RspecCanvasLink that a click on
            // a link centre selects.
            return selectedObject.get() instanceof RspecCanvasLink.InterfaceLink ? (RspecCanvasLink.InterfaceLink) selectedObject.get() : null;
        }

        @Nullable
        public RspecChannelCanvasNode getSelectedChannel() {
            return selectedObject.get() instanceof RspecChannelCanvasNode ? (RspecChannelCanvasNode) selectedObject.get() : null;
        }

        @Nullable
        public RspecGTSNode getSelectedGTSNode() {
            return selectedObject.get() instanceof RspecGTSNode ? (RspecGTSNode) selectedObject.get() : null;
        }

        @Nullable
        public AddressPoolCanvasNode getSelectedAddressPool() {
            return selectedObject.get() instanceof AddressPoolCanvasNode ? (AddressPoolCanvasNode) selectedObject.get() : null;
        }
    }
}
