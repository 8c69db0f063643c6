/*
 * Draws a JavaFX line between two nodes and keeps its CSS style classes in step with three
 * observable properties. The line's endpoints are bound to coordinate bindings that NewLinkTarget
 * builds from each node, so the line follows them without manual updates. Selection swaps the base
 * class for a selected class. The link type and stitched flag both feed one method that leaves a
 * single type class on the line.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.canvas;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.shape.Line;

import javax.annotation.Nonnull;

public class CanvasLink extends Line {
    private static final String CANVAS_LINK_STYLECLASS = "canvas-link";
    private static final String CANVAS_LINK_SELECTED_STYLECLASS = "canvas-link-selected";
    private static final String CANVAS_LINK_EDITABLE_STYLECLASS = "canvas-link-editable";

    private static final String CANVAS_LINK_TYPE_LAN_STYLECLASS = "canvas-link-type-lan";
    private static final String CANVAS_LINK_TYPE_GRE_STYLECLASS = "canvas-link-type-gre";
    private static final String CANVAS_LINK_TYPE_EGRE_STYLECLASS = "canvas-link-type-gre";
    private static final String CANVAS_LINK_TYPE_STITCH_STYLECLASS = "canvas-link-type-stitch";
    private static final String CANVAS_LINK_TYPE_WIRELESS_STYLECLASS = "canvas-link-type-wireless";
    private static final String CANVAS_LINK_TYPE_OTHER_STYLECLASS = "canvas-link-type-other";

    /**
     * Starts false, so the constructor adds the unselected base class itself; the listener only
     * reacts to later changes.
     */
    private final BooleanProperty selected = new SimpleBooleanProperty(false);

    /**
     * When true, this overrides linkType when the type class is picked.
     */
    private final BooleanProperty stitched = new SimpleBooleanProperty(false);

    /**
     * Starts as "lan", matching the type class the constructor adds directly, because no change
     * event fires for an initial value.
     */
    private final StringProperty linkType = new SimpleStringProperty("lan");

    @Nonnull
    private final Node nodeA;
    @Nonnull
    private final Node nodeB;

    
    public CanvasLink(@Nonnull Node nodeA, @Nonnull Node nodeB) {
        // Swaps between the base and selected classes so that at most one of them is applied after
        // each change. JavaFX fires this only when the value actually changes.
        selected.addListener((observableValue, oldValue, newValue) -> {
            if (newValue) {
                getStyleClass().remove(CANVAS_LINK_STYLECLASS);
                getStyleClass().add(CANVAS_LINK_SELECTED_STYLECLASS);
            } else {
                getStyleClass().remove(CANVAS_LINK_SELECTED_STYLECLASS);
                getStyleClass().add(CANVAS_LINK_STYLECLASS);
            }
        });

        // Sets the starting classes by hand, since the listeners above do not run until a property
        // changes.
        getStyleClass().add(CANVAS_LINK_STYLECLASS);
        getStyleClass().add(CANVAS_LINK_EDITABLE_STYLECLASS);
        getStyleClass().add(CANVAS_LINK_TYPE_LAN_STYLECLASS);

        // Both triggers share one method, so flipping stitched re-evaluates the current linkType
        // and the other way round.
        linkType.addListener((observableValue, oldValue, newValue) -> updateLinkTypeStyle());
        stitched.addListener((observableValue, oldValue, newValue) -> updateLinkTypeStyle());

        this.nodeA = nodeA;
        this.nodeB = nodeB;

        // Binding makes startX and startY read-only from outside; setting them directly would
        // throw while bound.
        startXProperty().bind(NewLinkTarget.createCenterXBinding(nodeA));
        startYProperty().bind(NewLinkTarget.createCenterYBinding(nodeA));

        endXProperty().bind(NewLinkTarget.createCenterXBinding(nodeB));
        endYProperty().bind(NewLinkTarget.createCenterYBinding(nodeB));
    }

    /**
     * Picks one type class from linkType and stitched, strips every other type class, then adds
     * the chosen one. For example, linkType "wireless" with stitched false gives the wireless
     * class; setting stitched to true then swaps it for the stitch class.
     */
    private void updateLinkTypeStyle() {
        String linkTypeVal = linkType.getValue();

        Set<String> typesToremove = new HashSet<>(Arrays.asList(
                CANVAS_LINK_TYPE_LAN_STYLECLASS,
                CANVAS_LINK_TYPE_GRE_STYLECLASS,
                CANVAS_LINK_TYPE_EGRE_STYLECLASS,
                CANVAS_LINK_TYPE_STITCH_STYLECLASS,
                CANVAS_LINK_TYPE_WIRELESS_STYLECLASS,
                CANVAS_LINK_TYPE_OTHER_STYLECLASS
        ));

        String newStyleClass;
        // A null type is styled as "lan" rather than "other".
        if (linkTypeVal == null) {
            newStyleClass = CANVAS_LINK_TYPE_LAN_STYLECLASS;
        } else {
            switch (linkTypeVal) {
                case "lan":
                    newStyleClass = CANVAS_LINK_TYPE_LAN_STYLECLASS;
                    break;
                case "gre-tunnel":
                    newStyleClass = CANVAS_LINK_TYPE_GRE_STYLECLASS;
                    break;
                case "egre-tunnel":
                    newStyleClass = CANVAS_LINK_TYPE_EGRE_STYLECLASS;
                    break;
                case "wireless":
                    newStyleClass = CANVAS_LINK_TYPE_WIRELESS_STYLECLASS;
                    break;
                case "stitch":
                    newStyleClass = CANVAS_LINK_TYPE_STITCH_STYLECLASS;
                    break;
                // Any unrecognised type string, including an empty one, gets the "other" class.
                default:
                    newStyleClass = CANVAS_LINK_TYPE_OTHER_STYLECLASS;
                    break;
            }
        }

        // Stitched wins over every linkType value, null included.
        if (stitched.get()) {
            newStyleClass = CANVAS_LINK_TYPE_STITCH_STYLECLASS;
        }

        // The chosen class is taken out of the removal set, so removeAll strips only the competing
        // type classes.
        typesToremove.remove(newStyleClass);

        getStyleClass().removeAll(typesToremove);
        getStyleClass().add(newStyleClass);

        List<String> currentStyleClasses = getStyleClass();

        System.out.println("stitched=" + stitched.get());
        System.out.println("linkTypeVal=" + linkTypeVal);
        System.out.println("typesToremove=" + typesToremove);
        System.out.println("newStyleClass=" + newStyleClass);
        System.out.println("currentStyleClasses=" + currentStyleClasses);
    }



    @Nonnull
    public Node getNodeA() {
        return nodeA;
    }

    @Nonnull
    public Node getNodeB() {
        return nodeB;
    }

    public boolean isSelected() {
        return selected.get();
    }

    /**
     * Setting the current value again fires no listener and leaves the style classes unchanged.
     */
    public void setSelected(boolean selected) {
        this.selected.set(selected);
    }

    public BooleanProperty selectedProperty() {
        return selected;
    }

    public boolean isStitched() {
        return stitched.get();
    }

    public BooleanProperty stitchedProperty() {
        return stitched;
    }

    public void setStitched(boolean stitched) {
        this.stitched.set(stitched);
    }

    public String getLinkType() {
        return linkType.get();
    }

    public StringProperty linkTypeProperty() {
        return linkType;
    }

    /**
     * Any change here, including to null, re-runs updateLinkTypeStyle through the listener.
     */
    public void setLinkType(String linkType) {
        this.linkType.set(linkType);
    }
}
