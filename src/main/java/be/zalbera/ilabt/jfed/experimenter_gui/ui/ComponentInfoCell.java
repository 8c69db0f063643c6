/*
 * The cell builds its layout once and reuses it for every item the list hands it through
 * updateItem. Each call resets the name, tooltip and both glyphs from that item, so nothing from a
 * previously shown item stays behind. The resource given at construction is shared by all items,
 * and its required hardware type decides the warning glyph. Empty rows hide the row's container
 * and drop the tooltip.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.ui;

import be.zalbera.ilabt.jfed.experimenter_gui.config.JFedGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.ui.javafx.GlyphUtils;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;

import javax.annotation.Nonnull;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

/**
 * Renders one component (node) of a testbed in a list: its name (or URN), greyed out when it is not available,
 * then, pushed right, the result of the last node login test (when known) and whether it offers the hardware type
 * the resource requires.
 */
public class ComponentInfoCell extends ListCell<JFedGuiConfig.ComponentInfo> {
    private final Resource resource;
    private final JFedGuiConfig config;
    /**
     * Horizontal row with 2 pixels between children; it is the cell's only graphic for its whole
     * life.
     */
    protected final HBox container = new HBox(2.0);
    protected final Label nameLabel = new Label("");
    protected final Glyph nodeLoginGlyph = GlyphUtils.createGlyph(FontAwesome.Glyph.SIGN_IN, Color.GRAY);
    protected final Glyph hardwareTypeGlyph = GlyphUtils.createGlyph(FontAwesome.Glyph.WARNING, Color.ORANGE);

    public ComponentInfoCell(@Nonnull Resource resource, @Nonnull JFedGuiConfig config) {
        this.resource = resource;
        this.config = config;

        // The filler grows to take all spare width, which pushes the two glyphs to the right edge
        // of the cell.
        final Pane fillerPane = new Pane();
        HBox.setHgrow(fillerPane, Priority.ALWAYS);
        container.setPadding(new Insets(0, 5, 2, 0));
        container.getChildren().addAll(nameLabel, fillerPane, hardwareTypeGlyph, nodeLoginGlyph);
        setGraphic(container);
    }

    @Override
    protected void updateItem(JFedGuiConfig.ComponentInfo item, boolean empty) {
        super.updateItem(item, empty);
        // All content goes through the graphic, so any text the base cell set is cleared.
        setText(null);
        if (empty || item == null) {
            // The container is hidden, not removed, so the same graphic is shown again when the
            // cell is reused for a real item.
            container.setVisible(false);
            setTooltip(null);
            return;
        }
        container.setVisible(true);

        // With no name the URN is shown; String.valueOf gives "null" when both are missing.
        nameLabel.setText(item.getName() != null ? item.getName() : String.valueOf(item.getUrn()));
        nameLabel.setTextFill(item.isAvailable() ? Color.BLACK : Color.GRAY);
        // The tooltip's first line prefers the URN, the reverse of the label, so hovering shows
        // the full identifier.
        setTooltip(new Tooltip((item.getUrn() == null ? item.getName() : item.getUrn().toString())
                + (item.isAvailable() ? "" : "\n(not available)")
                + (item.getHardwareTypeNames() == null ? "" : "\nHardware types: " + String.join(", ", item.getHardwareTypeNames()))));

        Boolean loginSuccess = item.isNodeLoginTestSuccess();
        // A null result means no login test is known, so the glyph is hidden rather than coloured.
        nodeLoginGlyph.setVisible(loginSuccess != null);
        if (loginSuccess != null) {
            nodeLoginGlyph.setTextFill(loginSuccess ? Color.GREEN : Color.RED);
            Tooltip.install(nodeLoginGlyph, new Tooltip(loginSuccess ? "The last login test on this node succeeded"
                    : "The last login test on this node failed"));
        }

        // a node known not to have the hardware type the resource insists on
        String requiredType = Boolean.TRUE.equals(resource.getRequireHardwareType()) ? resource.getHardwareType() : null;
        // A null hardware type list means the types are unknown, so no warning is shown. Example:
        // the resource requires "pcgen05" and the item lists only "pcgen03", so the glyph is
        // shown.
        boolean lacksType = requiredType != null && item.getHardwareTypeNames() != null && !item.hasHardwareType(requiredType);
        hardwareTypeGlyph.setVisible(lacksType);
        if (lacksType) {
            Tooltip.install(hardwareTypeGlyph, new Tooltip("This node does not offer hardware type " + requiredType));
        }
    }
}
